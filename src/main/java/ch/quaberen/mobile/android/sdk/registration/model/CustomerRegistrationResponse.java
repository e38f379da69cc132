package ch.quaberen.mobile.android.sdk.registration.model;

/**
 * Answer of the registration: the customer's id and secret, which authenticate later calls.
 */
public class CustomerRegistrationResponse {

    private String customerId;
    private String customerSecret;

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerSecret() {
        return customerSecret;
    }
}
