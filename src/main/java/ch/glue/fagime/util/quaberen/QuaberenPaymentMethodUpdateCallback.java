/*
 * Listener receiving the updated QuaberenUser after a payment method change, or the error.
 */
package ch.glue.fagime.util.quaberen;

import ch.glue.fagime.model.quaberen.QuaberenUser;

public interface QuaberenPaymentMethodUpdateCallback {

    void onQuaberenPaymentMethodUpdateSuccess(QuaberenUser quaberenUser);

    void onQuaberenPaymentMethodUpdateError(Throwable error);
}
