package ch.quaberen.mobile.android.sdk.track.model;

/**
 * A server message about a journey: one of the codes in MessageCode and its text.
 */
public class Message {

    private int messageCode;
    private String message;

    public int getMessageCode() {
        return messageCode;
    }

    public String getMessage() {
        return message;
    }
}
