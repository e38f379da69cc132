/*
 * Stand-in for the card-entry widgets (com.devmarvel.creditcardentry, not served by the registries
 * here): text fields for a card number (card type from the leading digits, Luhn check), expiry date
 * and security code, reporting to a delegate. Only what the app calls.
 */
package com.devmarvel.creditcardentry.fields;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * The expiry date as MM/YY; a complete date with a month from 01 to 12 is reported valid.
 */
public class ExpDateText extends CreditEntryFieldBase {

    public ExpDateText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_DATETIME);
    }

    public ExpDateText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_DATETIME);
    }

    public ExpDateText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_DATETIME);
    }

    @Override
    public void formatAndSetText(String text) {
        if (text.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
            delegate.onExpirationDateValid(text);
        } else if (text.length() >= 5) {
            delegate.onBadInput(this);
        }
    }

    @Override
    public String helperText() {
        return "MM/YY";
    }
}
