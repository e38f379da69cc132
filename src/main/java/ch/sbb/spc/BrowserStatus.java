/*
 * Names the states a browser can be in, as BrowserInfo records them.
 */
package ch.sbb.spc;

enum BrowserStatus {
    INSTALLED,
    NOT_INSTALLED,
    DISABLED,
    OLD
}
