package ch.datatrans.payment;

/**
 * A payment method registered before, paid with again by its alias.
 */
public class AliasPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String alias;

    public AliasPaymentMethod(PaymentMethodType type, String alias) {
        super(type);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
