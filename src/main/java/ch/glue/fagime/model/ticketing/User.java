package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The ticketing user of this installation. UserHelper stores it serialized. A new user gets a
 * random registration id, which identifies the installation to the backend and keys the
 * encryption of the saved payment methods.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 0L;

    private String registrationId;
    private String email;
    private boolean registered;
    private boolean agbAccepted;

    private String phonenumber;
    /**
     * Set once a phone number has been stored; clearing the number later keeps it set.
     */
    private boolean phoneWasRegistered;

    private boolean receiptActive;
    private String receiptEmail;

    /**
     * The password that protects the saved payment methods; null when none is set.
     */
    private String password;
    private String salt;

    private ArrayList<DataTransAliasPaymentInfo> savedPaymentMethods = new ArrayList<>();
    private DataTransAliasPaymentInfo activePaymentAlias;

    /**
     * The backend knows the user by e-mail and registration id; a new user gets a random address
     * (registration compares it with the backend's answer), until a SwissPass sign-in sets the
     * account's.
     */
    public User() {
        registrationId = UUID.randomUUID().toString();
        email = UUID.randomUUID() + "@installation.invalid";
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isAgbAccepted() {
        return agbAccepted;
    }

    public void setAgbAccepted(boolean agbAccepted) {
        this.agbAccepted = agbAccepted;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
        if (phonenumber != null) {
            phoneWasRegistered = true;
        }
    }

    public boolean isPhoneWasRegistered() {
        return phoneWasRegistered;
    }

    public boolean isReceiptActive() {
        return receiptActive;
    }

    public void setReceiptActive(boolean receiptActive) {
        this.receiptActive = receiptActive;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    /**
     * For a forgotten password: drops the password together with the saved payment methods and
     * the active one, which the password protected.
     */
    public void resetPassword() {
        password = null;
        removeAllSavedPaymentMethods();
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * The list itself, so callers add and remove in place.
     */
    public ArrayList<DataTransAliasPaymentInfo> getSavedPaymentMethods() {
        return savedPaymentMethods;
    }

    public void removeAllSavedPaymentMethods() {
        savedPaymentMethods.clear();
        activePaymentAlias = null;
    }

    public DataTransAliasPaymentInfo getActivePaymentAlias() {
        return activePaymentAlias;
    }

    public void setActivePaymentAlias(DataTransAliasPaymentInfo activePaymentAlias) {
        this.activePaymentAlias = activePaymentAlias;
    }
}
