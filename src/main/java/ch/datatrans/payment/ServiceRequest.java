package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * A request sent to the payment service for a transaction: its id and the merchant's properties.
 */
abstract class ServiceRequest {

    private final String transactionId;
    private Map<String, String> merchantProperties = new HashMap<String, String>();

    ServiceRequest(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Map<String, String> getMerchantProperties() {
        return merchantProperties;
    }

    public void setMerchantProperties(Map<String, String> merchantProperties) {
        this.merchantProperties = new HashMap<String, String>(merchantProperties);
    }
}
