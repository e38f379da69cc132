/*
 * Holds the customer's data with private fields and getters only, so nothing in this class changes
 * them after construction.
 */
package ch.quaberen.mobile.android.sdk.registration.model;

/**
 * The customer's data as the server holds it.
 */
public class UserDetails {

    private String forename;
    private String surname;
    private String email;
    private String birthdate;
    private String phone;
    /**
     * A plain String here, unlike Customer's PaymentMethodType.
     */
    private String paymentMethod;
    private String ckm;

    public String getForename() {
        return forename;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getPhone() {
        return phone;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getCkm() {
        return ckm;
    }
}
