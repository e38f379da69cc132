/*
 * Holds the optional settings of a payment process as a mutable bean. They cover flags for
 * recurring use, settlement, shipping details and certificate pinning, the app's callback scheme,
 * Easypay texts, and data for single methods: customer, billing, Google Pay, Samsung Pay and
 * TWINT. Unset references stay null and unset flags stay false. PaymentProcess.prepareStart writes
 * the certificate pinning flag from its platform hook before a start.
 */
package ch.datatrans.payment;

import ch.twint.payment.sdk.TwintEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional settings of a payment process.
 */
public class PaymentOptions {

    /**
     * Created once and never replaced, so it is never null and callers fill it in place through
     * getMerchantProperties.
     */
    private final Map<String, String> merchantProperties = new HashMap<String, String>();
    private boolean recurringPayment;
    private boolean autoSettlement;
    private boolean authorizationSkipped;
    private boolean displayShippingDetails;
    /**
     * Set by PaymentProcess.prepareStart from the platform's isCertificatePinned, so a value set
     * earlier is replaced at that point.
     */
    private boolean certificatePinning;
    private String appCallbackScheme;
    private String easypayTitle;
    private String easypayDescription;
    private String easypayPaymentInfo;
    /**
     * These objects stay null unless set, so readers must handle null.
     */
    private Customer customer;
    private SwissBillingPaymentInfo swissBillingPaymentInfo;
    private ByjunoPaymentInfo byjunoPaymentInfo;
    private SwissPassPaymentInfo swissPassPaymentInfo;
    private GooglePayConfig googlePayConfig;
    private SamsungPayConfig samsungPayConfig;
    private TwintEnvironment twintEnvironment;

    /**
     * Returns the live map, not a copy, so a caller's changes go straight into these options.
     */
    public Map<String, String> getMerchantProperties() {
        return merchantProperties;
    }

    public boolean isRecurringPayment() {
        return recurringPayment;
    }

    /**
     * @param recurringPayment whether the payment method is kept as an alias for later payments
     */
    public void setRecurringPayment(boolean recurringPayment) {
        this.recurringPayment = recurringPayment;
    }

    public boolean isAutoSettlement() {
        return autoSettlement;
    }

    public boolean isAuthorizationSkipped() {
        return authorizationSkipped;
    }

    public boolean isDisplayShippingDetails() {
        return displayShippingDetails;
    }

    public boolean isCertificatePinning() {
        return certificatePinning;
    }

    public void setCertificatePinning(boolean certificatePinning) {
        this.certificatePinning = certificatePinning;
    }

    public String getAppCallbackScheme() {
        return appCallbackScheme;
    }

    public String getEasypayTitle() {
        return easypayTitle;
    }

    public String getEasypayDescription() {
        return easypayDescription;
    }

    public String getEasypayPaymentInfo() {
        return easypayPaymentInfo;
    }

    public Customer getCustomer() {
        return customer;
    }

    public SwissBillingPaymentInfo getSwissBillingPaymentInfo() {
        return swissBillingPaymentInfo;
    }

    public ByjunoPaymentInfo getByjunoPaymentInfo() {
        return byjunoPaymentInfo;
    }

    public SwissPassPaymentInfo getSwissPassPaymentInfo() {
        return swissPassPaymentInfo;
    }

    public GooglePayConfig getGooglePayConfig() {
        return googlePayConfig;
    }

    public SamsungPayConfig getSamsungPayConfig() {
        return samsungPayConfig;
    }

    public void setSamsungPayConfig(SamsungPayConfig samsungPayConfig) {
        this.samsungPayConfig = samsungPayConfig;
    }

    public TwintEnvironment getTWINTEnvironment() {
        return twintEnvironment;
    }
}
