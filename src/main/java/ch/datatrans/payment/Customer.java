package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The customer's data that invoice-type payment methods need, written into the payment request.
 */
public class Customer {

    private final Map<String, String> fields = new HashMap<String, String>();
    private PaymentMethodType preparedFor;

    /**
     * Selects the payment method the data is written for.
     */
    void prepareFor(PaymentMethodType type) {
        this.preparedFor = type;
    }

    void writeTo(Map<String, String> params) {
        if (preparedFor != null) {
            params.putAll(fields);
        }
    }
}
