/*
 * Feeds the back-of-card view from data held in SwissPassMobileBasePresenter. show() passes the
 * customer image and data whenever they are present, but the QR code and barcode only when
 * SwissPassMobileManager reports the feature available for the current security element and
 * virtual card id. Availability notifications are relayed straight to the view.
 */
package ch.sbb.spc;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwissPassMobileBackPresenter extends SwissPassMobileBasePresenter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileBackPresenter.class);

    private SwissPassMobileBackView swissPassMobileBackView;

    public void attachView(@NonNull final SwissPassMobileBackView swissPassMobileBackView) {
        this.swissPassMobileBackView = swissPassMobileBackView;
    }

    private void showSNumberQRCode(@NonNull final Bitmap qrCode) {
        if (swissPassMobileBackView != null) {
            swissPassMobileBackView.showQRCode(qrCode);
        }
    }

    private void showBarcode(@NonNull final Bitmap barcode) {
        if (swissPassMobileBackView != null) {
            swissPassMobileBackView.showBarcode(barcode);
        }
    }

    /**
     * Unlike the two helpers, this method calls the view without a null check, so attachView must
     * have been called before show() runs.
     */
    @Override
    protected void show() {
        if (customerBitmap != null) {
            swissPassMobileBackView.showCustomerImage(customerBitmap);
        }

        if (securityElement != null) {
            swissPassMobileBackView.showCustomerData(securityElement);
        }

        if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(securityElement, virtualCardId)) {
            if (sNumberQrBitmap != null)
                showSNumberQRCode(sNumberQrBitmap);
            if (barcodeBitmap != null)
                showBarcode(barcodeBitmap);
        }

        LOGGER.info("show back customer data");
    }

    @Override
    public void notifyAvailability(boolean isAvailable) {
        swissPassMobileBackView.notifyAvailability(isAvailable);
    }

}
