/*
 * Gson-mapped holder of six text fields, each read from the JSON key of the same name. All values
 * stay Strings exactly as received: birthday and gender are not parsed, and the card and customer
 * numbers keep any leading zeros. There are no setters, and a key missing from the JSON leaves its
 * field null.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

/**
 * Customer data of the security element, shown as text on the front and back of the card.
 */
class SwissPassMobileData {

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("birthday")
    private String birthday;

    @SerializedName("gender")
    private String gender;

    @SerializedName("baseCardNumber")
    private String baseCardNumber;

    @SerializedName("customerNumber")
    private String customerNumber;

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getBaseCardNumber() {
        return baseCardNumber;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }
}
