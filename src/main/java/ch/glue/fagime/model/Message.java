/*
 * Carries up to four message texts, any of which may be null, and supports Java serialization and
 * Android parcels. The Parcel constructor and writeToParcel both use the order title, shortText,
 * longText, infoMessage. equals and hashCode cover all four fields, so messages work as keys in
 * hash-based sets.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A disruption or info message of a station, route, trip or connection. Two messages with the same
 * texts are equal, so sets of messages collected from several routes hold each text once.
 */
public class Message implements Serializable, Parcelable {

    /**
     * Declared explicitly, so the serialization stream id does not come from the computed default.
     */
    private static final long serialVersionUID = 0L;

    private String title;
    private String shortText;
    private String longText;
    private String infoMessage;

    public Message() {
    }

    /**
     * A message that has only a short text, e.g. a local "no departures" notice.
     */
    public Message(String shortText) {
        // The other three fields stay null, which equals treats as matching other nulls.
        this.shortText = shortText;
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected Message(Parcel in) {
        title = in.readString();
        shortText = in.readString();
        longText = in.readString();
        infoMessage = in.readString();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;

        Message message = (Message) o;

        // Each field test counts two nulls as equal and a null against a non-null as different.
        // For example, new Message("A") equals another new Message("A") because the title, long
        // text and info message are null in both.
        if (title != null ? !title.equals(message.title) : message.title != null) return false;
        if (shortText != null ? !shortText.equals(message.shortText) : message.shortText != null) return false;
        if (longText != null ? !longText.equals(message.longText) : message.longText != null) return false;
        // This is the same null-aware test in negated form, used for the last field.
        return !(infoMessage != null ? !infoMessage.equals(message.infoMessage) : message.infoMessage != null);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields with the factor 31, with null counting as 0, so equal
        // messages get equal hashes as a HashSet requires.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (shortText != null ? shortText.hashCode() : 0);
        result = 31 * result + (longText != null ? longText.hashCode() : 0);
        result = 31 * result + (infoMessage != null ? infoMessage.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor.
        dest.writeString(title);
        dest.writeString(shortText);
        dest.writeString(longText);
        dest.writeString(infoMessage);
    }
}
