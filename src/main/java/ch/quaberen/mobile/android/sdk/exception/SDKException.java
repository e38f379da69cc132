package ch.quaberen.mobile.android.sdk.exception;

/**
 * Class to notify SDKClients about occurred errors.
 */
public class SDKException extends Exception {

    private final SDKError sdkError;

    /**
     * No message is passed to Exception, so getMessage() returns null; details are in the
     * SDKError.
     */
    public SDKException(SDKError sdkError) {
        this.sdkError = sdkError;
    }

    public SDKError getSDKError() {
        return sdkError;
    }
}
