/*
 * Gson-mapped card record that pairs an identifier with an integer date under the JSON keys shown;
 * the constructor starts the identifier as an empty string instead of null.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

class SwissPassMobileDataCard {

    @SerializedName("ausweisId")
    private String sNumber;

    @SerializedName("ausstellungsDatum")
    private int date;

    SwissPassMobileDataCard() {
        sNumber = "";
    }

    public String getSNumber() {
        return sNumber;
    }

    public void setSNumber(String sNumber) {
        this.sNumber = sNumber;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }
}
