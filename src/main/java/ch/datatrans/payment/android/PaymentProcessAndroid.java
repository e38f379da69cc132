package ch.datatrans.payment.android;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentAuthorizationRequest;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentOptions;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.ProcessStateObserver;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a payment process and notifies registered state listeners.
 */
public final class PaymentProcessAndroid {
    // Encoded string constants, decoded when the class is loaded
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    private PaymentProcessDelegate delegate;
    private CopyOnWriteArrayList<IPaymentProcessStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private ProcessStateObserver stateRelay = new PaymentProcessStateRelay(this);

    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                case 2:
                    key = 123;
                    break;
                case 1:
                    key = 86;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 71;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * Instantiates a new Payment process instance for the specified PaymentAuthorizationRequest.
     *
     * @param request The authorization request to process
     */
    public PaymentProcessAndroid(DisplayContext displayContext, PaymentAuthorizationRequest request) throws IllegalArgumentException {
        delegate = new PaymentProcessDelegate(displayContext, request);
        delegate.setProcessObserver(stateRelay);
    }

    /**
     * Instantiates a new Payment process instance for the specified Payment.
     *
     * @param payment The payment which the user will authorize
     */
    public PaymentProcessAndroid(DisplayContext displayContext, Payment payment) throws IllegalArgumentException {
        delegate = new PaymentProcessDelegate(displayContext, payment, (Collection<PaymentMethod>) null);
        delegate.setProcessObserver(stateRelay);
    }

    /**
     * Instantiates a new Payment process instance for the provided Payment and PaymentMethod.
     *
     * @param payment The payment which the user will authorize
     * @param paymentMethod The payment method which should be used
     */
    public PaymentProcessAndroid(DisplayContext displayContext, Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
        delegate = new PaymentProcessDelegate(displayContext, payment, paymentMethod);
        delegate.setProcessObserver(stateRelay);
    }

    /**
     * Instantiates a new Payment process instance for the provided Payment and PaymentMethods.
     *
     * @param payment The payment which the user will authorize
     * @param paymentMethods The payment methods which should be used
     * @throws IllegalArgumentException If paymentMethods is null
     */
    public PaymentProcessAndroid(DisplayContext displayContext, Payment payment, Collection<PaymentMethod> paymentMethods) throws IllegalArgumentException {
        if (paymentMethods == null) throw new IllegalArgumentException(STRINGS[1]);
        if(paymentMethods.size() == 1){
            delegate = new PaymentProcessDelegate(displayContext, payment, paymentMethods.iterator().next());
        }else{
            delegate = new PaymentProcessDelegate(displayContext, payment, paymentMethods);
        }
        delegate.setProcessObserver(stateRelay);
    }

    /**
     * Instantiates a new Payment process instance for the specified AliasRequest.
     *
     * @param request The AliasRequest to process
     */
    public PaymentProcessAndroid(DisplayContext displayContext, AliasRequest request) throws IllegalArgumentException {
        delegate = new PaymentProcessDelegate(displayContext, request);
        delegate.setProcessObserver(stateRelay);
    }

    /**
     * Starts this PaymentProcessAndroid.
     */
    public void start() throws IllegalStateException {
        delegate.prepareStart();
        delegate.start();
    }

    /**
     * Cancels this PaymentProcessAndroid.
     */
    public void cancel() throws IllegalStateException {
        if (delegate.getState() == PaymentProcessState.IN_COMPLETION) {
            delegate.abortCompletion();
        } else {
            delegate.abort();
        }
    }

    /**
     * @return the state of the Payment Process
     */
    public PaymentProcessState getState() {
        return delegate.getState();
    }

    /**
     * Completes the payment process.
     */
    public void complete() throws IllegalStateException {
        delegate.complete();
    }

    /**
     * @return the exception that caused the error
     */
    public Exception getException() throws IllegalStateException {
        return delegate.getException();
    }

    /**
     * Enables or disables manual completion.
     *
     * @param flag whether manual completion is enabled
     */
    public void setManualCompletionEnabled(boolean flag) throws IllegalStateException {
        delegate.setManualCompletionEnabled(flag);
    }

    /**
     * @return the AliasPaymentMethod resulting out of the process
     */
    public AliasPaymentMethod getAliasPaymentMethod() throws IllegalStateException {
        return delegate.getAliasPaymentMethod();
    }

    /**
     * Populates the submitted map with the return fields of the process.
     *
     * @param parameters map to populate
     */
    public void insertReturnFields(Map<String, String> parameters) {
        String remoteValue = parameters.get(STRINGS[2]);

        Map<String, String> returnFields = delegate.getReturnFields();


        if (remoteValue != null) {
            if (!remoteValue.equals(returnFields.get(STRINGS[2])) && returnFields.containsKey(STRINGS[2])) {
                return;
            }

            parameters.putAll(returnFields);
        }
    }

    /**
     * Adds a state listener watching this PaymentProcess
     *
     * @param listener the state listener which implements the events
     * @throws IllegalArgumentException if the provided listener is null
     */
    public void addStateListener(IPaymentProcessStateListener listener) throws IllegalArgumentException {
        if (listener == null)
            throw new IllegalArgumentException(STRINGS[0]);

        stateListeners.add(listener);
    }

    /**
     * Removes a state listener from this PaymentProcess
     *
     * @param listener the state listener to remove
     */
    public void removeStateListener(IPaymentProcessStateListener listener) {
        stateListeners.remove(listener);
    }

    static CopyOnWriteArrayList<IPaymentProcessStateListener> getStateListeners(PaymentProcessAndroid process) {
        return process.stateListeners;
    }

    /**
     * Retrieves the used payment method.
     *
     * @return the PaymentMethodType of this process
     */
    public PaymentMethodType getPaymentMethodType() {
        return delegate.getPaymentMethodType();
    }

    /**
     * Retrieves the underlying transaction identifier
     *
     * @return transaction id for this transaction
     */
    public String getTransactionId() {
        return delegate.getTransactionId();
    }

    /**
     * Retrieves the payment options.
     *
     * @return the PaymentOptions
     */
    public PaymentOptions getPaymentOptions() {
        return delegate.getPaymentOptions();
    }

    /**
     * Enables or disables testing mode.
     *
     * @param enabled whether testing is enabled
     */
    public void setTestingEnabled(boolean enabled) {
        delegate.setTestingEnabled(enabled);
    }
}
