package ch.sbb.spc;

/**
 * Offers functionality to login into SwissPass
 * <p>
 * This interface has a default implementation {@link SwissPassLoginClient}
 */
public interface SwissPassLogin {


    /**
     * Requests the registration.
     *
     * @param listener The {@link RequestListener} where the result is returned to
     */
    void requestRegistration(RequestListener<Response> listener);

    /**
     * Performs the login with the passed scope
     *
     * @param scope    a scope
     * @param listener The {@link RequestListener} that will be receive the result.
     */
    void requestLogin(Scope scope, RequestListener<TokenResponse> listener);

    /**
     * Requests the userInformations.
     *
     * @param listener The {@link RequestListener} that will be receive the result.
     */
    void requestUserInfo(RequestListener<UserInfoResponse> listener);

    /**
     * Verifies the user with the given {@link ReauthenticationMethod}.
     *
     * @param method   The authentication method to use.
     * @param requestId optional request id, may be null.
     * @param listener Listener to receive the result
     */
    void requestAuthentication(ReauthenticationMethod method, String requestId, RequestListener<Response> listener);


    /**
     * This method checks if the KEY STORE is available on device to save/retrieve the tokens
     *
     * @return Informs if encryption / decryption of sensitive data is currently supported. <br>
     * Check this before retrieving or putting the tokens.
     */
    boolean isKeyStoreAvailable();


    /**
     * Opens any of the SwissPass pages
     *
     * @param page     The {@link Page} to open
     * @param listener The {@link RequestListener} that will be receive the result.
     */

    void openSwissPass(Page page, RequestListener<Response> listener);

    /**
     * Performs the logout action
     *
     * @param listener the {@link RequestListener} the response will be delivered to.
     */
    void requestLogout(RequestListener<Response> listener);



}
