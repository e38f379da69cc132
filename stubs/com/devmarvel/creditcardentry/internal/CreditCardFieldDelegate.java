/*
 * Stand-in for the card-entry widgets (com.devmarvel.creditcardentry, not served by the registries
 * here): text fields for a card number (card type from the leading digits, Luhn check), expiry date
 * and security code, reporting to a delegate. Only what the app calls.
 */
package com.devmarvel.creditcardentry.internal;

import android.widget.EditText;

import com.devmarvel.creditcardentry.fields.CreditEntryFieldBase;
import com.devmarvel.creditcardentry.library.CardType;

/**
 * Told by the card fields about the input.
 */
public interface CreditCardFieldDelegate {

    void onCardTypeChange(CardType type);

    void onCreditCardNumberValid(String number);

    void onExpirationDateValid(String date);

    void onSecurityCodeValid(String code);

    void onZipCodeValid();

    void onBadInput(EditText field);

    void focusOnField(CreditEntryFieldBase field, String initialValue);

    void focusOnPreviousField(CreditEntryFieldBase field);
}
