/*
 * Two fare kinds, each tied to a one-letter code that Gson reads and writes and that getFareString
 * returns for outgoing requests.
 */
package ch.quaberen.mobile.android.sdk.utils.enumeration;

import com.google.gson.annotations.SerializedName;

public enum Fare {
    @SerializedName("R")
    REDUCED("R"),
    @SerializedName("F")
    FULL("F");

    private String fareString;

    Fare(String fareString) {
        this.fareString = fareString;
    }

    public String getFareString() {
        return this.fareString;
    }
}
