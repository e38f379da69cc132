package ch.datatrans.payment;

import java.util.Map;

/**
 * Receives the outcome of a web callback: success, error or cancel.
 */
public interface PaymentEventSink {

    void onCancel();

    void onError(Exception ex, Map<String, String> parameters, String transactionId);

    void onSuccess(String transactionId, String paymentMethodId, String alias, String maskedCardNumber,
            Integer expiryMonth, Integer expiryYear, String cardHolder, Map<String, String> parameters);
}
