package ch.sbb.spc;

import android.content.Context;

/**
 * Static entry point that queues every request on the OAuthManager singleton, each built with the
 * settings stored by the last init() call.
 */
final class SwissPassLoginTaskManager {

    /**
     * Stays null until init() runs, so any request built before that carries null settings.
     */
    private static Settings settings;

    private SwissPassLoginTaskManager() {
    }

    /**
     * Initializes the OAuth manager. Must be called before using the library.
     *
     * @param context The application or an Activity context
     */
    public static synchronized void init(Context context, Settings newSettings) {
        // A later init() replaces the settings for all requests built afterwards; requests built
        // earlier were constructed with the previous value.
        settings = newSettings;
        // newSettings must not be null, since getClientId() is called on it directly.
        OAuthManager.getInstance().init(context, settings.getClientId());
    }

    /**
     * @return true if init() has been called at least once
     */
    public static boolean isInitialized() {
        // Only reports whether settings were stored; it does not inspect the OAuthManager state.
        return settings != null;
    }

    /**
     * @return the current Lib settings
     */
    public static Settings getSettings() {
        return settings;
    }

    /**
     * @return The access token prefix.
     */
    public static String getAccessTokenPrefix() {
        return OAuthManager.getInstance().getAccessTokenPrefix();
    }

    /**
     * Sets the access token prefix.
     *
     * @param accessTokenPrefix The new access token prefix
     */
    public static void saveAccessTokenPrefix(String accessTokenPrefix) {
        OAuthManager.getInstance().saveAccessTokenPrefix(accessTokenPrefix);
    }

    /**
     * Opens the given SwissPass page once a valid token is available.
     *
     * @param page     The page to open.
     * @param listener The listener which will be called with the request result.
     */
    public static void openSwissPassPage(final Page page, final RequestListener<Response> listener) {
        RequestListener<Response> swisspassPageRequestListener = new RequestListener<Response>() {
            @Override
            public void onResult(Response response) {
                listener.onResult(response);
            }
        };

        RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                // A non-zero token error code ends the chain here: the caller gets a Response
                // carrying the token's error code and developer message, and the page request is
                // never queued.
                if (response.getErrorCode() != 0) {
                    listener.onResult(new Response(response.getErrorCode(), response.getDeveloperErrorMessage()));
                } else {
                    // Queued from inside the token callback, so the page request only starts after
                    // the token step reported code 0.
                    OAuthManager.getInstance().addRequest(new Request(Request.RequestType.SWISSPASS_PAGE, settings, swisspassPageRequestListener, page), true);
                }
            }
        };

        // before opening the page, we need a valid token
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.TOKEN, settings, tokenListener, true), true);
    }

    /**
     * Starts a SwissPass re-authentication once a valid token is available.
     *
     * @param reauthenticationMethod The re-authentication method to use.
     * @param screenLockInfoText     The text which will be shown in the screen lock page.
     * @param listener               The listener which will be called with the request result.
     */
    public static void reauthenticate(final ReauthenticationMethod reauthenticationMethod, final String screenLockInfoText, final RequestListener<Response> listener) {
        RequestListener<Response> reauthenticateRequestListener = new RequestListener<Response>() {
            @Override
            public void onResult(Response response) {
                listener.onResult(response);
            }
        };

        RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                // Same rule as openSwissPassPage with the branches swapped: code 0 continues,
                // anything else is reported to the caller.
                if (response.getErrorCode() == 0) {
                    OAuthManager.getInstance().addRequest(new Request(Request.RequestType.REAUTHENTICATE, settings, reauthenticateRequestListener, reauthenticationMethod, screenLockInfoText), true);
                } else {
                    listener.onResult(new Response(response.getErrorCode(), response.getDeveloperErrorMessage()));
                }
            }
        };

        // before opening the page, we need a valid token
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.TOKEN, settings, tokenListener, true), true);
    }

    /**
     * Executes an userinfo requests.
     *
     * @param listener The listener which will be called with the request result.
     */
    public static void getUserInfo(RequestListener<UserInfoResponse> listener) {
        RequestListener<UserInfoResponse> userinfoRequestListener = new RequestListener<UserInfoResponse>() {
            @Override
            public void onResult(UserInfoResponse response) {
                listener.onResult(response);
            }
        };

        RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                // The token error is wrapped in a UserInfoResponse so the caller's listener keeps
                // a single result type.
                if (response.getErrorCode() != 0) {
                    UserInfoResponse errorResponse = new UserInfoResponse(response.getErrorCode(), response.getDeveloperErrorMessage());
                    listener.onResult(errorResponse);
                } else {
                    OAuthManager.getInstance().addRequest(new Request(Request.RequestType.USERINFO, settings, userinfoRequestListener, false), true);
                }
            }
        };

        // before querying user info, we make sure we use a valid access token
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.TOKEN, settings, tokenListener, true), true);
    }

    /**
     * Executes an register request.
     *
     * @param listener The listener which will be called with the request result.
     */
    public static void register(RequestListener<Response> listener) {
        // No token step comes first here, unlike the page, reauthentication and userinfo calls;
        // the result is forwarded unchanged.
        RequestListener<Response> registerListener = new RequestListener<Response>() {
            @Override
            public void onResult(Response response) {
                listener.onResult(response);
            }
        };
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.REGISTER, settings, registerListener), true);
    }

    /**
     * @return true if the KeyStore required by SwissPassLib is available.
     */
    public static boolean isKeyStoreAvailable() {
        return OAuthManager.getInstance().isKeyStoreAvailable();
    }

    /**
     * Executes a logout request.
     *
     * @param listener The listener which will be called with the request result.
     */
    public static void logout(RequestListener<Response> listener) {
        RequestListener<Response> logoutListener = new RequestListener<Response>() {
            @Override
            public void onResult(Response response) {
                listener.onResult(response);
            }
        };
        // Like register, logout is queued directly, without first requesting a token.
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.LOGOUT, settings, logoutListener), true);
    }

    /**
     * Executes a login request. The login is started again when the result has error code 20001.
     *
     * @param scope    The scope of the login.
     * @param listener The listener which will be called with the request result.
     */
    public static void login(Scope scope, final RequestListener<TokenResponse> listener) {
        RequestListener<TokenResponse> loginListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                // Each 20001 result queues a fresh login with the same scope and listener, so the
                // caller only ever sees the first result with a different code.
                if (response.getErrorCode() == RequestListenerInternal.SPC_ERROR_INTERNAL_REGISTRATION_IN_LOGIN_REQUEST) {
                    login(scope, listener);
                } else {
                    listener.onResult(response);
                }
            }
        };
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.LOGIN, settings, loginListener, scope), true);
    }

    /**
     * Executes a gettoken request.
     *
     * @param forceRefresh  flag passed on to the token request.
     * @param listener      The listener which will be called with the request result.
     */
    public static void getToken(boolean forceRefresh, RequestListener<TokenResponse> listener) {
        RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                listener.onResult(response);
            }
        };
        // forceRefresh is passed through as the flag; the internal token steps above always pass
        // true.
        OAuthManager.getInstance().addRequest(new Request(Request.RequestType.TOKEN, settings, tokenListener, forceRefresh), true);
    }
}
