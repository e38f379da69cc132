/*
 * Shows the current user's saved payment aliases and, outside quaberen mode, the receipt email and
 * purchase password settings. The user comes from UserHelper, and rebuildPaymentAliasList copies
 * its aliases into savedPaymentMethods, which the adapter displays. updatePaymentOptions reloads
 * the user and refreshes the list, its height and the empty-state views; it runs from onCreate,
 * onResume and after each deletion. A swipe removes an alias and offers a five-second undo view,
 * and a click either stores that alias as the active one or, in quaberen mode, hands it back to
 * the caller. Receipt settings are saved through SaveUserTask with onUserSaved as its callback,
 * while password changes are stored directly through UserHelper.setCurrentUser.
 */
package ch.glue.fagime.activities.ticketing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.SavedPaymentMethodsListAdapter;
import ch.glue.fagime.fcm.CloudMessaging;
import ch.glue.fagime.fcm.CloudMessagingHelper;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.SaveUserTask;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;

import java.util.ArrayList;
import java.util.Date;

public class ManagePaymentActivity extends BaseActivity implements SaveUserTask.SaveUserCallback {

    /**
     * Replaced by the result of UserHelper.getCurrentUser in updatePaymentOptions and after a
     * swipe removal, so edits made to it must be written back with UserHelper.setCurrentUser
     * before those reloads or they do not carry over.
     */
    User currentUser;
    /**
     * Hides the undo view once its delay runs out. The swipe handler removes this same instance
     * before posting it again, so only the timer from the latest deletion stays pending.
     */
    Runnable undoRunnable = () -> {
        if (ManagePaymentActivity.this.undoView != null)
            ManagePaymentActivity.this.undoView.setVisibility(View.GONE);
    };
    private static final String TAG = ManagePaymentActivity.class.getSimpleName();
    /**
     * onSavePurchasePassword rejects shorter passwords; for example "abc" has length 3, which is
     * below 4 and shows the too-short error, while "abcd" passes this check.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;
    /**
     * Read from the launching intent in onCreate and passed on unchanged to
     * PaymentOptionListActivity in onAddNewPaymentMethod.
     */
    public static final String QUABEREN_MODE_EXTRA = "quaberenMode";
    /**
     * Read in both onCreate and onNewIntent into enteredPaymentInfo.
     */
    public static final String PAYMENT_INFO_EXTRA = "paymentInfo";
    ListView savedPaymentMethodsListView;
    TextView noPaymentMethodsSavedTextView;
    TextView deleteInstructionsTextView;
    View deleteInstructionsLineView;
    SavedPaymentMethodsListAdapter savedPaymentMethodsListAdapter;
    /**
     * Set only from the launching intent and false when the extra is absent; it selects quaberen
     * filtering, return-on-click behaviour and hiding of the settings views.
     */
    boolean quaberenMode;
    View undoView;
    private PriceInfo priceInfo;
    private Date startDate;
    /**
     * When set in quaberen mode, onResume returns it as the result as soon as exactly one filtered
     * alias is shown.
     */
    private DataTransAliasPaymentInfo enteredPaymentInfo;
    private CheckedTextView receiptCheckedTextView;
    private EditText receiptEmailEditText;
    private View receiptLineView;
    private Button receiptSettingsSaveButton;
    private TextView receiptEmailErrorTextView;
    private EditText passwordEditText;
    private CheckedTextView passwordCheckTextView;
    private View passwordLineView;
    private EditText passwordConfirmationEditText;
    private Button passwordSaveButton;
    /**
     * The same list object is handed to the adapter in onCreate, and rebuildPaymentAliasList
     * clears and refills it in place, so the adapter keeps the object it was given.
     */
    private ArrayList<DataTransAliasPaymentInfo> savedPaymentMethods = new ArrayList<>();
    public SavedPaymentMethodsListAdapter.PaymentMethodsListener paymentMethodsListener = new SavedPaymentMethodsListAdapter.PaymentMethodsListener() {
        @Override
        public void onPaymentMethodLeftSwipe(@NonNull final DataTransAliasPaymentInfo info, final int position) {

            // Removes the alias from both the displayed list and the stored user, then reloads
            // currentUser so that updatePaymentOptions rebuilds from data that no longer holds it.
            savedPaymentMethodsListAdapter.remove(info);
            UserHelper.removePaymentAlias(ManagePaymentActivity.this, info);
            currentUser = UserHelper.getCurrentUser(ManagePaymentActivity.this);
            updatePaymentOptions();

            if (undoView == null)
                return;

            // we are using also another view as undo button, since it is hard to handle the undo button similar to other list items
            undoView.setVisibility(View.VISIBLE);
            // Undo puts the alias back at its old index and re-adds it to the stored user with
            // !quaberenMode as the third argument. It sets the non-empty state of the instruction
            // views directly, because the list then holds at least the restored item.
            undoView.setOnClickListener(view -> {
                savedPaymentMethodsListAdapter.insert(info, position);
                setListViewHeightBasedOnChildren(savedPaymentMethodsListView);
                UserHelper.addPaymentAlias(ManagePaymentActivity.this, info, !quaberenMode);
                noPaymentMethodsSavedTextView.setVisibility(View.GONE);
                deleteInstructionsTextView.setVisibility(View.VISIBLE);
                deleteInstructionsLineView.setVisibility(View.VISIBLE);
                undoView.setVisibility(View.GONE);
            });
            // Cancels the hide pending from an earlier swipe, so a second swipe within five
            // seconds gets its own full 5000 ms window.
            undoView.removeCallbacks(undoRunnable);
            undoView.postDelayed(undoRunnable, 5000);
        }

        @Override
        public void onPaymentMethodClick(@NonNull DataTransAliasPaymentInfo info, int position) {
            // user have selected to use the clicked item as the default payment method
            if (quaberenMode) {
                // In quaberen mode a click returns the method to the caller and closes this screen;
                // nothing is persisted.
                finishWithPaymentInfoAsQuaberenActivityResult(info);
            } else {
                // Outside quaberen mode the clicked alias becomes the active one and the user is
                // persisted right away.
                currentUser.setActivePaymentAlias(info);
                UserHelper.setCurrentUser(ManagePaymentActivity.this, currentUser);
            }
            // Passes the user back to the adapter and rebuilds the list so the active marker is
            // redrawn. In quaberen mode this still runs after finish() has been requested, because
            // finish does not end the current method.
            savedPaymentMethodsListAdapter.setUser(currentUser);
            rebuildPaymentAliasList();
            setListViewHeightBasedOnChildren(savedPaymentMethodsListView);
        }
    };

    /**
     * Returns the alias under the "quaberenPaymentInfo" key with RESULT_OK and closes the screen.
     */
    final void finishWithPaymentInfoAsQuaberenActivityResult(@NonNull DataTransAliasPaymentInfo info) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("quaberenPaymentInfo", info);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /*
     * Scaled content in list view
     */
    static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Passes the list width in UNSPECIFIED mode, so rows are measured without a width limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previously measured row back as the view to reuse.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider count from going negative, so an empty adapter gives a height
        // of 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Requires savedPaymentMethodsListAdapter to be set already. The empty-state check further
     * down relies on rebuildPaymentAliasList having refilled savedPaymentMethods first.
     */
    final void updatePaymentOptions() {
        // Show all saved payment methods to the user
        setListViewHeightBasedOnChildren(savedPaymentMethodsListView);
        currentUser = UserHelper.getCurrentUser(this);
        savedPaymentMethodsListAdapter.setUser(currentUser);
        savedPaymentMethodsListAdapter.setDragSlideViewDisabled(true);
        savedPaymentMethodsListAdapter.setSwipeListenerEnabled(true);
        rebuildPaymentAliasList();
        setListViewHeightBasedOnChildren(savedPaymentMethodsListView);

        if (savedPaymentMethods.isEmpty()) {
            noPaymentMethodsSavedTextView.setVisibility(View.VISIBLE);
            deleteInstructionsTextView.setVisibility(View.GONE);
            deleteInstructionsLineView.setVisibility(View.GONE);
        } else {
            noPaymentMethodsSavedTextView.setVisibility(View.GONE);
            deleteInstructionsTextView.setVisibility(View.VISIBLE);
            deleteInstructionsLineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, priceInfo, startDate and enteredPaymentInfo stay null and quaberenMode
        // stays false.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            priceInfo = (PriceInfo) extras.getSerializable("priceinfo");
            startDate = (Date) extras.getSerializable("startdate");
            quaberenMode = extras.getBoolean(QUABEREN_MODE_EXTRA);
            enteredPaymentInfo = (DataTransAliasPaymentInfo) extras.getSerializable(PAYMENT_INFO_EXTRA);
        }

        setContentView(R.layout.activity_manage_payment);
        savedPaymentMethodsListView = findViewById(R.id.ticket_payment_methods_list_view);
        noPaymentMethodsSavedTextView = findViewById(R.id.no_payment_methods_defined_view);
        deleteInstructionsTextView = findViewById(R.id.ticket_payment_delete_instructions);
        deleteInstructionsLineView = findViewById(R.id.ticket_payment_delete_instructions_separator_line);
        undoView = findViewById(R.id.ticket_undo_button);
        // The user and the list are loaded before the adapter is built, because the constructor
        // takes both; at this point rebuildPaymentAliasList skips notifyDataSetChanged since the
        // adapter is still null.
        currentUser = UserHelper.getCurrentUser(this);
        rebuildPaymentAliasList();
        savedPaymentMethodsListAdapter = new SavedPaymentMethodsListAdapter(this,
                R.layout.list_cards,
                savedPaymentMethods,
                currentUser,
                true,
                quaberenMode);
        savedPaymentMethodsListAdapter.setCallback(paymentMethodsListener);
        savedPaymentMethodsListView.setAdapter(savedPaymentMethodsListAdapter);
        // Runs only after setAdapter, because updatePaymentOptions uses the adapter.
        updatePaymentOptions();

        receiptEmailEditText = findViewById(R.id.ticket_purchase_receipt_email_input_field);
        receiptLineView = findViewById(R.id.ticket_purchase_receipt_separator_line);
        receiptEmailErrorTextView = findViewById(R.id.ticket_purchase_receipt_error_view);
        receiptSettingsSaveButton = findViewById(R.id.ticket_purchase_receipt_settings_save_button);
        receiptCheckedTextView = findViewById(R.id.ticket_purchase_receipt_check_box);
        // Toggles the check by hand and shows the save button only while the check differs from
        // the stored receiptActive value. For example, with a stored true, unchecking shows the
        // button and checking again hides it.
        receiptCheckedTextView.setOnClickListener(view -> {
            receiptCheckedTextView.setChecked(!receiptCheckedTextView.isChecked());
            receiptSettingsSaveButton.setVisibility(receiptCheckedTextView.isChecked() != currentUser.isReceiptActive()
                    ? View.VISIBLE : View.GONE);
            showOrHideEmailRelatedViews(receiptCheckedTextView.isChecked());
        });

        passwordCheckTextView = findViewById(R.id.ticket_password_confirmation_check_box);
        // Checking the box, or unchecking it while no password is set, only shows or hides the
        // password fields. Unchecking it while a password exists opens showPasswordUnsetDialog,
        // which asks for the current password first.
        passwordCheckTextView.setOnClickListener(view -> {
            passwordCheckTextView.setChecked(!passwordCheckTextView.isChecked());
            if (passwordCheckTextView.isChecked() || !currentUser.hasPassword()) {
                showOrHidePasswordRelatedViews(passwordCheckTextView.isChecked());
            } else {
                showPasswordUnsetDialog();
            }
        });
        passwordEditText = findViewById(R.id.ticket_password_input_field);
        passwordLineView = findViewById(R.id.ticket_password_line);
        passwordConfirmationEditText = findViewById(R.id.ticket_password_confirmation_input_field);
        passwordSaveButton = findViewById(R.id.ticket_purchase_password_save_button);

        showOrHideEmailRelatedViews(currentUser.isReceiptActive());
        receiptCheckedTextView.setChecked(currentUser.isReceiptActive());
        passwordCheckTextView.setChecked(currentUser.hasPassword());
        // Filled in before the TextWatcher below is attached, so loading the stored email does not
        // reveal the save button.
        receiptEmailEditText.setText(currentUser.getReceiptEmail());
        // A value of 0 means no tab is recorded; the view is marked selected only if that id
        // exists in this layout.
        if (lastSelectedTabId != 0) {
            if (findViewById(lastSelectedTabId) != null) {
                findViewById(lastSelectedTabId).setSelected(true);
            }
        }

        receiptEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit shows the save button, even one that ends on the stored value.
                receiptSettingsSaveButton.setVisibility(View.VISIBLE);
            }
        });

        // Receipt and password settings are hidden in quaberen mode, leaving only the payment list.
        findViewById(R.id.payment_management_settings_views).setVisibility(quaberenMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up aliases added in PaymentOptionListActivity while this screen was
        // in the background.
        updatePaymentOptions();
        // Returns at once when a payment method was handed in and it is the only one left after
        // quaberen filtering.
        if (quaberenMode && enteredPaymentInfo != null && savedPaymentMethods.size() == 1) {
            finishWithPaymentInfoAsQuaberenActivityResult(enteredPaymentInfo);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only enteredPaymentInfo is updated from a new intent, and other extras are ignored;
            // onResume checks it on the next resume.
            enteredPaymentInfo = (DataTransAliasPaymentInfo) extras.getSerializable(PAYMENT_INFO_EXTRA);
        }

    }

    /**
     * Asks for the current password before removing it and offers a link to reset a forgotten one.
     */
    private void showPasswordUnsetDialog() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.passw_unset_dialog, null, false);
        final EditText pwEditText = view.findViewById(R.id.password_et);

        pwEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pwEditText.setImeActionLabel("", EditorInfo.IME_ACTION_NEXT);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getResources().getString(R.string.ticket_enter_password_dialog))
                .setView(view)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.ticket_password_cancel), null)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        // The buttons get their own click listeners once the dialog is shown, so a wrong password
        // keeps the dialog open instead of the builder's default dismissal closing it.
        dialog.setOnShowListener(dialogInterface -> {

            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(v -> {

                // A match clears the password, stores the user, clears both input fields and hides
                // them; a mismatch shows an error on the field and leaves everything unchanged.
                if (pwEditText.getText().toString().equals(currentUser.getPassword())) {
                    currentUser.setPassword(null);
                    UserHelper.setCurrentUser(ManagePaymentActivity.this, currentUser);
                    passwordEditText.setText("");
                    passwordConfirmationEditText.setText("");
                    showOrHidePasswordRelatedViews(false);
                    dialog.dismiss();
                } else {
                    pwEditText.setError(getResources().getString(R.string.ticket_password_incorrect));
                }

            });
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel puts the check back to checked, because the password is still set.
            cancelButton.setOnClickListener(v -> {
                showOrHidePasswordRelatedViews(false);
                passwordCheckTextView.setChecked(true);
                dialog.dismiss();
            });
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to show together with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();

        // offer to reset the forgotten password
        TextView resetPassTextView = view.findViewById(R.id.forgot_pw);
        // Closes the password dialog before opening the reset confirmation, so only one of them is
        // shown at a time.
        resetPassTextView.setOnClickListener(tv -> {
            dialog.dismiss();

            AlertDialog resetDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(getResources().getString(R.string.ticket_reset_password))
                    .setMessage(R.string.ticket_reset_password_message)
                    .setPositiveButton(R.string.ticket_reset_password, null)
                    .setNegativeButton(getResources().getString(R.string.ticket_password_cancel), null)
                    .create();

            // Cancelling by back or an outside tap restores the checked state, the same as the
            // Cancel button does.
            resetDialog.setOnCancelListener(dialogInterface -> {
                showOrHidePasswordRelatedViews(false);
                passwordCheckTextView.setChecked(true);
            });
            resetDialog.setOnShowListener(dialogInterface -> {
                Button okButton = resetDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Resets the password on the user and stores it, then clears the displayed list
                // before updatePaymentOptions rebuilds it from the reloaded user.
                okButton.setOnClickListener(v -> {
                    currentUser.resetPassword();
                    UserHelper.setCurrentUser(ManagePaymentActivity.this, currentUser);
                    savedPaymentMethods.clear();
                    updatePaymentOptions();
                    resetDialog.dismiss();
                });
                Button cancelButton = resetDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(v -> {
                    showOrHidePasswordRelatedViews(false);
                    passwordCheckTextView.setChecked(true);
                    resetDialog.dismiss();
                });
            });

            resetDialog.show();
        });
    }

    private void showOrHideEmailRelatedViews(boolean show) {
        if (show) {
            receiptLineView.setVisibility(View.VISIBLE);
            receiptEmailEditText.setVisibility(View.VISIBLE);
        } else {
            receiptLineView.setVisibility(View.GONE);
            receiptEmailEditText.setVisibility(View.GONE);
        }
    }

    private void showOrHidePasswordRelatedViews(boolean show) {
        int visibility = (show) ? View.VISIBLE : View.GONE;
        passwordEditText.setVisibility(visibility);
        passwordLineView.setVisibility(visibility);
        passwordConfirmationEditText.setVisibility(visibility);
        passwordSaveButton.setVisibility(visibility);
    }

    /**
     * Once the condition is reduced, saving is allowed when receipts are off or the email is
     * valid. The email text is stored even when receipts are off.
     */
    @SuppressWarnings("unused")
    public void onSaveReceiptSettings(View view) {
        // the email is only validated when receipts are enabled
        if (!receiptCheckedTextView.isChecked() ||
                (receiptCheckedTextView.isChecked()
                        && Helper.isEmailValid(receiptEmailEditText.getText().toString()))) {
            receiptEmailErrorTextView.setVisibility(View.GONE);

            // save the settings
            currentUser.setReceiptActive(receiptCheckedTextView.isChecked());
            currentUser.setReceiptEmail(receiptEmailEditText.getText().toString());
            // This activity is both the context and the callback, so the result arrives in
            // onUserSaved.
            new SaveUserTask(this, this.currentUser, this).execute();

        } else {
            receiptEmailErrorTextView.setVisibility(View.VISIBLE);
            receiptEmailErrorTextView.setText(R.string.ticket_agb_email_error);
        }
    }

    /**
     * Checks run in order: empty, shorter than MIN_PASSWORD_LENGTH, then mismatch, and the first
     * failing check shows an alert. For example, "12" confirmed as "12" gives the too-short error.
     * The keyboard is closed in every case.
     */
    @SuppressWarnings("unused")
    public void onSavePurchasePassword(View view) {

        String password = "";
        if (null != passwordEditText.getText()) {
            password = passwordEditText.getText().toString();
        }
        String confirmation = "";
        if (null != passwordConfirmationEditText.getText()) {
            confirmation = passwordConfirmationEditText.getText().toString();
        }
        if (password.isEmpty()) {
            showSimpleAlertDialog(getString(R.string.ticket_password_error_title),
                    getString(R.string.ticket_password_empty));
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            showSimpleAlertDialog(getString(R.string.ticket_password_error_title),
                    getString(R.string.ticket_password_too_short_error));
        } else if (!password.equals(confirmation)) {
            showSimpleAlertDialog(getString(R.string.ticket_password_error_title),
                    getString(R.string.ticket_password_mismatch_error));
        } else {
            // The password is stored through UserHelper alone, without SaveUserTask.
            currentUser.setPassword(passwordEditText.getText().toString());
            UserHelper.setCurrentUser(this, currentUser);
            showOrHidePasswordRelatedViews(false);
        }
        Helper.closeKeyboard(passwordEditText);
    }

    public void showSimpleAlertDialog(String title, String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null).create().show();
    }

    @SuppressWarnings("SameReturnValue")
    public void onAddNewPaymentMethod(View view) {
        // Forwards the price info, start date and mode; an alias added there shows up through the
        // reload in onResume.
        Intent intent = new Intent(this, PaymentOptionListActivity.class);
        intent.putExtra("priceinfo", priceInfo);
        intent.putExtra("startdate", startDate);
        intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
        startActivity(intent);
    }

    @SuppressWarnings("SameReturnValue")
    public void goBack(View view) {
        finish();
    }

    @Override
    public void onUserSaved(String result) {

        if (result != null) {
            UserHelper.setCurrentUser(this, currentUser);
            receiptSettingsSaveButton.setVisibility(View.GONE);
        }

        CloudMessaging messaging = CloudMessaging.getInstance(this);
        messaging.setAlias(currentUser.getRegistrationId());

        // register installation for notifications and migrate topics if needed.
        CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(this);
    }

    final void rebuildPaymentAliasList() {
        // Copy saved payment method list, so that we are free to modify the list to display
        // within the current view to the user, e.g. hide some methods in quaberen mode
        // without permanently changing them for the user.
        ArrayList<DataTransAliasPaymentInfo> paymentInfoArrayList = currentUser.getSavedPaymentMethods();

        ArrayList<DataTransAliasPaymentInfo> copyOfPaymentInfoArrayList = new ArrayList<>();
        // A null list from the user gives an empty copy, and so an empty display list.
        if (paymentInfoArrayList != null) {
            copyOfPaymentInfoArrayList.addAll(paymentInfoArrayList);
        }

        if (quaberenMode) {
            PaymentMethodHelper.filterDataTransPaymentAliasInfoListForQuaberen(copyOfPaymentInfoArrayList);
        }

        // replenish our original list
        savedPaymentMethods.clear();
        savedPaymentMethods.addAll(copyOfPaymentInfoArrayList);

        if (savedPaymentMethodsListAdapter != null) {
            savedPaymentMethodsListAdapter.notifyDataSetChanged();
        }
    }
}
