package ch.quaberen.mobile.android.sdk.registration.model;

/**
 * The stored customer id (user name) and secret (password). The setters return this instance so
 * they can be chained.
 */
public class UserCredentials {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public UserCredentials setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserCredentials setPassword(String password) {
        this.password = password;
        return this;
    }
}
