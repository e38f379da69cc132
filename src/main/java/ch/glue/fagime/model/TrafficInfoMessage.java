/*
 * Holds one traffic-information message, made of a required id and four optional texts, and
 * carries it between Android components both as a Parcelable and through Java serialization.
 * Identity rests on the id alone, so two messages with the same id but different titles count as
 * equal in sets and maps. The parcel constructor and writeToParcel must handle the five strings in
 * the same order.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class TrafficInfoMessage implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string so the non-null contract holds even after the no-argument
	 * constructor.
	 */
	@NonNull
	private String id = "";
	@Nullable
	private String title;
	@Nullable
	private String longText;
	@Nullable
	private String shortText;
	@Nullable
	private String infoMessage;

	public TrafficInfoMessage() {
	}

	protected TrafficInfoMessage(final Parcel in) {
		final String idStr = in.readString();
		// A null written for the id is read back as null, so it is replaced by an empty string to
		// keep id non-null.
		this.id = idStr == null ? "" : idStr;
		this.title = in.readString();
		this.longText = in.readString();
		this.shortText = in.readString();
		this.infoMessage = in.readString();
	}

	/**
	 * Copies field by field; strings are immutable, so the copy shares no mutable state with the
	 * source.
	 */
	public TrafficInfoMessage(@NonNull final TrafficInfoMessage message) {
		this.id = message.id;
		this.title = message.title;
		this.longText = message.longText;
		this.shortText = message.shortText;
		this.infoMessage = message.infoMessage;
	}

	public TrafficInfoMessage(@NonNull final String id, @Nullable final String title, @Nullable final String longText, @Nullable final String shortText, @Nullable final String infoMessage) {
		this.id = id;
		this.title = title;
		this.longText = longText;
		this.shortText = shortText;
		this.infoMessage = infoMessage;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order here must match the parcel constructor: id, title, longText, shortText,
		// infoMessage.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.longText);
		dest.writeString(this.shortText);
		dest.writeString(this.infoMessage);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@NonNull
	public String getId() {
		return id;
	}

	public void setId(@NonNull final String id) {
		this.id = id;
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	public void setTitle(@Nullable final String title) {
		this.title = title;
	}

	@Nullable
	public String getLongText() {
		return longText;
	}

	public void setLongText(@Nullable final String longText) {
		this.longText = longText;
	}

	@Nullable
	public String getShortText() {
		return shortText;
	}

	public void setShortText(@Nullable final String shortText) {
		this.shortText = shortText;
	}

	@Nullable
	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(@Nullable final String infoMessage) {
		this.infoMessage = infoMessage;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final TrafficInfoMessage message = (TrafficInfoMessage) o;
		// Only the id is compared, matching hashCode below; changing one without the other breaks
		// hash-based collections.
		return id.equals(message.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	@NonNull
	public String toString() {
		return "TrafficInfoMessage{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				", longText='" + longText + '\'' +
				", shortText='" + shortText + '\'' +
				", infoMessage='" + infoMessage + '\'' +
				'}';
	}

	/**
	 * Android uses this to rebuild instances from a parcel, and it delegates to the protected
	 * parcel constructor.
	 */
	public static final Creator<TrafficInfoMessage> CREATOR = new Creator<TrafficInfoMessage>() {
		@Override
		public TrafficInfoMessage createFromParcel(final Parcel in) {
			return new TrafficInfoMessage(in);
		}

		@Override
		public TrafficInfoMessage[] newArray(final int size) {
			return new TrafficInfoMessage[size];
		}
	};

}
