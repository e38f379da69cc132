package ch.datatrans.payment.android;

/**
 * Takes a wait indicator away, if there is one.
 */
final class IndicatorUtils {

    private IndicatorUtils() {
    }

    static void dismiss(NetworkIndicator indicator) {
        if (indicator != null) {
            indicator.hide();
        }
    }
}
