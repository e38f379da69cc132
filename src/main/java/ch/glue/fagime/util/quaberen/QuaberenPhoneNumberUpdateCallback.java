/*
 * Listener receiving the updated QuaberenUser after a phone number change, or the error.
 */
package ch.glue.fagime.util.quaberen;

import ch.glue.fagime.model.quaberen.QuaberenUser;

public interface QuaberenPhoneNumberUpdateCallback {

    void onQuaberenPhoneNumberUpdateSuccess(QuaberenUser quaberenUser);

    void onQuaberenPhoneNumberUpdateError(Throwable error);
}
