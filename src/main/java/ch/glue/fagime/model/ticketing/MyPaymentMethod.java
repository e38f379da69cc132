/*
 * Enumerates the supported payment methods, linking each to the Datatrans library's
 * PaymentMethodType, a MyCardType group, a drawable resource and, for some, a credit card entry
 * CardType and the leading card digit. All values are fixed per constant and only read through
 * getters.
 */
package ch.glue.fagime.model.ticketing;

import ch.datatrans.payment.PaymentMethodType;
import ch.glue.fagime.R;

import com.devmarvel.creditcardentry.library.CardType;

public enum MyPaymentMethod {

    /**
     * Only VIS, ECA and AMX carry a CardType and a first digit (4, 5 and 3); the other eight give
     * null for both, so getMarvelCardType and getFirstDigit must be null-checked. Five constants
     * are CREDIT_CARD and six are OTHER_CARD.
     */
    VIS(PaymentMethodType.VISA, MyCardType.CREDIT_CARD, R.drawable.pay_visa, CardType.VISA, "4"),
    ECA(PaymentMethodType.MASTERCARD, MyCardType.CREDIT_CARD, R.drawable.pay_mastercard, CardType.MASTERCARD, "5"),
    AMX(PaymentMethodType.AMEX, MyCardType.CREDIT_CARD, R.drawable.pay_amex, CardType.AMEX, "3"),
    PFC(PaymentMethodType.PFCARD, MyCardType.OTHER_CARD, R.drawable.pay_postfinance, null, null),
    DIN(PaymentMethodType.DINERS, MyCardType.CREDIT_CARD, R.drawable.pay_dinersclub, null, null),
    MYO(PaymentMethodType.MYONE, MyCardType.CREDIT_CARD, R.drawable.pay_myone, null, null),
    ESY(PaymentMethodType.EASYPAY, MyCardType.OTHER_CARD, R.drawable.pay_easypay, null, null),
    PP(PaymentMethodType.PAYPAL, MyCardType.OTHER_CARD, R.drawable.pay_paypal, null, null),
    TWI(PaymentMethodType.TWINT, MyCardType.OTHER_CARD, R.drawable.pay_twint, null, null),
    REK(PaymentMethodType.REKA, MyCardType.OTHER_CARD, R.drawable.pay_reka, null, null),
    SAM(PaymentMethodType.SAMSUNG_PAY, MyCardType.OTHER_CARD, R.drawable.pay_samsungpay, null, null);

    private PaymentMethodType datatransPaymentMethodType;
    private int resourceId;
    private MyCardType myCardType;
    private CardType marvelCardType;
    private String firstDigit;

    /**
     * Arguments come in a different order from the field declarations, with the card group before
     * the resource id, so a new constant must follow this signature.
     */
    MyPaymentMethod(PaymentMethodType datatransPaymentMethodType, MyCardType myCardType, int resourceId, CardType marvelCardType, String firstDigit) {
        this.datatransPaymentMethodType = datatransPaymentMethodType;
        this.myCardType = myCardType;
        this.resourceId = resourceId;
        this.marvelCardType = marvelCardType;
        this.firstDigit = firstDigit;
    }

    /**
     * Returns the CardType for the MarvelCreditCardEntry. Sometimes a card type is only identifiable by entering the
     * card number which means we return null here.
     */
    public CardType getMarvelCardType() {
        return marvelCardType;
    }

    /**
     * Returns the MyCardType group, not the library CardType that getMarvelCardType gives.
     */
    public MyCardType getCardType() {
        return myCardType;
    }

    public PaymentMethodType getDatatransMethod() {
        return datatransPaymentMethodType;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * A one-character string rather than a number, and null for methods without a fixed prefix.
     */
    public String getFirstDigit() {
        return firstDigit;
    }
}
