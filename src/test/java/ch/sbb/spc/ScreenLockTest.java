/*
 * Checks that a reauthentication before the card is shown ends in the screen-lock activity with
 * the right result. A screen-lock request returns error code 0 when the credential screen answers
 * OK and the cancelled error when it answers cancelled. A fingerprint-only request shows the given
 * text, reports a miss in its status line, and then succeeds. The setup signs in a user whose
 * account has a card, grants the fingerprint permission and marks the keyguard and device as
 * secure. Each case starts the request, waits for the activity's intent, builds the activity from
 * that intent, and waits for the listener's response.
 */
package ch.sbb.spc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The guard in front of the mobile card: a reauthentication confirmed with the device's screen
 * lock or a fingerprint.
 */
public class ScreenLockTest extends SwissPassTestBase {

    /**
     * The text passed with every request; the fingerprint case expects it verbatim in the dialog's
     * description field.
     */
    private static final String INFO = "Confirm to show your card";

    @Before
    public void signedInOnASecuredDevice() throws Exception {
        // The true argument gives the account a card number, so the signed-in user has a card to
        // guard.
        account("anna@example.com", true);
        login("anna@example.com", PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Both the keyguard and the device are reported as secure, so the screen-lock path has a
        // credential to confirm.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    @Test
    public void screenLockConfirmsOrCancels() {
        // Each call runs its own request through screenLock, so the OK and cancelled answers do
        // not affect each other.
        assertEquals(0, screenLock(Activity.RESULT_OK).getErrorCode());
        assertEquals(RequestListener.SPC_ERROR_CANCELLED, screenLock(Activity.RESULT_CANCELED).getErrorCode());
    }

    @Test
    public void fingerprintConfirmsAfterAMiss() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Detected hardware plus one enrolled fingerprint make the fingerprint-only method usable
        // on this device.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        AtomicReference<Response> result = new AtomicReference<>();
        loginClient.requestAuthentication(ReauthenticationMethod.FINGERPRINT_ONLY, INFO, result::set);
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class,
                awaitStarted(ScreenLockActivity.class)).setup().get();
        // Idling the main looper runs the pending work that adds the dialog fragment before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintDialogFragment dialog = (FingerprintDialogFragment) lock.getSupportFragmentManager().findFragmentByTag("FingerprintFragment");
        assertEquals(INFO, ((TextView) dialog.getView().findViewById(R.id.fingerprint_description)).getText().toString());

        // A failed match only changes the status text to the not-recognized string; the request
        // stays open and no response is delivered yet.
        fingerprints.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) dialog.getView().findViewById(R.id.fingerprint_status)).getText().toString());
        fingerprints.authenticationSucceeds();
        // Advancing the main looper clock by 1500 ms also runs work posted with a delay, so the
        // success can reach the listener before it is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, await(result::get).getErrorCode());
    }

    /** A reauthentication with the device's screen lock, which answers with the given result. */
    private Response screenLock(int screenLockResult) {
        AtomicReference<Response> result = new AtomicReference<>();
        loginClient.requestAuthentication(ReauthenticationMethod.DEVICE_SCREENLOCK, INFO, result::set);
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class,
                awaitStarted(ScreenLockActivity.class)).setup().get();
        // the device's credential screen answers
        ShadowActivity.IntentForResult confirm = shadowOf(lock).getNextStartedActivityForResult();
        // The result code is fed back for the intent the activity started for result; as the first
        // test shows, RESULT_CANCELED comes out as SPC_ERROR_CANCELLED.
        shadowOf(lock).receiveResult(confirm.intent, screenLockResult, new Intent());
        return await(result::get);
    }
}
