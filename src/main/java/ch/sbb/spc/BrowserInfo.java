/*
 * Pairs a browser's package name with its BrowserStatus in a mutable holder; its fields are
 * package-private, so code in this package can also set them directly.
 */
package ch.sbb.spc;

class BrowserInfo {
    BrowserStatus browserStatus;
    String packageName;

    BrowserInfo(BrowserStatus browserStatus, String packageName) {
        this.browserStatus = browserStatus;
        this.packageName = packageName;
    }

    public BrowserStatus getBrowserStatus() {
        return this.browserStatus;
    }

    public void setBrowserStatus(BrowserStatus browserStatus) {
        this.browserStatus = browserStatus;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
