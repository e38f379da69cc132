/*
 * Stand-in for the card-entry widgets (com.devmarvel.creditcardentry, not served by the registries
 * here): text fields for a card number (card type from the leading digits, Luhn check), expiry date
 * and security code, reporting to a delegate. Only what the app calls.
 */
package com.devmarvel.creditcardentry.library;

import java.util.regex.Pattern;

/**
 * Card networks, told apart by the leading digits of the number.
 */
public enum CardType {
    VISA("^4", 4),
    MASTERCARD("^(5[1-5]|2[2-7])", 3),
    AMEX("^3[47]", 4),
    DISCOVER("^6(011|5)", 3),
    INVALID("^$", 3);

    private final Pattern prefix;
    private final int securityCodeLength;

    CardType(String prefix, int securityCodeLength) {
        this.prefix = Pattern.compile(prefix);
        this.securityCodeLength = securityCodeLength;
    }

    public int getSecurityCodeLength() {
        return securityCodeLength;
    }

    /** @return the type of the card number (digits only), INVALID if none matches */
    public static CardType forCardNumber(String digits) {
        for (CardType type : values()) {
            if (type != INVALID && type.prefix.matcher(digits).find()) {
                return type;
            }
        }
        return INVALID;
    }
}
