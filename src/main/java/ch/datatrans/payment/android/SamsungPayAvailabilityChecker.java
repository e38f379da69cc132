/*
 * Checks Samsung Pay availability in up to two asynchronous steps. isSamsungPayAvailable queries
 * the Samsung Pay status and hands the outcome to a status callback. dispatchCardInfoRequest runs
 * the second step, asking PaymentManager for the user's cards and passing them to
 * SamsungPayCardInfoListener. Both SDK objects are built from the same partner info: the config's
 * service id for the testing flag, plus a bundle marking in-app payment. Static accessors expose
 * the config, the context and the card request to those callbacks.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.os.Bundle;

import ch.datatrans.payment.SamsungPayConfig;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

public class SamsungPayAvailabilityChecker {

    private final Context context;
    private final SamsungPayConfig config;
    private final boolean testingEnabled;

    public SamsungPayAvailabilityChecker(Context context, SamsungPayConfig config, boolean testingEnabled) {
        this.context = context;
        this.config = config;
        this.testingEnabled = testingEnabled;
    }

    public void isSamsungPayAvailable(final SamsungPayAvailabilityListener callback) {
        // A new SamsungPay instance and partner info are created on every call, and the result
        // goes only to the callback.
        new SamsungPay(context, buildPartnerInfo())
                .getSamsungPayStatus(new SamsungPayStatusCallback(this, callback));
    }

    private PartnerInfo buildPartnerInfo() {
        Bundle data = new Bundle();
        // The service type is stored as a string under the decoded key.
        data.putString(serviceTypeKey, SpaySdk.ServiceType.INAPP_PAYMENT.toString());
        // The testing flag selects which service id the config returns.
        return new PartnerInfo(config.getServiceId(testingEnabled), data);
    }

    // Encoded string constant, decoded when the class is loaded
    private static final String serviceTypeKey = decode("");

    /**
     * The XOR keys cycle every five characters by index, and the result is interned.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 122;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * The context parameter shadows the field, so the card request uses the context passed in, not
     * the stored one.
     */
    private void requestCardInfo(Context context, final SamsungPayAvailabilityListener callback) {
        new PaymentManager(context, buildPartnerInfo())
                .requestCardInfo(new Bundle(), new SamsungPayCardInfoListener(this, callback));
    }

    /**
     * Static accessors give package callbacks read access to private state without getters on the
     * public API.
     */
    static SamsungPayConfig getConfig(SamsungPayAvailabilityChecker checker) {
        return checker.config;
    }

    static void dispatchCardInfoRequest(SamsungPayAvailabilityChecker checker, Context context,
                                        SamsungPayAvailabilityListener callback) {
        checker.requestCardInfo(context, callback);
    }

    static Context getContext(SamsungPayAvailabilityChecker checker) {
        return checker.context;
    }
}
