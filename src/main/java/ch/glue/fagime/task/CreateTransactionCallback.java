/*
 * Receives the result of CreateTransactionTask. Success comes with the payment option, the alias
 * payment info and the created transaction; otherwise a generic error or rejected credentials is
 * reported.
 */
package ch.glue.fagime.task;

import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.PaymentOption;

public interface CreateTransactionCallback {

    void onCreateTransactionSuccess(final PaymentOption paymentOption, final DataTransAliasPaymentInfo dataTransAliasPaymentInfo,
                                    final MobileTicketTransaction mobileTicketTransaction);

    void onCreateTransactionError();

    /**
     * Called when the backend returns the INVALID_CREDENTIALS error code.
     */
    void onCreateTransactionInvalidUser();

}
