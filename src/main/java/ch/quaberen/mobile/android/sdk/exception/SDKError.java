/*
 * Pairs a numeric SDK error code with a readable description, either supplied by the caller or
 * looked up from the code, and is what SDKException carries. Known codes are the public Code
 * constants; their texts are the private Description constants, and setErrorDescription maps one
 * to the other.
 */
package ch.quaberen.mobile.android.sdk.exception;

/**
 * Represents sdk errors. Helper class to publish {@link SDKException}s.
 */
public class SDKError {

    private int errorCode;
    private String errorDescription;


    /**
     * The caller's text is kept as given, with no check that it matches the code.
     */
    public SDKError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /**
     * The description is derived from the code: 1004 gives "No track found for checkout", while an
     * unlisted code such as 1001 keeps its number but gets the unknown-error text.
     */
    public SDKError(int errorCode) {
        this.errorCode = errorCode;
        setErrorDescription(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    private void setErrorDescription(int errorCode) {

        switch (errorCode) {
            case Code.CUSTOMER_NOT_REGISTERED:
                errorDescription = Description.CUSTOMER_NOT_REGISTERED;
                break;
            case Code.NO_TRACKING_POINT_FOUND:
                errorDescription = Description.NO_TRACKING_POINT_FOUND;
                break;
            case Code.NO_TRACK_FOR_CHECKOUT:
                errorDescription = Description.NO_TRACK_FOR_CHECKOUT;
                break;
            case Code.MULTIPLE_CONCURRENT_CHECKINS:
                errorDescription = Description.MULTIPLE_CONCURRENT_CHECKINS;
                break;
            // Code 9999 has no case of its own and lands here together with every unlisted code.
            default:
                errorDescription = Description.UNKNOWN_SDK_ERROR;

        }

    }

    private class Description {
        private static final String CUSTOMER_NOT_REGISTERED = "The Customer is not yet registered";
        private static final String NO_TRACKING_POINT_FOUND = "Could not evaluate the current Geo-Location before checking";
        private static final String NO_TRACK_FOR_CHECKOUT = "No track found for checkout";
        private static final String MULTIPLE_CONCURRENT_CHECKINS = "A Call is made to checkin() on TrackService when another check-in is still in progress";
        private static final String UNKNOWN_SDK_ERROR = "Unknown error from sdk";
    }

    /**
     * These are compile-time int constants, which is what lets the switch above use them as case
     * labels.
     */
    public class Code {
        public static final int CUSTOMER_NOT_REGISTERED = 1000;
        public static final int NO_TRACKING_POINT_FOUND = 1002;
        public static final int NO_TRACK_FOR_CHECKOUT = 1004;
        public static final int MULTIPLE_CONCURRENT_CHECKINS = 2000;
        public static final int UNKNOWN_SDK_ERROR = 9999;
    }
}
