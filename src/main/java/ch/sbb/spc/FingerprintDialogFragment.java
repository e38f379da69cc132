/*
 * Shows a fingerprint prompt for one request and reports its outcome to a
 * FingerprintDialogFragmentListener, tagged with the request id taken from the fragment arguments.
 * onCreate reads the arguments and the night mode. onCreateView looks up and styles the views,
 * then builds a FingerprintUIHelper bound to the icon and status text. onResume starts listening
 * and onPause stops it. The helper's success goes to onSuccess, and its error takes the same
 * password route as the use-password button. The detectDismiss flag is cleared by every path that
 * has already reported, so a later dismissal adds no extra onCancel. setListener needs to be
 * called before the dialog is shown, since every outcome calls the listener directly.
 */
package ch.sbb.spc;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, with a fallback to password
 * authentication.
 */
public class FingerprintDialogFragment extends DialogFragment implements FingerprintUIHelperListener {

  /**
   * Argument key for the request id, which is passed back unchanged in every listener call so the
   * receiver can match the outcome to its request.
   */
  public static final String REQUEST_ID = "REQUEST_ID";
  /**
   * Argument key for the text put into the description view on each resume.
   */
  public static final String SCREEN_LOCK_INFO_TEXT = "SCREEN_LOCK_INO_TEXT";

  //Dialog button
  private Button mCancelButton;
  private Button mUsePasswordButton;

  private LinearLayout dialogLayout;

  //View elements
  private ImageView mIcon;
  private TextView mStatus;
  private TextView mDescription;

  private ProgressBar progressbar;

  private String infoText;

  private FingerprintUIHelper fingerprintUIHelper;
  private FingerprintManagerCompat.CryptoObject cryptoObject;
  private FingerprintDialogFragmentListener fingerprintListener;
  private FingerprintUIHelper.SPCFingerprintUIHelperBuilder fingerprintUIHelperBuilder;
  private FingerprintManagerCompat fingerprintManager;

  private String requestId;

  /**
   * Stays false unless the configuration reports night mode YES, so light styling is the default.
   */
  private boolean isDarkMode = false;
  /**
   * True until an outcome has been reported; onDismiss reports a cancel only while it is still
   * set.
   */
  private boolean detectDismiss = true;

  public void setListener(FingerprintDialogFragmentListener fingerprintListener) {
    this.fingerprintListener = fingerprintListener;
  }

  /**
   * Sets the dialog color depending on the device setting
   */
  private void setColorMode() {
    // Each branch sets the same six views, so a view added to the layout needs styling in both.
    if (!isDarkMode) {
      mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_fingerprint_with_background_lightmode));
      mDescription.setTextColor(getResources().getColor(R.color.swisspass_black));
      mUsePasswordButton.setTextColor(getResources().getColor(R.color.swisspass_black));
      mCancelButton.setTextColor(getResources().getColor(R.color.swisspass_black));
      dialogLayout.setBackgroundColor(getResources().getColor(R.color.swisspass_white));
      mStatus.setTextColor(getResources().getColor(R.color.swisspass_fingerprint_hint_color));
    } else {
      mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_fingerprint_with_background_darkmode));
      mDescription.setTextColor(getResources().getColor(R.color.swisspass_white));
      mUsePasswordButton.setTextColor(getResources().getColor(R.color.swisspass_white));
      mCancelButton.setTextColor(getResources().getColor(R.color.swisspass_white));
      dialogLayout.setBackgroundColor(getResources().getColor(R.color.swisspass_darkmode_background));
      mStatus.setTextColor(getResources().getColor(R.color.swisspass_white));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance, and with it requestId, the listener and the flags, across configuration
    // changes; the views are still recreated by onCreateView.
    setRetainInstance(true);
    setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    // Requires an arguments bundle; a missing key leaves requestId or infoText null.
    requestId = getArguments().getString(REQUEST_ID);
    infoText = getArguments().getString(SCREEN_LOCK_INFO_TEXT);

    //check if darkmode enabled
    int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    // UI_MODE_NIGHT_UNDEFINED matches neither case and leaves isDarkMode unchanged.
    switch (currentNightMode) {
      case Configuration.UI_MODE_NIGHT_NO:
        isDarkMode = false;
        break;
      case Configuration.UI_MODE_NIGHT_YES:
        isDarkMode = true;
        break;
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Requires the fragment to be shown as a dialog, because getDialog is used without a check.
    getDialog().setTitle(getString(R.string.sign_in));

    View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

    dialogLayout = v.findViewById(R.id.fingerprint_dialog_layout);
    //cancel button
    mCancelButton = (Button) v.findViewById(R.id.cancel_button);
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cancel();
      }
    });

    //use password button
    mUsePasswordButton = (Button) v.findViewById(R.id.use_password_button);
    mUsePasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goToBackup();
      }
    });

    mIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
    mStatus = (TextView) v.findViewById(R.id.fingerprint_status);
    mDescription = (TextView) v.findViewById(R.id.fingerprint_description);

    // Must follow the view lookups because it styles every view, including dialogLayout.
    setColorMode();

    // The helper is built after setColorMode because its constructor captures the icon drawable
    // and text color, which it later restores.
    fingerprintManager = FingerprintManagerCompat.from(getActivity());
    fingerprintUIHelperBuilder = new FingerprintUIHelper.SPCFingerprintUIHelperBuilder(fingerprintManager);
    fingerprintUIHelper = fingerprintUIHelperBuilder.build(mIcon, mStatus, this);

    // Shown by goToBackup and cancel while the listener handles the outcome.
    progressbar = v.findViewById(R.id.progressbar);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    mDescription.setText(infoText);
    // Each resume opens a new session; if there is no hardware or no enrolled fingerprint, the
    // helper returns without listening and the dialog stays idle.
    fingerprintUIHelper.startListening(cryptoObject);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping marks the helper as self-cancelled, so the framework's cancel error and a pending
    // success notification are dropped.
    fingerprintUIHelper.stopListening();
  }

  /**
   * Switches to backup (password) screen. This either can happen when we have errors with the fingerprint
   * or if the user chooses to use the password by clicking the use password button
   */
  private void goToBackup() {
    // Cleared before reporting so that the dismissal following the backup report does not also
    // send onCancel; stopping first keeps the cancellation error from starting another fallback.
    detectDismiss = false;
    progressbar.setVisibility(View.VISIBLE);
    fingerprintUIHelper.stopListening();
    fingerprintListener.onBackup(requestId);
  }

  /**
   * Cancels the fingerprint authentication
   */
  private void cancel() {
    // Same order as goToBackup: clear the flag, stop the session, then report a single cancel.
    detectDismiss = false;
    progressbar.setVisibility(View.VISIBLE);
    fingerprintUIHelper.stopListening();
    fingerprintListener.onCancel(requestId);
  }

  @Override
  public void onAuthenticated() {
    // Cleared so a dismissal after success is not reported as a cancel.
    detectDismiss = false;
    fingerprintListener.onSuccess(requestId);
  }

  @Override
  public void onError() {
    // Reached 1600 ms after an error the helper did not cause itself, so the error text stays
    // visible before the password route takes over.
    goToBackup();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The cancel is reported only when no button or callback has already reported an outcome.
    if (detectDismiss) {
      // Covers dismissals that bypass the buttons, for example a back press.
      fingerprintUIHelper.stopListening();
      fingerprintListener.onCancel(requestId);
    }
    super.onDismiss(dialog);
  }
}
