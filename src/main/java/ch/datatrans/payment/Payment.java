package ch.datatrans.payment;

import java.io.Serializable;

/**
 * A payment to authorize: the merchant, the merchant's reference number of the order, the currency and the
 * amount in the currency's smallest unit (cents).
 */
public class Payment implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String merchantId;
    private final String referenceNumber;
    private final String currencyCode;
    private final int amount;
    private final String uniqueReference;

    /**
     * @param uniqueReference a reference that makes the payment unique on the merchant's side, or null
     */
    public Payment(String merchantId, String referenceNumber, String currencyCode, int amount, String uniqueReference) {
        this.merchantId = merchantId;
        this.referenceNumber = referenceNumber;
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.uniqueReference = uniqueReference;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String merchantId() {
        return merchantId;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getOrderId() {
        return referenceNumber;
    }

    public String orderNumber() {
        return referenceNumber;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrency() {
        return currencyCode;
    }

    public String currencyCode() {
        return currencyCode;
    }

    public int getAmount() {
        return amount;
    }

    public int amount() {
        return amount;
    }

    public String getUniqueReference() {
        return uniqueReference;
    }

    @Override
    public Payment clone() {
        try {
            return (Payment) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
