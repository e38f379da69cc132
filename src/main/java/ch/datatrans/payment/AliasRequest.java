package ch.datatrans.payment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A request to register a payment method for later payments (an alias), without paying.
 */
public class AliasRequest {

    private final String merchantId;
    private final String currencyCode;
    private final PaymentMethodCreditCard creditCard;
    private final Collection<PaymentMethod> paymentMethods;

    /**
     * Registers the given payment method on the payment service's pages.
     */
    public AliasRequest(String merchantId, String currencyCode, PaymentMethod paymentMethod) {
        this.merchantId = merchantId;
        this.currencyCode = currencyCode;
        this.creditCard = null;
        this.paymentMethods = new ArrayList<PaymentMethod>();
        this.paymentMethods.add(paymentMethod);
    }

    /**
     * Registers a credit card entered in the app.
     */
    public AliasRequest(String merchantId, String currencyCode, PaymentMethodCreditCard creditCard) {
        this.merchantId = merchantId;
        this.currencyCode = currencyCode;
        this.creditCard = creditCard;
        this.paymentMethods = null;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public PaymentMethodCreditCard getCreditCard() {
        return creditCard;
    }

    public Collection<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }
}
