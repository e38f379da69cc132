package ch.sbb.spc;

import android.graphics.Bitmap;

/**
 * FrontView for displaying the customer data and the QR-Code.
 */
interface SwissPassMobileFrontView {

    /**
     * Displays the QR-Code, or hides it if there is none.
     *
     * @param qrCode the generated Bitmap from the QR-Code
     */
    void showQRCode(final Bitmap qrCode);

    /**
     * Hides the QR-Code and shows an error message depending on the flags.
     *
     * @param spmFailure true if the SecurityElement has expired
     * @param isException true if SwissPassMobile is not available
     */
    void showError(final boolean spmFailure, final boolean isException);

    /**
     * Sets the customer image.
     *
     * @param image Bitmap of the customer image
     */
    void showCustomerImage(final Bitmap image);

    /**
     * Show data of the customer.
     *
     * @param securityElement the customer SecurityElement
     */
    void showCustomerData(final SwissPassMobileSecurityElement securityElement);

    /**
     * Called on the main thread after each refresh; true enables the back page and dots. In
     * showError, spmFailure is handled as expired and isException as invalid, and invalid takes
     * priority.
     */
    void notifyAvailability(final boolean isAvailable);
}
