/*
 * Callback that receives a Throwable through its single onError method.
 */
package ch.quaberen.mobile.android.sdk.gps.subscriber;

public interface ErrorAction {

    void onError(Throwable error);
}
