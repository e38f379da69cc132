/*
 * Receives the result of CompleteTransactionTask, which calls only the success method.
 */
package ch.glue.fagime.task;

import ch.glue.fagime.model.ticketing.UsersMobileTickets;

public interface CompleteTransactionCallback {

    void onCompleteTransactionSuccess(UsersMobileTickets usersMobileTickets);
    void onCompleteTransactionError();

}
