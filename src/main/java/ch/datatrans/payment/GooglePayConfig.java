/*
 * Serializable settings for offering Google Pay: the accepted card networks and the merchant's
 * name.
 */
package ch.datatrans.payment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What Google Pay is offered with: the card networks accepted and the merchant's name.
 */
public class GooglePayConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as ArrayList, which is serializable, and filled with a copy, so later changes to
     * the caller's list do not reach it; the getter returns this internal list itself.
     */
    private final ArrayList<PaymentMethodType> supportedNetworks;
    private final String merchantName;

    public GooglePayConfig(List<PaymentMethodType> supportedNetworks, String merchantName) {
        this.supportedNetworks = new ArrayList<PaymentMethodType>(supportedNetworks);
        this.merchantName = merchantName;
    }

    public List<PaymentMethodType> getSupportedNetworks() {
        return supportedNetworks;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
