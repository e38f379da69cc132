package ch.glue.fagime.util;

import android.text.Editable;
import android.text.TextWatcher;

import ch.glue.fagime.model.ticketing.MyPaymentMethod;

import com.devmarvel.creditcardentry.fields.CreditCardText;

/**
 * Checks of an entered card number: that it belongs to the chosen card type, and that it is a card number
 * at all (length and Luhn check digit).
 */
public final class CreditCardHelper {

    private CreditCardHelper() {
    }

    private static String digitsOf(CharSequence text) {
        return text.toString().replaceAll("[^0-9]", "");
    }

    /**
     * @return whether the number starts with the leading digit of the payment method; true for methods
     * without one
     */
    public static boolean isCorrectCardType(String cardNumber, MyPaymentMethod paymentMethod) {
        String firstDigit = paymentMethod.getFirstDigit();
        return firstDigit == null || digitsOf(cardNumber).startsWith(firstDigit);
    }

    /**
     * @return whether the field holds 12 to 19 digits whose last is the Luhn check digit of the others
     */
    public static boolean isValid(CreditCardText cardNumberField) {
        String digits = digitsOf(cardNumberField.getText());
        return digits.length() >= 12 && digits.length() <= 19 && CreditCardText.luhnValid(digits);
    }

    /**
     * Groups the digits of the card number by four, separated by spaces, as they are typed.
     */
    public static class FourDigitCardFormatWatcher implements TextWatcher {

        private boolean formatting;

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (formatting) {
                return;
            }
            String digits = digitsOf(editable);
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                if (i > 0 && i % 4 == 0) {
                    grouped.append(' ');
                }
                grouped.append(digits.charAt(i));
            }
            if (!grouped.toString().equals(editable.toString())) {
                formatting = true;
                editable.replace(0, editable.length(), grouped);
                formatting = false;
            }
        }
    }
}
