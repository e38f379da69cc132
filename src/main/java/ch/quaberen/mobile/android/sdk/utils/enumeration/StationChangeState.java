/*
 * Gson reads and writes these as "0" for AUTOMATIC and "1" for MANUALLY.
 */
package ch.quaberen.mobile.android.sdk.utils.enumeration;

import com.google.gson.annotations.SerializedName;

public enum StationChangeState {
    @SerializedName("0")
    AUTOMATIC,
    @SerializedName("1")
    MANUALLY,
}
