package ch.sbb.spc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity showing the custom tab used in the process where the default browser is used by SPC.
 *
 */
public final class CustomTabActivity extends Activity implements CustomTabListener, DeviceTools.AlertListener {
    public static final String CUSTOM_TAB_OPEN_ACTION = "CUSTOM_TAB_OPEN_ACTION";
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "CUSTOM_TAB_REDIRECT_ACTION";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_URI = "uri";
    public static final String CHROME_INSTALL_ACTION = "CHROME_INSTALL_ACTION";
    public static final String CHROME_UPDATE_ACTION = "CHROME_UPDATE_ACTION";
    public static final String CHROME_ENABLE_ACTION = "CHROME_ENABLE_ACTION";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String PASSWORD_ERROR = "pwd_check_failed";
    public static final String REAUTH_RESPONSE_CODE = "responseCode";
    public static final String EXTRA_REQUESTID = "requestId";
    private final static Logger LOGGER = LoggerFactory.getLogger(CustomTabActivity.class);
    private final OAuthManager oAuthManager = OAuthManager.getInstance();
    private final SwissPassMobileManager swissPassMobileManager = SwissPassMobileManager
            .getInstance();
    private String customTabRequestId;
    /**
     * Every onResume cancels the pending request unless a step since the last resume cleared this
     * flag; onResume then sets it back to true.
     */
    private boolean shouldCancelRequest = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGGER.info("Custom tab action intent received");
        setContentView(R.layout.empty);
        customTabRequestId = getIntent().getStringExtra(EXTRA_REQUESTID);
        // Recreated for the same request, for example after rotation: no action is replayed, and
        // the following onResume cancels the request unless it finds a usable browser for a
        // CHROME_* action.
        if (!StringUtils.isEmpty(customTabRequestId) && savedInstanceState != null) {
            String requestId = savedInstanceState.getString(EXTRA_REQUESTID);
            if (customTabRequestId.equals(requestId)) {
                // same instance of activity, not need to do anything
                shouldCancelRequest = true;
                return;
            }
        }

        // Each handled action clears the flag so the first onResume leaves the request alone. An
        // unknown action, or an open action missing its package or uri, leaves it set, so the
        // request is cancelled at once.
        if (CUSTOM_TAB_REDIRECT_ACTION.equals(getIntent().getAction())) {
            processUri(getIntent().getStringExtra(EXTRA_URL));
            shouldCancelRequest = false;
        } else {
            if (CUSTOM_TAB_OPEN_ACTION.equals(getIntent().getAction())) {
                String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
                Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
                if (!StringUtils.isEmpty(packageName) && (uri != null)) {
                    openCustomTab(packageName, uri);
                    shouldCancelRequest = false;
                }
            } else {
                if (CHROME_INSTALL_ACTION.equals(getIntent().getAction())) {
                    showCustomTabAlertIfNeeded(CHROME_INSTALL_ACTION,
                            R.string.chrome_alert_message_install_swisspass,
                            this);
                    shouldCancelRequest = false;
                } else {
                    if (CHROME_UPDATE_ACTION.equals(getIntent().getAction())) {
                        showCustomTabAlertIfNeeded(CHROME_UPDATE_ACTION,
                                R.string.chrome_alert_message_update_swisspass,
                                this);
                        shouldCancelRequest = false;
                    } else {
                        if (CHROME_ENABLE_ACTION.equals(getIntent().getAction())) {
                            showCustomTabAlertIfNeeded(CHROME_ENABLE_ACTION,
                                    R.string.chrome_alert_message_enable_swisspass,
                                    this);
                            shouldCancelRequest = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current request id as state in order to be able to restore it when screen is rotated.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null when the starting intent had no request id; onCreate then skips the restore
        // check.
        outState.putString(EXTRA_REQUESTID, customTabRequestId);
        super.onSaveInstanceState(outState);
    }

    /**
     * We will close any pending request on resume.
     * CHROME_* actions may lead to different app, we thus should not close the request.
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.info("Custom tab activity resume, is cancelling " + shouldCancelRequest);
        if (shouldCancelRequest) {
            // check that we have an acceptable browser
            if (CHROME_ENABLE_ACTION.equals(getIntent().getAction())
                    || CHROME_UPDATE_ACTION.equals(getIntent().getAction())
                    || CHROME_INSTALL_ACTION.equals(getIntent().getAction())) {
                // The user may have installed, enabled or updated a browser in the meantime; if
                // one is usable now, the request is rerun instead of cancelled.
                String packageName =
                        CustomTabBrowserHelper.getCustomTabPackageName(CustomTabActivity.this);
                if ((packageName != null) && (!packageName.isEmpty())) {
                    oAuthManager.runRequest(customTabRequestId);
                    finish();
                    return;
                }
            }
            oAuthManager.cancelCustomTabRequest(customTabRequestId, this);
        }
        shouldCancelRequest = true;
    }

    /**
     * @see Activity#onNewIntent(android.content.Intent)
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so that onResume and openUriInDefaultBrowser read the new action and
        // extras.
        setIntent(intent);
        LOGGER.info("onNewIntent received");
        // onResume follows onNewIntent; clearing the flag keeps that resume from cancelling the
        // request.
        shouldCancelRequest = false;
        if (CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction())) {
            processUri(intent.getStringExtra(EXTRA_URL));
        }
    }

    /**
     * Processes a redirect url depending on its content: register, reauthenticate, close or login
     * (url containing a correlation id). Any other url closes the activity.
     *
     * @param url
     */
    private void processUri(String url) {
        // Matching is by substring and in this order, so a url containing "register" is handled as
        // registration even if it also holds a correlation_id. A null or empty url does nothing
        // and leaves the activity open.
        if (!StringUtils.isEmpty(url)) {
            if (url.contains("register")) {
                handleRegisterResponse(url);
            } else if (url.contains("reauthenticate")) {
                handleReauthenticateResponse(url);
            } else if (url.contains("close")) {
                handleCloseResponse(url);
            } else if (url.contains("correlation_id")) {
                handleLoginResponse(url);
            } else {
                finish();
            }
        }
    }

    /**
     * Opens a Custom Tab with the given browser.
     *
     * @param packageName the browser to be used by custom tab.
     * @param uri the uri of the intent the custom tab
     */
    private void openCustomTab(String packageName, Uri uri) {
        CustomTabsIntent.Builder builder =
                new CustomTabsIntent.Builder().enableUrlBarHiding().setShowTitle(false);

        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // custom tab
        CustomTabsIntent intent = builder.build();
        // Restricts the intent to the chosen browser package.
        intent.intent.setPackage(packageName);
        intent.launchUrl(CustomTabActivity.this, uri);
    }

    /**
     * Handles the correlation ID in case login has been processed via custom tab.
     *
     * @param url the url containing the correlation ID
     */
    private void handleLoginResponse(String url) {
        Uri uri = Uri.parse(url);

        String correlationId = uri.getQueryParameter("correlation_id");
        String error = uri.getQueryParameter("error");
        // check that correlation id is valid
        if (!StringUtils.isEmpty(correlationId)) {
            LOGGER.info("Valid correlation ID handleLoginResponse");

            // 10002 is passed when the url carries an error parameter, 0 otherwise.
            oAuthManager.processLoginResponse(correlationId,
                    StringUtils.isEmpty(error) ? 0 : RequestListener.SPC_ERROR_ACCESS_DENIED,
                    error, this);

        } else {
            LOGGER.error("Invalid correlation ID handleLoginResponse");
            // request might have been tampered with
            throw new SecurityException("Empty correlation ID");
        }
    }

    /**
     * Handles the request id in case reauthentication has been processed via custom tab.
     *
     * @param url the url containing the request id
     */
    private void handleReauthenticateResponse(String url) {
        Uri uri = Uri.parse(url);
        String customTabRequestId = uri.getLastPathSegment();

        // In case the user enters a wrong password, the response code is added to the url
        String passwordIssue = uri.getQueryParameter(REAUTH_RESPONSE_CODE);

        // check that request id is valid
        if (!StringUtils.isEmpty(customTabRequestId)) {
            LOGGER.info("Valid customTabRequestId handleReauthenticateResponse");
            // Only "pwd_check_failed" maps to 10002; any other responseCode is still forwarded,
            // with code 0.
            oAuthManager.processReauthenticateResponse(customTabRequestId,
                    PASSWORD_ERROR.equals(passwordIssue) ? RequestListener.SPC_ERROR_ACCESS_DENIED : 0,
                    passwordIssue, this);
        } else {
            LOGGER.error("Invalid customTabRequestId ID handleReauthenticateResponse");
            // request might have been tampered with
            throw new SecurityException("Empty customTabRequestId ID");
        }
    }

    /**
     * Handles the correlation ID in case registration has been processed via custom tab.
     *
     * @param url the url containing the correlation ID
     */
    private void handleRegisterResponse(String url) {
        String[] paths = url.split("/");
        if (paths != null && paths.length > 0) {
            String lastPath = paths[paths.length - 1];
            oAuthManager.processRegisterResponse(lastPath, this);
        } else {
            oAuthManager.processRegisterResponse("", this);
        }
    }

    /**
     * Handles the correlation ID in case the call to the custom tab is closed.
     *
     * @param url the url containing the correlation ID
     */
    private void handleCloseResponse(String url) {
        // Same splitting as handleRegisterResponse.
        String[] paths = url.split("/");
        if (paths != null && paths.length > 0) {
            String lastPath = paths[paths.length - 1];
            oAuthManager.cancelCustomTabRequest(lastPath, this);
        } else {
            oAuthManager.cancelCustomTabRequest("", this);
        }
    }

    @Override
    public void onResponseProcessed() {
        finish();
    }

    @Override
    public void onRequestNotFound(String id) {
        // Prefix match: when the missing request is not this activity's own, the own request is
        // cancelled too, with no listener, before closing.
        if (!StringUtils.isEmpty(customTabRequestId) && !customTabRequestId.startsWith(id)) {
            oAuthManager.cancelCustomTabRequest(customTabRequestId, null);
        }
        finish();
    }

    /**
     * Opens an alert for user to accept of that the default browser should be used. Shows the opened alert depending
     * on user preferences, either based on a persistent user decision, or showing the alert again on each new
     * request to use custom tab.
     *
     * @param alertListener the listener that will handle the click on the button.
     */
    public void showCustomTabAlertIfNeeded(String alert, int message, final DeviceTools.AlertListener alertListener) {
        // Once the user has accepted the default browser, no alert is shown again for CHROME_*
        // actions.
        if ((CHROME_INSTALL_ACTION.equals(alert) || CHROME_ENABLE_ACTION.equals(alert) || CHROME_UPDATE_ACTION
                .equals(alert)) && DeviceTools
                .isDefaultBrowserUsageAccepted(this)) {
            openUriInDefaultBrowser();
        } else {
            LOGGER.info("show customtab alert");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.alert_title);
            alertBuilder.setMessage(message);
            // Not cancelable, so the user must pick one of the two buttons and onAlertResult
            // always runs.
            alertBuilder.setCancelable(false);
            // Default labels; the positive label is then replaced per action.
            int positiveButton = R.string.ok_capital;
            int negativeButton = R.string.continue_button;

            if (CHROME_INSTALL_ACTION.equals(alert)) {
                positiveButton = R.string.open_play_store;
            } else {
                if (CHROME_ENABLE_ACTION.equals(alert)) {
                    positiveButton = R.string.enable_button;
                } else {
                    if (CHROME_UPDATE_ACTION.equals(alert)) {
                        positiveButton = R.string.update_button;
                    }
                }
            }

            alertBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    alertListener.onAlertResult(alert, true);
                }
            });

            alertBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    alertListener.onAlertResult(alert, false);
                }
            });

            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    private void openUriInDefaultBrowser() {
        // open in default browser
        LOGGER.info("open default browser");
        // Read from the current intent, which onNewIntent may have replaced; null when the intent
        // has no uri extra.
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        oAuthManager.openUriInDefaultBrowser(uri, customTabRequestId);
    }

    /**
     * @see DeviceTools.AlertListener#onAlertResult(String, boolean)
     */
    @Override
    public void onAlertResult(String action, boolean isPositive) {
        // A negative answer persists acceptance, so later CHROME_* requests skip the alert. Any
        // other action does nothing.
        switch (action) {
            case CHROME_ENABLE_ACTION:
            case CHROME_UPDATE_ACTION:
                if (isPositive) {
                    openChromeInPlayStore();
                } else {
                    DeviceTools.setDefaultBrowserUsageAccepted(this, true);
                    openUriInDefaultBrowser();
                }
                break;
            case CHROME_INSTALL_ACTION:
                if (isPositive) {
                    openStore();
                } else {
                    DeviceTools.setDefaultBrowserUsageAccepted(this, true);
                    openUriInDefaultBrowser();
                }
                break;
        }
    }

    /**
     * Open play store or if app not found, open Play store in browser
     */
    private void openStore() {
        try {
            // Opens the store app; if none can handle the scheme, falls back to the web store. The
            // fallback startActivity is not guarded.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // market app not found, use browser
            LOGGER.error("market app not found, use browser", e);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/"));
            startActivity(intent);
        }
    }

    /**
     * Open Chrome in Play Store if app not found, open Chrome in in Play Store via browser
     */
    private void openChromeInPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.android.chrome"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // market app not found, use browser
            LOGGER.error("market app not found, use browser", e);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
            startActivity(intent);
        }
    }
}
