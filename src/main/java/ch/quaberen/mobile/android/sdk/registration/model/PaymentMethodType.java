/*
 * Six payment method kinds, with constant names in lower camel case.
 */
package ch.quaberen.mobile.android.sdk.registration.model;

public enum PaymentMethodType {
    visa,
    masterCard,
    postFinance,
    americanExpress,
    twint,
    reka,
}
