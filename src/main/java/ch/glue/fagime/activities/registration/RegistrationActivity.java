/*
 * Lets the user register a mobile number for SMS registration, or unregister the number already
 * stored on the current user. onResume reloads the user, shows either the entry views or the
 * already-registered views depending on whether a phone number is stored, and opens
 * AgbAcceptActivity when the terms are not yet accepted. Register and unregister clicks each start
 * an SmsRegisterTask after onRequestStarted disables the buttons. The matching callback calls
 * onRequestFinished first and then handles the response. SmsReceivedActivity extends this class
 * and reuses its layout, fields and button handling.
 */
package ch.glue.fagime.activities.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.ticketing.AgbAcceptActivity;
import ch.glue.fagime.model.MobileError;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ui.Dialogs;

/**
 * Activity for new phone number registration.
 */
public class RegistrationActivity extends BaseActivity implements SmsRegisterTask.SmsRegisterCallback {

    /**
     * Request code that links the startActivityForResult call in onResume to the check in
     * onActivityResult.
     */
    private static final int AGB_REQUEST_CODE = 99;

    protected TextView titleTextView;
    protected TextView descriptionTextView;
    protected TextView alreadyRegisteredTextView;
    protected EditText mobileNumberEditText;
    protected Button unregisterButton;
    protected Button continueButton;
    protected Button cancelRegistrationButton;
    protected LinearLayout cancelAndRegisterButtonsContainer;
    protected ImageButton clearButton;
    /**
     * Reloaded from UserHelper on every onResume, so it reflects changes saved by other screens or
     * by the callbacks below.
     */
    protected User user;
    private ProgressBar progressBar;

    private View.OnClickListener clearButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clears only the typed number; the stored user is not changed.
            mobileNumberEditText.setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // All views are bound here so that a subclass can relabel them right after calling
        // super.onCreate.
        alreadyRegisteredTextView = findViewById(R.id.already_registered_text_view);
        unregisterButton = findViewById(R.id.unregister_button);
        continueButton = findViewById(R.id.register_button);
        cancelRegistrationButton = findViewById(R.id.register_cancel_button);
        cancelAndRegisterButtonsContainer = findViewById(R.id.cancel_and_register_buttons_container);
        mobileNumberEditText = findViewById(R.id.mobile_number_edit_text);
        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(clearButtonListener);
        descriptionTextView = findViewById(R.id.description_text);
        titleTextView = findViewById(R.id.title);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        user = UserHelper.getCurrentUser(this);

        // Decides which of the two view sets is shown: a stored number shows the unregister views,
        // and no number shows the entry views.
        updateViewVisibility(user.getPhonenumber() != null);

        // Runs on every resume, so the terms screen is opened again each time this screen returns
        // to the front while the user has not accepted.
        if (!user.isAgbAccepted()) {
            Intent agbIntent = new Intent(this, AgbAcceptActivity.class);
            agbIntent.putExtra("goback", true);
            startActivityForResult(agbIntent, AGB_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from the terms screen, including backing out of it,
        // closes registration.
        if (requestCode == AGB_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * A first attempt passes "false" as the second argument. Only the confirmation in
     * alertWithPhoneAlreadyRegistered repeats the request with "true".
     */
    public void onRegisterOrContinueClick(View view) {
        SmsRegisterTask registerRequest = new SmsRegisterTask(user, this, this, SmsRegisterTask.Operation.START_REGISTRATION);
        onRequestStarted();
        // Sends the number exactly as typed, without trimming. The reply arrives in
        // onResponseReceived because this activity is passed as the callback.
        registerRequest.execute(mobileNumberEditText.getText().toString(), "false");
    }

    public void onUnregisterClick(View view) {
        SmsRegisterTask unregisterRequest = new SmsRegisterTask(user, this, unregisterCallback,
                SmsRegisterTask.Operation.UNREGISTER);
        onRequestStarted();
        // Unregisters the stored number rather than the field text, and routes the reply to
        // unregisterCallback instead of onResponseReceived.
        unregisterRequest.execute(user.getPhonenumber());
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Makes exactly one of the two view sets visible. The already-registered text is refreshed
     * even while it is hidden.
     */
    private void updateViewVisibility(boolean phoneRegistered) {
        int registeredViewsVisibility = phoneRegistered ? View.VISIBLE : View.GONE;
        int unregisteredViewsVisibility = phoneRegistered ? View.GONE : View.VISIBLE;

        cancelAndRegisterButtonsContainer.setVisibility(unregisteredViewsVisibility);
        mobileNumberEditText.setVisibility(unregisteredViewsVisibility);

        alreadyRegisteredTextView.setVisibility(registeredViewsVisibility);

        if (user != null) {
            String registeredText = String.format(getString(R.string.register_already_registered), user.getPhonenumber());
            alreadyRegisteredTextView.setText(registeredText);
        }

        unregisterButton.setVisibility(registeredViewsVisibility);
        clearButton.setVisibility(unregisteredViewsVisibility);
    }

    /**
     * Built with setCancelable(false), so the user has to pick a button. Continue repeats the
     * register request with "true". Cancel only closes the dialog and leaves the typed number in
     * place.
     */
    private AlertDialog alertWithPhoneAlreadyRegistered(String message, String title, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.register_warn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SmsRegisterTask registerRequest = new SmsRegisterTask(user, RegistrationActivity.this, RegistrationActivity.this,
                                SmsRegisterTask.Operation.START_REGISTRATION);
                        onRequestStarted();
                        registerRequest.execute(mobileNumberEditText.getText().toString(), "true");
                    }
                }).setNegativeButton(R.string.register_warn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Disables every action button while a task runs, so a second request cannot start before the
     * first reply. Each callback path re-enables them through onRequestFinished.
     */
    protected void onRequestStarted() {
        cancelRegistrationButton.setEnabled(false);
        continueButton.setEnabled(false);
        unregisterButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void onRequestFinished() {
        cancelRegistrationButton.setEnabled(true);
        continueButton.setEnabled(true);
        unregisterButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the reply to a register request. A null response gets a generic error dialog. A
     * reply without an error opens SmsReceivedActivity and closes this screen. A
     * PHONENUMBER_REGISTERED error offers to continue anyway. Any other error is only displayed.
     */
    @Override
    public void onResponseReceived(MobileResponse response) {
        onRequestFinished();
        if (response == null) {
            Dialogs.dialogForTitleMessage(getString(R.string.register_sms_unknown_error_title), getString(R.string.register_sms_unknown_error_message), this).show();
        } else {
            if (response.getError() == null) {
                startActivity(new Intent(this, SmsReceivedActivity.class));
                finish();
            } else {
                MobileError error = response.getError();
                // The error code is checked for null first, so a code-less error falls through to
                // the plain error dialog.
                if (error.getCode() != null && error.getCode().equals(MobileError.ErrorCode.PHONENUMBER_REGISTERED)) {
                    AlertDialog dialog = alertWithPhoneAlreadyRegistered(error.getMessage(), error.getTitle(), this);
                    dialog.show();
                } else {
                    Dialogs.dialogForError(error, this, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {

                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Reply handler for unregistering. On success it reloads the user from UserHelper, clears the
     * phone number and saves the user back, so the next onResume sees the number as unregistered.
     */
    public SmsRegisterTask.SmsRegisterCallback unregisterCallback = new SmsRegisterTask.SmsRegisterCallback() {
        @Override
        public void onResponseReceived(MobileResponse response) {
            onRequestFinished();
            if (response == null) {
                Dialogs.dialogForTitleMessage(getString(R.string.register_sms_unknown_error_title), getString(R.string.register_sms_unknown_error_message), RegistrationActivity.this).show();
            } else {
                if (response.getError() == null) {
                    user = UserHelper.getCurrentUser(RegistrationActivity.this);
                    user.setPhonenumber(null);
                    UserHelper.setCurrentUser(RegistrationActivity.this, user);
                    Dialogs.dialogForTitleMessage(getString(R.string.register_unregister_dialog_title), getString(R.string.register_unregister_dialog_message), RegistrationActivity.this, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {
                            updateViewVisibility(false);
                        }
                    }).show();
                    // The layout is switched right away. The dialog's OK callback only repeats the
                    // same switch.
                    updateViewVisibility(false);
                } else {
                    Dialogs.dialogForError(response.getError(), RegistrationActivity.this, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {

                        }
                    }).show();
                }
            }
        }
    };
}
