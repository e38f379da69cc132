/*
 * Listener receiving the list of travel card responses from the SDK, or the error.
 */
package ch.glue.fagime.util.quaberen;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;

import java.util.List;

public interface QuaberenTravelCardsCallback {

    void onTravelCardsSuccess(List<AboResponse> travelCard);

    void onTravelCardsError(Throwable error);
}
