/*
 * Holds the customer's registration data in mutable fields, each with a plain getter and setter.
 * Nothing is checked, converted or defaulted on get or set, apart from the initial value of the
 * debit note mail flag.
 */
package ch.quaberen.mobile.android.sdk.registration.model;

/**
 * The customer's data as the app collects it for registration and updates.
 */
public class Customer {

    private String forename;
    private String surname;
    private String email;
    /**
     * A plain String, so no date format is enforced here.
     */
    private String birthdate;
    private String phone;
    private String phoneAlias;
    /**
     * Typed as PaymentMethodType here, while UserDetails holds the payment method as a String.
     */
    private PaymentMethodType paymentMethod;
    private String alias;
    private String nameOnCard;
    /**
     * The card expiry fields are boxed Integers so they can be null when not set. Unboxing a null
     * one into an int throws a NullPointerException.
     */
    private Integer expirationMonth;
    private Integer expirationYear;
    /**
     * A new Customer has this flag on unless it is set to false. Being primitive, it can never be
     * left unset.
     */
    private boolean debitNoteMailActive = true;
    private String ckm;
    /**
     * Boxed like the expiry fields, so it is null until set.
     */
    private Integer swissPassValidationPlz;

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneAlias() {
        return phoneAlias;
    }

    public void setPhoneAlias(String phoneAlias) {
        this.phoneAlias = phoneAlias;
    }

    public PaymentMethodType getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethodType paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(Integer expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(Integer expirationYear) {
        this.expirationYear = expirationYear;
    }

    public boolean isDebitNoteMailActive() {
        return debitNoteMailActive;
    }

    public void setDebitNoteMailActive(boolean debitNoteMailActive) {
        this.debitNoteMailActive = debitNoteMailActive;
    }

    public String getCkm() {
        return ckm;
    }

    public void setCkm(String ckm) {
        this.ckm = ckm;
    }

    public Integer getSwissPassValidationPlz() {
        return swissPassValidationPlz;
    }

    public void setSwissPassValidationPlz(Integer swissPassValidationPlz) {
        this.swissPassValidationPlz = swissPassValidationPlz;
    }
}
