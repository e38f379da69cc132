package ch.datatrans.payment;

/**
 * A credit card entered by the user: number, expiry date, security code and holder. It is checked before a
 * process starts and registered for an alias.
 */
public class PaymentMethodCreditCard extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    private final String cardNumber;
    private final int expiryYear;
    private final int expiryMonth;
    private final Integer cvv;
    private final String cardHolder;

    /**
     * @param expiryYear  four digits, e.g. 2030
     * @param expiryMonth 1 to 12
     */
    public PaymentMethodCreditCard(PaymentMethodType type, String cardNumber, int expiryYear, int expiryMonth,
            Integer cvv, String cardHolder) {
        super(type);
        this.cardNumber = cardNumber == null ? null : cardNumber.replaceAll("[\\s-]", "");
        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
        this.cvv = cvv;
        this.cardHolder = cardHolder;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getStringCVV() {
        return cvv == null ? null : cvv.toString();
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    /**
     * Checks the number (digits only, 12 to 19 of them, Luhn check digit) and the expiry month.
     *
     * @throws IllegalArgumentException if the card is not valid
     */
    public void validate() throws IllegalArgumentException {
        if (cardNumber == null || !cardNumber.matches("[0-9]{12,19}") || !luhnValid(cardNumber)) {
            throw new IllegalArgumentException("card number");
        }
        if (expiryMonth < 1 || expiryMonth > 12) {
            throw new IllegalArgumentException("expiry month");
        }
    }

    static boolean luhnValid(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /**
     * The alias the payment service registered for this card, with the number masked but for its first six
     * and last four digits.
     */
    AliasPaymentMethodCreditCard toAliasPaymentMethod(PaymentResponse registration) {
        StringBuilder masked = new StringBuilder(cardNumber);
        for (int i = 6; i < cardNumber.length() - 4; i++) {
            masked.setCharAt(i, 'x');
        }
        return new AliasPaymentMethodCreditCard(getType(), registration.getAlias(), masked.toString(), expiryMonth,
                expiryYear, cardHolder == null ? "" : cardHolder);
    }
}
