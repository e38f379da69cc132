/*
 * Front-page presenter: after each background load in the base presenter, show pushes the loaded
 * photo, customer data and QR code to the attached front view. Availability from the manager
 * decides whether the QR code or the invalid error is shown. An expired element gets the
 * no-connection error instead, and an update job is started. attachView must run before the first
 * refresh, since show and notifyAvailability call the view without a null check.
 */
package ch.sbb.spc;

import android.graphics.Bitmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presenter for displaying the QR-Code in the front fragment.
 */
class SwissPassMobileFrontPresenter extends SwissPassMobileBasePresenter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileFrontPresenter.class);

    private SwissPassMobileFrontView swissPassMobileFrontView;

    public SwissPassMobileFrontPresenter() {
        super();
    }

    public void attachView(final SwissPassMobileFrontView swissPassMobileFrontView) {
        this.swissPassMobileFrontView = swissPassMobileFrontView;
    }

    /**
     * Runs on the main thread from the base task's onPostExecute, after getData has filled the
     * protected fields.
     */
    @Override
    protected void show() {
        if (customerBitmap != null) {
            swissPassMobileFrontView.showCustomerImage(customerBitmap);
        }

        if (securityElement != null) {
            swissPassMobileFrontView.showCustomerData(securityElement);
        }
        // When available but qrBitmap is null, the QR area is left as the last cycle set it.
        if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(securityElement, virtualCardId)) {
            if (qrBitmap != null) {
                showQRCode(qrBitmap);
            }
        } else {
            swissPassMobileFrontView.showError(false, true);
        }
        LOGGER.info("show front customer data");
    }

    /**
     * Expiry is checked on every refresh, so an expired element starts an update job again on each
     * cycle until the data is renewed.
     */
    private void showQRCode(final Bitmap qrCode) {
        if (SwissPassMobileManager.getInstance().isSecurityElementExpired(securityElement)) {
            swissPassMobileFrontView.showError(true, false);
            SwissPassMobileUpdateNowJob.start(SwissPassMobileTaskManager.getSettings(), false);
        } else {
            swissPassMobileFrontView.showQRCode(qrCode);
        }
    }

    @Override
    public void notifyAvailability(final boolean isAvailable) {
        swissPassMobileFrontView.notifyAvailability(isAvailable);
    }
}
