package ch.datatrans.payment;

/**
 * A registered ELV (direct debit) account, known by its alias alone.
 */
public class AliasPaymentMethodELV extends AliasPaymentMethod {

    private static final long serialVersionUID = 1L;

    public AliasPaymentMethodELV(String alias) {
        super(PaymentMethodType.ELV, alias);
    }
}
