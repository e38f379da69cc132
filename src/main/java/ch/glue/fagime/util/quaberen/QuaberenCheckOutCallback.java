/*
 * Check-out listener receiving either the SDK's checkout response or the failure.
 */
package ch.glue.fagime.util.quaberen;

import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;

public interface QuaberenCheckOutCallback {

    void onCheckOutSuccess(CheckoutResponse checkOutResponse);

    void onCheckOutError(Throwable error);
}
