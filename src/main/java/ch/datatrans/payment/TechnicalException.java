package ch.datatrans.payment;

/**
 * The payment could not be carried out for a technical reason (bad address, unreadable answer).
 */
public class TechnicalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TechnicalException(String message) {
        super(message);
    }

    public TechnicalException(String message, Throwable cause) {
        super(message, cause);
    }
}
