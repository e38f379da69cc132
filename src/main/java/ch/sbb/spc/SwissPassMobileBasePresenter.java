package ch.sbb.spc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for displaying the QR-Code on the front fragment and the background fragment.
 */
abstract class SwissPassMobileBasePresenter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileBasePresenter.class);

    private static final int DEFAULT_INTERVAL = 30;
    private static final byte D9_BYTE = (byte) 0xD9;
    private static final byte FF_BYTES = (byte) 0xFF;

    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private boolean refreshActive;

    protected SwissPassMobileVirtualCardId virtualCardId;
    protected SwissPassMobileSecurityElement securityElement;
    protected Bitmap customerBitmap;
    protected Bitmap qrBitmap;
    protected Bitmap sNumberQrBitmap;
    protected Bitmap barcodeBitmap;

    public SwissPassMobileBasePresenter() {
        // deliberately left empty
    }

    /**
     * OnResume implementation for SwissPassMobileBaseClass.
     * It is used to initialize and run the periodic QR-Code Refreshment and trigger the customerData refresh
     */
    public void onResume() {
        startPeriodicRefresh();
        startCustomerDataUpdate(false);
    }

    /**
     * OnStop implementation for SwissPassMobileBaseClass.
     * It is used to stop the periodic refresh of the QR-Code
     */
    public void onStop() {
        stopQRCodePeriodicRefresh();
    }

    private void stopQRCodePeriodicRefresh() {
        refreshActive = false;
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Each call builds a new Handler and Runnable and posts the first refresh at once. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the main thread. onStop removes only the runnable created by the latest call, so
     * each onResume should be paired with an onStop.
     */
    private void startPeriodicRefresh() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                new ShowCustomerDataTask().execute();
            }
        };
        refreshHandler = new Handler();
        refreshActive = true;
        refreshHandler.post(refreshRunnable);
    }

    /**
     * The update job starts 3000 ms after onResume. onStop does not cancel it, so it can run after
     * the view has stopped.
     */
    private void startCustomerDataUpdate(final boolean force) {
        final Runnable runner = new Runnable() {
            public void run() {
                SwissPassMobileUpdateNowJob.start(SwissPassMobileTaskManager.getSettings(), force);
            }
        };
        new Handler().postDelayed(runner, 3000);
    }

    /**
     * Runs in doInBackground, off the main thread; onPostExecute reads these fields on the main
     * thread. When no security element is returned, the other fields keep their previous values.
     */
    private void getData() {
        securityElement = SwissPassMobileManager.getInstance().getSecurityElement();
        if (securityElement != null) {
            virtualCardId = SwissPassMobileManager.getInstance().getVirtualCardId();
            customerBitmap = getCustomerImage(securityElement);
            qrBitmap = SwissPassMobileManager.getInstance().getQRCode(securityElement, virtualCardId);
            sNumberQrBitmap = SwissPassMobileManager.getInstance().getSNumberQRCode(securityElement);
            barcodeBitmap = SwissPassMobileManager.getInstance().getBarcode(securityElement);
        }
    }

    /**
     * Returns the customer image or null if something fails
     *
     * @param securityElement SwissPassMobileSecurityElement
     * @return Bitmap of customer image
     */
    protected Bitmap getCustomerImage(final SwissPassMobileSecurityElement securityElement) {
        if (securityElement == null || securityElement.getPhoto() == null
                || securityElement.getPhoto().getPhotoData() == null) {
            return null;
        }
        // Everything from the first '=' on is dropped, which removes Base64 padding, so the string
        // is decoded with NO_PADDING. Invalid Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        final String photoData = securityElement.getPhoto().getPhotoData().split("=")[0];
        final byte[] bytes = Base64.decode(photoData, Base64.NO_PADDING);
        if (bytes == null) {
            return null;
        }
        // BitmapFactory.decodeByteArray returns null when it cannot decode the bytes, so callers
        // must accept a null image.
        if (jpegEOFBytesExists(bytes)) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // If image doesn't end with 0x'FFD9', append the JPEG end marker
        final byte[] newJpegEnd = insertJpegEOFBytes(bytes);
        return BitmapFactory.decodeByteArray(newJpegEnd, 0, newJpegEnd.length);
    }

    /**
     * Checks whether the data ends with the JPEG end-of-image marker FF D9. The length check keeps
     * arrays shorter than 2 bytes from indexing out of range.
     */
    private boolean jpegEOFBytesExists(final byte[] imageData) {
        return imageData.length >= 2 && imageData[imageData.length - 2] == FF_BYTES &&
                imageData[imageData.length - 1] == D9_BYTE;
    }

    private byte[] insertJpegEOFBytes(final byte[] imageData) {
        // Copies the data into an array 2 bytes longer and writes the marker into the new tail,
        // e.g. 10 bytes become 12, with FF at index 10 and D9 at index 11.
        final byte[] newJpegEndImage = Arrays.copyOf(imageData, imageData.length + 2);
        newJpegEndImage[imageData.length] = FF_BYTES;
        newJpegEndImage[imageData.length + 1] = D9_BYTE;
        return newJpegEndImage;
    }

    public boolean isInfoDialogNeeded() {
        return !SwissPassMobileManager.getInstance().isInfoDialogAccepted();
    }

    protected abstract void show();

    protected abstract void notifyAvailability(boolean isAvailable);

    private class ShowCustomerDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            getData();
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            show();

            // Availability needs all three: SwissPassMobile available, a security element that has
            // not expired, and a non-empty S number.
            if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(securityElement, virtualCardId) &&
                    !SwissPassMobileManager.getInstance().isSecurityElementExpired(securityElement) &&
                    !StringUtils.isEmpty(SwissPassMobileManager.getInstance().getSNumberString(securityElement))) {
                notifyAvailability(true);
            } else {
                notifyAvailability(false);
            }
            // The interval is in seconds. A renewal interval of 0 or less, or no security element,
            // falls back to 30 s (30000 ms); a value of 20 gives a 20000 ms delay.
            long interval = DEFAULT_INTERVAL;
            if (securityElement != null && securityElement.getBarcodeRenewalIntervalSeconds() > 0) {
                interval = securityElement.getBarcodeRenewalIntervalSeconds();
            }
            // Re-posting here keeps the refresh loop running, and each cycle waits for the
            // previous task to finish. stopQRCodePeriodicRefresh removes this pending post, and no
            // new post is made once the refresh has been stopped.
            if (refreshActive) {
                refreshHandler.postDelayed(refreshRunnable, interval * 1000);
            }
        }
    }
}
