/*
 * Describes one route in traffic information: its id, name, agency id, a vehicle type number,
 * three display colours, its courses and the ids of the messages that refer to it. Like the
 * message model it is Parcelable and Serializable, and equality and hashing use only the id. Both
 * list setters, and therefore the copy and full constructors, store a new ArrayList, so later
 * changes to the caller's list do not reach the route, though the TrafficInfoCourse elements are
 * shared. The getters return the internal lists, so changes made through them do alter the route.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrafficInfoRoute implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	@NonNull
	private String id = "";
	@Nullable
	private String name;
	@Nullable
	private String agencyId;
	private int vehicleId;
	/**
	 * The colours are stored as raw ints and shown in hex by toString.
	 */
	private int foregroundColor;
	private int backgroundColor;
	private int borderColor;
	/**
	 * Starts empty, so the parcel constructor can fill the list in place and the getter returns no
	 * null after the no-argument constructor.
	 */
	@NonNull
	private List<TrafficInfoCourse> courses = new ArrayList<>(0);
	@NonNull
	private List<String> messageReferences = new ArrayList<>(0);

	public TrafficInfoRoute() {
	}

	protected TrafficInfoRoute(final Parcel in) {
		final String idStr = in.readString();
		// A null id from the parcel becomes an empty string, so id stays non-null.
		this.id = idStr == null ? "" : idStr;
		this.name = in.readString();
		this.agencyId = in.readString();
		this.vehicleId = in.readInt();
		this.foregroundColor = in.readInt();
		this.backgroundColor = in.readInt();
		this.borderColor = in.readInt();
		// Both lists are filled in place into the field-initialized empty lists, and this read
		// order must mirror writeToParcel.
		in.readTypedList(this.courses, TrafficInfoCourse.CREATOR);
		in.readStringList(this.messageReferences);
	}

	public TrafficInfoRoute(@NonNull final TrafficInfoRoute route) {
		this.id = route.id;
		this.name = route.name;
		this.agencyId = route.agencyId;
		this.vehicleId = route.vehicleId;
		this.foregroundColor = route.foregroundColor;
		this.backgroundColor = route.backgroundColor;
		this.borderColor = route.borderColor;
		// Going through the setters gives the copy its own list instances, so adding or removing
		// courses on one route leaves the other unchanged.
		setCourses(route.courses);
		setMessageReferences(route.messageReferences);
	}

	public TrafficInfoRoute(@NonNull final String id, @Nullable final String name, @Nullable final String agencyId, final int vehicleId, final int foregroundColor, final int backgroundColor,
			final int borderColor, @NonNull final List<TrafficInfoCourse> courses, @NonNull final List<String> messageReferences) {
		this.id = id;
		this.name = name;
		this.agencyId = agencyId;
		this.vehicleId = vehicleId;
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		setCourses(courses);
		setMessageReferences(messageReferences);
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.agencyId);
		dest.writeInt(this.vehicleId);
		dest.writeInt(this.foregroundColor);
		dest.writeInt(this.backgroundColor);
		dest.writeInt(this.borderColor);
		// Each TrafficInfoCourse writes itself here and is read back through
		// TrafficInfoCourse.CREATOR.
		dest.writeTypedList(this.courses);
		dest.writeStringList(this.messageReferences);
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
	public String getName() {
		return name;
	}

	public void setName(@Nullable final String name) {
		this.name = name;
	}

	@Nullable
	public String getAgencyId() {
		return agencyId;
	}

	public void setAgencyId(@Nullable final String agencyId) {
		this.agencyId = agencyId;
	}

	public int getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(final int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(final int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(final int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(final int borderColor) {
		this.borderColor = borderColor;
	}

	@NonNull
	public List<TrafficInfoCourse> getCourses() {
		return courses;
	}

	public void setCourses(@NonNull final List<TrafficInfoCourse> courses) {
		// This is a shallow copy, so a later add or remove on the argument does not change this
		// route; passing null throws from the ArrayList constructor.
		this.courses = new ArrayList<>(courses);
	}

	@NonNull
	public List<String> getMessageReferences() {
		return messageReferences;
	}

	public void setMessageReferences(@NonNull final List<String> messageReferences) {
		this.messageReferences = new ArrayList<>(messageReferences);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final TrafficInfoRoute route = (TrafficInfoRoute) o;
		// Only the id is compared, consistent with hashCode; the name, colours and courses play no
		// part.
		return id.equals(route.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	@NonNull
	public String toString() {
		// Integer.toHexString prints the two's-complement bits, so a colour of -1 appears as
		// 0xffffffff and 255 as 0xff.
		return "TrafficInfoRoute{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", agencyId='" + agencyId + '\'' +
				", vehicleId=" + vehicleId +
				", foregroundColor=0x" + Integer.toHexString(foregroundColor) +
				", backgroundColor=0x" + Integer.toHexString(backgroundColor) +
				", borderColor=0x" + Integer.toHexString(borderColor) +
				", courses=" + courses +
				", messageReferences=" + messageReferences +
				'}';
	}

	public static final Creator<TrafficInfoRoute> CREATOR = new Creator<TrafficInfoRoute>() {
		@Override
		public TrafficInfoRoute createFromParcel(final Parcel in) {
			return new TrafficInfoRoute(in);
		}

		@Override
		public TrafficInfoRoute[] newArray(final int size) {
			return new TrafficInfoRoute[size];
		}
	};

}
