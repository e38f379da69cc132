/*
 * Checked exception carrying an optional numeric code beside the usual message and cause. The
 * constructors that take a code chain to the plain ones and then set it, and setCode can add it
 * later.
 */
package ch.glue.fagime.util.quaberen;

public class QuaberenException extends Exception {

    private Integer code;

    public QuaberenException() {
        super();
    }

    public QuaberenException(String message) {
        super(message);
    }

    public QuaberenException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuaberenException(Throwable cause) {
        super(cause);
    }

    public QuaberenException(String message, int code) {
        this(message);
        this.code = code;
    }

    public QuaberenException(Throwable cause, int code) {
        this(cause);
        this.code = code;
    }

    public QuaberenException(String message, Throwable cause, int code) {
        this(message, cause);
        this.code = code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Integer.MIN_VALUE stands for an unset code, so callers should check isCodeValid before
     * trusting the value.
     */
    public int getCode() {
        return code != null ? code : Integer.MIN_VALUE;
    }

    public boolean isCodeValid() {
        return code != null;
    }
}
