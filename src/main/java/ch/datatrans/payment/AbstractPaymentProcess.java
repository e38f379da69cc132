/*
 * Runs one payment, alias registration or authorization request as a state machine whose states
 * include NOT_STARTED, STARTED, BEFORE_COMPLETION, IN_COMPLETION, COMPLETED, ERROR and CANCELED. A
 * platform subclass fills in the abstract hooks for UI, logging, web loading and wallets. start()
 * checks the configuration, asks the platform about Samsung Pay or Google Pay through handler
 * objects, or else builds a PaymentUrlClient and queues a StartTask on a single-thread executor.
 * Web callbacks arriving through the PaymentEventSink methods set the selected payment method and
 * queue a ResultTask, and finishProcess authorizes and sets COMPLETED. Moves to COMPLETED, ERROR
 * or CANCELED happen inside synchronized(this) blocks that check the state first. The static
 * accessors at the end let the task and handler classes of the package reach private members.
 */
package ch.datatrans.payment;

import android.util.Log;

import ch.datatrans.payment.android.GooglePayAvailabilityListener;
import ch.datatrans.payment.android.GooglePayPaymentListener;
import ch.datatrans.payment.android.SamsungPayAvailabilityListener;
import ch.datatrans.payment.android.SamsungPayPaymentListener;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * Layer between platform-specific application and the library core.
 */
public abstract class AbstractPaymentProcess implements PaymentEventSink {

    /**
     * Holds 36 message strings, built once in the static initializer and picked by fixed index for
     * exception texts and log lines throughout the class.
     */
    private static final String[] messageTable;

    /**
     * Format strings with a single placeholder, filled by String.format with a payment method name
     * or error text before being thrown or wrapped in a BusinessException.
     */
    private static final String paymentMethodErrorFormat;
    private static final String customerErrorFormat;
    private static final String amountErrorFormat;
    private static final String configErrorFormat;
    private static final String logWarningText;

    /**
     * A BusinessException carrying this code is turned into an SSLException in handleError, so
     * listeners see it as a transport-level failure.
     */
    private static final int CERT_PINNING_ERROR_CODE = 1020;

    /**
     * Copy-on-write, so listeners may add or remove themselves from within onProcessStateChanged
     * without disturbing the notification loop in progress.
     */
    private CopyOnWriteArrayList<PaymentListener> listeners;
    /**
     * Volatile because the caller thread, the executor thread and web callbacks all read it; moves
     * to COMPLETED, ERROR or CANCELED happen under synchronized(this).
     */
    private volatile PaymentProcessState processState;
    private volatile AliasPaymentMethod aliasMethod;
    private volatile String transactionId;
    /**
     * True while a page load started by dispatchRequest is pending; cancel() uses it to decide
     * whether to call cancelWebRequest, and web callbacks reset it.
     */
    private volatile boolean processing;
    /**
     * A single worker thread, so StartTask, ResultTask, CompleteTask, NetworkErrorTask and the
     * method tasks run one after another, never in parallel; shutdownNow at the end interrupts
     * whatever is still running.
     */
    private ExecutorService executor;
    /**
     * Collects the parameters returned by the gateway and web callbacks across the whole flow;
     * later putAll calls overwrite earlier values with the same key.
     */
    private Map<String, String> extraParams;
    /**
     * Kept so retry() can run the completion step again while the state is IN_COMPLETION.
     */
    private Runnable completionTask;
    private PaymentOptions options;
    private PaymentUrlClient gateway;
    /**
     * The candidate methods when no single method was chosen; handleMethodNotFound removes entries
     * from it and selects the last one left.
     */
    private Collection<PaymentMethod> paymentMethods;
    private Payment payment;
    private String merchantId;
    /**
     * The single selected method; web success callbacks may replace it with an alias subtype, and
     * most flow decisions test its type first.
     */
    private PaymentMethod paymentMethod;
    private PaymentAuthorizationRequest authRequest;
    private AliasRequest aliasRequest;
    /**
     * Set when an alias request names exactly one method and it is TWINT, or through
     * assignTwintFlag; it sends the flow to the Twint task and makes finishProcess fetch the alias
     * instead of authorizing.
     */
    private boolean twintFlag;
    /**
     * Only written before start() and read through deferredFlagOf.
     */
    private boolean deferredFlag;
    private String payPalSession;
    /**
     * The task last handed to the executor for the current step, kept so retry() can run it again
     * after a connection reset.
     */
    private Runnable pendingTask;
    /**
     * Set only together with the ERROR state in handleError; getLastError refuses to return it in
     * any other state.
     */
    private volatile Exception lastError;
    private String installationId;
    /**
     * Created on first use by lazyWebCallbacks and then reused, so the callback scheme and test
     * mode are fixed at that point.
     */
    protected WebCallbacks webCallbacks;
    protected boolean testMode;

    static {
        // Runs once when the class loads; every message passes through decode, so nothing readable
        // is stored in the constant pool as is.
        customerErrorFormat = decode("");
        paymentMethodErrorFormat = decode("");
        logWarningText = decode("");
        configErrorFormat = decode("");
        amountErrorFormat = decode("");
        messageTable = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Decodes an obfuscated message string by XOR with a five-character cycle.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            // Picks the XOR key from the character's position modulo 5, so the keys repeat every
            // five characters; for example index 7 gives 7 % 5 = 2 and key 105.
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 12;
                    break;
            }
            // XOR with the same key is its own inverse, so applying the same cycle to an encoded
            // character gives back the plain one.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded messages share one String instance.
        return new String(chars).intern();
    }

    public AbstractPaymentProcess(PaymentAuthorizationRequest authRequest) {
        executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<PaymentListener>();
        // Unboxing a null amount here throws NullPointerException before the range check runs;
        // zero and negative amounts raise IllegalArgumentException instead.
        Integer amount = authRequest.getAmount();
        if (amount <= 0) {
            throw new IllegalArgumentException(messageTable[7]);
        }
        this.authRequest = authRequest;
        // No payment method or method list is set on this path, so the process authorizes the
        // request itself in finishProcess.
        initialize(authRequest.getMerchantId());
    }

    public AbstractPaymentProcess(Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
        executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<PaymentListener>();
        // setPayment runs first so a null or non-positive payment is rejected before the method is
        // examined, and it also calls initialize.
        setPayment(payment);
        if (paymentMethod == null) {
            throw new IllegalArgumentException(messageTable[20]);
        }
        if (paymentMethod instanceof PaymentMethodCreditCard) {
            PaymentMethodCreditCard creditCardMethod = (PaymentMethodCreditCard) paymentMethod;
            // Credit card data is validated up front so bad card input fails at construction
            // rather than later on the executor thread.
            creditCardMethod.validate();
        }
        this.paymentMethod = paymentMethod.clone();
    }

    public AbstractPaymentProcess(Payment payment, Collection<PaymentMethod> paymentMethods) throws IllegalArgumentException {
        executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<PaymentListener>();
        setPayment(payment);
        // A null collection leaves paymentMethods null, so the gateway later picks its default
        // list; each entry is cloned into a new ArrayList, which handleMethodNotFound may then
        // shrink.
        if (paymentMethods != null) {
            this.paymentMethods = new ArrayList<PaymentMethod>();
            for (PaymentMethod m : paymentMethods) {
                this.paymentMethods.add(m.clone());
            }
        }
    }

    public AbstractPaymentProcess(AliasRequest aliasRequest) {
        executor = Executors.newSingleThreadExecutor();
        listeners = new CopyOnWriteArrayList<PaymentListener>();
        this.aliasRequest = aliasRequest;
        // A credit card in the alias request takes priority over any method list and becomes the
        // selected method directly.
        PaymentMethodCreditCard creditCard = aliasRequest.getCreditCard();
        if (creditCard != null) {
            this.paymentMethod = creditCard;
            creditCard.validate();
            initialize(aliasRequest.getMerchantId());
        }
        else {
            paymentMethods = aliasRequest.getPaymentMethods();
            // With exactly one method in the list it becomes the selected method; with more,
            // selection is left open and paymentMethod stays null.
            if (paymentMethods != null && paymentMethods.size() == 1) {
                paymentMethod = paymentMethods.iterator().next();
                if (paymentMethod.getType() == PaymentMethodType.TWINT) {
                    twintFlag = true;
                }
            }
            initialize(aliasRequest.getMerchantId());
        }
        // Alias requests always ask for recurring use, so finishProcess keeps the obtained alias;
        // this must follow initialize, which creates the options object.
        getPaymentOptions().setRecurringPayment(true);
    }

    private void initialize(String merchantId) {
        // Sets the state and creates a fresh PaymentOptions and extraParams map; each constructor
        // reaches this exactly once, directly or through setPayment.
        processState = PaymentProcessState.NOT_STARTED;
        // Called during superclass construction, so a subclass implementation runs before the
        // subclass's own fields are initialized.
        installationId = getInstallationId();
        options = new PaymentOptions();
        this.merchantId = merchantId;
        extraParams = new HashMap<String, String>();
    }

    /**
     * Get the PaymentMethodType value of selected payment method, or null if no payment method selected
     *
     * @return PaymentMethodType value or null
     */
    public PaymentMethodType getPaymentMethodType() {
        return paymentMethod != null ? paymentMethod.getType() : null;
    }

    /**
     * Get the PaymentOptions object to apply optional settings to additional payment methods or payment process.
     *
     * @return PaymentOptions object
     */
    public PaymentOptions getPaymentOptions() {
        return options;
    }

    /**
     * Add the PaymentListener to be notified about process state changes.
     *
     * @param listener PaymentListener
     */
    public void addListener(PaymentListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove PaymentListener.
     *
     * @param listener PaymentListener to be removed
     */
    public void removeListener(PaymentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get the process state of the current transaction.
     *
     * @return PaymentProcessState enum value
     */
    public PaymentProcessState getProcessState() {
        return this.processState;
    }

    /**
     * Get the lastError that made transaction go into the error state.
     *
     * @return corresponding Exception
     * @throws IllegalStateException is not in error state
     */
    public Exception getLastError() throws IllegalStateException {
        // Rejects calls in any state but ERROR, because lastError is only set on that path.
        if (this.processState != PaymentProcessState.ERROR) throw new IllegalStateException(messageTable[0]);
        return lastError;
    }

    /**
     * Get the extra parameters returned by web callback.
     *
     * @return map with extra parameters
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Get the transactionId of current transaction.
     *
     * @return current transactionId or null
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Get the AliasPaymentMethod that was obtained by the last transaction.
     *
     * @return AliasPaymentMethod object
     * @throws IllegalStateException if the transaction is not completed
     */
    public AliasPaymentMethod getAliasPaymentMethod() throws IllegalStateException {
        // Only a COMPLETED process exposes the alias, which finishProcess clears when the payment
        // was not recurring.
        if (processState != PaymentProcessState.COMPLETED) throw new IllegalStateException(messageTable[26]);
        return aliasMethod;
    }

    /**
     * Start the current transaction. The current transaction must be in NOT_STARTED state. The method checks the
     * validity of configuration and chooses between the Samsung Pay, Google Pay and default flows.
     *
     * @throws IllegalStateException is not in appropriate state
     */
    public void start() throws IllegalStateException {
        // The check and the switch to STARTED happen under one lock, so two concurrent start()
        // calls cannot both pass the NOT_STARTED test.
        synchronized (this) {
            if (processState != PaymentProcessState.NOT_STARTED) throw new IllegalStateException(messageTable[21]);
            String text = messageTable[22] + getTransactionRef() + messageTable[23] +
                getUserAgentText();
            logInfo(text);
            processState = PaymentProcessState.STARTED;
        }
        // Configuration is checked after the state has become STARTED; an IllegalArgumentException
        // from here leaves the process in STARTED.
        checkConfiguration();
        // Samsung Pay wins when both wallets are present; the Google Pay check then runs only from
        // the Samsung Pay availability handler through runCheckGooglePayAndStart.
        if (hasPaymentMethod(PaymentMethodType.SAMSUNG_PAY)) {
            checkSamsungPayAndStart();
        }
        else {
            checkGooglePayAndStart();
        }
    }

    /**
     * Complete the payment transaction.
     *
     * @throws IllegalStateException if called from state different to BEFORE_COMPLETION
     */
    public void complete() throws IllegalStateException {
        if (processState != PaymentProcessState.BEFORE_COMPLETION) throw new IllegalStateException(messageTable[18]);
        startCompletionTask();
    }

    /**
     * Cancel the transaction. If cancel() is called on a canceled, failed or completed operation, it has no effect.
     *
     * @throws IllegalStateException if the transaction has not been started
     */
    public void cancel() throws IllegalStateException {
        synchronized (this) {
            // Cancelling before start is an error, while cancelling an already finished process is
            // silently ignored.
            if (processState == PaymentProcessState.NOT_STARTED) throw new IllegalStateException(messageTable[5]);
            if (processState == PaymentProcessState.CANCELED || processState == PaymentProcessState.ERROR) return;
            if (processState == PaymentProcessState.COMPLETED) return;
            // Once set under the lock, CANCELED makes finishProcess, startProcess, proceed and
            // handleError leave the state alone.
            processState = PaymentProcessState.CANCELED;
        }
        // The pending page load is stopped only while one is in flight, so no web callback can
        // arrive and queue more work.
        if (processing) {
            cancelWebRequestSafely();
        }
        showProgressSafely(false);
        clearState();
        onTransactionDone();
        notifyListeners();
        // shutdownNow interrupts any running task and drops queued ones, so the executor accepts
        // no further work after a cancel.
        executor.shutdownNow();
    }

    private void checkSamsungPayAndStart() {
        // The handler receives the platform's availability answer and continues the flow from
        // there.
        requestSamsungPayAvailability(new SamsungPayAvailabilityHandler(this));
    }

    private void checkGooglePayAndStart() {
        // Without Google Pay among the methods, the process starts directly with no availability
        // round trip.
        if (hasPaymentMethod(PaymentMethodType.GOOGLE_PAY)) {
            checkGooglePayAvailability(new GooglePayAvailabilityHandler(this));
        }
        else {
            startProcess();
        }
    }

    private void startCreditCardAlias() {
        // Credit card alias registration runs on a payment with amount 0 that createPayment builds
        // from the alias request.
        PaymentMethodCreditCard creditCardMethod = aliasRequest.getCreditCard();
        payment = createPayment();
        processCreditCard(payment, creditCardMethod);
    }

    private void startGooglePay() {
        // A missing Google Pay config fails the process with error code -1 instead of throwing to
        // the caller.
        if (getPaymentOptions().getGooglePayConfig() == null) {
            String errorMessage = String.format(configErrorFormat, messageTable[12]);
            handleError(new BusinessException(errorMessage, -1, PaymentMethodType.GOOGLE_PAY));
            return;
        }
        // For alias requests no wallet sheet is shown; a Google Pay alias method is selected and
        // the result task is queued at once.
        if (aliasRequest != null) {
            paymentMethod = new AliasPaymentMethod(PaymentMethodType.GOOGLE_PAY, "");
            proceed();
        }
        else {
            showProgressSafely(true);
            // The payment handler receives the wallet result and feeds it back into the process.
            requestGooglePay(payment, new GooglePayPaymentHandler(this));
        }
    }

    private void startAliasPayment() {
        // Google Pay is routed to its own flow before the cast below, because the selected method
        // may not be an AliasPaymentMethod there.
        if (paymentMethod.getType() == PaymentMethodType.GOOGLE_PAY) {
            startGooglePay();
            return;
        }
        // Precondition: any other selected method must already be an AliasPaymentMethod, or this
        // cast throws ClassCastException.
        aliasMethod = (AliasPaymentMethod) paymentMethod;
        // For PayPal a session string is obtained, handed to the platform, and later attached to
        // the direct authorization request in authorizeAliasPayment.
        if (paymentMethod.getType() == PaymentMethodType.PAYPAL) {
            payPalSession = a.b.a.a.a.o.a().f();
            onPayPalSessionCreated(payPalSession);
        }
        proceed();
    }

    /**
     * To allow custom certificate pinning set up to the PaymentUrlClient.
     *
     * @return true if pinning is successful
     */
     protected boolean checkCertificatePinning() {
        try {
            // Pinning follows the option in PaymentOptions; each of the three key and trust setup
            // exceptions ends the process through handleSslError.
            gateway.configureSsl(options.isCertificatePinning());
            return true;
        }
        catch (NoSuchAlgorithmException ex) {
            handleSslError(ex);
        }
        catch (KeyStoreException ex) {
            handleSslError(ex);
        }
        catch (KeyManagementException ex) {
            handleSslError(ex);
        }
        // Reached only after handleSslError has put the process into ERROR, so callers must stop
        // when false is returned.
        return false;
    }

    /**
     * @param testMode value passed to the web callbacks and the PaymentUrlClient
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Returns a newly constructed PaymentUrlClient.
     *
     * @return new PaymentUrlClient
     */
    protected PaymentUrlClient createPaymentUrlClient() {
        // The client takes the testMode value at creation, so setTestMode has to be called before
        // start() to take effect.
        WebCallbacks callbacks = lazyWebCallbacks();
        PaymentUrlClient client = new PaymentUrlClient(getRequestHeaders(), merchantId, testMode,
                isTestingEnabled(), callbacks);
        client.setUserAgent(getUserAgent());
        return client;
    }

    private WebCallbacks lazyWebCallbacks() {
        // Only the first call creates the callbacks; later changes to the app callback scheme or
        // test mode do not reach them.
        if (webCallbacks == null) webCallbacks = new WebCallbacks(options.getAppCallbackScheme(), testMode);
        return webCallbacks;
    }

    /**
     * Set whether a deferred transaction result is expected.
     *
     * @param deferred whether we expect a deferred transaction result
     * @throws IllegalStateException if not in appropriate state
     */
    public void setDeferred(boolean deferred) throws IllegalStateException {
        // Allowed only before start(), because the tasks read the flag while the process runs.
        if (processState != PaymentProcessState.NOT_STARTED) throw new IllegalStateException(messageTable[31]);
        this.deferredFlag = deferred;
    }

    /**
     * Drop the payment method of the given type. If the PaymentMethod was specified explicitly or no method is left,
     * the process goes into the error state.
     *
     * @param errorCode error code that should be checked
     * @param errorMessage error message describing the error
     * @param type the payment method that returned the error
     * @return true if further processing is possible, false if process has turned into error state
     */
    private boolean handleMethodNotFound(int errorCode, String errorMessage, PaymentMethodType type) {
        // The message is wrapped with the method-error format before any branch uses it.
        errorMessage = String.format(paymentMethodErrorFormat, errorMessage);
        // An explicitly selected method cannot be dropped, so the process fails at once.
        if (paymentMethod != null) {
            handleError(new BusinessException(errorMessage, errorCode, type));
            return false;
        }
        // With a list, only the failing type is removed; for example three candidates leave two
        // and processing goes on with no single method selected.
        if (paymentMethods != null) {
            PaymentMethod problematicMethod = findMethodOfType(paymentMethods, type);
            paymentMethods.remove(problematicMethod);
            // An empty list means no method is left to offer, so the process fails.
            if (paymentMethods.size() == 0) {
                handleError(new BusinessException(errorMessage, errorCode, type));
                return false;
            }
            // With one candidate left it becomes the selected method, so later steps take the
            // single-method paths.
            if (paymentMethods.size() == 1) {
                paymentMethod = paymentMethods.iterator().next();
            }
        }
        return true;
    }

    /**
     * Find payment method with type t in Collection of payment methods.
     *
     * @param paymentMethods list of payment methods
     * @param type type to search for
     * @return payment method of selected type or null
     */
    private PaymentMethod findMethodOfType(Collection<PaymentMethod> paymentMethods, PaymentMethodType type) {
        // Returns the first match in iteration order, or null when no entry has the type.
        for (PaymentMethod m : paymentMethods) {
            if (m.getType() == type) return m;
        }
        return null;
    }

    /**
     * Check if PaymentMethod is supported by external web flow.
     *
     * @param paymentMethodType the payment method type or null
     * @return true, if PaymentMethod is supported and should be handled
     */
    protected boolean isMethodSupported(PaymentMethodType paymentMethodType) {
        // A null type is logged as an error and treated as unsupported.
        if (paymentMethodType == null) {
            Log.e(messageTable[2], messageTable[29]);
            return false;
        }
        // True only when the type carries the external-web flag and the platform can open an
        // external browser; every other case returns false so the caller posts the request in the
        // web view instead.
        if (paymentMethodType.hasFlag(PaymentMethodFlags.EXTERNAL_WEB_PROCESS)) {
            if (isExternalWebProcessSupported()) {
                Log.d(messageTable[2], messageTable[30] + paymentMethodType);
                return true;
            }
            else {
                Log.w(messageTable[2], messageTable[27] + paymentMethodType);
                return false;
            }
        }
        Log.d(messageTable[2], messageTable[28] + paymentMethodType);
        return false;
    }

    /**
     * Check if a payment method with the type has been selected or is among the payment methods.
     *
     * @param type the PaymentMethodType to check
     * @return true if a Payment Method has the type specified
     */
    private boolean hasPaymentMethod(PaymentMethodType type) {
        // The selected method is checked before the candidate list, and a null list counts as
        // having no methods.
        if (paymentMethod != null && paymentMethod.getType() == type) {
            return true;
        }
        if (paymentMethods == null) {
            return false;
        }
        for (PaymentMethod m : paymentMethods) {
            if (m.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private void checkSwissbillingCustomer() {
        // Swissbilling needs customer data in the options; a missing customer throws
        // IllegalArgumentException from start().
        if (!hasPaymentMethod(PaymentMethodType.SWISSBILLING)) return;
        if (getPaymentOptions().getCustomer() != null) return;
        String errorMsg = String.format(customerErrorFormat, messageTable[4]);
        throw new IllegalArgumentException(errorMsg);
    }

    private void checkByjunoCustomer() {
        // Same rule as for Swissbilling: Byjuno without a customer in the options is rejected
        // before any request is sent.
        if (!hasPaymentMethod(PaymentMethodType.BYJUNO)) return;
        if (getPaymentOptions().getCustomer() != null) return;
        String errorMsg = String.format(customerErrorFormat, messageTable[6]);
        throw new IllegalArgumentException(errorMsg);
    }

    private void checkConfiguration() {
        // Google Pay config is checked for every request, but the Samsung Pay config and customer
        // checks are skipped when the selected method is already an alias.
        checkRequired(messageTable[12], getPaymentOptions().getGooglePayConfig(), hasPaymentMethod(PaymentMethodType.GOOGLE_PAY));
        if (!(paymentMethod instanceof AliasPaymentMethod)) {
            checkRequired(messageTable[11], getPaymentOptions().getSamsungPayConfig(), hasPaymentMethod(PaymentMethodType.SAMSUNG_PAY));
            checkSwissbillingCustomer();
            checkByjunoCustomer();
        }
    }

    private void checkRequired(String payMethodName, Object payMethodOptions, boolean payMethodFlag) {
        // Wallet options without any payment method or list are rejected; for example a Google Pay
        // config on a process built from an authorization request, where both are null, throws
        // here.
        if (payMethodOptions != null) {
            if (paymentMethods != null || paymentMethod != null) {
                return;
            }
            String errorMessage = String.format(amountErrorFormat, payMethodName);
            throw new IllegalArgumentException(errorMessage);
        }
        // Without options, the method being present is itself the error, because its flow needs
        // that config.
        if (payMethodFlag) {
            String errorMessage = String.format(configErrorFormat, payMethodName);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private void setPayment(Payment payment) {
        // Both constructors that call this run it before aliasRequest is assigned, so a
        // non-positive amount is always rejected here.
        if (payment == null) throw new IllegalArgumentException(messageTable[33]);
        if (aliasRequest == null && payment.getAmount() <= 0) throw new IllegalArgumentException(messageTable[7]);
        initialize(payment.getMerchantId());
        // The payment is cloned after validation, so later changes to the caller's object do not
        // affect the running process.
        this.payment = payment.clone();
    }

    /**
     * Starts the flow dedicated to the given payment method type.
     *
     * @param type the payment method type
     * @return true if a dedicated flow has been started
     */
    private boolean startMethodFlow(PaymentMethodType type) {
        // The lookup table maps each type's ordinal to a case number; cases 1 to 4 start a
        // dedicated flow, and any other value returns false so the caller falls back to the
        // generic path.
        switch (MethodFlowSwitch.TYPE_CASES[type.ordinal()]) {
            case 1:
                startTwintTask();
                return true;
            case 2:
                startMethodTask();
                return true;
            case 3:
                startSamsungPay();
                return true;
            case 4:
                startGooglePay();
                return true;
            default:
                return false;
        }
    }

    /**
     * Start the flow of an alias request.
     */
    private void startAliasFlow() {
        // Checks run in a fixed order: Twint first, then a credit card alias, then the generic
        // flow for any other method.
        if (twintFlag) {
            startTwintTask();
            return;
        }
        if (aliasRequest.getCreditCard() != null) {
            startCreditCardAlias();
            return;
        }
        // A payment with amount 0 and an order id from the merchant properties or a random number
        // is built for the request.
        payment = createPayment();
        if (paymentMethod != null) {
            // A method with a dedicated flow is handled there; any other selected method goes
            // through a web request.
            if (startMethodFlow(paymentMethod.getType())) return;
            processPaymentMethod(paymentMethod);
            return;
        }
        // With no single method, the gateway builds a default request over the whole candidate
        // list, which may be null.
        PaymentRequest post = gateway.createDefaultPaymentRequest(payment, options, paymentMethods, installationId);
        // Marked before the load starts so a cancel() arriving meanwhile also stops the web
        // request.
        processing = true;
        dispatchRequest(post);
    }

    private void processPaymentMethod(PaymentMethod method) {
        // External-web methods leave the app through a browser; all others are posted in the web
        // view with a single-entry list.
        if (isMethodSupported(method.getType())) {
            startRedirectPayment(method);
            return;
        }
        List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
        methods.add(method);
        PaymentRequest post = gateway.createPaymentRequest(
            payment, options, methods, installationId, transactionId);
        processing = true;
        dispatchRequest(post);
    }

    private void dispatchRequest(PaymentRequest post) {
        // Code 0 and a null identifier are passed to loadUrl when no single method is selected.
        int methodCode = 0;
        String methodName = null;
        try {
            if (paymentMethod != null) {
                methodCode = paymentMethod.getType().getCode();
                methodName = paymentMethod.getType().getIdentifier();
            }
            loadUrl(post.getUrl(), post.getPostData(), methodCode, methodName);
        }
        catch(Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Start external web flow for the payment method chosen.
     */
    private void startRedirectPayment(PaymentMethod paymentMethod) {
        // An external browser flow needs an app callback scheme to return to the app; without one
        // the process fails with code -1.
        if (options.getAppCallbackScheme() != null) {
            List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
            paymentMethods.add(paymentMethod);
            String url = gateway.buildPaymentUrl(payment, options, paymentMethods, installationId, transactionId);
            openExternalUrl(url);
        }
        else {
            handleError(new BusinessException(messageTable[3],
                    -1, paymentMethod.getType()));
        }
    }

    protected void startRedirectPayment(PaymentMethodType type) {
        // Lets a subclass start an external flow from a bare type; the fresh PaymentMethod is used
        // only to build the URL and is not selected.
        startRedirectPayment(new PaymentMethod(type));
    }

    private void startTwintTask() {
        // Stored as pendingTask before it runs, so retry() can run the same task again.
        pendingTask = new TwintTask(this);
        executor.execute(pendingTask);
    }

    private void startMethodTask() {
        pendingTask = new MethodTask(this);
        executor.execute(pendingTask);
    }

    private void startCompletionTask() {
        // Stored separately from pendingTask because retry() picks between them by state.
        completionTask = new CompleteTask(this);
        executor.execute(completionTask);
    }

    /**
     * Replace the selected payment method by a new one of the given type and start its dedicated flow.
     *
     * @param paymentMethodType the payment method type
     * @throws IllegalArgumentException if no dedicated flow exists for the type
     */
    protected void switchPaymentMethod(PaymentMethodType paymentMethodType) {
        // The previous web request state and platform state are cleared before the method is
        // replaced.
        processing = false;
        clearState();
        paymentMethod = new PaymentMethod(paymentMethodType);
        // The selected method has already been replaced when this throws, so a failed switch
        // leaves the new type selected.
        if (!startMethodFlow(paymentMethodType)) {
            throw new IllegalArgumentException(messageTable[24] + paymentMethodType);
        }
    }

    /**
     * Create the PaymentUrlClient, notify the listeners and run the start task unless the process is already
     * canceled or failed.
     */
    private void startProcess() {
        // The gateway is built here, after the wallet checks, so checkCertificatePinning and the
        // tasks find it in place.
        gateway = createPaymentUrlClient();
        // Tells listeners about the STARTED state set in start().
        notifyListeners();
        pendingTask = new StartTask(this);
        // A cancel or error that happened during the availability check stops the start task from
        // being queued; pendingTask is still assigned.
        if (processState != PaymentProcessState.CANCELED && processState != PaymentProcessState.ERROR) {
            executor.execute(pendingTask);
            return;
        }
        Log.w(messageTable[2], logWarningText);
    }

    /**
     * Run the result task unless the process is already canceled or failed.
     */
    private void proceed() {
        // Like startProcess, the result task is skipped and a warning logged when the process has
        // already been canceled or has failed.
        ResultTask task = new ResultTask(this);
        if (processState != PaymentProcessState.CANCELED && processState != PaymentProcessState.ERROR) {
            executor.execute(task);
            return;
        }
        Log.w(messageTable[2], logWarningText);
    }

    private void startSamsungPay() {
        // Without a Samsung Pay config the process fails with code -1 instead of asking the
        // platform.
        if (getPaymentOptions().getSamsungPayConfig() == null) {
            String errorMessage = String.format(configErrorFormat, messageTable[19]);
            handleError(new BusinessException(errorMessage, -1, PaymentMethodType.SAMSUNG_PAY));
            return;
        }
        showProgressSafely(true);
        requestSamsungPay(payment, new SamsungPayPaymentHandler(this));
    }

    protected Integer getErrorCodeFor(String errorMessage) {
        // Delegates to the gateway's parser so subclasses read error codes from gateway responses
        // the same way the client does.
        return PaymentUrlClient.parseInteger(errorMessage);
    }

    protected String getErrorMessageFor(String errorMessage) {
        // Uses the client's helper to take the first value out of an error response.
        return PaymentUrlClient.extractFirstValue(errorMessage);
    }

    protected Exception createNetworkException(String message) {
        return new NetworkException(message);
    }

    protected Exception createBusinessException(int errorCode, PaymentMethodType type) {
        // Every business error made here shares one fixed message; only the code and method type
        // vary.
        return new BusinessException(messageTable[35], errorCode, type);
    }

    protected String getNetworkErrorTitle() {
        return NetworkException.getErrorTitle();
    }

    protected String getNetworkErrorMessage() {
        return NetworkException.getErrorMessage();
    }

    protected String getNetworkErrorAction() {
        return NetworkException.getErrorAction();
    }

    private Payment createPayment() {
        Map<String, String> properties = options.getMerchantProperties();
        String orderId;
        // A merchant-supplied order id is used when present under the fixed key, otherwise a
        // random non-negative int in [0, Integer.MAX_VALUE) is taken, for example the text
        // "12345".
        if (properties.containsKey(messageTable[13])) {
            orderId = properties.get(messageTable[13]);
        }
        else {
            orderId = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
        }
        // Needs aliasRequest to be set; the amount is 0 because only an alias is being registered.
        return new Payment(merchantId, orderId, aliasRequest.getCurrencyCode(), 0, null);
    }

    private void processCreditCard(Payment payment, PaymentMethodCreditCard creditCard) {
        try {
            showProgressSafely(true);
            // Registers the card alias with the gateway, converts the card into an alias method
            // from the response and stores the returned parameters before requesting the
            // transaction.
            PaymentResponse registration = gateway.registerAlias(aliasRequest, options.getMerchantProperties());
            aliasMethod = creditCard.toAliasPaymentMethod(registration);
            extraParams.putAll(registration.getParameters());
            processAliasCard(payment, (AliasPaymentMethodCreditCard) aliasMethod);
        } catch (NetworkException ex) {
            showProgressSafely(false);
            notifyNetworkError(true);
        } catch (Exception ex) {
            showProgressSafely(false);
            handleError(ex);
        }
    }

    private void processAliasCard(Payment payment, AliasPaymentMethodCreditCard aliasCard) {
        try {
            showProgressSafely(true);
            // The third argument is true for alias requests; the response supplies the transaction
            // id used by every later call.
            TransactionResponse result = gateway.requestTransaction(aliasCard.getAlias(), payment.getCurrencyCode(),
                    aliasRequest != null);
            transactionId = result.getTransactionId();
            // When the gateway needs a redirect, the alias request is posted in the web view and
            // the web callbacks continue the flow; otherwise the result task runs directly.
            if (result.isRedirectRequired()) {
                PaymentRequest post = gateway.createAliasRequest(payment, aliasCard, transactionId,
                        options.getMerchantProperties());
                processing = true;
                dispatchRequest(post);
                return;
            }
            proceed();
        } catch (NetworkException ex) {
            showProgressSafely(false);
            notifyNetworkError(true);
        } catch (Exception ex) {
            showProgressSafely(false);
            handleError(ex);
        }
    }

    private void fetchTwintAlias() throws SSLException, BusinessException {
        // Uses the transaction id of the finished Twint flow to fetch the alias the gateway
        // created.
        AliasResponse result = gateway.queryAlias(aliasRequest, transactionId);
        aliasMethod = new AliasPaymentMethod(PaymentMethodType.TWINT, result.getAlias());
    }

    private void authorizeAliasPayment() throws BusinessException, SSLException {
        DirectAuthorizationRequest request = new DirectAuthorizationRequest(transactionId, payment, aliasMethod);
        // A CVV is sent only when the selected method is a credit card carrying one.
        if (paymentMethod instanceof PaymentMethodCreditCard) {
            request.setCvv(((PaymentMethodCreditCard) paymentMethod).getStringCVV());
        }
        request.setPayPalSession(payPalSession);
        request.setEasypayPaymentInfo(options.getEasypayPaymentInfo());
        String requestType;
        // The request type follows a fixed order: skipped authorization wins, then auto
        // settlement, then the default type.
        if (options.isAuthorizationSkipped()) {
            requestType = messageTable[9];
        }
        else if (options.isAutoSettlement()) {
            requestType = messageTable[10];
        }
        else {
            requestType = messageTable[8];
        }
        request.setRequestType(requestType);
        request.setMerchantProperties(options.getMerchantProperties());
        // The returned transaction id replaces the current one, and the response parameters are
        // added to extraParams.
        ReturnUrlMatcher returnUrl = gateway.submitRequest(request);
        transactionId = returnUrl.getTransactionId();
        extraParams.putAll(returnUrl.getParameters());
    }

    private void processAuthorization(PaymentAuthorizationRequest authRequest) throws BusinessException, SSLException {
        ReturnUrlMatcher returnUrl = gateway.submitRequest(authRequest);
        extraParams.putAll(returnUrl.getParameters());
        String transId;
        // The gateway's transaction id wins; the request's own id is used only when the response
        // has none, and with neither the current value stays.
        if ((transId = returnUrl.getTransactionId()) != null) {
            transactionId = transId;
        }
        else if (authRequest.getTransactionId() != null) {
            transactionId = authRequest.getTransactionId();
        }
        String alias;
        // An alias is taken from the response only when the selected method is not already an
        // alias, with an ELV subtype for ELV.
        if (paymentMethod != null
                && !(paymentMethod instanceof AliasPaymentMethod)
                && (alias = returnUrl.getAlias()) != null) {
            if (paymentMethod.getType() == PaymentMethodType.ELV) {
                aliasMethod = new AliasPaymentMethodELV(alias);
            } else {
                aliasMethod = new AliasPaymentMethod(paymentMethod.getType(), alias);
            }
        }
    }

    /**
     * Authorize the payment if needed, keep or drop the alias depending on the recurring payment option and
     * move the process into the COMPLETED state, unless it was canceled meanwhile.
     */
    private void finishProcess() {
        try {
            showProgressSafely(true);
            // A non-Google-Pay alias is authorized directly, Twint fetches its alias, and a plain
            // payment is authorized unless authorization is skipped; alias requests otherwise
            // authorize nothing.
            if (aliasMethod != null && aliasMethod.getType() != PaymentMethodType.GOOGLE_PAY) {
                authorizeAliasPayment();
            }
            else if (twintFlag) {
                fetchTwintAlias();
            }
            else if (aliasRequest == null && !options.isAuthorizationSkipped()) {
                // Built from the current transaction id and payment when the process did not start
                // from an authorization request.
                if (authRequest == null) {
                    authRequest = new PaymentAuthorizationRequest(transactionId, merchantId, payment.getOrderId(),
                            options.isAutoSettlement());
                }
                authRequest.setMerchantProperties(options.getMerchantProperties());
                processAuthorization(authRequest);
            }
            // A recurring payment keeps the alias, falling back to a selected alias method;
            // otherwise the alias is dropped so getAliasPaymentMethod returns null.
            if (getPaymentOptions().isRecurringPayment()) {
                if (aliasMethod == null && paymentMethod instanceof AliasPaymentMethod) {
                    aliasMethod = (AliasPaymentMethod) paymentMethod;
                }
            }
            else {
                aliasMethod = null;
            }
            showProgressSafely(false);
            onTransactionDone();
            // Checked under the lock that cancel() uses; onTransactionDone has already run at this
            // point.
            synchronized (this) {
                // A cancel that came first stays; its listeners were already told
                if (processState == PaymentProcessState.CANCELED) return;
                processState = PaymentProcessState.COMPLETED;
            }
            notifyListeners();
            executor.shutdownNow();
        } catch (NetworkException ex) {
            showProgressSafely(false);
            // A network error here offers no retry flag; the state stays as it was and the process
            // is not failed.
            notifyNetworkError(false);
        } catch (Exception ex) {
            showProgressSafely(false);
            handleError(ex);
        }
    }

    /**
     * Move the process into the ERROR state, unless it is already finished.
     *
     * @param ex a BusinessException, RuntimeException or SSLException
     * @throws IllegalArgumentException for any other kind of exception
     */
    private void handleError(Exception ex) throws IllegalArgumentException {
        // Checked exceptions other than SSLException are refused with IllegalArgumentException and
        // the state is left unchanged.
        if (!(ex instanceof BusinessException)) {
            if (!(ex instanceof RuntimeException) && !(ex instanceof SSLException)) {
                throw new IllegalArgumentException(messageTable[16]);
            }
        }
        if (ex instanceof BusinessException) {
            BusinessException businessException = (BusinessException) ex;
            // A business error without a method type gets the selected method's type, else the
            // alias method's type.
            if (businessException.getPaymentMethodType() == null) {
                PaymentMethodType type = null;
                if (paymentMethod != null) {
                    type = paymentMethod.getType();
                }
                else if (aliasMethod != null) {
                    type = aliasMethod.getType();
                }
                businessException.setPaymentMethodType(type);
            }
            // A transaction id from the error is kept only when the process has none yet.
            if (transactionId == null) {
                transactionId = businessException.getTransactionId();
            }
            // Code 1020 is turned into an SSLException with the same message, so it is stored as a
            // certificate error.
            if (businessException.getErrorCode() == CERT_PINNING_ERROR_CODE) {
                ex = new SSLException(ex.getMessage());
            }
        }
        boolean failed;
        synchronized (this) {
            if (processState != PaymentProcessState.ERROR && processState != PaymentProcessState.CANCELED
                    && processState != PaymentProcessState.COMPLETED) {
                Exception error;
                // Runtime exceptions are wrapped in a TechnicalException unless they already are
                // one; checked ones such as SSLException are stored as they are.
                if (!(ex instanceof RuntimeException) || ex instanceof TechnicalException) {
                    error = ex;
                }
                else {
                    error = new TechnicalException(messageTable[14], ex);
                }
                lastError = error;
                processState = PaymentProcessState.ERROR;
                failed = true;
            }
            else {
                // An error after COMPLETED, CANCELED or ERROR is only logged, so the first
                // terminal state and lastError stay.
                failed = false;
                logError(messageTable[15] + processState + messageTable[17], ex);
            }
        }
        // Cleanup runs outside the lock, and only for the call that actually moved the process
        // into ERROR.
        if (failed) {
            showProgressSafely(false);
            clearState();
            onTransactionDone();
            notifyListeners();
            executor.shutdownNow();
        }
    }

    private void handleSslError(Exception ex) {
        // Prints the stack trace, then wraps the exception in an SSLException so handleError
        // stores it as is.
        ex.printStackTrace();
        handleError(new SSLException(ex.getMessage(), ex));
    }

    private StatusResponse queryPaymentMethodStatus(String identifier, PaymentMethodType type) {
        // Returns null after any failure, once the network error or handleError path has run;
        // callers must check for null.
        try {
            return gateway.queryPayment(payment, identifier, type);
        } catch (NetworkException ex) {
            showProgressSafely(false);
            notifyNetworkError(true);
        } catch (Exception ex) {
            showProgressSafely(false);
            handleError(ex);
        }
        return null;
    }

    /**
     * Handle a successful web callback and create the payment method from the returned data.
     */
    protected void handleWebSuccess(String transactionId, String paymentMethodId, String alias,
            String maskedCardNumber, Integer expiryMonth, Integer expiryYear, String cardHolder,
            Map<String, String> parameters) {
        // The web flow has ended, so cancel() no longer needs to stop a web request.
        processing = false;
        extraParams.putAll(parameters);
        // The first transaction id wins; a value already set, for example by processAliasCard, is
        // kept.
        if (this.transactionId == null) {
            this.transactionId = transactionId;
        }
        // An already selected alias method is kept as is; for other methods the identifier from
        // the callback decides the new selection.
        if (!(paymentMethod instanceof AliasPaymentMethod)) {
            // An unknown identifier yields null, and then the selected method stays unchanged.
            PaymentMethodType type = PaymentMethodType.fromIdentifier(paymentMethodId);
            if (type != null) {
                // With an alias the subtype depends on the type: Reka, PostFinance Card with a
                // masked number, ELV, PayPal, a card when an expiry month is present, else a
                // generic alias; without an alias a plain method is selected.
                if (alias != null) {
                    if (type == PaymentMethodType.REKA) {
                        paymentMethod = new AliasPaymentMethodReka(alias, maskedCardNumber, expiryMonth, expiryYear);
                    }
                    else if (type == PaymentMethodType.PFCARD && maskedCardNumber != null) {
                        paymentMethod = new AliasPaymentMethodPostFinanceCard(alias, maskedCardNumber, expiryMonth,
                                expiryYear);
                    }
                    else if (type == PaymentMethodType.ELV) {
                        paymentMethod = new AliasPaymentMethodELV(alias);
                    }
                    else if (type == PaymentMethodType.PAYPAL) {
                        // The PayPal account is read from the callback parameters under a fixed
                        // key and may be null.
                        String payPalAccount = parameters.get(messageTable[32]);
                        paymentMethod = new AliasPaymentMethodPayPal(alias, payPalAccount);
                    }
                    else if (expiryMonth != null) {
                        // A missing card holder becomes an empty string so the card alias is
                        // always built with one.
                        String holder = cardHolder == null ? "" : cardHolder;
                        paymentMethod = new AliasPaymentMethodCreditCard(type, alias, maskedCardNumber, expiryMonth,
                                expiryYear, holder);
                    }
                    else {
                        paymentMethod = new AliasPaymentMethod(type, alias);
                    }
                }
                else {
                    paymentMethod = new PaymentMethod(type);
                }
            }
        }
        proceed();
    }

    /**
     * Handle a failed web callback. Network errors are retried in the background unless the process is finished.
     */
    protected void handleWebError(Exception ex, Map<String, String> parameters, String transactionId)
            throws IllegalArgumentException {
        // Parameters and the first transaction id are kept even on failure, so listeners can read
        // them after the error.
        processing = false;
        extraParams.putAll(parameters);
        if (this.transactionId == null) {
            this.transactionId = transactionId;
        }
        // Network errors do not fail the process; while it is still running a NetworkErrorTask is
        // queued, and after a terminal state the error is only logged.
        if (ex instanceof NetworkException) {
            if (processState != PaymentProcessState.ERROR && processState != PaymentProcessState.CANCELED
                    && processState != PaymentProcessState.COMPLETED) {
                executor.execute(new NetworkErrorTask(this));
                return;
            }
            logError(messageTable[25] + processState + messageTable[17], ex);
            return;
        }
        handleError(ex);
    }

    /**
     * Abort the process: cancel the transaction on the server, then cancel the process or fail with the given error.
     *
     * @param ex the error or null for a plain cancel
     */
    protected void abort(Exception ex) {
        // Calls showProgress directly, so an exception from the platform here stops the abort
        // before the server cancel.
        showProgress(false);
        // The transaction is cancelled on the server without waiting, except in the Twint flow.
        if (!twintFlag) {
            gateway.sendAsync(payment, transactionId, options.getMerchantProperties());
        }
        // A null error means a plain cancel; any other error goes through handleError and its type
        // rules.
        if (ex == null) {
            cancel();
            return;
        }
        handleError(ex);
    }

    /**
     * Run the pending task again after a connection reset.
     *
     * @throws IllegalStateException if neither started nor in completion
     */
    protected void retry() throws IllegalStateException {
        // Switches the gateway to its next base URL before the same step runs again.
        gateway.rotateBaseUrl();
        // STARTED reruns the last pending task, IN_COMPLETION reruns the completion task, and any
        // other state throws.
        if (processState == PaymentProcessState.STARTED) {
            executor.execute(pendingTask);
        }
        else if (processState == PaymentProcessState.IN_COMPLETION) {
            executor.execute(completionTask);
        }
        else {
            throw new IllegalStateException(messageTable[34] + processState);
        }
    }

    protected void hideProgressAndProceed() {
        // Calls showProgress directly, without the exception guard used elsewhere, then queues the
        // result task.
        showProgress(false);
        proceed();
    }

    private void cancelWebRequestSafely() {
        // Failures from the platform are logged and swallowed so cancel() still finishes its
        // cleanup.
        try {
            cancelWebRequest();
        } catch (Exception ex) {
            logError(messageTable[1], ex);
        }
    }

    private void notifyListeners() {
        // Iterates a snapshot of the copy-on-write list; listeners receive this process and read
        // the state themselves.
        for (PaymentListener listener : listeners) {
            listener.onProcessStateChanged(this);
        }
    }

    private void notifyNetworkError(boolean retry) {
        try {
            // Exceptions from the platform's network error UI are logged, not thrown, so task
            // threads and catch blocks continue.
            onNetworkError(retry);
        } catch (Exception ex) {
            logError(messageTable[1], ex);
        }
    }

    private void showProgressSafely(boolean visible) {
        try {
            // Keeps progress UI failures from breaking state changes; every progress change in
            // this class goes through here except in abort and hideProgressAndProceed.
            showProgress(visible);
        } catch (Exception ex) {
            logError(messageTable[1], ex);
        }
    }

    @Override
    public void onCancel() {
        // A cancel from the web flow follows the same rules as cancel(), including the
        // IllegalStateException before start.
        cancel();
    }

    @Override
    public void onError(Exception ex, Map<String, String> parameters, String transactionId) {
        handleWebError(ex, parameters, transactionId);
    }

    @Override
    public void onSuccess(String transactionId, String paymentMethodId, String alias, String maskedCardNumber,
            Integer expiryMonth, Integer expiryYear, String cardHolder, Map<String, String> parameters) {
        handleWebSuccess(transactionId, paymentMethodId, alias, maskedCardNumber, expiryMonth, expiryYear,
                cardHolder, parameters);
    }

    // Accessors for the background tasks and listener handlers.

    static ExecutorService executorOf(AbstractPaymentProcess process) {
        // These static methods bypass the synchronized blocks; the assign methods write fields
        // directly and return the value passed in so callers can use it inline.
        return process.executor;
    }

    static Runnable pendingTaskOf(AbstractPaymentProcess process) {
        return process.pendingTask;
    }

    static Runnable assignPendingTask(AbstractPaymentProcess process, Runnable pendingTask) {
        process.pendingTask = pendingTask;
        return pendingTask;
    }

    static StatusResponse runQueryPaymentMethodStatus(AbstractPaymentProcess process, String identifier,
            PaymentMethodType type) {
        return process.queryPaymentMethodStatus(identifier, type);
    }

    static void runHandleError(AbstractPaymentProcess process, Exception ex) throws IllegalArgumentException {
        process.handleError(ex);
    }

    static boolean assignTwintFlag(AbstractPaymentProcess process, boolean twintFlag) {
        process.twintFlag = twintFlag;
        return twintFlag;
    }

    static String assignTransactionId(AbstractPaymentProcess process, String transactionId) {
        process.transactionId = transactionId;
        return transactionId;
    }

    static Map extraParamsOf(AbstractPaymentProcess process) {
        return process.extraParams;
    }

    static void runFinishProcess(AbstractPaymentProcess process) {
        process.finishProcess();
    }

    static PaymentProcessState processStateOf(AbstractPaymentProcess process) {
        return process.processState;
    }

    /**
     * Writes the state without the lock and without notifying listeners; callers that need
     * listeners informed must call runNotifyListeners.
     */
    static PaymentProcessState assignProcessState(AbstractPaymentProcess process, PaymentProcessState processState) {
        process.processState = processState;
        return processState;
    }

    static void runStartCompletionTask(AbstractPaymentProcess process) {
        process.startCompletionTask();
    }

    static void runNotifyListeners(AbstractPaymentProcess process) {
        process.notifyListeners();
    }

    static boolean deferredFlagOf(AbstractPaymentProcess process) {
        return process.deferredFlag;
    }

    static void runNotifyNetworkError(AbstractPaymentProcess process, boolean retry) {
        process.notifyNetworkError(retry);
    }

    static void runShowProgress(AbstractPaymentProcess process, boolean visible) {
        process.showProgressSafely(visible);
    }

    static void runProcessPaymentMethod(AbstractPaymentProcess process, PaymentMethod method) {
        process.processPaymentMethod(method);
    }

    static boolean runStartMethodFlow(AbstractPaymentProcess process, PaymentMethodType type) {
        return process.startMethodFlow(type);
    }

    static void runStartAliasPayment(AbstractPaymentProcess process) {
        process.startAliasPayment();
    }

    static void runProcessAliasCard(AbstractPaymentProcess process, Payment payment,
            AliasPaymentMethodCreditCard aliasCard) {
        process.processAliasCard(payment, aliasCard);
    }

    static AliasPaymentMethod aliasMethodOf(AbstractPaymentProcess process) {
        return process.aliasMethod;
    }

    static AliasPaymentMethod assignAliasMethod(AbstractPaymentProcess process, AliasPaymentMethod aliasMethod) {
        process.aliasMethod = aliasMethod;
        return aliasMethod;
    }

    static void runProcessCreditCard(AbstractPaymentProcess process, Payment payment,
            PaymentMethodCreditCard creditCard) {
        process.processCreditCard(payment, creditCard);
    }

    static void runDispatchRequest(AbstractPaymentProcess process, PaymentRequest post) {
        process.dispatchRequest(post);
    }

    static boolean assignProcessing(AbstractPaymentProcess process, boolean processing) {
        process.processing = processing;
        return processing;
    }

    static PaymentUrlClient gatewayOf(AbstractPaymentProcess process) {
        return process.gateway;
    }

    static String installationIdOf(AbstractPaymentProcess process) {
        return process.installationId;
    }

    static Collection paymentMethodsOf(AbstractPaymentProcess process) {
        return process.paymentMethods;
    }

    static PaymentOptions paymentOptionsOf(AbstractPaymentProcess process) {
        return process.options;
    }

    static Payment paymentOf(AbstractPaymentProcess process) {
        return process.payment;
    }

    static PaymentMethod paymentMethodOf(AbstractPaymentProcess process) {
        return process.paymentMethod;
    }

    static void runProceed(AbstractPaymentProcess process) {
        process.proceed();
    }

    static PaymentAuthorizationRequest authRequestOf(AbstractPaymentProcess process) {
        return process.authRequest;
    }

    static void runStartAliasFlow(AbstractPaymentProcess process) {
        process.startAliasFlow();
    }

    static AliasRequest aliasRequestOf(AbstractPaymentProcess process) {
        return process.aliasRequest;
    }

    static void runStartProcess(AbstractPaymentProcess process) {
        process.startProcess();
    }

    static boolean runHandleMethodNotFound(AbstractPaymentProcess process, int errorCode, String errorMessage,
            PaymentMethodType type) {
        return process.handleMethodNotFound(errorCode, errorMessage, type);
    }

    static void runCheckGooglePayAndStart(AbstractPaymentProcess process) {
        process.checkGooglePayAndStart();
    }

    /**
     * The listener receives the wallet result; progress is already shown when this is called.
     */
    protected abstract void requestGooglePay(Payment payment, GooglePayPaymentListener paymentListener);

    protected abstract void requestSamsungPay(Payment payment, SamsungPayPaymentListener paymentProcessListener);

    /**
     * Called only when Google Pay is among the methods; the listener decides how the flow
     * continues.
     */
    protected abstract void checkGooglePayAvailability(GooglePayAvailabilityListener availabilityListener);

    protected abstract void requestSamsungPayAvailability(SamsungPayAvailabilityListener availabilityListener);

    /**
     * Receives the start log line built from getTransactionRef and getUserAgentText.
     */
    protected abstract void logInfo(String message);

    /**
     * Implement this method to log errors.
     *
     * @param message message to describe failure
     * @param ex exception that caused failure
     */
    protected abstract void logError(String message, Throwable ex);

    /**
     * postData is the request body from PaymentRequest; methodCode is 0 and methodIdentifier null
     * when no single method is selected.
     */
    protected abstract void loadUrl(String url, byte[] postData, int methodCode, String methodIdentifier);

    protected abstract void displayMessage(String message);

    protected abstract void displayError(String message);

    /**
     * The flag is true when the step can be retried through retry(), and false for errors in
     * finishProcess.
     */
    protected abstract void onNetworkError(boolean retry);

    /**
     * Receives a gateway payment URL for external-web methods; the callback scheme must bring the
     * user back to the app.
     */
    protected abstract void openExternalUrl(String url);

    protected abstract void showProgress(boolean visible);

    protected abstract void onPayPalSessionCreated(String payPalSession);

    protected abstract String getUserAgentText();

    protected abstract String getTransactionRef();

    /**
     * Passed to the PaymentUrlClient together with isTestingEnabled when the client is created in
     * startProcess.
     */
    protected abstract Map<String, String> getRequestHeaders();

    protected abstract boolean isTestingEnabled();

    /**
     * Called on every path into COMPLETED, ERROR or CANCELED, before listeners are told.
     */
    protected abstract void onTransactionDone();

    protected abstract void refresh();

    /**
     * Called only from cancel() while a page load is pending; its exceptions are logged and
     * swallowed.
     */
    protected abstract void cancelWebRequest();

    /**
     * Runs on cancel, on error and before a method switch, to reset the platform's web state.
     */
    protected abstract void clearState();

    protected abstract String getUserAgent();

    /**
     * Runs during construction, so it must not rely on subclass fields.
     */
    protected abstract String getInstallationId();

    /**
     * Decides whether methods flagged for the external web process are opened in a browser or
     * posted in the web view.
     */
    protected abstract boolean isExternalWebProcessSupported();
}
