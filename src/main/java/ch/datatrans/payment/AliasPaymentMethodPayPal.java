package ch.datatrans.payment;

/**
 * A registered PayPal account: the alias and the account name PayPal reported.
 */
public class AliasPaymentMethodPayPal extends AliasPaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String payPalAccount;

    public AliasPaymentMethodPayPal(String alias, String payPalAccount) {
        super(PaymentMethodType.PAYPAL, alias);
        this.payPalAccount = payPalAccount;
    }
}
