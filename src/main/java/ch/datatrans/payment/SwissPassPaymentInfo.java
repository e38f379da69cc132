package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * Additional order data for one payment method, written into the payment request.
 */
public class SwissPassPaymentInfo {

    private final Map<String, String> fields = new HashMap<String, String>();

    void writeTo(Map<String, String> params) {
        params.putAll(fields);
    }
}
