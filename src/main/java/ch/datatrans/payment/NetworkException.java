package ch.datatrans.payment;

/**
 * The payment service could not be reached. The texts shown for it come from the platform layer.
 */
public class NetworkException extends TechnicalException {

    private static final long serialVersionUID = 1L;

    private static String errorTitle;
    private static String errorMessage;
    private static String errorAction;

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Sets the title, message and action label shown for a network error.
     */
    public static void setErrorTexts(String title, String message, String action) {
        errorTitle = title;
        errorMessage = message;
        errorAction = action;
    }

    static String getErrorTitle() {
        return errorTitle;
    }

    static String getErrorMessage() {
        return errorMessage;
    }

    static String getErrorAction() {
        return errorAction;
    }
}
