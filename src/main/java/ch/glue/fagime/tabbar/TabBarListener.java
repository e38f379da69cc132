/*
 * Contract for code that must react when the tab bar switches from one tab to another.
 */
package ch.glue.fagime.tabbar;

public interface TabBarListener {
    void onTabSwitch(TabId fromId, TabId toId);
}
