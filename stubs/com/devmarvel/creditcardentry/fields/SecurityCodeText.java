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
 * The security code: as many digits as the card type has (four for AMEX, else three) are reported valid.
 */
public class SecurityCodeText extends CreditEntryFieldBase {

    private CardType type;

    public SecurityCodeText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public SecurityCodeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public SecurityCodeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /** @param type the card's type, or null if not known (three digits then) */
    public void setType(CardType type) {
        this.type = type;
    }

    @Override
    public void formatAndSetText(String text) {
        int length = type == null ? 3 : type.getSecurityCodeLength();
        if (text.matches("[0-9]{" + length + "}")) {
            delegate.onSecurityCodeValid(text);
        } else if (text.length() > length) {
            delegate.onBadInput(this);
        }
    }

    @Override
    public String helperText() {
        return "";
    }
}
