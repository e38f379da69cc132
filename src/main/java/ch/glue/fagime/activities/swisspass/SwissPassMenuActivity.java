/*
 * Runs the SwissPass menu screen, passing login, activation, account pages and logout to
 * SwissPassHelper. Each button handler sets a progress message, shows a progress dialog and hands
 * the helper a callback. Every callback then refreshes the menu with updateViews, hides the dialog
 * and reports any error. progressMessage stays set while a request is pending, so onResume can
 * re-create the dialog after a pause. An invalid-token dialog can be triggered from onResume or
 * from the user info response requested in onCreate, and the shared flags limit it to one showing
 * per activity instance.
 */
package ch.glue.fagime.activities.swisspass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.swisspass.SwissPassUserInfoCallback;
import ch.glue.fagime.util.ui.Dialogs;
import ch.sbb.spc.Response;
import ch.sbb.spc.SwissPassMobileFragment;
import ch.sbb.spc.UserInfoResponse;

public class SwissPassMenuActivity extends BaseActivity
        implements SwissPassUserInfoCallback {

    private static final String TAG = SwissPassMenuActivity.class.getSimpleName();

    /**
     * Milliseconds during which both buttons of the invalid token dialog stay disabled after it
     * appears, so it cannot be answered in that first moment.
     */
    private static final long INVALID_TOKEN_DIALOG_BUTTON_ENABLE_DELAY = 1000L;

    /**
     * Menu sections whose visibility updateViews sets as a group; all are looked up in onCreate
     * and must be set before updateViews first runs.
     */
    private View loginViews;
    private View swisspassFragmentContainerView;
    private View activationMenuItemViews;
    private View userInfoMenuItemViews;
    private View subscriptionsMenuItemViews;
    private View swissPassAppsMenuItemViews;
    private View logoutMenuItemViews;

    /**
     * Message for the progress dialog of the pending request; non-null means a request is in
     * flight, and hideProgressDialog is the only place that resets it to null.
     */
    private String progressMessage;
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; it keeps the invalid token dialog from opening while the
     * activity is hidden.
     */
    private boolean inForeground;
    /**
     * Set when the invalid token dialog opens and never reset, so later onResume calls or user
     * info responses cannot show it again in this instance.
     */
    private boolean invalidTokenDialogShown;

    /**
     * Used both by onLogin and by the login button of the invalid token dialog; in the second case
     * no progress dialog is shown, so hideProgressDialog finds nothing to dismiss.
     */
    private SwissPassCallback loginCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "Response received for onLogin()");

            updateViews();
            hideProgressDialog();

            // Error code 0 or 10004 counts as success. A null response or any other code goes to
            // showErrorMessage, which shows nothing if the helper has no message for it.
            if (response != null &&
                    (response.getErrorCode() == 10004 ||
                            response.getErrorCode() == 0)) {
                Logger.d(TAG, "Login successful");
            } else {
                showErrorMessage(response);
                Logger.d(TAG, "Login failed");
            }
        }
    };

    private SwissPassCallback activationCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "Response received for onActivate()");

            updateViews();
            hideProgressDialog();

            // Decides by the helper's activation state rather than by the response, adding the
            // SwissPass fragment when activated and removing any existing one otherwise.
            if (SwissPassHelper.isSwissPassMobileActivated()) {
                replaceOrAddSwissPassFragment();
            } else {
                removeSwissPassFragment();
                // An error code of 10008 suppresses the dialog. A null response or any other code
                // shows the helper's message, or the generic activation error when the helper
                // returns null.
                if (response == null || response.getErrorCode() != 10008) {
                    String errorMessage = SwissPassHelper.getErrorMessage(response);
                    if (errorMessage == null) {
                        errorMessage = getString(R.string.spm_activation_error_message);
                    }
                    errorMessage = "\n" + errorMessage;
                    Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.spm_activation_error_title), errorMessage, SwissPassMenuActivity.this, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {
                            // NOP
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    /**
     * Also used by onShowSwissPassApps, so both pages report errors the same way.
     */
    private SwissPassCallback userInfoCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "Response received for onShowAccountManagementPage()");

            updateViews();
            hideProgressDialog();

            showErrorMessage(response);
        }
    };

    private SwissPassCallback subscriptionsCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "Response received for onShowSubscriptionsPage()");

            updateViews();
            hideProgressDialog();

            showErrorMessage(response);
        }
    };

    private SwissPassCallback logoutCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "Response received for onLogout()");

            updateViews();
            hideProgressDialog();

            showErrorMessage(response);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swisspass_menu);

        loginViews = findViewById(R.id.spm_login_views);
        swisspassFragmentContainerView = findViewById(R.id.spm_outer_fragment_container);
        activationMenuItemViews = findViewById(R.id.spm_activation_menu_item_views);
        userInfoMenuItemViews = findViewById(R.id.spm_user_info_menu_item_views);
        subscriptionsMenuItemViews = findViewById(R.id.spm_subscriptions_menu_item_views);
        swissPassAppsMenuItemViews = findViewById(R.id.spm_swiss_pass_apps_menu_item_views);
        logoutMenuItemViews = findViewById(R.id.spm_logout_menu_item_views);

        // Only an already activated state places the fragment here; otherwise activationCallback
        // adds it after a successful activation.
        if (SwissPassHelper.isSwissPassMobileActivated()) {
            replaceOrAddSwissPassFragment();
        }

        // The answer arrives in onSwissPassUserInfoResponse. If it comes before onResume,
        // inForeground is still false and the dialog is skipped, but onResume repeats the check.
        if (SwissPassHelper.isSwissPassUserLoggedIn(this)) {
            SwissPassHelper.requestUserInfo(this, this);
        }
    }

    @Override
    public void onSwissPassUserInfoResponse(@Nullable UserInfoResponse userInfoResponse) {
        showInvalidTokenDialogIfNecessary();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A request started before a pause left progressMessage set, so the dialog is rebuilt with
        // that message; otherwise any leftover dialog is dismissed.
        if (progressMessage != null) {
            showProgressDialog(this);
        } else {
            hideProgressDialog();
        }

        updateViews();

        // Set before the check below, because showInvalidTokenDialogIfNecessary requires
        // inForeground to be true.
        inForeground = true;
        showInvalidTokenDialogIfNecessary();
    }

    @Override
    protected void onPause() {
        super.onPause();

        inForeground = false;
    }

    private void showInvalidTokenDialogIfNecessary() {
        Logger.d(TAG, "showInvalidTokenDialogIfNecessary()");

        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
        boolean tokenInvalid = SwissPassHelper.getLastKnownTokenValidityState() == SwissPassHelper.TokenValidity.INVALID;

        Logger.d(TAG, "loggedIn = " + loggedIn + ", tokenInvalid = " + tokenInvalid +
                ", inForeground = " + inForeground + ", invalidTokenDialogShown = " + invalidTokenDialogShown);

        // All five conditions must hold. The flag is set before the dialog is built, so a second
        // call during the same pass cannot open another.
        if (loggedIn && tokenInvalid && inForeground && !invalidTokenDialogShown && !isFinishing()) {
            invalidTokenDialogShown = true;
            Logger.d(TAG, "invalidTokenDialogShown := true");

            Logger.d(TAG, "Showing invalid token dialog");

            AlertDialog dialog = Dialogs.dialogForTitleMessageButtons(
                    getString(R.string.spm_invalid_token_dialog_title),
                    getString(R.string.spm_invalid_token_dialog_message),
                    this,
                    getString(R.string.spm_invalid_token_dialog_login_button),
                    getString(R.string.spm_invalid_token_dialog_later_button),
                    new Dialogs.TwoButtonDialogCallback() {
                        @Override
                        public void onDialogPositive() {
                            // The login button restarts login and user info loading through
                            // loginCallback, which refreshes the views when it returns.
                            SwissPassHelper.requestLoginAndUserInfo(SwissPassMenuActivity.this, loginCallback);
                        }

                        @Override
                        public void onDialogNegative() {
                            // NOP
                        }
                    });
            dialog.show();

            // The buttons are fetched after show(), because an AlertDialog creates its buttons
            // only when it is shown.
            final Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            buttonOk.setEnabled(false);
            buttonCancel.setEnabled(false);

            // Posted on the main looper, so the buttons are enabled again on the UI thread after
            // INVALID_TOKEN_DIALOG_BUTTON_ENABLE_DELAY.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttonOk.setEnabled(true);
                    buttonCancel.setEnabled(true);
                }
            }, INVALID_TOKEN_DIALOG_BUTTON_ENABLE_DELAY);
        } else {
            Logger.d(TAG, "Not showing invalid token dialog");
        }

    }

    private void updateViews() {
        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
        boolean activated = SwissPassHelper.isSwissPassMobileActivated();

        Logger.d(TAG, "loggedIn  = " + loggedIn);
        Logger.d(TAG, "activated = " + activated);

        // When logged in, the fragment container shows only if activated and the activation item
        // only if not; the SwissPass apps item is hidden in both branches. When logged out, only
        // the login views show.
        if (loggedIn) {
            loginViews.setVisibility(View.GONE);
            swisspassFragmentContainerView.setVisibility(activated ? View.VISIBLE : View.GONE);
            activationMenuItemViews.setVisibility(activated ? View.GONE : View.VISIBLE);
            userInfoMenuItemViews.setVisibility(View.VISIBLE);
            subscriptionsMenuItemViews.setVisibility(View.VISIBLE);
            swissPassAppsMenuItemViews.setVisibility(View.GONE);
            logoutMenuItemViews.setVisibility(View.VISIBLE);
        } else {
            loginViews.setVisibility(View.VISIBLE);
            swisspassFragmentContainerView.setVisibility(View.GONE);
            activationMenuItemViews.setVisibility(View.GONE);
            userInfoMenuItemViews.setVisibility(View.GONE);
            subscriptionsMenuItemViews.setVisibility(View.GONE);
            swissPassAppsMenuItemViews.setVisibility(View.GONE);
            logoutMenuItemViews.setVisibility(View.GONE);
        }
    }

    /**
     * Always creates a new fragment and replaces whatever the inner container holds.
     * commitAllowingStateLoss lets this run from a callback that arrives after the state was
     * saved.
     */
    private void replaceOrAddSwissPassFragment() {
        Logger.d(TAG, "Replacing SwissPass fragment");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        SwissPassMobileFragment fragment = new SwissPassMobileFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.spm_inner_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Does nothing when the inner container holds no fragment.
     */
    private void removeSwissPassFragment() {
        Logger.d(TAG, "Removing SwissPass fragment");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.spm_inner_fragment_container);
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Goes through hideProgressDialog so progressMessage is cleared before leaving.
     */
    public void onBack(View view) {
        hideProgressDialog();
        super.onBackPressed();
    }

    public void onLogin(View view) {
        Logger.d(TAG, "onLogin()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_loading_message));
        SwissPassHelper.requestLoginAndUserInfo(this, loginCallback);
    }

    public void onActivate(View view) {
        Logger.d(TAG, "onActivate()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_loading_message));
        SwissPassHelper.requestActivation(activationCallback);
    }

    public void onShowAccountManagementPage(View view) {
        Logger.d(TAG, "onShowAccountManagementPage()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_loading_message));
        SwissPassHelper.openSwissPassAccountManagementPage(userInfoCallback);
    }

    public void onShowSubscriptions(View view) {
        Logger.d(TAG, "onShowSubscriptions()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_loading_message));
        SwissPassHelper.openSwissPassSubscriptionsPage(subscriptionsCallback);
    }

    /**
     * Opens the info page but reports through userInfoCallback, the same callback as the account
     * management page.
     */
    public void onShowSwissPassApps(View view) {
        Logger.d(TAG, "onShowSwissPassApps()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_loading_message));
        SwissPassHelper.openSwissPassInfoPage(userInfoCallback);
    }

    public void onLogout(View view) {
        Logger.d(TAG, "onLogout()");
        showProgressDialog(this, getString(R.string.spm_progress_dialog_logout_message));
        SwissPassHelper.requestDeactivationAndLogout(this, logoutCallback);
    }

    private void showProgressDialog(@NonNull Context context, @NonNull String progressMessage) {
        this.progressMessage = progressMessage;
        showProgressDialog(context);
    }

    /**
     * Dismisses a showing dialog before creating the next one, so only the latest is referenced.
     * The new dialog is indeterminate and cannot be cancelled by the user.
     */
    private void showProgressDialog(@NonNull Context context) {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isDestroyed()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = ProgressDialog.show(context, null, progressMessage, true, false);
    }

    /**
     * The dialog is dismissed and dropped only while it is showing and the activity is not
     * destroyed. progressMessage is cleared in every case, so onResume will not bring the dialog
     * back.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        progressMessage = null;
    }

    /**
     * Shows nothing when the helper has no message for the response, including when the response
     * is null and the helper returns null for it.
     */
    private void showErrorMessage(@Nullable Response response) {
        String message = SwissPassHelper.getErrorMessage(response);
        if (message != null) {
            message = "\n" + message;
            Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.error), message, this, new Dialogs.DialogCallback() {
                @Override
                public void onDialogOk() {
                    /* NOP */
                }
            });
            dialog.show();
        }
    }
}
