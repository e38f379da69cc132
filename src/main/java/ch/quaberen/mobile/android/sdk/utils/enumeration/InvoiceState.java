/*
 * Gson maps invoice codes to three states; CHARGED accepts five codes, and OPEN also accepts the
 * string "null".
 */
package ch.quaberen.mobile.android.sdk.utils.enumeration;

import com.google.gson.annotations.SerializedName;

public enum InvoiceState {
    @SerializedName(value = "0", alternate = "null")
    OPEN,
    @SerializedName(value = "5")
    ERRONEOUS,
    @SerializedName(value = "1", alternate = {"2", "3", "4", "6"})
    CHARGED,
}
