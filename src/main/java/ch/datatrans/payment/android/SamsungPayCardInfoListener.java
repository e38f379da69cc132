/*
 * Turns the Samsung Pay card-info result into an availability answer. An SDK failure passes its
 * error code on unchanged. A result counts as available when any returned card's brand equals any
 * brand converted from the config's supported networks. A null list, an empty list or no match is
 * reported as unavailable with -1.
 */
package ch.datatrans.payment.android;

import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import java.util.List;

class SamsungPayCardInfoListener implements PaymentManager.CardInfoListener {
    final SamsungPayAvailabilityChecker checker;
    final SamsungPayAvailabilityListener listener;

    @Override
    public void onFailure(int errorCode, Bundle bundle) {
        listener.onSamsungPayUnavailable(errorCode);
    }

    @Override
    public void onResult(List<CardInfo> list) {

        // A null list skips matching and falls through to the -1 report.
        if (list != null) {
            // Available as soon as one card matches a supported network
            for (SpaySdk.Brand brand : SamsungPayLauncher.toBrands(SamsungPayAvailabilityChecker.getConfig(checker).getSupportedNetworks())) {

                for (int i = 0; i < list.size(); i++) {
                    CardInfo info = list.get(i);

                    // The call is made on the supported brand, so a card with a null brand simply
                    // does not match.
                    if (brand.equals(info.getBrand())) {
                        listener.onSamsungPayAvailable();
                        return;
                    }
                }
            }
        }

        // -1 is the code for null, empty or non-matching card lists, as distinct from SDK error
        // codes.
        listener.onSamsungPayUnavailable(-1);
    }

    SamsungPayCardInfoListener(SamsungPayAvailabilityChecker checker, SamsungPayAvailabilityListener listener) {
        this.checker = checker;
        this.listener = listener;
    }
}
