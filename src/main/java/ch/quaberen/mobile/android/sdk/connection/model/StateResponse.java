package ch.quaberen.mobile.android.sdk.connection.model;

/**
 * Answer of the state endpoint. The connection is "OK" when the server is reached without a
 * captive portal in between.
 */
public class StateResponse {

    private String connection;

    public String getConnection() {
        return connection;
    }
}
