/*
 * Splits payment methods into credit cards and other cards, the group each MyPaymentMethod
 * constant carries.
 */
package ch.glue.fagime.model.ticketing;

public enum MyCardType {
    CREDIT_CARD,
    OTHER_CARD
}
