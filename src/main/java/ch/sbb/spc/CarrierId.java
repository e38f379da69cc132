/*
 * Wraps a carrier id that Gson reads and writes under the JSON key carrierId; the empty
 * constructor leaves it null.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

final class CarrierId {
    @SerializedName("carrierId")
    private String carrierId;

    public CarrierId() {
    }

    public CarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public String getId() {
        return this.carrierId;
    }

    public void setId(String carrierId) {
        this.carrierId = carrierId;
    }
}
