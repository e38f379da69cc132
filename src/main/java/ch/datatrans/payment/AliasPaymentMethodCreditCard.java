package ch.datatrans.payment;

/**
 * A registered credit card: the alias with the masked number, the expiry date and the holder.
 */
public class AliasPaymentMethodCreditCard extends AliasPaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String maskedCardNumber;
    private final int expiryDateMonth;
    private final int expiryDateYear;
    private final String cardHolder;

    /**
     * @param expiryDateMonth 1 to 12
     * @param expiryDateYear  four digits, e.g. 2030
     */
    public AliasPaymentMethodCreditCard(PaymentMethodType type, String alias, String maskedCardNumber,
            int expiryDateMonth, int expiryDateYear, String cardHolder) {
        super(type, alias);
        this.maskedCardNumber = maskedCardNumber;
        this.expiryDateMonth = expiryDateMonth;
        this.expiryDateYear = expiryDateYear;
        this.cardHolder = cardHolder;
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

    public String getCardHolder() {
        return cardHolder;
    }
}
