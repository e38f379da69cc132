/*
 * Starts a Samsung Pay in-app payment with a custom sheet built from a Payment and a
 * SamsungPayConfig. startPayment converts the amount, builds the sheet and the payment info,
 * creates a PaymentManager with partner info and starts the payment. It hands over a
 * SamsungPayTransactionListener, which keeps the amount and the manager for later sheet updates
 * and relays the outcome to the caller's listener.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.os.Bundle;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.SamsungPayConfig;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.ArrayList;
import java.util.List;

class SamsungPayLauncher {

	private static final String amountControlId;
	private static final String[] strings;

	private Context context;
	private String partnerId;

	SamsungPayLauncher(Context context, String partnerId) {
		this.context = context;
		this.partnerId = partnerId;
	}

	/**
	 * Start an in-app payment
	 */
	void startPayment(final SamsungPayPaymentListener samsungPayPaymentListener, final Payment payment, final SamsungPayConfig samsungPayConfig) {
		// The integer amount is divided by 100 as a double, so 1250 becomes 12.5. This same value
		// is shown on the sheet and is reused when the selected card changes.
		final double amount = payment.amount() / 100.0;
		final CustomSheetPaymentInfo paymentInfo = buildPaymentInfo(payment, amount, samsungPayConfig);

		// A new PaymentManager is built on each call and passed to the transaction listener, which
		// updates the sheet through it.
		final PaymentManager pm = new PaymentManager(context, createPartnerInfo());
		pm.startInAppPayWithCustomSheet(paymentInfo, new SamsungPayTransactionListener(this, amount, pm, samsungPayPaymentListener));
	}

	private PartnerInfo createPartnerInfo() {
		Bundle bundle = new Bundle();
		// The partner info carries the in-app payment service type under a fixed key.
		bundle.putString(strings[1], SpaySdk.ServiceType.INAPP_PAYMENT.toString());

		return new PartnerInfo(partnerId, bundle);
	}

	private CustomSheetPaymentInfo buildPaymentInfo(Payment payment, double amount, SamsungPayConfig samsungPayConfig) {
		final CustomSheet sheet = new CustomSheet();
		// The amount box is the only control added to the sheet.
		sheet.addControl(createAmountBox(amount, payment.currencyCode()));

		// The sheet uses the 3DS protocol, hides the address, asks for the cardholder name and
		// disables recurring payments. The allowed brands come from the config's networks.
		return new CustomSheetPaymentInfo.Builder()
				.setMerchantName(samsungPayConfig.getMerchantName())
				.setMerchantId(payment.merchantId())
				.setOrderNumber(payment.orderNumber())
				.setPaymentProtocol(CustomSheetPaymentInfo.PaymentProtocol.PROTOCOL_3DS)
				.setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW)
				.setAllowedCardBrands(toBrands(samsungPayConfig.getSupportedNetworks()))
				.setCardHolderNameEnabled(true)
				.setRecurringEnabled(false)
				.setCustomSheet(sheet)
				.build();
	}

	private AmountBoxControl createAmountBox(double amount, String currencyCode) {
		AmountBoxControl amountBox = new AmountBoxControl(amountControlId, currencyCode);
		amountBox.setAmountTotal(amount, strings[0]);

		return amountBox;
	}

	/**
	 * Maps each network to a Samsung Pay brand in list order, and an empty list gives an empty
	 * result. Any type other than the four card networks throws IllegalArgumentException naming
	 * that type, so one unsupported entry aborts the whole start.
	 */
	static ArrayList<SpaySdk.Brand> toBrands(List<PaymentMethodType> supportedNetworks) {
		ArrayList<SpaySdk.Brand> brands = new ArrayList<>();
		for (PaymentMethodType supportedNetwork : supportedNetworks) {
			switch (supportedNetwork) {
				case VISA:
					brands.add(SpaySdk.Brand.VISA);
					break;
				case MASTERCARD:
					brands.add(SpaySdk.Brand.MASTERCARD);
					break;
				case AMEX:
					brands.add(SpaySdk.Brand.AMERICANEXPRESS);
					break;
				case DISCOVER:
					brands.add(SpaySdk.Brand.DISCOVER);
					break;
				default:
					throw new IllegalArgumentException(strings[3] + supportedNetwork + strings[2]);
			}
		}

		return brands;
	}

	static {
		amountControlId = decode("");
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	// XORs each character with a five-character rolling key
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			char key;
			switch (i % 5) {
				case 0:
					key = 'x';
					break;
				case 1:
					key = '5';
					break;
				case 2:
					key = '?';
					break;
				case 3:
					key = 'p';
					break;
				default:
					key = '=';
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

}
