/*
 * Exception for cloud messaging failures that can carry an optional integer code besides the usual
 * message and cause; the code is kept as a nullable Integer so that "no code" stays distinct from
 * every real value.
 */
package ch.glue.fagime.fcm;

public class CloudMessagingException extends Exception {

    private Integer code;

    public CloudMessagingException() {
        super();
    }

    public CloudMessagingException(String message) {
        super(message);
    }

    public CloudMessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudMessagingException(Throwable cause) {
        super(cause);
    }

    public CloudMessagingException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CloudMessagingException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public CloudMessagingException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns Integer.MIN_VALUE when no code was set, so an explicitly set MIN_VALUE looks the
     * same here; isCodeValid tells the two apart.
     */
    public int getCode() {
        if (code != null) {
            return code;
        } else {
            return Integer.MIN_VALUE;
        }
    }

    public boolean isCodeValid() {
        return code != null;
    }
}
