/*
 * Runs a two-step phone number verification screen. The number typed into the single text field is
 * sent with a start-registration request; after that succeeds, the same field takes the SMS code,
 * which is sent with a validation request. When the stored user is not yet marked as registered,
 * RegisterUserTask runs first and its result comes back through onRegisterCompleted before the
 * start request is made. The State field, changed only through switchState, decides which texts
 * and buttons refreshViews shows and which title onGetTitle returns. Outcomes reach the hosting
 * activity through the Callback methods, and one progress dialog stays open while a request runs.
 */
package ch.glue.fagime.fragment.quaberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.model.MobileError;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.smsregistration.PhoneNumber;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.RegisterUserTask;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.lang.ref.WeakReference;

/**
 * Fragment that provides the phone number registration process.<br/>
 * <br/>
 * <b>Phone number registration process:</b>
 * <ul>
 *     <li>The user enters a phone number</li>
 *     <li>If the user is not yet registered in the backend, the app does an account registration first</li>
 *     <li>The app calls the phone number registration startRegistration API</li>
 *     <li>If the API call was successful, the user is asked to enter the code received via text message</li>
 *     <li>The app calls the phone number registration validateSms API</li>
 *     <li>If the API call was successful, the registered phone number is passed to the caller</li>
 * </ul>
 */
public class QuaberenPhoneRegistrationFragment extends BaseFragment implements RegisterUserTask.RegisterCallback {

    private static final String TAG = "QuaberenPhoneRegistrationFragment";

    /**
     * Steps of the flow. Only REGISTRATION_START and REGISTRATION_SMS change the views in
     * refreshViews; every other value leaves the views as they were and only affects the title
     * returned by onGetTitle.
     */
    private enum State {
        REGISTRATION_START,
        REGISTRATION_CONFLICT,
        REGISTRATION_SMS,
        REGISTRATION_SUCCESS,
        REGISTRATION_ERROR,
        REGISTRATION_CANCELED
    }

    /**
     * Implemented by the hosting activity. onAttach picks it up only when the attaching context
     * implements it; otherwise every notification below is silently dropped.
     */
    public interface Callback {
        void onPhoneNumberRegistrationSuccess(@NonNull String phoneNumber);
        void onPhoneNumberRegistrationError();
        void onPhoneNumberRegistrationCanceled();
    }

    /**
     * Weak, so the fragment does not keep the activity alive. It is set to null in onDetach, and
     * each notify method checks both the reference and its target before calling.
     */
    private WeakReference<Callback> callbackWeakReference;

    /**
     * onCreateView resets this to REGISTRATION_START, so a newly created view always opens on the
     * phone number step.
     */
    private State state = State.REGISTRATION_START;
    private TextView instructions1TextView;
    private TextView instructions2TextView;
    /**
     * Shared by both steps: it holds the phone number in REGISTRATION_START and the SMS code in
     * REGISTRATION_SMS. That is why it is cleared when the start request succeeds.
     */
    private EditText editText;
    private Button registerButton;
    private Button cancelButton;
    private Button continueButton;

    /**
     * At most one dialog exists at a time, because showProgressDialog hides any previous one
     * before creating a new one.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the exact user object passed to RegisterUserTask between doRegistration and
     * onRegisterCompleted, so that same object can be marked registered and stored. doRegistration
     * sets it to null on the direct path, and it is set back to null once the user has been
     * stored.
     */
    private User userToBeRegistered;

    // Callback for the Registration process
    private SmsRegisterTask.SmsRegisterCallback registrationCallback = new SmsRegisterTask.SmsRegisterCallback() {
        @Override
        public void onResponseReceived(@Nullable MobileResponse response) {
            Logger.d(TAG, "registrationCallback.onResponseReceived()");

            // Dismissed first, so every branch below, including the error dialogs, runs without
            // the spinner on top.
            hideProgressDialog();

            if(response != null) {
                MobileError error = response.getError();

                if (error == null) {
                    // Success moves to the SMS step. The field is cleared afterwards so the phone
                    // number does not stay in the input that now expects the code.
                    switchState(State.REGISTRATION_SMS);
                    editText.setText(null);
                } else {
                    MobileError.ErrorCode errorCode = error.getCode();

                    // PHONENUMBER_REGISTERED gets its own dialog, which offers an enforced retry;
                    // every other error code, including a null code, goes to the generic error
                    // dialog.
                    if ((errorCode != null) && (errorCode.equals(MobileError.ErrorCode.PHONENUMBER_REGISTERED))) {
                        switchState(State.REGISTRATION_CONFLICT);
                        showAlreadyRegisteredErrorDialog(error);
                    } else {
                        switchState(State.REGISTRATION_ERROR);
                        showErrorDialog(error);
                    }
                }
            } else {
                Logger.e(TAG, "Null response received, registration failed");

                switchState(State.REGISTRATION_ERROR);
                // Passing null makes showErrorDialog fall back to the unknown-error title and
                // message.
                showErrorDialog(null);
            }
        }
    };

    // Callback for the SMS validation process
    private SmsRegisterTask.SmsRegisterCallback smsValidationCallback = new SmsRegisterTask.SmsRegisterCallback() {
        @Override
        public void onResponseReceived(@Nullable MobileResponse response) {
            Logger.d(TAG, "smsValidationCallback.onResponseReceived()");

            hideProgressDialog();

            if(response != null) {
                MobileError error = response.getError();

                if(error == null) {
                    // The state is set before the payload is read, so the title already shows the
                    // SMS-step text even when the payload turns out to be unusable.
                    switchState(State.REGISTRATION_SUCCESS);

                    String phoneNumber = extractPhoneNumberFromResponse(response);

                    // A response without an error but with no usable PhoneNumber payload is
                    // reported as an error, not as a success.
                    if(phoneNumber != null) {
                        notifyCallbackAboutSuccess(phoneNumber);
                    } else {
                        notifyCallbackAboutError();
                    }
                } else {
                    switchState(State.REGISTRATION_ERROR);
                    showErrorDialog(error);
                }
            } else {
                Logger.e(TAG, "Null response received, SMS validation failed");

                switchState(State.REGISTRATION_ERROR);
                showErrorDialog(null);
            }
        }
    };

    /**
     * Creates new instance of {@link QuaberenPhoneRegistrationFragment}.
     * @return New instance.
     */
    @NonNull
    public static QuaberenPhoneRegistrationFragment newInstance() {
        return new QuaberenPhoneRegistrationFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before the views are assigned. refreshViews null-checks every view, so on a first
        // creation this call only sets the state field.
        switchState(State.REGISTRATION_START);

        View view = inflater.inflate(R.layout.fragment_quaberen_phone_registration, container, false);

        instructions1TextView = view.findViewById(R.id.quaberen_phone_registration_instructions_1_text_view);
        instructions2TextView = view.findViewById(R.id.quaberen_phone_registration_instructions_2_text_view);

        editText = view.findViewById(R.id.quaberen_phone_registration_edit_text);

        view.findViewById(R.id.quaberen_phone_registration_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        registerButton = view.findViewById(R.id.quaberen_phone_registration_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click on register button");

                // False means a normal attempt, which may first register the user. Only the
                // conflict dialog passes true.
                doRegistration(false);
            }
        });

        cancelButton = view.findViewById(R.id.quaberen_phone_registration_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click on cancel button");

                cancelRegistration();
            }
        });

        continueButton = view.findViewById(R.id.quaberen_phone_registration_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click on continue button");

                validateSms();
            }
        });

        // Pre-fill edit text with currently used phone number
        String phonenumber = UserHelper.getCurrentUser(inflater.getContext()).getPhonenumber();
        // Shown as the starting value of the phone number step; the user can edit it or clear it
        // with the clear button.
        editText.setText(phonenumber);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement Callback leaves the reference null, and the fragment
        // still works but reports nothing.
        if(context instanceof Callback) {
            this.callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach() {
        // Set to null before the dialog is dismissed, so any callback that arrives after detach
        // notifies nobody.
        this.callbackWeakReference = null;

        // The dialog is dismissed whenever it is still showing, also while the activity is being
        // destroyed, so its window is released.
        if(this.progressDialog != null && this.progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDetach();
    }

    @Override
    public CharSequence onGetTitle() {
        Context context = getContext();

        // Chooses the title by step: the phone number title for start, canceled and conflict, and
        // the SMS title for error, SMS and success. Without a context the method returns an empty
        // string.
        if(context != null) {
            switch (this.state) {
                case REGISTRATION_START:
                case REGISTRATION_CANCELED:
                case REGISTRATION_CONFLICT:
                    return context.getString(R.string.quaberen_phone_registration_title);
                case REGISTRATION_ERROR:
                case REGISTRATION_SMS:
                case REGISTRATION_SUCCESS:
                    return context.getString(R.string.quaberen_phone_registration_sms_title);
            }
        }

        return "";
    }

    @Override
    public void onRefreshViews() {
        refreshViews();
    }

    /**
     * Updates the views to reflect the current state.
     */
    private void refreshViews() {
        // Handles only the two interactive steps. For example, after REGISTRATION_ERROR the SMS
        // layout stays on screen unchanged, because no case matches. Views are null-checked
        // because switchState also runs before onCreateView has assigned them.
        switch (this.state) {
            case REGISTRATION_START:
                if(instructions1TextView != null) {
                    instructions1TextView.setText(R.string.quaberen_phone_registration_description);
                }

                if(instructions2TextView != null) {
                    instructions2TextView.setText(R.string.quaberen_phone_registration_please_enter_your_phone_number);
                    instructions2TextView.setVisibility(View.VISIBLE);
                }

                if(editText != null) {
                    editText.setHint(R.string.quaberen_phone_registration_phone_number_hint);
                }

                if(registerButton != null) {
                    registerButton.setVisibility(View.VISIBLE);
                }

                if(cancelButton != null) {
                    cancelButton.setVisibility(View.GONE);
                }

                if(continueButton != null) {
                    continueButton.setVisibility(View.GONE);
                }

                break;
            case REGISTRATION_SMS:
                if(instructions1TextView != null) {
                    instructions1TextView.setText(R.string.quaberen_phone_registration_sms_description);
                }

                if(instructions2TextView != null) {
                    instructions2TextView.setVisibility(View.GONE);
                }

                if(editText != null) {
                    editText.setHint(R.string.quaberen_phone_registration_sms_hint);
                }

                if(registerButton != null) {
                    registerButton.setVisibility(View.GONE);
                }

                if(cancelButton != null) {
                    cancelButton.setVisibility(View.VISIBLE);
                }

                if(continueButton != null) {
                    continueButton.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Switches the state, causing the view to refresh.
     * @param state New state.
     */
    private void switchState(State state) {
        // All state changes go through here, so the views are refreshed on every change of step.
        this.state = state;

        refreshViews();
    }

    /**
     * First step of the flow. It registers the user in the backend when needed and then continues
     * with startPhoneNumberRegistration. Without a context the flow ends with an error.
     */
    private void doRegistration(boolean enforce) {
        Logger.d(TAG, "doRegistration(" + enforce + ")");

        Context context = getContext();

        if(context != null) {
            User currentUser = UserHelper.getCurrentUser(context);

            // When enforce is true, the user registration check is skipped entirely. The conflict
            // dialog passes true, so its retry always goes straight to an enforced start request.
            if(enforce || ((currentUser != null) && currentUser.isRegistered())) {
                // If registration is enforced or the user is already registered, directly start the phone number registration webservice call
                Logger.d(TAG, "User already registered in backend, continuing with phone number registration");

                // Cleared so a user left over from an earlier run is never marked registered by a
                // later onRegisterCompleted.
                userToBeRegistered = null;
                startPhoneNumberRegistration(enforce);
            } else {
                Logger.d(TAG, "Registering user, because not yet registered in backend");

                // Register the user in the backend first
                userToBeRegistered = currentUser;
                // This dialog stays open until onRegisterCompleted either hides it on failure or
                // lets startPhoneNumberRegistration replace it.
                showProgressDialog(context);

                // Passes this fragment as the RegisterCallback, so the result arrives in
                // onRegisterCompleted.
                RegisterUserTask registerUserTask = new RegisterUserTask(currentUser, context, this);
                registerUserTask.execute();
            }
        } else {
            Logger.e(TAG, "Context lost, cannot start " + (enforce ? "enforced " : "") + "phone number registration");

            switchState(State.REGISTRATION_ERROR);
            notifyCallbackAboutError();
        }
    }

    @Override
    public void onRegisterCompleted(RegisterUserTask.RegisterResponse registerResponse) {
        Logger.d(TAG, "onRegisterCompleted()");

        Context context = getContext();

        if(context != null) {
            // Both a null response and a response carrying any error code count as a failed user
            // registration.
            if((registerResponse == null) || (registerResponse.getErrorCode() != null)) {
                hideProgressDialog();

                Logger.e(TAG, "User registration failed, cannot start phone number registration");

                switchState(State.REGISTRATION_ERROR);
                notifyCallbackAboutError();
            } else {
                Logger.d(TAG, "User successfully registered, continuing with phone number registration");

                // Stored as registered so later attempts, such as a retry or the enforced run
                // after a conflict, go straight to startPhoneNumberRegistration.
                userToBeRegistered.setRegistered(true);
                // Persisted, so later reads through UserHelper.getCurrentUser, including the one
                // at the start of startPhoneNumberRegistration, see the registered user.
                UserHelper.setCurrentUser(context, userToBeRegistered);

                userToBeRegistered = null;
                // Never enforced here: a conflict on this run still goes through the
                // already-registered dialog. The progress dialog stays up, because startPhoneNumberRegistration
                // replaces it.
                startPhoneNumberRegistration(false);
            }
        } else {
            // Hides the dialog that doRegistration opened before the user registration task
            // started.
            hideProgressDialog();

            Logger.e(TAG, "Context lost after user registration, cannot start phone number registration");

            switchState(State.REGISTRATION_ERROR);
            notifyCallbackAboutError();
        }
    }

    /**
     * Reads the current user again from UserHelper rather than using a field, so a user just
     * stored by onRegisterCompleted is the one sent. The phone number is the trimmed field text;
     * for example, " 0791234567 " becomes "0791234567".
     */
    private void startPhoneNumberRegistration(boolean enforce) {
        Logger.d(TAG, "startPhoneNumberRegistration(" + enforce + ")");

        Context context = getContext();

        if(context != null) {
            Logger.d(TAG, "Starting phone number registration");

            User currentUser = UserHelper.getCurrentUser(context);
            String phoneNumber = editText.getText().toString().trim();

            showProgressDialog(context);

            SmsRegisterTask startRegistrationTask = new SmsRegisterTask(currentUser,
                                                                        context,
                                                                        this.registrationCallback,
                                                                        SmsRegisterTask.Operation.START_REGISTRATION);
            // Both arguments are strings: the trimmed number, and "true" or "false" for the
            // enforce flag. The result arrives in registrationCallback.
            startRegistrationTask.execute(phoneNumber, enforce ? "true" : "false");
        } else {
            // Closes a dialog that onRegisterCompleted may have left open while handing over to
            // this method.
            hideProgressDialog();

            Logger.e(TAG, "Context lost, cannot start phone number registration");

            switchState(State.REGISTRATION_ERROR);
            notifyCallbackAboutError();
        }
    }

    /**
     * Uses the activity as its context. If the activity is gone, the flow ends as a cancel rather
     * than as an error, unlike the other steps.
     */
    private void validateSms() {
        Logger.d(TAG, "validateSms()");

        FragmentActivity activity = getActivity();

        if(activity != null) {
            User currentUser = UserHelper.getCurrentUser(activity);
            String smsCode = editText.getText().toString().trim();

            showProgressDialog(activity);

            SmsRegisterTask smsValidationTask = new SmsRegisterTask(currentUser,
                                                                    activity,
                                                                    this.smsValidationCallback,
                                                                    SmsRegisterTask.Operation.VALIDATE_SMS);
            // Only the trimmed code is passed; the result arrives in smsValidationCallback.
            smsValidationTask.execute(smsCode);
        } else {
            Logger.e(TAG, "Context lost, cannot start SMS validation");

            switchState(State.REGISTRATION_CANCELED);
            notifyCallbackAboutCancel();
        }
    }

    /**
     * Reached from the cancel button, which refreshViews makes visible only in the SMS step.
     */
    private void cancelRegistration() {
        Logger.d(TAG, "cancelRegistration()");

        switchState(State.REGISTRATION_CANCELED);
        notifyCallbackAboutCancel();
    }

    /**
     * Catching the cast makes a payload of another type behave like a missing one. For example, a
     * non-PhoneNumber payload raises a ClassCastException, which is logged; the method then
     * returns null, and the success callback reports an error.
     */
    private String extractPhoneNumberFromResponse(@NonNull MobileResponse response) {
        PhoneNumber phoneNumber = null;

        try {
            phoneNumber = (PhoneNumber) response.getResponse();
        } catch (Exception ex) {
            Logger.e(TAG, "Response could not be cast to PhoneNumber", ex);
        }

        if(phoneNumber == null) {
            return null;
        } else {
            return phoneNumber.getMobileNumber();
        }
    }

    /**
     * With a context, the error is reported to the host only when the user confirms the dialog.
     * Without a context, it is reported at once.
     */
    private void showErrorDialog(@Nullable MobileError mobileError) {
        Context context = getContext();

        if(context != null) {
            if(mobileError != null) {
                // Uses the backend's own error to build the dialog; the branch below covers a null
                // error with fixed strings.
                Dialogs.dialogForError(mobileError, context, new Dialogs.DialogCallback() {
                    @Override
                    public void onDialogOk() {
                        notifyCallbackAboutError();
                    }
                }).show();
            } else {
                Dialogs.dialogForTitleMessage(getString(R.string.quaberen_phone_registration_sms_unknown_error_title),
                                              getString(R.string.quaberen_phone_registration_sms_unknown_error_message),
                                              context,
                                              new Dialogs.DialogCallback() {
                    @Override
                    public void onDialogOk() {
                        notifyCallbackAboutError();
                    }
                }).show();
            }
        } else {
            Logger.e(TAG, "Context lost, cannot show error dialog");

            notifyCallbackAboutError();
        }
    }

    private void showAlreadyRegisteredErrorDialog(@NonNull MobileError mobileError) {
        Context context = getContext();

        if(context != null) {
            // Not cancelable, so the user has to choose. Continue reruns doRegistration with
            // enforce set to true, which skips the user registration check and sends "true".
            // Cancel reports a cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

            builder.setTitle(mobileError.getTitle())
                   .setMessage(mobileError.getMessage())
                   .setCancelable(false)
                   .setPositiveButton(R.string.register_warn_continue, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // The context can be gone by the time the button is tapped; in that
                           // case the flow is reported as canceled instead of retried.
                           if(getContext() != null) {
                               doRegistration(true);
                           } else {
                               notifyCallbackAboutCancel();
                           }
                       }
                   })
                   .setNegativeButton(R.string.register_warn_cancel, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.cancel();
                           notifyCallbackAboutCancel();
                       }
                   })
                   .create()
                   .show();
        } else {
            Logger.e(TAG, "Context lost, cannot show conflict error dialog");

            notifyCallbackAboutCancel();
        }
    }

    private void notifyCallbackAboutSuccess(@NonNull String phoneNumber) {
        // Resolves the weak reference. If there is no reference or the activity has been
        // collected, nothing is called.
        Callback callback = this.callbackWeakReference != null ? this.callbackWeakReference.get() : null;

        if(callback != null) {
            callback.onPhoneNumberRegistrationSuccess(phoneNumber);
        }
    }

    private void notifyCallbackAboutError() {
        // Same lookup as the success helper. Several paths end here, including a lost context, a
        // failed user registration and a confirmed error dialog.
        Callback callback = this.callbackWeakReference != null ? this.callbackWeakReference.get() : null;

        if(callback != null) {
            callback.onPhoneNumberRegistrationError();
        }
    }

    private void notifyCallbackAboutCancel() {
        // Reached from the cancel button, the cancel button of the conflict dialog, and the paths
        // where the context or activity is gone.
        Callback callback = this.callbackWeakReference != null ? this.callbackWeakReference.get() : null;

        if(callback != null) {
            callback.onPhoneNumberRegistrationCanceled();
        }
    }

    ///////////////// Progress Dialog ///////////////////

    private void showProgressDialog(@NonNull Context context) {
        // Closes any open dialog first, so repeated calls never leave two spinners showing.
        hideProgressDialog();

        // No title, indeterminate progress, and not cancelable, so the back key cannot hide the
        // spinner while a request is running.
        this.progressDialog = ProgressDialog.show(context, null, getString(R.string.quaberen_phone_registration_registering), true, false);
    }

    private void hideProgressDialog() {
        Activity activity = getActivity();

        // Dismisses the dialog only while the activity exists and is not destroyed. Otherwise the
        // field keeps the dialog, and onDetach dismisses it.
        if(this.progressDialog != null && this.progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            this.progressDialog.dismiss();
            // Set to null only after a dismissal, so a dialog that could not be dismissed stays
            // referenced for onDetach.
            this.progressDialog = null;
        }
    }
}
