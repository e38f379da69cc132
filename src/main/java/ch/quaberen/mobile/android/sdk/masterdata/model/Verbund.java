package ch.quaberen.mobile.android.sdk.masterdata.model;

/**
 * A fare network (Verbund) of the master data, identified by its id.
 */
public class Verbund {

    private int id;

    public int getId() {
        return id;
    }
}
