/*
 * Stand-in for the TWINT SDK's environment (ch.twint.payment.sdk, not served by the registries
 * here): a billing service. There is no TWINT app to hand a payment to: no address to open.
 */
package ch.twint.payment.sdk;

public final class TwintEnvironment {

    /** @return the address that opens the TWINT app for the merchant's payment: none here */
    public String appUri(String merchantName) {
        return null;
    }
}
