/*
 * Receives the outcome of a Samsung Pay custom-sheet payment and passes it on to a
 * SamsungPayPaymentListener. Success forwards the payment credential, and failure logs and
 * forwards the error code. A card change sets the total on the sheet's amount box again and pushes
 * the sheet back through the same PaymentManager that started the payment.
 */
package ch.datatrans.payment.android;

import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

class SamsungPayTransactionListener implements PaymentManager.CustomSheetTransactionInfoListener {

	private static final String[] strings;

	final SamsungPayLauncher launcher;
	/**
	 * Amount in decimal form as computed by the launcher, applied again whenever the selected card
	 * changes.
	 */
	final double amount;
	/**
	 * Needed only to push the updated sheet back in onCardInfoUpdated.
	 */
	final PaymentManager manager;
	final SamsungPayPaymentListener listener;

	SamsungPayTransactionListener(SamsungPayLauncher launcher, double amount, PaymentManager pm, SamsungPayPaymentListener samsungPayPaymentListener) {
		this.launcher = launcher;
		this.amount = amount;
		this.manager = pm;
		this.listener = samsungPayPaymentListener;
	}

	@Override
	public void onSuccess(CustomSheetPaymentInfo response, String paymentCredential, Bundle extraPaymentData) {
		// payment successful, hand the payment credential to the listener
		listener.onSamsungPayProcessFinished(paymentCredential);
	}

	@Override
	public void onFailure(int errorCode, Bundle errorData) {
		Log.d(strings[1], strings[0] + errorCode);
		listener.onSamsungPayProcessAborted(errorCode);
	}

	@Override
	public void onCardInfoUpdated(CardInfo selectedCardInfo, CustomSheet customSheet) {
		// invoked when another card is selected; the amount on the sheet is
		// set again and the sheet updated.
		Log.d(strings[1], strings[4]);
		// The control is looked up by a fixed id and cast, so the sheet must hold an
		// AmountBoxControl under that id; any other control type makes the cast throw
		// ClassCastException.
		final AmountBoxControl amountBoxControl = (AmountBoxControl) customSheet.getSheetControl(strings[2]);
		amountBoxControl.setAmountTotal(amount, strings[3]);
		customSheet.updateControl(amountBoxControl);

		// The change only reaches the displayed sheet once it goes back through the manager.
		manager.updateSheet(customSheet);
	}

	static {
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	// XORs each character with a five-character rolling key
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			char key;
			switch (i % 5) {
				case 0:
					key = 'a';
					break;
				case 1:
					key = '`';
					break;
				case 2:
					key = 'P';
					break;
				case 3:
					key = 'm';
					break;
				default:
					key = 's';
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
