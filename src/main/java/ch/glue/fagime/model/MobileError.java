package ch.glue.fagime.model;

/**
 * The "error" object of a mobile response. A code that is not one of the known error codes is kept
 * as null.
 */
public class MobileError {

    /**
     * The error codes the app reacts to.
     */
    public enum ErrorCode {
        PHONENUMBER_REGISTERED,
        PHONE_NOT_REGISTERED
    }

    private final ErrorCode code;
    private final String message;
    private final String title;

    public MobileError(String code, String message, String title) {
        this.code = toErrorCode(code);
        this.message = message;
        this.title = title;
    }

    private static ErrorCode toErrorCode(String code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.name().equals(code)) {
                return errorCode;
            }
        }
        return null;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
