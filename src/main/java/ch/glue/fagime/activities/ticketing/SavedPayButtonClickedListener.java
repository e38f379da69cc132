package ch.glue.fagime.activities.ticketing;

import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;

/**
 * Listener for clicks on the pay button of a saved payment method.
 */
public interface SavedPayButtonClickedListener {
    /**
     * Receives the saved alias whose pay button was tapped.
     */
    void onPayButtonClicked(DataTransAliasPaymentInfo methodInfo);
}
