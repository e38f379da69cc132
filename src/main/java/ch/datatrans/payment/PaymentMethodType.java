package ch.datatrans.payment;

/**
 * The payment methods the payment process knows. Each has a short identifier, the code that
 * names the method in the payment pages and in the payment options of the app's backend, and a
 * display name.
 */
public enum PaymentMethodType {

    VISA("VIS", "Visa"),
    MASTERCARD("ECA", "Mastercard"),
    AMEX("AMX", "American Express"),
    DINERS("DIN", "Diners Club"),
    DISCOVER("DIS", "Discover"),
    MYONE("MYO", "MyOne"),
    PFCARD("PFC", "PostFinance Card"),
    EASYPAY("ESY", "Easypay"),
    PAYPAL("PP", "PayPal"),
    TWINT("TWI", "TWINT"),
    REKA("REK", "Reka"),
    SAMSUNG_PAY("SAM", "Samsung Pay"),
    GOOGLE_PAY("GPA", "Google Pay"),
    ELV("ELV", "ELV"),
    SWISSBILLING("SWB", "SwissBilling"),
    BYJUNO("BYJ", "Byjuno"),
    POWERPAY("PWP", "Powerpay"),
    SWISSPASS("SWP", "SwissPass");

    // When non-zero, the classes of this package take alternate code paths
    public static int flowFlag;

    private final String identifier;
    private final String name;

    PaymentMethodType(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * A number for the method: its position in this list, counted from 1.
     */
    public int getCode() {
        return ordinal() + 1;
    }

    /**
     * @param flag one of {@link PaymentMethodFlags}
     * @return whether the type has the flag: PayPal is paid on a page opened outside the app
     */
    public boolean hasFlag(int flag) {
        int flags = this == PAYPAL ? PaymentMethodFlags.EXTERNAL_WEB_PROCESS : 0;
        return (flags & flag) != 0;
    }

    /**
     * @return the type with this identifier, or null for an unknown or null identifier
     */
    public static PaymentMethodType fromIdentifier(String identifier) {
        for (PaymentMethodType type : values()) {
            if (type.identifier.equals(identifier)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same as {@link #fromIdentifier(String)}.
     */
    public static PaymentMethodType getPaymentMethodTypeByIdentifier(String identifier) {
        return fromIdentifier(identifier);
    }
}
