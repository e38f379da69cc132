/*
 * Second step of SMS registration. It reuses RegistrationActivity's layout, bindings, onResume
 * checks and button handling, but relabels the texts and sends the field value with the
 * VALIDATE_SMS operation. A successful reply carries a PhoneNumber whose mobile number is saved on
 * the current user. The screen then closes once the success dialog is confirmed.
 */
package ch.glue.fagime.activities.registration;

import android.os.Bundle;
import android.view.View;

import ch.glue.fagime.R;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.smsregistration.PhoneNumber;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ui.Dialogs;

public class SmsReceivedActivity extends RegistrationActivity {

    private static final String TAG = SmsReceivedActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has bound the views, so the inherited fields are not null
        // here.
        descriptionTextView.setText(getString(R.string.register_sms_description));
        continueButton.setText(getString(R.string.register_sms_agree));
        mobileNumberEditText.setHint(getString(R.string.register_sms_hint));
        titleTextView.setText(getString(R.string.register_sms_title));
    }

    @Override
    public void onRegisterOrContinueClick(View view) {
        // Loads the user fresh from UserHelper and sends a single argument, unlike the
        // two-argument register request in the parent.
        SmsRegisterTask registerRequest = new SmsRegisterTask(UserHelper.getCurrentUser(this), this, this, SmsRegisterTask.Operation.VALIDATE_SMS);
        onRequestStarted();
        registerRequest.execute(mobileNumberEditText.getText().toString());
    }


    @Override
    public void onResponseReceived(MobileResponse response) {
        onRequestFinished();
        if (response == null) {
            Dialogs.dialogForTitleMessage(getString(R.string.register_sms_unknown_error_title), getString(R.string.register_sms_unknown_error_message), this).show();
        } else {
            // Success requires both that no error is set and that a payload is present; anything
            // else goes to the error dialog.
            if (response.getError() == null && response.getResponse() != null) {
                PhoneNumber phoneNumber = null;

                try {
                    // A payload of another type throws a ClassCastException, which is logged.
                    // phoneNumber then stays null and the generic error dialog is shown.
                    phoneNumber = (PhoneNumber) response.getResponse();
                } catch (Exception e) {
                    Logger.e(TAG, "Response could not be cast to PhoneNumber", e);
                }

                if (phoneNumber == null) {
                    Dialogs.dialogForTitleMessage(getString(R.string.register_sms_unknown_error_title), getString(R.string.register_sms_unknown_error_message), this).show();
                } else {
                    // The number is saved before the dialog appears, but the screen closes only
                    // when the user presses OK.
                    User user = UserHelper.getCurrentUser(this);
                    user.setPhonenumber(phoneNumber.getMobileNumber());
                    UserHelper.setCurrentUser(this, user);
                    Dialogs.dialogForTitleMessage(getString(R.string.register_sms_success_title), getString(R.string.register_sms_success_message), this, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {
                            finish();
                        }
                    }).show();
                }
            } else {
                Dialogs.dialogForError(response.getError(), this, new Dialogs.DialogCallback() {
                    @Override
                    public void onDialogOk() {

                    }
                }).show();
            }
        }
    }
}
