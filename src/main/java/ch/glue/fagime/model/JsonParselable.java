package ch.glue.fagime.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backend answer that reads itself from the "response" object of a mobile response. See
 * JsonHelper.readMobileResponse.
 */
public interface JsonParselable {

    JsonParselable parseJson(JSONObject jsonObject) throws JSONException;
}
