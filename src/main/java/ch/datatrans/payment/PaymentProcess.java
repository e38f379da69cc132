/*
 * Adapts the library core to a platform layer. Each core hook overridden here forwards to an
 * abstract platform method, and the public calls give the app platform-style names for core
 * operations. Every constructor registers a DoneListener, which turns a change to
 * BEFORE_COMPLETION into onPaymentPending and a change to COMPLETED into onDone. The test flag
 * lives in this class, so setTestingEnabled must come before prepareStart. prepareStart then
 * pushes that flag and the platform's certificate pinning choice into the core before a start.
 */
package ch.datatrans.payment;

import ch.datatrans.payment.android.GooglePayAvailabilityListener;
import ch.datatrans.payment.android.GooglePayPaymentListener;
import ch.datatrans.payment.android.SamsungPayAvailabilityListener;
import ch.datatrans.payment.android.SamsungPayPaymentListener;

import java.util.Collection;
import java.util.Map;

/**
 * The payment process as a platform layer sees it: the library core's hooks under the platform's names, and
 * the calls a platform process offers to its app.
 */
public abstract class PaymentProcess extends AbstractPaymentProcess {

    /** Whether the payment service's test environment is used. */
    protected boolean testingEnabled;

    protected PaymentProcess(Payment payment, PaymentMethod method) throws IllegalArgumentException {
        super(payment, method);
        // Registered in the constructor so that the listener is in place before any state change
        // can be reported; the other three constructors do the same.
        addListener(new DoneListener());
    }

    protected PaymentProcess(Payment payment, Collection<PaymentMethod> methods) throws IllegalArgumentException {
        super(payment, methods);
        addListener(new DoneListener());
    }

    protected PaymentProcess(PaymentAuthorizationRequest authRequest) {
        super(authRequest);
        addListener(new DoneListener());
    }

    protected PaymentProcess(AliasRequest aliasRequest) {
        super(aliasRequest);
        addListener(new DoneListener());
    }

    /**
     * Tells the platform when the user's part is done (pending completion, or completed).
     */
    private final class DoneListener implements PaymentListener {
        @Override
        public void onProcessStateChanged(AbstractPaymentProcess process) {
            // Reads the state of the enclosing process, not the process argument; the two are the
            // same object because this private listener is only added by this process's own
            // constructors.
            PaymentProcessState state = getProcessState();
            if (state == PaymentProcessState.BEFORE_COMPLETION) {
                onPaymentPending();
            } else if (state == PaymentProcessState.COMPLETED) {
                // A null type is passed on as a null identifier rather than dereferenced.
                PaymentMethodType type = getPaymentMethodType();
                onDone(type != null ? type.getIdentifier() : null);
            }
        }
    }

    // Calls of the platform process

    public void setTestingEnabled(boolean enabled) {
        testingEnabled = enabled;
    }

    public void setProcessObserver(ProcessStateObserver observer) {
        // Observers are plain listeners, added next to the DoneListener from the constructor.
        addListener(observer);
    }

    /**
     * Applies the settings the start needs: test environment and certificate pinning.
     */
    public void prepareStart() {
        // Uses testingEnabled as it stands at this call, which is why setTestingEnabled belongs
        // before prepareStart.
        setTestMode(testingEnabled);
        // Overwrites any pinning flag already on the options with the platform's answer.
        getPaymentOptions().setCertificatePinning(isCertificatePinned());
    }

    public PaymentProcessState getState() {
        return getProcessState();
    }

    public Exception getException() throws IllegalStateException {
        return getLastError();
    }

    public Map<String, String> getReturnFields() {
        return getExtraParams();
    }

    public void setManualCompletionEnabled(boolean enabled) throws IllegalStateException {
        setDeferred(enabled);
    }

    public void abort() {
        // Aborts without an exception, whereas handleFailure passes its exception on to abort.
        abort(null);
    }

    public void abortCompletion() {
        cancel();
    }

    protected PaymentOptions getMerchantInformation() {
        return getPaymentOptions();
    }

    protected void proceed() {
        hideProgressAndProceed();
    }

    protected void onRequestFailed(Exception ex, Map<String, String> parameters, String transactionId) {
        handleWebError(ex, parameters, transactionId);
    }

    protected Exception createException(String message) {
        return createNetworkException(message);
    }

    protected void completePaymentMethodType(PaymentMethodType type) {
        switchPaymentMethod(type);
    }

    protected void handlePaymentMethodType(PaymentMethodType type) {
        startRedirectPayment(type);
    }

    protected boolean supportsPaymentMethodType(PaymentMethodType type) {
        return isMethodSupported(type);
    }

    protected void resetAndCancel() {
        // Clears the state first and then aborts without an exception; refresh below only clears
        // the state.
        clearState();
        abort(null);
    }

    protected void handleFailure(Exception ex) {
        abort(ex);
    }

    // The library core's hooks

    @Override
    protected void requestGooglePay(Payment payment, GooglePayPaymentListener listener) {
        startGooglePay(payment, listener);
    }

    @Override
    protected void requestSamsungPay(Payment payment, SamsungPayPaymentListener listener) {
        startSamsungPay(payment, listener);
    }

    @Override
    protected void requestSamsungPayAvailability(SamsungPayAvailabilityListener listener) {
        checkSamsungPayAvailability(listener);
    }

    @Override
    protected void logInfo(String message) {
        logDebug(message);
    }

    @Override
    protected void logError(String message, Throwable ex) {
        logWarning(message, ex);
    }

    @Override
    protected void displayMessage(String message) {
        // Messages meant for display are only logged at debug level, and errors meant for display
        // go to logWarning with a null throwable.
        logDebug(message);
    }

    @Override
    protected void displayError(String message) {
        logWarning(message, null);
    }

    @Override
    protected void onNetworkError(boolean retry) {
        // Ignores the retry flag: each network error fails the process through handleFailure, with
        // an exception built by createNetworkException from getNetworkErrorMessage.
        handleFailure(createNetworkException(getNetworkErrorMessage()));
    }

    @Override
    protected void openExternalUrl(String url) {
        onProcessUrl(url);
    }

    @Override
    protected void showProgress(boolean visible) {
        showLoading(visible);
    }

    @Override
    protected void onPayPalSessionCreated(String payPalSession) {
        logDebug(payPalSession);
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // The request headers are whatever map the platform's getMerchantProperties returns.
        return getMerchantProperties();
    }

    @Override
    protected boolean isTestingEnabled() {
        // Reports the flag set through setTestingEnabled, whether or not prepareStart has run.
        return testingEnabled;
    }

    @Override
    protected void refresh() {
        clearState();
    }

    @Override
    protected String getUserAgent() {
        return getUserAgentText();
    }

    @Override
    protected boolean isExternalWebProcessSupported() {
        return isExternalWebAllowed();
    }

    // The platform's hooks

    protected abstract boolean isCertificatePinned();

    protected abstract String getTransactionSecret();

    protected abstract void setProcessing(boolean processing);

    protected abstract void showLoading(boolean show);

    /**
     * The DoneListener calls onPaymentPending on BEFORE_COMPLETION and onDone on COMPLETED. onDone
     * gets the type's identifier, for example "TWI" for TWINT, or null.
     */
    protected abstract void onPaymentPending();

    protected abstract void onDone(String paymentMethodTypeIdentifier);

    protected abstract void logWarning(String message, Throwable throwable);

    protected abstract void logDebug(String message);

    protected abstract boolean isExternalWebAllowed();

    /**
     * Receives each URL that the core asks to open through openExternalUrl.
     */
    protected abstract void onProcessUrl(String url);

    protected abstract void onFailedUrl(String url);

    protected abstract void startTwint(String merchantName);

    protected abstract Map<String, String> getMerchantProperties();

    /**
     * The three wallet hooks get the payment and listener that the core passed to
     * requestSamsungPayAvailability, requestSamsungPay and requestGooglePay, unchanged.
     */
    protected abstract void checkSamsungPayAvailability(SamsungPayAvailabilityListener listener);

    protected abstract void startSamsungPay(Payment payment, SamsungPayPaymentListener listener);

    protected abstract void startGooglePay(Payment payment, GooglePayPaymentListener listener);
}
