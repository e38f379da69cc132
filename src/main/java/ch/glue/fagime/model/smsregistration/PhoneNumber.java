/*
 * Holds a mobile number read from JSON. parseJson fills the field in place and returns the same
 * instance, so a call can be chained right after construction.
 */
package ch.glue.fagime.model.smsregistration;

import ch.glue.fagime.model.JsonParselable;

import org.json.JSONObject;

public class PhoneNumber implements JsonParselable {

    private String mobileNumber;

    public PhoneNumber() {
    }

    @Override
    public JsonParselable parseJson(JSONObject jsonObject) {
        // Without the key, the field keeps its earlier value, which is null on a new instance.
        if (jsonObject.has("mobileNumber")) {
            this.mobileNumber = jsonObject.optString("mobileNumber");
        }
        return this;
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }
}
