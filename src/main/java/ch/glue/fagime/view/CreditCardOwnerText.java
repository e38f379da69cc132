/*
 * Plain-text entry field on CreditEntryFieldBase whose helper text, text-change and formatting
 * hooks are overridden with empty ones: it shows no helper text, does nothing on text changes and
 * applies no formatting.
 */
package ch.glue.fagime.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import com.devmarvel.creditcardentry.fields.CreditEntryFieldBase;

public class CreditCardOwnerText extends CreditEntryFieldBase {


    public CreditCardOwnerText(final Context context) {
        super(context);
        init();
    }

    public CreditCardOwnerText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditCardOwnerText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor: plain text input, left aligned and vertically centred.
     */
    public void init() {
        setInputType(InputType.TYPE_CLASS_TEXT);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    @Override
    public String helperText() {
        return "";
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Empty body, so a call leaves the current text unchanged.
     */
    @Override
    public void formatAndSetText(final String text) {
    }
}
