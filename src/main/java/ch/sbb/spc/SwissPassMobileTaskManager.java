/*
 * Static entry point that chains asynchronous steps through RequestListener callbacks, where an
 * error code of 0 means success. init must run first, since the other methods read the static
 * settings and token provider without checking them. Activation runs AGB display, then a token
 * request, then activation, and starts the daily update only when activation succeeds.
 * Deactivation stops the daily update first and then deactivates, with the access token if one was
 * obtained and with an empty string if not. The account status request fetches a token and then
 * asks the manager for the status.
 */
package ch.sbb.spc;

import android.content.Context;

final class SwissPassMobileTaskManager {

    private static SwissPassMobileSettings settings;
    private static TokenProvider tokenProvider;

    private SwissPassMobileTaskManager() {
    }

    /**
     * Only init is synchronized; the fields it sets are static and read unsynchronized by the
     * other methods.
     */
    public static synchronized void init(Context context, SwissPassMobileSettings settings, TokenProvider tokenProvider) {
        SwissPassMobileTaskManager.tokenProvider = tokenProvider;
        SwissPassMobileTaskManager.settings = settings;
        SwissPassMobileManager.getInstance().init(context, tokenProvider);
    }

    public static boolean isInitialized() {
        return settings != null;
    }

    public static SwissPassMobileSettings getSettings() {
        return settings;
    }

    /**
     * If the pass is already available the listener gets an empty Response at once and none of the
     * chain below runs.
     */
    public static void activateSwissPassMobile(final RequestListener<Response> listener) {
        if (isSwissPassMobileAvailable()) {
            listener.onResult(new Response());
        } else {
            final RequestListener<Response> securityElementRequestListener = new RequestListener<Response>() {
                @Override
                public void onResult(Response response) {
                    // The daily update starts only after a successful activation, but the caller
                    // is told the result either way.
                    if (response.getErrorCode() == 0) {
                        SwissPassMobileManager.getInstance().startDailyUpdate(settings);
                    }
                    listener.onResult(response);
                }
            };

            final RequestListener<TokenResponse> tokenRequestListener = new RequestListener<TokenResponse>() {
                @Override
                public void onResult(TokenResponse response) {
                    if (response.getErrorCode() != 0) {
                        // A token failure is passed to the caller wrapped in a Response and
                        // activation is not tried.
                        listener.onResult(new Response(response));
                    } else {
                        SwissPassMobileManager.getInstance().activate(settings, response.getAccessToken(), securityElementRequestListener);
                    }
                }
            };

            RequestListener<Response> agbRequestListener = new RequestListener<Response>() {
                @Override
                public void onResult(Response response) {
                    // Only an accepted or skipped AGB step goes on to request a token; any error
                    // ends the chain here.
                    if (response.getErrorCode() == 0) {
                        tokenProvider.requestToken(true, tokenRequestListener);
                    } else {
                        listener.onResult(new Response(response));
                    }
                }
            };
            SwissPassMobileManager.getInstance().showAGBIfNeeded(agbRequestListener, settings.getSwissPassMobileAgbUrl());
        }
    }

    /**
     * The daily job is stopped before the token request, so it is stopped even if deactivation
     * later fails; listener may be null here, unlike in the other methods.
     */
    public static void deactivateSwissPassMobile(final RequestListener<Response> listener) {
        SwissPassMobileManager.getInstance().stopDailyUpdate();
        final RequestListener<Response> deactivateRequestListener = new RequestListener<Response>() {
            @Override
            public void onResult(Response response) {
                if (listener != null) {
                    listener.onResult(new Response(response));
                }
            }
        };

        final RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                if (response.getErrorCode() == 0) {
                    SwissPassMobileManager.getInstance().deactivate(settings, response.getAccessToken(), true, deactivateRequestListener);
                } else {
                    // A failed token request does not stop deactivation; it goes ahead with an
                    // empty token.
                    SwissPassMobileManager.getInstance().deactivate(settings, "", true, deactivateRequestListener);
                }
            }
        };
        // Passes false here, whereas activation and the status request pass true.
        tokenProvider.requestToken(false, tokenListener);
    }

    /**
     * listener must be non-null, since it is called without a check on the error path.
     */
    public static void requestSwissPassMobileAccountStatus(final RequestListener<AccountStatusResponse> listener) {

        final RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) {
                if (response.getErrorCode() != 0) {
                    listener.onResult(new AccountStatusResponse(response));
                } else {
                    SwissPassMobileManager.getInstance().checkSwissPassMobileAccountStatus(settings, response.getAccessToken(), null, listener);
                }
            }
        };

        tokenProvider.requestToken(true, tokenListener);
    }

    public static boolean isSwissPassMobileAvailable() {
        return SwissPassMobileManager.getInstance().isSwissPassMobileAvailable();
    }


}
