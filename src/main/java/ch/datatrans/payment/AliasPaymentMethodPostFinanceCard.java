package ch.datatrans.payment;

/**
 * A registered PostFinance card: the alias with the masked number and the expiry date.
 */
public class AliasPaymentMethodPostFinanceCard extends AliasPaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String maskedCardNumber;
    private final int expiryDateMonth;
    private final int expiryDateYear;

    public AliasPaymentMethodPostFinanceCard(String alias, String maskedCardNumber, int expiryDateMonth,
            int expiryDateYear) {
        super(PaymentMethodType.PFCARD, alias);
        this.maskedCardNumber = maskedCardNumber;
        this.expiryDateMonth = expiryDateMonth;
        this.expiryDateYear = expiryDateYear;
    }
}
