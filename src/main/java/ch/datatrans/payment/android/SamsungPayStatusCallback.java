/*
 * Turns the Samsung Pay SDK's status reports into calls on a SamsungPayAvailabilityListener. Known
 * statuses and failures become unavailable reports, while status 2 hands over to the checker's
 * card information request. Log texts come from a two-entry table decoded in the static
 * initializer.
 */
package ch.datatrans.payment.android;

import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.StatusListener;

/**
 * Holds the checker and listener that the SDK status callbacks report to.
 */
class SamsungPayStatusCallback implements StatusListener {
	
    private static final String strings[];
	
	final SamsungPayAvailabilityChecker checker;
	final SamsungPayAvailabilityListener listener;

	SamsungPayStatusCallback(SamsungPayAvailabilityChecker checker, SamsungPayAvailabilityListener listener) {
		this.checker = checker;
		this.listener = listener;
	}

	@Override
	public void onSuccess(int status, Bundle bundle) {
		// With flowState 0, status 0 or 1 reports unavailability with that status, status 2
		// triggers the card info request, and any other status reports -1, so each case reports
		// once.
		int flowState = DisplayContext.flowState;
		switch (status) {
			case 0:
				listener.onSamsungPayUnavailable(0);
				if (flowState == 0) {
					return;
				}
				// falls through
			case 1:
				listener.onSamsungPayUnavailable(1);
				if (flowState == 0) {
					return;
				}
				// falls through
			case 2:
				SamsungPayAvailabilityChecker.dispatchCardInfoRequest(this.checker, SamsungPayAvailabilityChecker.getContext(this.checker), listener);
				if (flowState == 0) {
					return;
				}
				listener.onSamsungPayUnavailable(-1);
				break;
			default:
				listener.onSamsungPayUnavailable(-1);
		}
	}

	@Override
	public void onFail(int errorCode, Bundle bundle) {
		// The listener is notified first, then the code is logged at debug level with the table's
		// tag and prefix.
		listener.onSamsungPayUnavailable(errorCode);
		Log.d(strings[0], strings[1] + errorCode);
	}

    // decodes the string table
    static { 
        final String[] input = new String[2];

        // The first pass fills input[0] and moves slot to 1; the second fills input[1] and ends.
        // Characters are XORed with keys 36, 99, 116, 46, 119 by position modulo 5.
        int index0 = -1;
        int slot = 0;

        String current = "";
        while (true) {

            final char[] currentCharArray = current.toCharArray();

            // every entry is transformed at least once
            int offset = 0;
            do {

                final char currentChar = currentCharArray[offset];
                int currentMod = offset % 5;

                int constant;
                switch (currentMod) {
                    case 0: 
                        constant = 36;
                        break;

                    case 1: 
                        constant = 99;
                        break;

                    case 2: 
                        constant = 116;
                        break;

                    case 3: 
                        constant = 46;
                        break;

                    default:
                        constant = 119;
                        break;
                }

                char charToSet = ((char) (currentChar ^ constant));

                currentCharArray[offset] = charToSet;
                offset++;
            } while (offset < currentCharArray.length);

            String tempString = new String(currentCharArray);
            String currentString = tempString.intern();

            if (index0 != 0) {
                input[slot] = currentString;
                current = "";
                index0 = 0;
                slot = 1;
                continue;
            }
            input[slot] = currentString;
            break;
        }
        strings = input;
    }

}
