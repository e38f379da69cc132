package ch.datatrans.payment;

/**
 * A registered Reka card: the alias with the masked number and the expiry date. It has no card
 * holder.
 */
public class AliasPaymentMethodReka extends AliasPaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String maskedCardNumber;
    private final int expiryDateMonth;
    private final int expiryDateYear;

    public AliasPaymentMethodReka(String alias, String maskedCardNumber, int expiryDateMonth, int expiryDateYear) {
        super(PaymentMethodType.REKA, alias);
        this.maskedCardNumber = maskedCardNumber;
        this.expiryDateMonth = expiryDateMonth;
        this.expiryDateYear = expiryDateYear;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public int getExpiryDateMonth() {
        return expiryDateMonth;
    }

    public int getExpiryDateYear() {
        return expiryDateYear;
    }
}
