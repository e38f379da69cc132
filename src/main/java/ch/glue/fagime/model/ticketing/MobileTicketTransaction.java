/*
 * Holds the answer to a create transaction request, filled through setters: the values a payment
 * needs (transaction id, merchant, currency, price) plus TWINT token, order id and a flag for
 * showing the token. A failed request instead fills errorCode and errorMessage. Only some fields
 * have getters; the others can only be set in this class.
 */
package ch.glue.fagime.model.ticketing;

/**
 * The answer to a create transaction request: what the payment needs (merchant, transaction id,
 * currency and price in cents), or its error code and message.
 */
public class MobileTicketTransaction {

    /**
     * Fields the answer does not set keep their Java defaults: null for the strings, 0 for price,
     * false for showTwintToken.
     */
    private String transactionId;
    private String currency;
    private String merchantId;
    private String priceDescription;
    private String productId;
    /**
     * A whole number of cents, e.g. 420 stands for 4.20 in the given currency.
     */
    private int price;
    /**
     * Null when the answer does not say.
     */
    private Boolean testing;
    private String twintToken;
    private String twintOrderUUID;
    private boolean showTwintToken;

    /**
     * Filled when the backend answers with an error.
     */
    private String errorCode;
    private String errorMessage;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * In cents.
     */
    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public Boolean getTesting() {
        return testing;
    }

    /**
     * Takes a primitive, so once this is called getTesting no longer returns null.
     */
    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public void setTwintToken(String twintToken) {
        this.twintToken = twintToken;
    }

    public void setTwintOrderUUID(String twintOrderUUID) {
        this.twintOrderUUID = twintOrderUUID;
    }

    public void setShowTwintToken(boolean showTwintToken) {
        this.showTwintToken = showTwintToken;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
