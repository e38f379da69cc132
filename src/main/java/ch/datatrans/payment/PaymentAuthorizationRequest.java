/*
 * Holds what the authorization of an already confirmed transaction needs: the transaction id kept
 * by ServiceRequest, the merchant, the order and whether the authorization is settled at once.
 */
package ch.datatrans.payment;

/**
 * Authorizes a transaction that the user has confirmed on the payment pages.
 */
public class PaymentAuthorizationRequest extends ServiceRequest {

    private final String merchantId;
    private final String orderId;
    private final boolean autoSettlement;
    /**
     * Unlike the other fields it is not final, and getAmount boxes it into an Integer.
     */
    private int amount;

    public PaymentAuthorizationRequest(String transactionId, String merchantId, String orderId,
            boolean autoSettlement) {
        super(transactionId);
        this.merchantId = merchantId;
        this.orderId = orderId;
        this.autoSettlement = autoSettlement;
    }

    public String getMerchantId() {
        return merchantId;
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
