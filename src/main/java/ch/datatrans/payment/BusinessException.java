package ch.datatrans.payment;

/**
 * The payment was refused: an error code of the payment service, the payment method concerned and the
 * transaction, if one was opened.
 */
public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private PaymentMethodType paymentMethodType;
    private String transactionId;

    public BusinessException(String message, int errorCode, PaymentMethodType paymentMethodType) {
        super(message);
        this.errorCode = errorCode;
        this.paymentMethodType = paymentMethodType;
    }

    BusinessException(String message, int errorCode, PaymentMethodType paymentMethodType, String transactionId) {
        this(message, errorCode, paymentMethodType);
        this.transactionId = transactionId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PaymentMethodType getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(PaymentMethodType paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
