package ch.datatrans.payment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What Samsung Pay is offered with: the card networks accepted and the merchant's name, and the Samsung Pay
 * service id of the merchant for production and for testing.
 */
public class SamsungPayConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<PaymentMethodType> supportedNetworks;
    private final String merchantName;
    private String serviceId;
    private String testServiceId;

    public SamsungPayConfig(List<PaymentMethodType> supportedNetworks, String merchantName) {
        this.supportedNetworks = new ArrayList<PaymentMethodType>(supportedNetworks);
        this.merchantName = merchantName;
    }

    public List<PaymentMethodType> getSupportedNetworks() {
        return supportedNetworks;
    }

    public String getMerchantName() {
        return merchantName;
    }

    /**
     * @param testing whether the test service id is wanted
     */
    public String getServiceId(boolean testing) {
        return testing ? testServiceId : serviceId;
    }
}
