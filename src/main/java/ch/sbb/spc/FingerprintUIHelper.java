/*
 * Drives one fingerprint authentication session and shows its progress on an icon and a status
 * text view, then hands the final result to a FingerprintUIHelperListener. startListening opens a
 * session with a fresh CancellationSignal, and the framework then calls the AuthenticationCallback
 * methods here. Help messages and unrecognised readings show a warning that reverts to the hint
 * after 1600 ms. Errors and success show their state and notify the listener after a delay. The
 * selfCancelled flag is set by stopListening and cleared by startListening; it silences errors
 * from the helper's own cancel and drops notifications still waiting out their delay.
 */
package ch.sbb.spc;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor is private, so instances come only from SPCFingerprintUIHelperBuilder.
 */
final class FingerprintUIHelper extends FingerprintManagerCompat.AuthenticationCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintUIHelper.class);

  /**
   * Restored on each startListening and by each warning reset.
   */
  private Drawable initialIcon;
  /**
   * The color in effect at construction, restored by the warning reset.
   */
  private int textColor;
  private ImageView icon;
  private TextView errorTextView;
  private FingerprintManagerCompat fingerprintManager;
  private FingerprintUIHelperListener spcFingerprintUIHelperListener;
  /**
   * Non-null only between startListening and stopListening.
   */
  private CancellationSignal cancellationSignal;

  /**
   * Set by stopListening so that the error the framework sends for our own cancel shows no message
   * and triggers no fallback, and so that a success still waiting out its delay is not passed on.
   */
  private boolean selfCancelled;

  /**
   * Used both as the time a warning stays visible and as the wait before onError is passed on.
   */
  private static final long ERROR_TIMEOUT_MILLIS = 1600;
  private static final long SUCCESS_DELAY_MILLIS = 1300;

  /**
   * Builder for {@link FingerprintUIHelper} which holds the fingerprint manager
   * and takes the other arguments in the {@link #build} method.
   */
  static class SPCFingerprintUIHelperBuilder {
    private final FingerprintManagerCompat fingerPrintManager;

    public SPCFingerprintUIHelperBuilder(FingerprintManagerCompat fingerPrintManager) {
      this.fingerPrintManager = fingerPrintManager;
    }

    public FingerprintUIHelper build(ImageView icon, TextView errorTextView,
                                     FingerprintUIHelperListener spcFingerprintUIHelperListener) {
      return new FingerprintUIHelper(fingerPrintManager, icon, errorTextView,
          spcFingerprintUIHelperListener);
    }
  }


  private FingerprintUIHelper(FingerprintManagerCompat fingerprintManager, ImageView icon, TextView errorTextView,
                              FingerprintUIHelperListener spcFingerprintUIHelperListener) {
    this.fingerprintManager = fingerprintManager;
    this.icon = icon;
    // Captured here, so any styling applied to the views before build is what the resets restore.
    this.initialIcon = icon.getDrawable();
    this.textColor = errorTextView.getCurrentTextColor();
    this.errorTextView = errorTextView;
    this.spcFingerprintUIHelperListener = spcFingerprintUIHelperListener;
  }


  /**
   * Checks whether fingerprint hardware is detected on the device and fingerprints are enrolled.
   *
   * @return true if hardware is detected and fingerprints are enrolled, false otherwise
   */
  public boolean isFingerprintAuthAvailable() {
    boolean isAvailable = fingerprintManager.isHardwareDetected() && fingerprintManager
        .hasEnrolledFingerprints();
    LOGGER.info("fingerprint isAvailable " + isAvailable);
    return isAvailable;
  }

  /**
   * Start the fingerPrint authentication listening state.
   */
  public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
    // When unavailable, no session starts and no callback ever fires; cancellationSignal stays
    // null.
    if (!isFingerprintAuthAvailable()) {
      return;
    }
    LOGGER.info("listen fingerprint authentication");
    // A new signal for each session, since a cancelled CancellationSignal stays cancelled.
    cancellationSignal = new CancellationSignal();
    // Reset here so that callbacks from the new session are acted on again.
    selfCancelled = false;
    fingerprintManager
        .authenticate(cryptoObject, 0 /* flags */, cancellationSignal,
            this, null /* handler */);
    // Clears any error or success icon left from a previous session.
    icon.setImageDrawable(initialIcon);
  }

  /**
   * Stops the fingerPrint authentication listening state.
   */
  public void stopListening() {
    LOGGER.info("stop fingerprint authentication");
    // The null check makes a second stop, or a stop before any start, do nothing. The flag is set
    // before cancel because cancelling causes an error callback.
    if (cancellationSignal != null) {
      selfCancelled = true;
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    LOGGER.error("fingerprint authentication error");
    if (!selfCancelled) {
      showError(errString);
      // The flag is checked again when the runnable runs, so a stopListening during the 1600 ms
      // wait (for example the cancel button) suppresses onError.
      icon.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!selfCancelled) {
            spcFingerprintUIHelperListener.onError();
          }
        }
      }, ERROR_TIMEOUT_MILLIS);
    }
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    LOGGER.info("fingerprint authentication help");
    // Help text is transient: it shows a warning but does not notify the listener, and the session
    // goes on.
    showError(helpString);
  }

  @Override
  public void onAuthenticationFailed() {
    LOGGER.error("fingerprint authentication failed");
    // An unrecognised finger only shows a warning; the session keeps listening for another try.
    showError(icon.getResources().getString(
        R.string.fingerprint_not_recognized));
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
    LOGGER.info("fingerprint authentication ok");
    // Removes a reset posted by an earlier warning; otherwise that reset would overwrite the
    // success text and color.
    errorTextView.removeCallbacks(mResetErrorTextRunnable);
    icon.setImageResource(R.drawable.ic_fingerprint_success);
    // getColor with a Theme argument exists only from API 23 (M); older levels use the
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      errorTextView.setTextColor(errorTextView.getResources().getColor(R.color.swisspass_fingerprint_success_color, null));
    } else {
      errorTextView.setTextColor(errorTextView.getResources().getColor(R.color.swisspass_fingerprint_success_color));
    }
    errorTextView.setText(
        errorTextView.getResources().getString(R.string.fingerprint_success));
    // The 1300 ms delay leaves the success state visible; a stopListening in the meantime
    // suppresses this callback.
    icon.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!selfCancelled) {
          spcFingerprintUIHelperListener.onAuthenticated();
        }
      }
    }, SUCCESS_DELAY_MILLIS);
  }

  /**
   * A single shared instance, so removeCallbacks can find and cancel a pending reset.
   */
  Runnable mResetErrorTextRunnable = new Runnable() {
    @Override
    public void run() {
      errorTextView.setTextColor(textColor);
      errorTextView.setText(
          errorTextView.getResources().getString(R.string.fingerprint_hint));
      icon.setImageDrawable(initialIcon);
    }
  };

  private void showError(CharSequence error) {
    icon.setImageResource(R.drawable.ic_fingerprint_error);
    errorTextView.setText(error);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      errorTextView.setTextColor(errorTextView.getResources().getColor(R.color.swisspass_fingerprint_warning_color, null));
    } else {
      errorTextView.setTextColor(errorTextView.getResources().getColor(R.color.swisspass_fingerprint_warning_color));
    }
    // Removing before reposting restarts the window: warnings at 0 ms and 1000 ms give one reset
    // at 2600 ms, not one at 1600 ms.
    errorTextView.removeCallbacks(mResetErrorTextRunnable);
    errorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
  }
}
