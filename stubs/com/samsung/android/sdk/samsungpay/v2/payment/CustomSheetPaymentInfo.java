/*
 * Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2, not served by the
 * registries here): a billing service. Samsung Pay is not supported on this host: the status is
 * "not supported", card lists and payment sheets fail.
 */
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.ArrayList;
import java.util.List;

public class CustomSheetPaymentInfo {

    public enum PaymentProtocol {
        PROTOCOL_3DS
    }

    public enum AddressInPaymentSheet {
        DO_NOT_SHOW
    }

    private String merchantName;
    private String merchantId;
    private String orderNumber;
    private PaymentProtocol paymentProtocol;
    private AddressInPaymentSheet addressInPaymentSheet;
    private List<SpaySdk.Brand> allowedCardBrands = new ArrayList<>();
    private boolean cardHolderNameEnabled;
    private boolean recurringEnabled;
    private CustomSheet customSheet;

    public CustomSheet getCustomSheet() {
        return customSheet;
    }

    public static class Builder {

        private final CustomSheetPaymentInfo info = new CustomSheetPaymentInfo();

        public Builder setMerchantName(String merchantName) {
            info.merchantName = merchantName;
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            info.merchantId = merchantId;
            return this;
        }

        public Builder setOrderNumber(String orderNumber) {
            info.orderNumber = orderNumber;
            return this;
        }

        public Builder setPaymentProtocol(PaymentProtocol protocol) {
            info.paymentProtocol = protocol;
            return this;
        }

        public Builder setAddressInPaymentSheet(AddressInPaymentSheet address) {
            info.addressInPaymentSheet = address;
            return this;
        }

        public Builder setAllowedCardBrands(List<SpaySdk.Brand> brands) {
            info.allowedCardBrands = new ArrayList<>(brands);
            return this;
        }

        public Builder setCardHolderNameEnabled(boolean enabled) {
            info.cardHolderNameEnabled = enabled;
            return this;
        }

        public Builder setRecurringEnabled(boolean enabled) {
            info.recurringEnabled = enabled;
            return this;
        }

        public Builder setCustomSheet(CustomSheet sheet) {
            info.customSheet = sheet;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return info;
        }
    }
}
