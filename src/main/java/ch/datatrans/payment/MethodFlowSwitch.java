package ch.datatrans.payment;

/**
 * Maps each payment method type to its dedicated flow in {@link AbstractPaymentProcess}: 1 TWINT, 2 a status
 * query before the payment page (PayPal), 3 Samsung Pay, 4 Google Pay, 0 none (the payment page alone).
 */
final class MethodFlowSwitch {

    static final int[] TYPE_CASES = new int[PaymentMethodType.values().length];

    static {
        TYPE_CASES[PaymentMethodType.TWINT.ordinal()] = 1;
        TYPE_CASES[PaymentMethodType.PAYPAL.ordinal()] = 2;
        TYPE_CASES[PaymentMethodType.SAMSUNG_PAY.ordinal()] = 3;
        TYPE_CASES[PaymentMethodType.GOOGLE_PAY.ordinal()] = 4;
    }

    private MethodFlowSwitch() {
    }
}
