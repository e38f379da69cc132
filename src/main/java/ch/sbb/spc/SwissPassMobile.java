package ch.sbb.spc;

/**
 * Interface providing access to the swiss pass mobile feature.
 */
public interface SwissPassMobile {

    /**
     * @return true if swisspass mobile feature is available
     */
    boolean isSwissPassMobileAvailable();

    /**
     * Requests the deactivation of the swiss pass mobile feature.
     *
     * @param deactivationListener The listener which will be called with the request result.
     */
    void requestSwissPassMobileDeactivation(RequestListener<Response> deactivationListener);

    /**
     * Requests the activation of the swiss pass mobile feature.
     *
     * @param activationListener The listener which will be called with the request result.
     */
    void requestSwissPassMobileActivation(RequestListener<Response> activationListener);

    /**
     * Retrieve the status of the swiss pass mobile feature account.
     *
     * @param listener Returns an AccountStatusResponse.
     */
    void requestSwissPassMobileAccountStatus(
            RequestListener<AccountStatusResponse> listener);

}
