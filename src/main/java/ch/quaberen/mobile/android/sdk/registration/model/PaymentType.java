/*
 * Four payment categories, with capitalized names unlike PaymentMethodType.
 */
package ch.quaberen.mobile.android.sdk.registration.model;

public enum PaymentType {
    CreditCard,
    Postfinance,
    Twint,
    Reka
}
