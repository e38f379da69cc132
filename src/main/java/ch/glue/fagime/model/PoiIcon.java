/*
 * Immutable pairing of an icon selector with its Base64-encoded image. PoiIconCache stores each
 * one as a preference entry keyed by the selector.
 */
package ch.glue.fagime.model;

public class PoiIcon {

    private final String iconSelector;
    private final String base64String;

    public PoiIcon(String iconSelector, String base64String) {
        this.iconSelector = iconSelector;
        this.base64String = base64String;
    }

    public String getIconSelector() {
        return iconSelector;
    }

    public String getBase64String() {
        return base64String;
    }
}
