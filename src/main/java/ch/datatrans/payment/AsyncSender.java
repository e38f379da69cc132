package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a status of a payment to the payment service in the background, e.g. that the user cancelled it.
 * Failures are dropped: nobody waits for the answer.
 */
final class AsyncSender extends Thread {

    private final PaymentUrlClient client;
    private final Payment payment;
    private final String transactionId;
    private final Map<String, String> fields;

    AsyncSender(PaymentUrlClient client, Payment payment, String transactionId, Map<String, String> fields) {
        this.client = client;
        this.payment = payment;
        this.transactionId = transactionId;
        this.fields = new HashMap<String, String>(fields);
    }

    @Override
    public void run() {
        try {
            if (payment != null) {
                fields.put(ApiMessages.REFERENCE, payment.getReferenceNumber());
            }
            client.submitForm(transactionId, fields);
        } catch (Exception ex) {
            // nobody waits for the answer
        }
    }
}
