/*
 * Names the five tabs that the tab bar switches between.
 */
package ch.glue.fagime.tabbar;

public enum TabId {
    START, MAP, TICKETS, QUABEREN, MORE
}
