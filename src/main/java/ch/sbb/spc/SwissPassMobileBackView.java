/*
 * Contract the presenter uses to push card-back content to the UI: QR code, customer image and
 * data, barcode, and availability changes.
 */
package ch.sbb.spc;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

interface SwissPassMobileBackView {
    void showQRCode(@NonNull final Bitmap qrCode);

    void showCustomerImage(@NonNull final Bitmap customerImage);

    void showCustomerData(@NonNull SwissPassMobileSecurityElement securityElement);

    void showBarcode(@NonNull final Bitmap barcode);

    void notifyAvailability(boolean isAvailable);
}
