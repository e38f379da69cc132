/*
 * Gson maps the JSON key "myDio" into the single field, which stays null when the key is absent.
 */
package ch.quaberen.mobile.android.sdk.bonus.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BonusResponse implements Serializable {


    @SerializedName("myDio")
    private MyDioData myDioData;

    public MyDioData getMyDioData() {
        return myDioData;
    }
}
