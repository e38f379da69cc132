package ch.datatrans.payment;

import java.io.Serializable;

/**
 * A payment method chosen for a payment: its type alone. Subclasses add what the method needs,
 * such as a registered alias.
 */
public class PaymentMethod implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    // Toggled by the network classes on their alternate code paths
    public static boolean alternatePathToggle;
    public static boolean flowSwitch;
    public static boolean flowFlag;

    private final PaymentMethodType type;

    public PaymentMethod(PaymentMethodType type) {
        this.type = type;
    }

    public PaymentMethodType getType() {
        return type;
    }

    @Override
    public PaymentMethod clone() {
        try {
            return (PaymentMethod) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
