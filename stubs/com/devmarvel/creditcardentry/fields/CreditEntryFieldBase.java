/*
 * Stand-in for the card-entry widgets (com.devmarvel.creditcardentry, not served by the registries
 * here): text fields for a card number (card type from the leading digits, Luhn check), expiry date
 * and security code, reporting to a delegate. Only what the app calls.
 */
package com.devmarvel.creditcardentry.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.devmarvel.creditcardentry.internal.CreditCardFieldDelegate;

/**
 * A card field: watches its own text and reports to the delegate; a click focuses it.
 */
public abstract class CreditEntryFieldBase extends EditText implements TextWatcher, View.OnClickListener {

    protected CreditCardFieldDelegate delegate;

    public CreditEntryFieldBase(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public CreditEntryFieldBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public CreditEntryFieldBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(this);
    }

    public void setDelegate(CreditCardFieldDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View view) {
        requestFocus();
        setSelection(getText().length());
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (delegate != null) {
            formatAndSetText(editable.toString());
        }
    }

    /** Checks the text and reports it to the delegate. */
    public abstract void formatAndSetText(String text);

    /** A hint for the field. */
    public abstract String helperText();
}
