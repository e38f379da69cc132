/*
 * Holds what ApiMessages.directAuthorizationBody reads. The payment and the alias method are fixed
 * at construction. The CVV, PayPal session, payment info and request type can be set afterwards.
 */
package ch.datatrans.payment;

/**
 * Authorizes a payment with a registered alias, without the payment pages.
 */
class DirectAuthorizationRequest extends ServiceRequest {

    private final Payment payment;
    private final AliasPaymentMethod aliasMethod;
    /**
     * These optional fields stay null unless set, and a null field is left out of the encoded
     * body.
     */
    private String cvv;
    private String payPalSession;
    private String easypayPaymentInfo;
    private String requestType;

    /**
     * The transaction id is kept by the superclass, where the body builder reads it through
     * getTransactionId.
     */
    DirectAuthorizationRequest(String transactionId, Payment payment, AliasPaymentMethod aliasMethod) {
        super(transactionId);
        this.payment = payment;
        this.aliasMethod = aliasMethod;
    }

    Payment getPayment() {
        return payment;
    }

    AliasPaymentMethod getAliasMethod() {
        return aliasMethod;
    }

    String getCvv() {
        return cvv;
    }

    void setCvv(String cvv) {
        this.cvv = cvv;
    }

    String getPayPalSession() {
        return payPalSession;
    }

    void setPayPalSession(String payPalSession) {
        this.payPalSession = payPalSession;
    }

    String getEasypayPaymentInfo() {
        return easypayPaymentInfo;
    }

    void setEasypayPaymentInfo(String easypayPaymentInfo) {
        this.easypayPaymentInfo = easypayPaymentInfo;
    }

    String getRequestType() {
        return requestType;
    }

    void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
