/*
 * Runs a device-credential or fingerprint check for one pending request, reports the outcome to
 * OAuthManager and then finishes. onCreate reads the request id, the info text and the two lock
 * flags from the launching intent. It then starts the system lock screen, shows
 * FingerprintDialogFragment with this activity as listener, or reports failure at once. Results
 * come back through onActivityResult for the lock screen or through the four fragment callbacks.
 * Each of these calls processScreenLockResponse or cancelCustomTabRequest and then finish().
 * onSaveInstanceState marks the request as started, so a recreated activity does not start it
 * twice.
 */
package ch.sbb.spc;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenLockActivity extends FragmentActivity implements FingerprintDialogFragmentListener {

    // intent specific extras
    public static final String USE_SCREEN_LOCK = "USE_SCREEN_LOCK";
    public static final String USE_FINGERPRINT_LOCK = "USE_FINGERPRINT_LOCK";
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String SCREEN_LOCK_INFO_TEXT = "SCREEN_LOCK_INO_TEXT";
    /**
     * Request code that onActivityResult matches to tell the lock screen result apart from other
     * results.
     */
    private static final int SCREEN_LOCK_INTENT_REQUEST = 23;
    public static final String REQUEST_PAUSED = "REQUEST_PAUSED";
    private final OAuthManager oAuthManager = OAuthManager.getInstance();
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTabActivity.class);
    String screenLockRequestID;
    String screenLockInfoText;
    private boolean useScreenLock;
    private boolean useFingerPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGGER.info("Screenlock activity");
        useScreenLock = getIntent().getBooleanExtra(USE_SCREEN_LOCK, false);
        useFingerPrint = getIntent().getBooleanExtra(USE_FINGERPRINT_LOCK, false);
        screenLockRequestID = getIntent().getStringExtra(REQUEST_ID);
        screenLockInfoText = getIntent().getStringExtra(SCREEN_LOCK_INFO_TEXT);

        //if request was already paused and bundle is not empty, don't start the lock request once again
        if (savedInstanceState != null && (savedInstanceState.getBoolean(REQUEST_PAUSED, false))) {
            return;
        }

        // Screen lock wins when both flags are set; the fingerprint branch is reached only when
        // USE_SCREEN_LOCK is false.
        if (useScreenLock && !screenLockRequestID.isEmpty()) {
            boolean screenLockReceiptLaunched = ScreenLockHelper.showLockScreen(this, SCREEN_LOCK_INTENT_REQUEST, screenLockInfoText);
            // showLockScreen returns false when the keyguard gives no confirmation intent; then
            // nothing will call back, so the failure is reported here.
            if (!screenLockReceiptLaunched) {
                oAuthManager.processScreenLockResponse(screenLockRequestID, screenLockReceiptLaunched, false);
                finish();
            }
        } else if (useFingerPrint && !screenLockRequestID.isEmpty()) {
            openFingerprintFragment();
        } else {
            // Neither lock type was requested, so the request is answered as failed right away.
            oAuthManager.processScreenLockResponse(screenLockRequestID, false, false);
            finish();
        }

    }

    private void openFingerprintFragment() {
        LOGGER.info("open fingerprint fragment");
        FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();

        // The fragment gets the id and info text as arguments and reports back through the
        // listener methods below, passing that id.
        Bundle extras = new Bundle();
        extras.putString(REQUEST_ID, screenLockRequestID);
        extras.putString(SCREEN_LOCK_INFO_TEXT, screenLockInfoText);
        fingerprintDialogFragment.setArguments(extras);
        fingerprintDialogFragment.setListener(this);

        fingerprintDialogFragment.show(getSupportFragmentManager(), "FingerprintFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SCREEN_LOCK_INTENT_REQUEST) {
            // Challenge completed
            if (resultCode == RESULT_OK) {
                oAuthManager.processScreenLockResponse(screenLockRequestID, true, false);
            } else {
                // The user canceled or didn't complete the lock screen
                // operation. Go to error/cancellation flow.
                oAuthManager.processScreenLockResponse(screenLockRequestID, false, false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes after any result, including request codes handed to super.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always true, because any saved state belongs to a request that was already started;
        // onCreate then leaves it to the pending lock screen or fragment.
        savedInstanceState.putBoolean(REQUEST_PAUSED, true);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSuccess(final String requestId) {
        // The last flag is true only in onBackup; success and error both pass false there.
        oAuthManager.processScreenLockResponse(requestId, true, false);
        finish();
    }

    @Override
    public void onError(final String requestId, int fingerErrorCode, String fingerErrorMessage) {
        oAuthManager.processScreenLockResponse(requestId, false, false);
        finish();
    }

    @Override
    public void onBackup(final String requestId) {
        oAuthManager.processScreenLockResponse(requestId, false, true);
        finish();
    }

    @Override
    public void onCancel(final String requestId) {
        // Cancelling calls cancelCustomTabRequest instead of sending a screen lock response, and
        // passes null as its second argument.
        oAuthManager.cancelCustomTabRequest(requestId, null);
        finish();
    }
}
