/*
 * Keeps one shared queue of login, logout, token, userinfo, register, reauthenticate and
 * account-page requests, runs each on a new worker thread and answers it through finalizeRequest,
 * which removes it from the queue and calls its listener. Browser-based flows open a custom tab
 * and leave the request queued; the public process*Response and cancel methods, called with the id
 * that came back in the redirect, look it up in requestList and either finish it or continue with
 * an HTTP call. HTTP calls run in AsyncTask subclasses that store new tokens in the TokenStore and
 * finalize on the main thread in onPostExecute. init must run before any request, since context
 * and store are null until then. The shared state is requestList, the refresh-in-progress flag and
 * a single customTabRequestListener slot.
 */
package ch.sbb.spc;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Browser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that owns the request queue and the token store; all public entry points act on the
 * one instance from getInstance.
 */
final class OAuthManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthManager.class);

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";
    private static final String GRANT_TYPE = "grant_type";
    private static final String PROVIDER = "provider";
    private static final String LANG = "lang";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String PARAM = "param";
    private static final String RESPONSE_ERROR_KEY = "error";
    private static final String RESPONSE_ERROR_INVALID_GRANT = "invalid_grant";
    private static final String REFRESH_TOKEN = "refresh_token";
    /**
     * Query parameter names that tag the register page URL with the app version code, the OS name
     * and the OS release string.
     */
    private static final String APPVERSION = "WT.i_appversion";
    private static final String OS = "WT.i_os";
    private static final String OSVERSION = "WT.i_osversion";
    /**
     * Access tokens count as expired this many milliseconds (15 s) before their computed expiry,
     * so a token is not handed out when it has only a few seconds left.
     */
    private static final long ACCESS_TOKEN_VALID_MARGIN_MILLISEC = 15000;

    /**
     * Extra query parameters sent on token and refresh calls: whether DeviceTools reports the
     * device as rooted, and a fixed SDK version tag.
     */
    private static final String ROOTED_PARAM = "rooted";
    private static final String VERSION_PARAM = "vSDK";

    /**
     * STATE names both the query parameter and the header that carry the request id in
     * executeTokenRequest; REAUTHENTICATE is the path segment of the reauthenticate redirect
     * location.
     */
    public static final String STATE = "state";
    public static final String CORRELATION_ID = "correlation_id";
    public static final String ERROR = "error";
    public static final String CLOSE = "close";
    public static final String REGISTER = "register";
    public static final String REAUTHENTICATE = "reauthenticate";

    /**
     * Shared Gson for token and error JSON; userinfo parsing builds its own instance with a gender
     * adapter instead.
     */
    private static final Gson gson = new Gson();

    /**
     * Eagerly created singleton; the only Context it keeps is the application context taken in
     * init, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static final OAuthManager instance = new OAuthManager();

    /**
     * Application context from init; null before init, so every path that starts activities or
     * reads resources needs init first.
     */
    private Context context;

    /**
     * Created in init; every token read, save and delete goes through it, so calls before init
     * fail on null.
     */
    private TokenStore store;

    /**
     * True while a refresh-token HTTP call is in flight; compareAndSet in token() lets only one
     * refresh start at a time, and RefreshAccessTokenTask.onPostExecute sets it back to false.
     */
    private AtomicBoolean refreshTokenRequestIsActive = new AtomicBoolean(false);

    /**
     * Pending requests, from addRequest until finalizeRequest removes them. Copy-on-write lets
     * worker threads iterate while other threads add or remove entries; each loop walks a
     * snapshot, so it never throws ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Request> requestList = new CopyOnWriteArrayList<>();

    /**
     * Listener of the custom tab that reported the latest redirect or cancel; set by the
     * process*Response and cancel methods and cleared after one onResponseProcessed or
     * onRequestNotFound call. Being one field, a later callback replaces an earlier listener that
     * has not yet been notified.
     */
    private CustomTabListener customTabRequestListener;

    public static OAuthManager getInstance() {
        return instance;
    }

    /**
     * Private so getInstance is the only way to reach the manager.
     */
    private OAuthManager() {
    }

    /**
     * initialize the library
     *
     * @param context
     * @param clientId
     */
    public void init(Context context, String clientId) {
        LOGGER.info("initialize");
        // The application context is kept so the singleton does not hold on to the Activity that
        // called init.
        this.context = context.getApplicationContext();
        // Each call replaces the store with a new TokenStore for the given clientId.
        store = new TokenStore(context, clientId);
        CustomTabBrowserHelper.initCustomTab(this.context);
    }

    /**
     * add request to queue and run it if runImmediately is true
     *
     * @param request
     * @param runImmediately
     */
    public void addRequest(Request request, boolean runImmediately) {
        LOGGER.info("add request requestType: {}", request.getRequestType());
        // Queued before it runs, so the worker thread and later redirect callbacks can find it by
        // id; with runImmediately false it waits until runRequest(String) is called with its id.
        requestList.add(request);
        if (runImmediately) {
            runRequest(request);
        }
    }

    /**
     * run the queued request with the given id
     *
     * @param requestId
     */
    public void runRequest(String requestId) {
        // Linear search by id on a snapshot of the queue; an unknown id does nothing, and with
        // duplicate ids only the first match runs.
        for (Request request : requestList) {
            if (request.getRequestId().equals(requestId)) {
                runRequest(request);
                return;
            }
        }
    }

    /**
     * run the queued token requests
     */
    private void runNextTokenRequest() {
        // Starts every queued TOKEN request, each on its own thread, not just the first. Called
        // after a refresh finishes, so requests that found the refresh flag set re-enter token()
        // and, if the new access token is valid, get it straight from the store.
        for (Request request : requestList) {
            if (Request.RequestType.TOKEN.equals(request.getRequestType())) {
                LOGGER.info("queued token request found");
                runRequest(request);
            }
        }
    }

    /**
     * process the request on a new thread
     *
     * @param request
     */
    private void runRequest(final Request request) {
        // One new thread per request, no pool, so callers return at once. The listener may then be
        // called on this worker thread or, after an AsyncTask, on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                processRequest(request);
            }
        }).start();
    }

    /**
     * dispatch the request by its type
     *
     * @param request
     */
    private void processRequest(final Request request) {
        // Only the part of the id before the first '-' is logged.
        LOGGER.info("process request requestId: " + request.getRequestId().split("-")[0] + " requestType:" + request.getRequestType());
        switch (request.getRequestType()) {
            case LOGIN:
                login(request);
                break;
            case LOGOUT:
                logout(request);
                break;
            case USERINFO:
                userinfo(request);
                break;
            case TOKEN:
                token(request);
                break;
            case SWISSPASS_PAGE:
                swissPassPage(request);
                break;
            case REAUTHENTICATE:
                reauthenticate(request);
                break;
            case REGISTER:
                register(request);
                break;
            default:
                // Any type without a case above is removed from the queue without a listener call.
                requestList.remove(request);
                break;
        }
    }

    /**
     * start register
     *
     * @param request
     */
    private void register(Request request) {
        LOGGER.info("register");
        Token token = getTokenFromStore();
        // A stored refresh token is taken to mean a user is logged in, and registration is refused
        // with SPC_ERROR_USER_LOGGED_IN.
        if (token != null && !StringUtils.isEmpty(token.getRefreshToken())) {
            Response response = new Response(RequestListener.SPC_ERROR_USER_LOGGED_IN, "Request cannot be processed while user is logged in");
            finalizeRequest(request, response);
        } else {
            executeRegisterRequest(request);
        }
    }

    /**
     * execute the register request
     *
     * @param request
     */
    private void executeRegisterRequest(Request request) {
        // The register page URL is built by plain concatenation with provider, the request id as
        // param, language, app version code, OS name and OS release, so none of these values is
        // encoded at this level.
        String ssoLocation = request.getSidSettings().getRegisterUrl()
                + "?" + OAuthManager.PROVIDER + "=" + request.getSidSettings().getProvider()
                + "&" + OAuthManager.PARAM + "=" + request.getRequestId()
                + "&" + OAuthManager.LANG + "=" + LanguageHelper.getLanguage()
                + "&" + OAuthManager.APPVERSION + "=" + DeviceTools.getApplicationVersionCode(context)
                + "&" + OAuthManager.OS + "=" + "Android"
                + "&" + OAuthManager.OSVERSION + "=" + Build.VERSION.RELEASE;
        // As in executeAuthorizeRequest, the register page is reached through the logout URL;
        // Uri.Builder encodes the whole register URL as one Location value, so its own '&' and '?'
        // stay inside that parameter.
        Uri ssoUri = Uri.parse(request.getSidSettings().getLogoutUrl());
        Uri.Builder builder = ssoUri.buildUpon();
        builder.appendQueryParameter(OAuthManager.LANG, LanguageHelper.getLanguage())
                .appendQueryParameter("Location", ssoLocation);
        openUri(builder.build(), request);
    }

    /**
     * start the authorize request, with the default scope if the customer
     * scope is missing
     *
     * @param request
     */
    private void login(Request request) {
        LOGGER.info("login");
        // A missing scope, or one without SCOPE_CUSTOMER, is replaced by a fresh Scope(), so a
        // caller cannot log in with a scope set that leaves out the customer scope.
        if (request.getScope() == null || !request.getScope().contains(Scope.ScopeValue.SCOPE_CUSTOMER)) {
            request.setScope(new Scope());
        }
        executeAuthorizeRequest(request);
    }

    /**
     * delete the stored token and finalize the request
     *
     * @param request
     */
    private void logout(Request request) {
        LOGGER.info("logout");
        // The token is only deleted locally; no server call is made, and the argument-less
        // Response is the success result used throughout this class.
        store.deleteToken();
        Response spcResponse = new Response();
        finalizeRequest(request, spcResponse);
    }

    /**
     * get the userinfo from server when the tokens are valid, else return an
     * error response
     *
     * @param request
     */
    private void userinfo(Request request) {
        LOGGER.info("userinfo");
        Token token = getTokenFromStore();
        // No refresh is tried here: an expired access token, or one within the 15 s margin, ends
        // the request with SPC_ERROR_INVALID_TOKEN, and the caller must run a TOKEN request first.
        if (isAccessTokenValid(token)) {
            executeUserInfoRequest(request, token);
        } else {
            Response spcResponse = new UserInfoResponse(RequestListener.SPC_ERROR_INVALID_TOKEN, "Invalid token");
            finalizeRequest(request, spcResponse);
        }
    }

    /**
     * return the stored access token if it is still valid and no refresh is
     * forced, else get a new access token with the refresh token; finalize the
     * request with an error code if there is no valid token
     *
     * @param request
     */
    private void token(Request request) {
        Token token = getTokenFromStore();
        // A stored refresh token is the gate; without one only the fallback below, for devices
        // without a KeyStore, can still return an access token.
        if (token != null && isRefreshTokenValid(token)) {
            // Refresh when the caller forces it or when the access token is missing, has no expiry
            // data or is within 15 s of expiry.
            if (request.isForceRefresh() || !isAccessTokenValid(token)) {
                if (isValidUrl(request.getSidSettings().getRefreshTokenUrl())) {
                    // Only the thread that switches the flag from false to true starts the HTTP
                    // refresh.
                    if (refreshTokenRequestIsActive.compareAndSet(false, true)) {
                        executeRefreshTokenRequest(request, token);
                    } else {
                        // This request is neither finalized nor removed; it stays in requestList,
                        // and runNextTokenRequest restarts it after the active refresh's
                        // onPostExecute.
                        LOGGER.info("refreshTokenRequest is already ongoing, wait until complete");
                    }
                } else {
                    Response spcResponse = new TokenResponse(10001, "Invalid url");
                    finalizeRequest(request, spcResponse);
                    return;
                }
            } else {
                // The stored access token is still valid, so it is returned with its scope without
                // any network call.
                TokenResponse response = convertToSPCTokenResponse(token);
                finalizeRequest(request, response);
            }
        } else {
            // With no refresh token stored, a still-valid access token is returned only when the
            // KeyStore is unavailable. Example: access token present, refresh token empty, expires
            // in 3600 s, saved 10 minutes ago, no KeyStore: it is returned; with a KeyStore the
            // same token gives SPC_ERROR_INVALID_TOKEN.
            if (token != null && !store.isKeyStoreAvailable() && isAccessTokenValid(token)) {
                TokenResponse response = convertToSPCTokenResponse(token);
                finalizeRequest(request, response);
            } else {
                Response spcResponse = new TokenResponse(RequestListener.SPC_ERROR_INVALID_TOKEN, "Invalid token");
                finalizeRequest(request, spcResponse);
            }
        }
    }

    /**
     * @param request
     */
    private void swissPassPage(Request request) {
        LOGGER.info("SwissPass page");
        Token token = getTokenFromStore();
        // A valid access token is needed because executeSwissPassPage puts it into the check-login
        // URL; no refresh is tried here.
        if (isAccessTokenValid(token)) {
            executeSwissPassPage(request, token);
        } else {
            // The invalid-token case answers with a TokenResponse, while the other page errors
            // below use a plain Response.
            Response spcResponse = new TokenResponse(RequestListener.SPC_ERROR_INVALID_TOKEN, "Invalid token");
            finalizeRequest(request, spcResponse);
        }
    }

    /**
     * @param request
     */
    private void reauthenticate(Request request) {
        LOGGER.info("reauthenticate");
        Token token = getTokenFromStore();
        // Only the presence of a refresh token is checked here; the access token is not checked
        // for expiry before the browser flow uses it.
        if (isRefreshTokenValid(token)) {
            // DEVICE_SCREENLOCK needs API support, the fingerprint permission and a set screen
            // lock; FINGERPRINT_ONLY needs all of those and an enrolled fingerprint. If the
            // requested method's conditions are not all met, the browser reauthentication flow is
            // used instead.
            if (request.getReauthenticationMethod() == ReauthenticationMethod.DEVICE_SCREENLOCK && ScreenLockHelper.isScreenLockRequestSupported()
                    && ScreenLockHelper.hasFingerprintPermisson(context) && ScreenLockHelper.isScreenLockSet(context)) {
                executeScreenLockRequest(request, ReauthenticationMethod.DEVICE_SCREENLOCK);
            } else if (request.getReauthenticationMethod() == ReauthenticationMethod.FINGERPRINT_ONLY && ScreenLockHelper.isScreenLockRequestSupported()
                    && ScreenLockHelper.hasFingerprintPermisson(context) && ScreenLockHelper.isScreenLockSet(context) && ScreenLockHelper.isFingerprintSet(context)) {
                executeScreenLockRequest(request, ReauthenticationMethod.FINGERPRINT_ONLY);
            } else {
                executeReauthenticateRequest(request);
            }
        } else {
            Response spcResponse = new TokenResponse(RequestListener.SPC_ERROR_INVALID_TOKEN, "Invalid token");
            finalizeRequest(request, spcResponse);
        }
    }

    /**
     * call ScreenLock Activity
     *
     * @param request
     * @param reauthenticationMethod
     */
    private void executeScreenLockRequest(Request request, ReauthenticationMethod reauthenticationMethod) {
        LOGGER.info("execute screenlock request");
        Intent intent = new Intent(context, ScreenLockActivity.class);
        // The activity is started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request id lets the result be matched to the queued REAUTHENTICATE request in
        // processScreenLockResponse.
        intent.putExtra("REQUEST_ID", request.getRequestId());
        // Only one of the two mode flags is set, chosen by the method passed in.
        if (reauthenticationMethod == ReauthenticationMethod.DEVICE_SCREENLOCK) {
            intent.putExtra("USE_SCREEN_LOCK", true);
        } else if (reauthenticationMethod == ReauthenticationMethod.FINGERPRINT_ONLY) {
            intent.putExtra("USE_FINGERPRINT_LOCK", true);
        }
        // The extra key is spelled as it stands; whatever reads the info text must use the same
        // key.
        intent.putExtra("SCREEN_LOCK_INO_TEXT", request.getScreenLockInfoText());
        context.startActivity(intent);
    }

    /**
     * check if the KeyStore is available on the device
     *
     * @return
     */
    public boolean isKeyStoreAvailable() {
        LOGGER.info("isKeyStoreAvailable()");

        // Needs init first, since store is null before it.
        return store.isKeyStoreAvailable();
    }

    /**
     * @param request
     */
    private void executeReauthenticateRequest(Request request) {
        LOGGER.info("executeReauthenticateRequest()");
        // Both the reauthenticate URL and the SSO URL must be non-empty, or the request ends with
        // the not-valid-url error.
        if (!StringUtils.isEmpty(request.getSidSettings().getReauthenticateUrl()) && !StringUtils.isEmpty(request.getSidSettings().getSsoUrl())) {
            String accountLocation = request.getSidSettings().getReauthenticateUrl() + "?" + OAuthManager.LANG + "=" + LanguageHelper.getLanguage() + "&" + "Location=" + request.getSidSettings().getRedirectAppUrl() + "/" + REAUTHENTICATE
                    + "/" + request.getRequestId();
            String locationUrl = "";
            try {
                // Java guarantees UTF-8 support, so the catch is not reached in practice;
                // locationUrl would otherwise stay empty.
                locationUrl = URLEncoder.encode(accountLocation, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("URLEncoder failed: ", e);
            }

            // The token is read from the store again here; reauthenticate has already checked that
            // a token with a refresh token exists.
            String uri = request.getSidSettings().getSsoUrl() + "/check-login?access_token=" + getTokenFromStore().getAccessToken() + "&Location=" + locationUrl;
            openUri(Uri.parse(uri), request);
        } else {
            Response spcResponse = new TokenResponse(10001, "Not valid url");
            finalizeRequest(request, spcResponse);
        }
    }

    /**
     * convert a stored token to spctoken and add scope
     *
     * @param token
     * @return
     */
    private TokenResponse convertToSPCTokenResponse(Token token) {
        LOGGER.info("convert to token response");
        TokenResponse response = new TokenResponse();
        response.setAccessToken(token.getAccessToken());
        // The stored scope string is converted back into a Scope object for the caller.
        response.setSidScope(ScopeConverter.convertStringToScope(token.getScope()));
        return response;
    }

    /**
     * @param request
     * @param token
     */
    private void executeSwissPassPage(Request request, Token token) {
        // Empty marker: a page whose URL setting is empty resets accountLocation to this, and the
        // emptiness check below then ends the request as not valid url.
        String safeLocation = "";
        String accountLocation = OAuthManager.LANG + "=" + LanguageHelper.getLanguage() + "&" + PARAM + "=" + request.getRequestId() + "&" + PROVIDER + "=" + request.getSidSettings().getProvider();
        // Each page type reads its own URL setting; all branches follow the same pattern of
        // prefixing the shared query or falling back to the empty marker.
        switch (request.getPage()) {
            case ACCOUNT_MANAGEMENT:
                if (!StringUtils.isEmpty(request.getSidSettings().getAccountManagementUrl())) {
                    accountLocation = request.getSidSettings().getAccountManagementUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case TOKEN_MANAGEMENT:
                if (!StringUtils.isEmpty(request.getSidSettings().getTokenManagementUrl())) {
                    accountLocation = request.getSidSettings().getTokenManagementUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case LOGIN_DATA_MANAGEMENT:
                if (!StringUtils.isEmpty(request.getSidSettings().getLoginDataManagementUrl())) {
                    accountLocation = request.getSidSettings().getLoginDataManagementUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case LINK_CARD_MANAGEMENT:
                if (!StringUtils.isEmpty(request.getSidSettings().getLinkCardManagementUrl())) {
                    accountLocation = request.getSidSettings().getLinkCardManagementUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case INFO_ABOS:
                if (!StringUtils.isEmpty(request.getSidSettings().getAbosInfoUrl())) {
                    accountLocation = request.getSidSettings().getAbosInfoUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case INFO_SWISSPASS:
                if (!StringUtils.isEmpty(request.getSidSettings().getSwissPassInfoUrl())) {
                    accountLocation = request.getSidSettings().getSwissPassInfoUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            case CONTACT_FORM:
                if (!StringUtils.isEmpty(request.getSidSettings().getContactFormUrl())) {
                    accountLocation = request.getSidSettings().getContactFormUrl() + "?" + accountLocation;
                } else {
                    accountLocation = safeLocation;
                }
                break;
            default:
                // An unknown page ends with a plain Response and no URL is opened.
                Response spcResponse = new Response(10001, "Not valid Page");
                finalizeRequest(request, spcResponse);
                return;
        }
        // The chosen page URL is nested twice: encoded as the Location of the check-login URL,
        // which carries the access token, and that whole URL encoded again as the Location of the
        // logout URL. Encoding each level separately keeps inner '&' and '?' from being read as
        // outer parameters.
        if (!StringUtils.isEmpty(accountLocation) && !StringUtils.isEmpty(request.getSidSettings().getSsoUrl())) {
            String locationUrl = "";
            try {
                locationUrl = URLEncoder.encode(accountLocation, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("URLEncoder failed: ", e);
                finishRequestNotValidUrl(request);
                return;
            }

            locationUrl = request.getSidSettings().getSsoUrl() + "/check-login?access_token=" + token.getAccessToken() + "&Location=" + locationUrl;

            // Without a logout URL the request ends as not valid url; check-login is not opened
            // directly.
            if (!StringUtils.isEmpty(request.getSidSettings().getLogoutUrl())) {
                String uri = request.getSidSettings().getLogoutUrl() + "?";
                try {
                    uri = uri + "Location=" + URLEncoder.encode(locationUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error("URLEncoder failed: ", e);
                    finishRequestNotValidUrl(request);
                    return;
                }
                openUri(Uri.parse(uri), request);

            } else {
                finishRequestNotValidUrl(request);
            }
        } else {
            finishRequestNotValidUrl(request);
        }
    }

    /**
     * return an error spcResponse if the url is not valid
     *
     * @param request
     */
    private void finishRequestNotValidUrl(Request request) {
        // Plain Response, not a typed subclass, for every URL failure that comes through here.
        Response spcResponse = new Response(10001, "Not valid url");
        finalizeRequest(request, spcResponse);
    }

    /**
     * remove the request from the queue, notify the custom tab listener and
     * call the requestListener
     *
     * @param request
     * @param spcResponse
     */
    private void finalizeRequest(Request request, Response spcResponse) {
        LOGGER.info("Finalize RequestType: '{}', errorCode: '{}'", request.getRequestType(), spcResponse.getErrorCode());
        // Removal comes first, so once the result is delivered the request can no longer be
        // matched by redirect callbacks or runNextTokenRequest.
        requestList.remove(request);
        // The stored custom tab listener is told once and then cleared; this happens on any
        // finalize while one is set, even for a request that did not come from that tab.
        if (customTabRequestListener != null) {
            customTabRequestListener.onResponseProcessed();
            customTabRequestListener = null;
        }
        // A request without a listener is still removed; its result is just not delivered.
        if (request.getRequestListener() != null) {
            request.getRequestListener().onResult(spcResponse);
        }
    }

    /**
     * convert to correct spcResponse for callback
     *
     * @param request
     * @param spcResponse
     * @return
     */
    private Response convertResponse(Request request, Response spcResponse) {
        LOGGER.info("convert response");
        // Wraps a generic Response in the subclass each request type's caller receives, built from
        // the given response with the matching constructor; for example a cancelled LOGIN becomes
        // a TokenResponse.
        switch (request.getRequestType()) {
            case LOGIN:
            case TOKEN:
            case REAUTHENTICATE:
            case REGISTER:
                spcResponse = new TokenResponse(spcResponse);
                break;
            case LOGOUT:
            case SWISSPASS_PAGE:
                spcResponse = new Response(spcResponse);
                break;
            case USERINFO:
                spcResponse = new UserInfoResponse(spcResponse);
                break;
            default:
                // Any other type maps to null.
                spcResponse = null;
        }
        return spcResponse;
    }

    /**
     * process the screenlock response on reauthenticate request and chose
     * correct action
     *
     * @param requestId
     * @param success
     * @param fallback
     */
    public void processScreenLockResponse(final String requestId, final boolean success, final boolean fallback) {
        LOGGER.info("process screenlock response");
        // An empty id does nothing, not even a not-found log.
        if (!StringUtils.isEmpty(requestId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // search reauthenticate request
                    for (Request request : requestList) {
                        // Only a REAUTHENTICATE request with exactly this id is matched.
                        if (request.getRequestType() == Request.RequestType.REAUTHENTICATE && request.getRequestId().equals(requestId)) {
                            if (success) {
                                // Success of the screen lock counts as reauthenticated; no server
                                // call is made and the stored token is unchanged.
                                Response spcResponse = new Response();
                                finalizeRequest(request, spcResponse);
                            } else {
                                if (fallback) {
                                    // Fallback switches to the browser reauthentication flow; the
                                    // request stays queued until that flow reports back.
                                    executeReauthenticateRequest(request);
                                } else {
                                    Response spcResponse = new Response(RequestListener.SPC_ERROR_CANCELLED, "user cancelled the action");
                                    finalizeRequest(request, spcResponse);
                                }
                            }
                            return;
                        }
                    }
                    // Unlike the custom tab callbacks, no listener is notified here; the miss is
                    // only logged.
                    requestNotFound();
                }
            }).start();
        }
    }

    /**
     * process the fill userinfo response
     *
     * @param requestId
     * @param spcResponse
     */
    public void processFillUserinfoResponse(final String requestId, final Response spcResponse) {
        LOGGER.info("process fill userinfo response");
        if (!StringUtils.isEmpty(requestId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // search fill userinfo request
                    for (Request request : requestList) {
                        if (request.getRequestType() == Request.RequestType.FILL_USERINFO && request.getRequestId().equals(requestId)) {
                            // The request ends with the response the caller supplied; if no
                            // FILL_USERINFO request has this id, nothing happens.
                            finalizeRequest(request, spcResponse);
                            return;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * process the response after register
     *
     * @param requestId
     */
    public void processRegisterResponse(final String requestId, CustomTabListener customTabRequestListener) {
        LOGGER.info("process register response");
        // Stored before the thread starts, so finalizeRequest or customTabRequestNotFound on that
        // thread can notify this tab.
        this.customTabRequestListener = customTabRequestListener;
        if (!StringUtils.isEmpty(requestId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A REGISTER request with this id ends in success; a LOGIN request with the
                    // same id ends with an internal error, because the register redirect came back
                    // without a login.
                    for (Request request : requestList) {
                        // check if a register request is found
                        if (request.getRequestType() == Request.RequestType.REGISTER && request.getRequestId().equals(requestId)) {
                            Response spcResponse = new Response();
                            finalizeRequest(request, spcResponse);
                            return;
                        } else if (request.getRequestType() == Request.RequestType.LOGIN && request.getRequestId().equals(requestId)) {
                            // if a login request is found and
                            // not logged in after register ->
                            // finalise request with error
                            // "registration complete, not logged in"
                            TokenResponse spcResponse = new TokenResponse(RequestListenerInternal.SPC_ERROR_INTERNAL_REGISTRATION_IN_LOGIN_REQUEST, "registration complete, not logged in");
                            finalizeRequest(request, spcResponse);
                            return;
                        }
                    }
                    // No REGISTER or LOGIN request has this id; the tab listener gets
                    // onRequestNotFound.
                    customTabRequestNotFound(requestId);
                }
            }).start();
        } else {
            customTabRequestNotFound(requestId);
        }
    }

    /**
     * process the response from the SSO auth service after authentication
     *
     * @param state
     * @param errorCode
     * @param errorMessage
     */
    public void processLoginResponse(final String state, final int errorCode, final String errorMessage, CustomTabListener customTabRequestListener) {
        LOGGER.info("process login response");
        // state is the request id that executeAuthorizeRequest sent as the state parameter.
        this.customTabRequestListener = customTabRequestListener;
        if (!StringUtils.isEmpty(state)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // TOKEN requests with a matching id are accepted here as well as LOGIN
                    // requests.
                    for (Request request : requestList) {
                        // check if a login request is found
                        if ((request.getRequestType() == Request.RequestType.LOGIN || request.getRequestType() == Request.RequestType.TOKEN) && request.getRequestId().equals(state)) {
                            // if an error code exists in the details of the
                            // customtab url then finalize the request with the
                            // according errorCode else if error code does not exist
                            // request the token
                            if (errorCode != 0) {
                                TokenResponse spcResponse = new TokenResponse(errorCode, errorMessage);
                                finalizeRequest(request, spcResponse);
                            } else {
                                // The request stays queued while executeTokenRequest runs;
                                // RetrieveTokenTask finalizes it.
                                executeTokenRequest(request);
                            }
                            return;
                        }
                    }
                    customTabRequestNotFound(state);
                }
            }).start();
        } else {
            customTabRequestNotFound(state);
        }
    }

    /**
     * process the response from the SSO auth service after reauthentication
     *
     * @param state
     * @param errorCode
     * @param errorMessage
     */
    public void processReauthenticateResponse(final String state, final int errorCode, final String errorMessage, CustomTabListener customTabRequestListener) {
        LOGGER.info("process reauthenticate response");
        // Stored before the thread starts, so the finalize or not-found call on that thread
        // reaches this tab.
        this.customTabRequestListener = customTabRequestListener;
        if (!StringUtils.isEmpty(state)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Request request : requestList) {
                        // check if a reauthentication request is found and error or success
                        if (request.getRequestType() == Request.RequestType.REAUTHENTICATE && request.getRequestId().equals(state)) {
                            // Defaults to success; a nonzero error code builds a response that
                            // also carries a localized message from the app resources.
                            Response spcResponse = new Response();
                            if (errorCode != 0) {
                                spcResponse = new Response(errorCode, errorMessage, context.getResources().getString(R.string.error_reauth));
                            }
                            // short delay before finalizing
                            try {
                                // Waits 500 ms before finalizing; an interrupt only cuts the wait
                                // short and the request is still finalized.
                                Thread.sleep(500, 0);
                            } catch (InterruptedException e) {
                                LOGGER.debug("processReauthenticateResponse timer interrupted: ", e);
                            }
                            finalizeRequest(request, spcResponse);
                            return;
                        }
                    }
                    customTabRequestNotFound(state);
                }
            }).start();
        } else {
            customTabRequestNotFound(state);
        }
    }

    /**
     * cancels the Request with the finding the request by id else return a
     * request not found error
     *
     * @param requestId
     * @param customTabRequestListener
     */
    public void cancelCustomTabRequest(String requestId, CustomTabListener customTabRequestListener) {
        LOGGER.info("cancel customtab request");
        // Unlike the other custom tab callbacks, this runs on the caller's thread, not a new one.
        this.customTabRequestListener = customTabRequestListener;
        Response spcResponse = new Response();
        if (!StringUtils.isEmpty(requestId)) {
            for (Request request : requestList) {
                // search request
                if (request.getRequestId().equals(requestId)) {
                    // SWISSPASS_PAGE requests end with the untouched success Response; every other
                    // type is reported as SPC_ERROR_CANCELLED.
                    if (!Request.RequestType.SWISSPASS_PAGE.equals(request.getRequestType())) {
                        spcResponse.setDeveloperErrorMessage("user cancelled the request");
                        spcResponse.setErrorCode(RequestListener.SPC_ERROR_CANCELLED);
                    }
                    // convertResponse gives the caller the response subclass it expects for this
                    // request type.
                    finalizeRequest(request, convertResponse(request, spcResponse));
                    return;
                }
            }
        }
        // request not found
        customTabRequestNotFound(requestId);
    }

    /**
     * calls customtabrequestlistener and set to null
     *
     * @param requestId
     */
    private void customTabRequestNotFound(String requestId) {
        LOGGER.error("request not found ");
        // With no listener set the miss is only logged.
        if (customTabRequestListener != null) {
            customTabRequestListener.onRequestNotFound(requestId);
            customTabRequestListener = null;
        }
    }

    private void requestNotFound() {
        // Used only by processScreenLockResponse, which has no tab listener to notify.
        LOGGER.error("request not found ");
    }

    /**
     * return true if token contains at least includedSpcScope
     *
     * @param token
     * @param includedSpcScope
     * @return
     */
    private boolean tokenIncludesScope(Token token, Scope includedSpcScope) {
        if (token != null && !StringUtils.isEmpty(token.getScope())) {
            if (includedSpcScope != null && ScopeConverter.convertStringToScope(token.getScope()).containsAll(includedSpcScope.getAll())) {
                LOGGER.info("tokenIncludesScope true");
                return true;
            } else {
                LOGGER.info("tokenIncludesScope false");
                return false;
            }
        } else {
            LOGGER.info("tokenIncludesScope false");
            return false;
        }
    }

    /**
     * check if access token is valid or about to expire
     *
     * @param token
     * @return
     */
    private boolean isAccessTokenValid(Token token) {
        // A null token or an empty access token is invalid without any clock check.
        if (token == null || StringUtils.isEmpty(token.getAccessToken())) {
            LOGGER.error("isAccessTokenValid false");
            return false;
        }
        // A token without expiry or save time counts as invalid, which makes token() try a
        // refresh.
        if (token.getExpiresInSeconds() != null && token.getTimestampMillis() != null) {
            // Expiry is the local save time plus expires-in converted to ms, minus the 15 s
            // margin; the 1000L keeps the math in long. Example: expires 3600 s, saved at
            // 1,000,000 ms gives 1,000,000 + 3,600,000 − 15,000 = 4,585,000, valid while now is
            // below that.
            long expiresWithMargin = token.getExpiresInSeconds() * 1000L + token.getTimestampMillis() - ACCESS_TOKEN_VALID_MARGIN_MILLISEC;
            if (System.currentTimeMillis() < expiresWithMargin) {
                LOGGER.info("isAccessTokenValid true");
                return true;
            }
        }
        LOGGER.info("isAccessTokenValid false");
        return false;

    }

    /**
     * check if a refresh token exists
     *
     * @param token
     * @return
     */
    private boolean isRefreshTokenValid(Token token) {
        // Only presence is checked; refresh tokens have no local expiry here, and a rejected one
        // is found only when the server answers invalid_grant in RefreshAccessTokenTask.
        if (token == null || StringUtils.isEmpty(token.getRefreshToken())) {
            LOGGER.error("isRefreshTokenValid false");
            return false;
        }
        LOGGER.info("isRefreshTokenValid true");
        return true;
    }

    /**
     * get token from token store
     *
     * @return
     */
    private Token getTokenFromStore() {
        LOGGER.info("loadToken token");
        // Every call reads the store again; this class keeps no in-memory copy of the token.
        return store.loadToken();
    }

    /**
     * open the custom tab for the login process
     *
     * @param request
     */
    private void executeAuthorizeRequest(Request request) {
        LOGGER.info("execute authorize request");
        Settings sidSettings = request.getSidSettings();
        // Authorization-code request: client_id, redirect_uri, response_type=code, scope, state
        // set to the request id, and language. Only the scope is URL-encoded here; the other
        // values are concatenated as they are.
        String location = sidSettings.getAuthorizeUrl() + "?" + "client_id=" + sidSettings.getClientId();
        location += "&" + REDIRECT_URI + "=" + sidSettings.getRedirectUrl();
        location += "&response_type=code";
        location += "&scope=" + Uri.encode(ScopeConverter.convertScopeToString(request.getScope()));
        location += "&state=" + request.getRequestId();
        location += "&" + LANG + "=" + LanguageHelper.getLanguage();

        // open the authorize url through the logout url
        Uri ssoUri = Uri.parse(sidSettings.getLogoutUrl());
        // Uri.Builder encodes the whole authorize URL as one Location value on the logout URL, so
        // its parameters are not mixed with the outer ones.
        Uri.Builder builder = ssoUri.buildUpon();
        builder.appendQueryParameter(OAuthManager.LANG, LanguageHelper.getLanguage())
                .appendQueryParameter("Location", location);
        openUri(builder.build(), request);
    }

    /**
     * open url with chrome custom tab
     *
     * @param uri
     * @param request
     */
    private void openUri(Uri uri, Request request) {
        LOGGER.info("open chrome custom tab");
        String packageName = CustomTabBrowserHelper.getCustomTabPackageName(context);
        // A non-empty package name from CustomTabBrowserHelper means a custom-tab capable browser
        // was found; otherwise that helper shows an error with the browser info and the URI, and
        // the request stays queued.
        if (packageName != null && !packageName.isEmpty()) {
            CustomTabBrowserHelper.openCustomTabActivity(context, uri, packageName, request);
        } else {
            BrowserInfo browserInfo = CustomTabBrowserHelper.getBrowserInfo(context);
            CustomTabBrowserHelper.showChromeError(context, request, browserInfo, uri);
        }
    }

    /**
     * open the uri in the default browser
     */
    public void openUriInDefaultBrowser(Uri uri, String requestId) {
        LOGGER.info("open default browser");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because the application context, not an Activity, starts the browser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tags the intent with this app's package name so the browser can reuse one window for
        // this app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOGGER.info("no browser installed or enabled");
            for (Request request : requestList) {
                // Matched with contains, not equals, so a partial id finds the request; for
                // example "abc" matches "abc-123". With no match the failure is only logged.
                if (request.getRequestId().contains(requestId)) {
                    Response spcResponse = new Response(RequestListener.SPC_ERROR_NO_WEB_BROWSER_FOUND, "no browser installed or enabled");
                    finalizeRequest(request, convertResponse(request, spcResponse));
                    return;
                }
            }
        }
    }

    /**
     * store a token
     *
     * @param token
     */
    private void saveToken(Token token) {
        LOGGER.info("save token");
        // Overwrites whatever token the store held before.
        store.storeToken(token);
    }

    /**
     * get a new token with code from request and finish the request return the
     * token as a TokenResponse
     *
     * @param request
     */
    private void executeTokenRequest(Request request) {
        LOGGER.info("execute token request");
        // An id that OkHttp cannot parse as an http or https URL ends the request with the
        // invalid-url error before any call is made.
        if (isValidUrl(request.getSidSettings().getTokenUrl())) {
            // The call carries the request id as state, the redirect URI, the rooted flag and the
            // SDK tag as query parameters; there is no code parameter, only the state that was
            // sent with the authorize request.
            okhttp3.Request.Builder httpRequestBuilder = new okhttp3.Request.Builder().url(request.getSidSettings().getTokenUrl() + "?" + STATE + "=" + request.getRequestId() + "&" + REDIRECT_URI + "=" + request.getSidSettings().getRedirectUrl() + "&" + ROOTED_PARAM + "=" + (DeviceTools.isRooted() ? "true" : "false") + "&" + VERSION_PARAM + "=" + "Android." + "2.3.6");
            // The request id also travels as a header named STATE.
            httpRequestBuilder.addHeader(STATE, request.getRequestId());
            // OkHttp requires a body for POST, so an empty one with no media type is sent.
            okhttp3.Request httpRequest = httpRequestBuilder.post(RequestBody.create(null, "")).build();
            // doInBackground runs off the main thread and onPostExecute on it, so the listener is
            // called on the main thread for this path.
            new RetrieveTokenTask(request).execute(httpRequest);
        } else {
            Response spcResponse = new TokenResponse(10001, "Invalid url");
            finalizeRequest(request, spcResponse);
        }
    }

    private boolean isValidUrl(String uri) {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL.
        HttpUrl httpUrl = HttpUrl.parse(uri);
        return (httpUrl != null);
    }

    private OkHttpClient getHttpClient() {
        // A new client per call, with 60 s read and write timeouts; the connect timeout keeps
        // OkHttp's default.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }

    /**
     * @param request
     * @param token
     */
    private void executeRefreshTokenRequest(Request request, Token token) {
        LOGGER.info("execute refreshToken request");
        // Refresh token, grant_type=refresh_token, redirect URI and device flags all go as query
        // parameters on an empty-bodied POST, joined without encoding.
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.getSidSettings().getRefreshTokenUrl() + "?" + REFRESH_TOKEN + "=" + token.getRefreshToken() + "&" + GRANT_TYPE + "=" + REFRESH_TOKEN + "&"
                + REDIRECT_URI + "=" + request.getSidSettings().getRedirectUrl() + "&" + ROOTED_PARAM + "=" + (DeviceTools.isRooted() ? "true" : "false") + "&" + VERSION_PARAM + "=" + "Android." + "2.3.6").post(RequestBody.create(
                null, "")).build();

        // The refresh flag was set by the caller and is cleared in this task's onPostExecute.
        new RefreshAccessTokenTask(request).execute(httpRequest);
    }

    /**
     * @param request
     * @param token
     */
    private void executeUserInfoRequest(final Request request, Token token) {
        LOGGER.info("execute userinfo request");
        // No method is set, so OkHttp sends a GET, with the stored access token as a Bearer
        // header.
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.getSidSettings().getUserinfoUrl()).addHeader(AUTHORIZATION, BEARER + " " + token.getAccessToken()).build();

        new RetrieveUserinfoTask(request).execute(httpRequest);
    }

    /**
     * calls an async task to get a new accessToken with the refreshToken if
     * successfull finalize the request with a tokenResponse with the accessToken
     * and scopes else finalize the request with errorcode and message
     */
    private class RefreshAccessTokenTask extends AsyncTask<okhttp3.Request, Void, TokenResponse> {

        private Request request;

        /**
         * Keeps the originating request so onPostExecute can finalize it.
         */
        public RefreshAccessTokenTask(Request request) {
            this.request = request;
        }

        @Override
        protected TokenResponse doInBackground(okhttp3.Request... params) {
            TokenResponse response = new TokenResponse();
            okhttp3.Request httpRequest = params[0];
            okhttp3.Response httpResponse = null;
            try {
                // Runs synchronously on the AsyncTask worker thread.
                httpResponse = getHttpClient().newCall(httpRequest).execute();
                // Only HTTP 200 counts as success; any other status, including other 2xx codes,
                // goes to the error branch.
                if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
                    LOGGER.info("new token received");
                    Token token = gson.fromJson(httpResponse.body().charStream(), Token.class);
                    // If ScopeConverter rejects the scope string from the server, the scope that
                    // was requested is stored instead.
                    if (!ScopeConverter.isValidScopeString(token.getScope())) {
                        token.setScope(ScopeConverter.convertScopeToString(request.getScope()));
                    }
                    // remember timestamp of token
                    token.setTimestampMillis(System.currentTimeMillis());
                    // Saved before onPostExecute runs, so TOKEN requests restarted by
                    // runNextTokenRequest find the new token in the store.
                    saveToken(token);
                    response.setAccessToken(token.getAccessToken());
                    response.setSidScope(ScopeConverter.convertStringToScope(token.getScope()));
                } else {
                    LOGGER.error("refresh token failed: {}", httpResponse.code());
                    response.setErrorCode(RequestListener.SPC_ERROR_IO);
                    response.setDeveloperErrorMessage(httpResponse.code() + " " + httpResponse.message());
                    // Only a 400 whose JSON body has error=invalid_grant deletes the stored tokens
                    // and changes the code to SPC_ERROR_INVALID_TOKEN; every other failure keeps
                    // the stored tokens.
                    if (httpResponse.code() == HttpURLConnection.HTTP_BAD_REQUEST && containsInvalidGrant(httpResponse)) {
                        // invalid grant in 400 error; delete tokens
                        store.deleteToken();
                        response.setErrorCode(RequestListener.SPC_ERROR_INVALID_TOKEN);
                    }
                }
            } catch (IOException e) {
                // Network and JSON failures all map to SPC_ERROR_IO with the exception message as
                // developer text.
                LOGGER.error("refresh token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } catch (JsonIOException e) {
                LOGGER.error("refresh token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } catch (JsonSyntaxException e) {
                LOGGER.error("refresh token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } finally {
                // The body is closed on every path so OkHttp can release the connection;
                // containsInvalidGrant has already consumed it when it was called.
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }
            return response;
        }

        /**
         * reset the active refresh flag, finish the request and run the
         * queued token requests
         *
         * @param spcResponse
         */
        @Override
        protected void onPostExecute(TokenResponse spcResponse) {
            // Cleared first, so a TOKEN request restarted next can start its own refresh if it
            // still needs one.
            refreshTokenRequestIsActive.set(false);
            // The triggering request is removed before runNextTokenRequest scans the queue, so it
            // is not run a second time.
            finalizeRequest(request, spcResponse);
            // Called on the main thread; each restarted TOKEN request gets a new worker thread.
            runNextTokenRequest();
        }

        private boolean containsInvalidGrant(okhttp3.Response httpResponse) {
            if (httpResponse.body() != null) {
                try {
                    // Reads the whole error body as a string map; a body such as
                    // {"error":"invalid_grant"} gives true. The body can be read once, so this is
                    // its only reader.
                    HashMap<String, String> map = gson.fromJson(httpResponse.body().string(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    if (map.containsKey(RESPONSE_ERROR_KEY) && map.get(RESPONSE_ERROR_KEY).equals(RESPONSE_ERROR_INVALID_GRANT)) {
                        LOGGER.info("response contain invalid grant");
                        return true;
                    }
                } catch (JsonSyntaxException | IOException e) {
                    // Malformed JSON or a read failure is logged and treated as not invalid_grant.
                    LOGGER.error("response json conversion failed: ", e);
                }
            }
            return false;
        }
    }

    /**
     * calls an async task to get a new token with the a code if successfull
     * finalize the request with a tokenResponse with the accessToken and scopes
     * else finalize the request with errorcode and message
     */
    private class RetrieveTokenTask extends AsyncTask<okhttp3.Request, Void, TokenResponse> {

        private Request request;

        /**
         * Keeps the originating LOGIN or TOKEN request so onPostExecute can finalize it.
         */
        public RetrieveTokenTask(Request request) {
            this.request = request;
        }

        @Override
        protected TokenResponse doInBackground(okhttp3.Request... params) {
            TokenResponse response = new TokenResponse();
            okhttp3.Request httpRequest = params[0];
            okhttp3.Response httpResponse = null;
            try {
                httpResponse = getHttpClient().newCall(httpRequest).execute();
                // Same handling as the refresh task, except that no status here deletes the stored
                // tokens.
                if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
                    LOGGER.info("Got token response");
                    Token token = gson.fromJson(httpResponse.body().charStream(), Token.class);
                    if (!ScopeConverter.isValidScopeString(token.getScope())) {
                        token.setScope(ScopeConverter.convertScopeToString(request.getScope()));
                    }
                    // remember timestamp of token
                    token.setTimestampMillis(System.currentTimeMillis());
                    // The stored token is replaced by the one from the code exchange, along with
                    // its local save time.
                    saveToken(token);
                    response.setAccessToken(token.getAccessToken());
                    response.setSidScope(ScopeConverter.convertStringToScope(token.getScope()));
                } else {
                    LOGGER.error("Request token failed: {}", httpResponse.code());
                    response.setErrorCode(RequestListener.SPC_ERROR_IO);
                    response.setDeveloperErrorMessage(httpResponse.code() + " " + httpResponse.message());
                }
            } catch (IOException e) {
                LOGGER.error("Request token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } catch (JsonIOException e) {
                LOGGER.error("Request token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } catch (JsonSyntaxException e) {
                LOGGER.error("Request token failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                response.setErrorCode(RequestListener.SPC_ERROR_IO);
                response.setDeveloperErrorMessage(e.getMessage());
            } finally {
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(TokenResponse spcResponse) {
            // Finalizes only; the refresh flag and the queued TOKEN requests are untouched by this
            // task.
            finalizeRequest(request, spcResponse);
        }

    }

    /**
     * Fetches the userinfo document with the Bearer header built in executeUserInfoRequest and
     * finalizes with the parsed result or an IO error.
     */
    private class RetrieveUserinfoTask extends AsyncTask<okhttp3.Request, Void, UserInfoResponse> {
        private Request request;

        public RetrieveUserinfoTask(Request request) {
            this.request = request;
        }

        @Override
        protected UserInfoResponse doInBackground(okhttp3.Request... params) {
            UserInfoResponse spcUserInfoResponse = new UserInfoResponse();
            // A plain client with OkHttp's default timeouts, not the one from getHttpClient.
            OkHttpClient client = new OkHttpClient();
            okhttp3.Request httpRequest = params[0];
            okhttp3.Response httpResponse = null;
            try {
                httpResponse = client.newCall(httpRequest).execute();
                // A 200 without a body goes to the error branch.
                if (httpResponse.code() == HttpURLConnection.HTTP_OK && httpResponse.body() != null) {
                    LOGGER.info("userinfo received");
                    try {
                        // The raw JSON is kept next to the parsed UserInfo, so callers can read
                        // fields the model does not map.
                        String json = httpResponse.body().string();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Gender values go through a custom deserializer, so this call uses its
                        // own Gson rather than the shared one.
                        gsonBuilder.registerTypeAdapter(UserInfoGender.class, new UserInfoGenderDeserializer());
                        Gson userInfoGson = gsonBuilder.create();
                        UserInfo userInfo = userInfoGson.fromJson(json, UserInfo.class);
                        spcUserInfoResponse.setUserInfo(userInfo);
                        spcUserInfoResponse.setJson(json);
                    } catch (JsonSyntaxException e) {
                        LOGGER.error("userinfo json conversion failed: ", e);
                        spcUserInfoResponse.setDeveloperErrorMessage(e.getMessage());
                        spcUserInfoResponse.setErrorCode(RequestListener.SPC_ERROR_IO);
                    }
                } else {
                    LOGGER.error("UserInfo failed IO: {} ", httpResponse.code());
                    spcUserInfoResponse.setErrorCode(RequestListener.SPC_ERROR_IO);
                    spcUserInfoResponse.setDeveloperErrorMessage(httpResponse.code() + " " + httpResponse.message());
                }
            } catch (IOException e) {
                LOGGER.error("UserInfo failed: message: " + e.getMessage() + ", cause:" + " " + e.getCause(), e);
                spcUserInfoResponse.setErrorCode(RequestListener.SPC_ERROR_IO);
                spcUserInfoResponse.setDeveloperErrorMessage(e.getMessage());
            } finally {
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }
            return spcUserInfoResponse;
        }

        @Override
        protected void onPostExecute(UserInfoResponse spcUserInfoResponse) {
            // Runs on the main thread; the listener gets the UserInfoResponse directly, without
            // convertResponse.
            finalizeRequest(request, spcUserInfoResponse);
        }

    }

    void saveAccessTokenPrefix(String accessTokenPrefix) {
        // Passes through to the token store, so init must have run.
        store.storeAccessTokenPrefix(accessTokenPrefix);
    }

    String getAccessTokenPrefix() {
        // Reads the prefix back from the token store; needs init like every other store call.
        return store.getAccessTokenPrefix();
    }

}
