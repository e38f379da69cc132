package ch.sbb.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import backend.swisspass.SwissPassServer;

/**
 * On the SDK's side: sign in through the browser step, the user's info and card account
 * status, sign out; and the SDK's errors when the sign-in is refused, cancelled or revoked.
 */
public class SwissPassLoginTest extends SwissPassTestBase {

    @Test
    public void loginUserInfoAccountStatusAndLogout() throws Exception {
        SwissPassServer.Account anna = account("anna@example.com", true);

        TokenResponse login = login("anna@example.com", PASSWORD);
        assertEquals(0, login.getErrorCode());
        assertFalse(login.getAccessToken().isEmpty());
        // the login looked up who signed in and remembered the user
        assertEquals(anna.uid, SwissPassLoginTaskManager.getAccessTokenPrefix());

        UserInfoResponse info = call(loginClient::requestUserInfo);
        assertEquals(0, info.getErrorCode());
        assertEquals("Anna", info.getUserInfo().getFirstName());
        assertEquals("Muster", info.getUserInfo().getLastName());
        assertEquals(UserInfoGender.FEMALE, info.getUserInfo().getGender());
        assertEquals(anna.customerNumber, info.getUserInfo().getCKMNumber());

        AccountStatusResponse status = call(SwissPassMobileClient.getInstance()::requestSwissPassMobileAccountStatus);
        assertEquals(AccountStatus.ACTIVATION_POSSIBLE, status.getSwissPassMobileAccountStatus());

        assertEquals(0, call(loginClient::requestLogout).getErrorCode());
        assertEquals(RequestListener.SPC_ERROR_INVALID_TOKEN, call(loginClient::requestUserInfo).getErrorCode());
    }

    @Test
    public void refusedCancelledAndRevokedLogins() throws Exception {
        account("anna@example.com", false);

        // wrong password: the sign-in service refuses, the SDK reports access denied
        TokenResponse refused = login("anna@example.com", "wrong");
        assertEquals(RequestListener.SPC_ERROR_ACCESS_DENIED, refused.getErrorCode());
        assertEquals("access_denied", refused.getDeveloperErrorMessage());
        assertEquals(RequestListener.SPC_ERROR_INVALID_TOKEN,
                SwissPassTestBase.<TokenResponse>call(listener -> loginClient.requestToken(false, listener)).getErrorCode());

        // the user leaves the browser without signing in
        AtomicReference<TokenResponse> cancelled = new AtomicReference<>();
        loginClient.requestLogin(new Scope(), cancelled::set);
        openCustomTab().pause().stop().restart().resume();
        assertEquals(RequestListener.SPC_ERROR_CANCELLED, await(cancelled::get).getErrorCode());

        // signed in, then the service no longer knows the refresh token: the SDK drops the session
        assertEquals(0, login("anna@example.com", PASSWORD).getErrorCode());
        server.stop();
        server = SwissPassServer.start(0, SwissPassServer.DEFAULT_APP_URL);
        System.setProperty(ch.glue.fagime.util.HttpHelper.BACKEND_PROPERTY, server.baseUrl());
        loginClient = SwissPassLoginClient.initialize(app,
                new Settings(CLIENT_ID, "SwissPass", SwissPassServer.DEFAULT_APP_URL, Environment.PRODUCTION));
        assertEquals(RequestListener.SPC_ERROR_INVALID_TOKEN,
                SwissPassTestBase.<TokenResponse>call(listener -> loginClient.requestToken(true, listener)).getErrorCode());
        // the still unexpired access token went with it
        assertEquals(RequestListener.SPC_ERROR_INVALID_TOKEN,
                SwissPassTestBase.<TokenResponse>call(listener -> loginClient.requestToken(false, listener)).getErrorCode());
    }
}
