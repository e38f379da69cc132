package ch.datatrans.payment;

/**
 * Authorizes a transaction that the user has confirmed on the payment pages.
 */
public class PaymentAuthorizationRequest extends ServiceRequest {

    private final String transactionRef;
    private final String orderId;
    private final boolean autoSettlement;
    private int amount;

    public PaymentAuthorizationRequest(String transactionId, String transactionRef, String orderId,
            boolean autoSettlement) {
        super(transactionId);
        this.transactionRef = transactionRef;
        this.orderId = orderId;
        this.autoSettlement = autoSettlement;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAutoSettlement() {
        return autoSettlement;
    }

    public Integer getAmount() {
        return amount;
    }
}
