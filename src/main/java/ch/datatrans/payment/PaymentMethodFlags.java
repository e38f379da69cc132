package ch.datatrans.payment;

/**
 * Properties of a payment method type, tested with {@link PaymentMethodType#hasFlag(int)}.
 */
public final class PaymentMethodFlags {

    /** The method is paid on a page opened outside the app (browser, custom tab). */
    public static final int EXTERNAL_WEB_PROCESS = 1;

    private PaymentMethodFlags() {
    }
}
