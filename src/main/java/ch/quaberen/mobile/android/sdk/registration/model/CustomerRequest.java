/*
 * Mutable request body for the customer endpoints, holding personal, phone, card and SwissPass
 * fields. All fields are reference types, so each stays null until its setter runs.
 * CustomerService fills it through ModelMapper for register and update, or sets only ckm and
 * swissPassValidationPlz when linking a SwissPass card.
 */
package ch.quaberen.mobile.android.sdk.registration.model;

public class CustomerRequest {

    private String alias;
    /**
     * Boxed, so a card expiry that was never set stays null instead of becoming 0.
     */
    private Integer expM;
    private Integer expY;
    private String nameOnCard;
    private String paymentMethod;
    private String phone;
    private String phoneAlias;

    private String birthdate;
    private String channelId;
    /**
     * Boxed like expM. A request whose setter is never called, such as the SwissPass link request,
     * leaves it out, so the customer's stored setting stays.
     */
    private Boolean debitNoteMailActive;
    private String forename;
    private String surname;
    private String email;

    /**
     * Set together with swissPassValidationPlz by CustomerService.linkSwissPassCard, which leaves
     * every other field of the request null.
     */
    private String ckm;
    private Integer swissPassValidationPlz;

    /**
     * Returns the boxed value, which is null when the setter never ran; unboxing it straight into
     * a boolean would throw NullPointerException.
     */
    public Boolean isDebitNoteMailActive() {
        return debitNoteMailActive;
    }

    /**
     * Takes a primitive, so once called the field is true or false and can't be reset to null
     * through this setter.
     */
    public void setDebitNoteMailActive(boolean debitNoteMailActive) {
        this.debitNoteMailActive = debitNoteMailActive;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPhoneAlias() {
        return phoneAlias;
    }

    public void setPhoneAlias(String phoneAlias) {
        this.phoneAlias = phoneAlias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getExpM() {
        return expM;
    }

    public void setExpM(Integer expM) {
        this.expM = expM;
    }

    public Integer getExpY() {
        return expY;
    }

    public void setExpY(Integer expY) {
        this.expY = expY;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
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

    /**
     * linkSwissPassCard passes an int here, which is autoboxed, so that request always carries a
     * postcode value.
     */
    public void setSwissPassValidationPlz(Integer swissPassValidationPlz) {
        this.swissPassValidationPlz = swissPassValidationPlz;
    }
}
