/*
 * Stand-in for the card-entry widgets (com.devmarvel.creditcardentry, not served by the registries
 * here): text fields for a card number (card type from the leading digits, Luhn check), expiry date
 * and security code, reporting to a delegate. Only what the app calls.
 */
package com.devmarvel.creditcardentry.fields;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import com.devmarvel.creditcardentry.library.CardType;

/**
 * The card number: its type follows the leading digits; a complete number is reported valid if its Luhn
 * check digit is right, else as bad input.
 */
public class CreditCardText extends CreditEntryFieldBase {

    private CardType type = CardType.INVALID;

    public CreditCardText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public CreditCardText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public CreditCardText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public CardType getType() {
        return type;
    }

    @Override
    public void formatAndSetText(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        CardType detected = CardType.forCardNumber(digits);
        if (detected != type) {
            type = detected;
            delegate.onCardTypeChange(type);
        }
        int length = type == CardType.AMEX ? 15 : 16;
        if (digits.length() >= length) {
            if (luhnValid(digits)) {
                delegate.onCreditCardNumberValid(digits);
            } else {
                delegate.onBadInput(this);
            }
        }
    }

    @Override
    public String helperText() {
        return "";
    }

    /** @return whether the last digit is the Luhn check digit of the others */
    public static boolean luhnValid(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return digits.length() > 0 && sum % 10 == 0;
    }
}
