/*
 * Holds a default title, text, cancel text and install text plus an Android URL, attached to a
 * PaymentOption through its infoMap field.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;

/**
 * PaymentOption leaves this object out of both equals and hashCode, so changing these texts never
 * changes how options compare.
 */
public class PaymentInfoMap implements Serializable {

    private String defaultText;
    private String defaultCancelText;
    private String defaultInstallText;
    private String defaultTitle;
    private String androidUrl;

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public String getDefaultCancelText() {
        return defaultCancelText;
    }

    public void setDefaultCancelText(String defaultCancelText) {
        this.defaultCancelText = defaultCancelText;
    }

    public String getDefaultInstallText() {
        return defaultInstallText;
    }

    public void setDefaultInstallText(String defaultInstallText) {
        this.defaultInstallText = defaultInstallText;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public void setAndroidUrl(String androidUrl) {
        this.androidUrl = androidUrl;
    }
}
