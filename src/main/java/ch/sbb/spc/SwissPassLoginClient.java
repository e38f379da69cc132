/*
 * Process-wide login client. initialize saves the given Settings, sets up
 * SwissPassLoginTaskManager and stores the instance that getInstance returns; getInstance throws
 * until then. Most requests check the listener for null and hand off to the task manager.
 * requestLogin adds a step after a successful login: it compares the user id of the new token with
 * the saved access token prefix. It takes that id from the token, or from a user info call if the
 * token has none. On a change it saves the new id and broadcasts a deactivate intent before the
 * caller's listener gets the token response.
 */
package ch.sbb.spc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.internal.$Gson$Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwissPassLoginClient extends TokenProvider implements SwissPassLogin {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassLoginClient.class);

    /**
     * Replaced on each initialize call; the package constructor does not set it.
     */
    private static SwissPassLoginClient swissPassLoginClient;
    private Context context;
    /**
     * Holds a successful login response while the user info lookup runs, and is cleared once that
     * response has been delivered.
     */
    private TokenResponse loginTokenResponse;

    SwissPassLoginClient(@NonNull Context context, @NonNull Environment environment) throws InstantiationException {
        super(context,environment);
        Settings settings = SettingsProvider.getSwissPassLoginSettings(context);
        // Settings exist only after an earlier initialize has saved them, so this path needs a
        // prior initialize.
        if (settings == null) {
            throw new InstantiationException("Swisspass settings does not exist");
        }
        this.context = context;
        SwissPassLoginTaskManager.init(context, settings);
    }

    private SwissPassLoginClient(@NonNull Context context,
                                 @NonNull Settings settings) {
        super(context,settings.getEnvironment());
        this.context = context;
        SettingsProvider.setSwissPassLoginSettings(context, settings);
        SwissPassLoginTaskManager.init(context, settings);
    }

    public static synchronized SwissPassLoginClient initialize(@NonNull final Context context,
                                                               @NonNull final Settings settings) {
        swissPassLoginClient = new SwissPassLoginClient(context, settings);
        return swissPassLoginClient;
    }

    public static SwissPassLoginClient getInstance() {
        if (swissPassLoginClient == null) {
            throw new IllegalStateException("Must initialize SwissPassLoginClient before using getInstance()");
        } else {
            return swissPassLoginClient;
        }
    }

    @Override
    public void requestLogin(@NonNull final Scope scope, @NonNull final RequestListener<TokenResponse> listener) {
        $Gson$Preconditions.checkNotNull(scope);
        $Gson$Preconditions.checkNotNull(listener);
        final RequestListener<UserInfoResponse> userInfoRequestListener = new RequestListener<UserInfoResponse>() {
            @Override
            public void onResult(UserInfoResponse result) {
                // If user info fails, the prefix is reset to "" and the deactivate broadcast is
                // sent, but the stored token response is still delivered.
                if (result.getErrorCode() == 0) {
                    String UserInfoId = result.getUserInfo().getSPIdPUID();
                    if (!SwissPassLoginTaskManager.getAccessTokenPrefix().equals(UserInfoId)) {
                        onAccessTokenChanged(UserInfoId);
                    }
                } else {
                    onAccessTokenChanged("");
                }

                // The listener receives the login token response, not the user info result.
                listener.onResult(loginTokenResponse);
                loginTokenResponse = null;
            }
        };

        SwissPassLoginTaskManager.login(scope, new RequestListener<TokenResponse>() {
            @Override
            public void onResult(TokenResponse result) {
                if (result.getErrorCode() == 0) {
                    String savedUID = SwissPassLoginTaskManager.getAccessTokenPrefix();
                    String newUID = result.getTokenUID();
                    // A token that carries its own id avoids the extra user info request; for
                    // example, a saved "u1" and a new "u2" trigger onAccessTokenChanged("u2").
                    if (!StringUtils.isEmpty(newUID)) {
                        if (!savedUID.equals(newUID)) {
                            onAccessTokenChanged(newUID);
                        }
                        listener.onResult(result);
                    } else {
                        loginTokenResponse = result;
                        SwissPassLoginTaskManager.getUserInfo(userInfoRequestListener);
                    }

                } else {
                    // Login errors go straight to the caller and leave the saved prefix unchanged.
                    listener.onResult(result);
                }
            }
        });
    }

    private void onAccessTokenChanged(String uid) {
        // Runs on every detected user change, including with "" after a failed user info lookup.
        SwissPassLoginTaskManager.saveAccessTokenPrefix(uid);

        LOGGER.info("New user logged in, deactivate the old user from the device");
        context.sendBroadcast(SwisspassMobileBroadcastReceiver.createDeactivateIntent(context, this));
    }

    @Override
    public void requestToken(boolean force, RequestListener<TokenResponse> listener) {
        $Gson$Preconditions.checkNotNull(listener);
        // The force flag is passed unchanged to the task manager.
        SwissPassLoginTaskManager.getToken(force, listener);
    }

    @Override
    public void requestUserInfo(@NonNull final RequestListener<UserInfoResponse> listener) {
        $Gson$Preconditions.checkNotNull(listener);
        SwissPassLoginTaskManager.getUserInfo(listener);
    }

    @Override
    public void requestAuthentication(ReauthenticationMethod method, String requestId, @NonNull RequestListener<Response> listener) {
        $Gson$Preconditions.checkNotNull(listener);
        SwissPassLoginTaskManager.reauthenticate(method, requestId, listener);
    }

    @Override
    public void requestLogout(@NonNull RequestListener<Response> listener) {
        $Gson$Preconditions.checkNotNull(listener);
        SwissPassLoginTaskManager.logout(listener);
    }

    @Override
    public boolean isKeyStoreAvailable() {
        return SwissPassLoginTaskManager.isKeyStoreAvailable();
    }

    @Override
    public void openSwissPass(Page page, @NonNull RequestListener<Response> listener) {
        $Gson$Preconditions.checkNotNull(page);
        $Gson$Preconditions.checkNotNull(listener);
        SwissPassLoginTaskManager.openSwissPassPage(page, listener);
    }

    @Override
    public void requestRegistration(@NonNull RequestListener<Response> listener) {
        $Gson$Preconditions.checkNotNull(listener);
        SwissPassLoginTaskManager.register(listener);
    }

    @Override
    public OAuthServer getOAuthServer() {
        return OAuthServer.SWISS_PASS;
    }

    @Override
    public String getUniqueClientID() {
        // Read from the task manager's settings, which are the ones given to initialize or loaded
        // from storage.
        return SwissPassLoginTaskManager.getSettings().getClientId();
    }
}
