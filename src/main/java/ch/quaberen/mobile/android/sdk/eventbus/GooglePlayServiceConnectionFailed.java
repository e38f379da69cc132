/*
 * Event wrapping the ConnectionResult of a failed Google Play services connection, so receivers
 * can inspect its error; the result is required non-null and never changes after construction.
 */
package ch.quaberen.mobile.android.sdk.eventbus;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

public class GooglePlayServiceConnectionFailed {

    private final ConnectionResult connectionResult;

    public GooglePlayServiceConnectionFailed(@NonNull ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }
}
