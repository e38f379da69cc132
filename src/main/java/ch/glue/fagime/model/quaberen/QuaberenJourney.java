/*
 * Converts an SDK Journey, with its start and end stations, check-in and check-out times,
 * station-change states, sections and messages, into an app-side object that can travel in an
 * Android Parcel. The SDK constructor builds nested QuaberenStation, QuaberenSection and
 * QuaberenMessage objects and copies each Date, so no SDK Date instance is kept. Dates and enum
 * states are parcelled as strings so that null can be written and read back. The read order in the
 * parcel constructor must match writeToParcel field for field.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.quaberen.QuaberenStation.StationChangeState;
import ch.quaberen.mobile.android.sdk.track.model.Message;
import ch.quaberen.mobile.android.sdk.travelday.model.Journey;
import ch.quaberen.mobile.android.sdk.travelday.model.Section;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuaberenJourney implements Parcelable {
   private QuaberenStation startStation;
   private QuaberenStation endStation;
   private Date checkinTime;
   private Date checkoutTime;
   private StationChangeState startStationChangeState;
   private StationChangeState endStationChangeState;
   /**
    * These start as empty lists so the parcel constructor can fill them in place, while the SDK
    * constructor may instead set them to null.
    */
   private List<QuaberenSection> sections = new ArrayList<>();
   private List<QuaberenMessage> messages = new ArrayList<>();

   public QuaberenJourney() {
   }

   private QuaberenJourney(Parcel in) {
      // Nested stations are written with writeParcelable, which records the class name, so reading
      // needs a class loader that can find QuaberenStation.
      startStation = in.readParcelable(QuaberenStation.class.getClassLoader());
      endStation = in.readParcelable(QuaberenStation.class.getClassLoader());
      String checkinStr = in.readString();
      // The time travels as the decimal string of its epoch milliseconds: a check-in at
      // 1500000000000 ms is written as "1500000000000", and Long.valueOf turns it back into an
      // equal Date. A null string means no time was set.
      checkinTime = (checkinStr != null) ? new Date(Long.valueOf(checkinStr)) : null;
      String checkoutStr = in.readString();
      checkoutTime = (checkoutStr != null) ? new Date(Long.valueOf(checkoutStr)) : null;
      String startStationChangeStateStr = in.readString();
      // valueOf expects the exact constant name that name() wrote in writeToParcel, and an unknown
      // name throws IllegalArgumentException.
      startStationChangeState = (startStationChangeStateStr != null) ? StationChangeState.valueOf(startStationChangeStateStr) : null;
      String endStationChangeStateStr = in.readString();
      endStationChangeState = (endStationChangeStateStr != null) ? StationChangeState.valueOf(endStationChangeStateStr) : null;
      in.readTypedList(sections, QuaberenSection.CREATOR);
      in.readTypedList(messages, QuaberenMessage.CREATOR);
   }

   public QuaberenJourney(@NonNull Journey journey) {
      // Each nullable SDK value is checked before it is wrapped, so a missing station or time
      // stays null here instead of causing a NullPointerException.
      startStation = (journey.getStartStation() != null) ? new QuaberenStation(journey.getStartStation()) : null;
      endStation = (journey.getEndStation() != null) ? new QuaberenStation(journey.getEndStation()) : null;
      checkinTime = (journey.getCheckinTime() != null) ? new Date(journey.getCheckinTime().getTime()) : null;
      checkoutTime = (journey.getCheckoutTime() != null) ? new Date(journey.getCheckoutTime().getTime()) : null;
      if (journey.getStartStationChangeState() != null) {
         // Only AUTOMATIC and MANUALLY are mapped, and any other SDK value leaves the field at its
         // null default.
         switch (journey.getStartStationChangeState()) {
            case AUTOMATIC:
               startStationChangeState = StationChangeState.AUTOMATIC;
               break;
            case MANUALLY:
               startStationChangeState = StationChangeState.MANUALLY;
               break;
         }
      }
      if (journey.getEndStationChangeState() != null) {
         switch (journey.getEndStationChangeState()) {
            case AUTOMATIC:
               endStationChangeState = StationChangeState.AUTOMATIC;
               break;
            case MANUALLY:
               endStationChangeState = StationChangeState.MANUALLY;
               break;
         }
      }
      // A null SDK list gives a null field here rather than an empty one, so callers of
      // getSections must handle null. A present list is converted element by element in its
      // original order.
      if (journey.getSections() != null) {
         sections = new ArrayList<>(journey.getSections().size());
         for (Section section : journey.getSections()) {
            sections.add(new QuaberenSection(section));
         }
      } else {
         sections = null;
      }
      // Messages follow the same rule as sections: null stays null, and otherwise each SDK Message
      // becomes a QuaberenMessage.
      if (journey.getMessages() != null) {
         messages = new ArrayList<>(journey.getMessages().size());
         for (Message message : journey.getMessages()) {
            messages.add(new QuaberenMessage(message));
         }
      } else {
         messages = null;
      }
   }

   public QuaberenStation getStartStation() {
      return startStation;
   }

   public void setStartStation(QuaberenStation startStation) {
      this.startStation = startStation;
   }

   public QuaberenStation getEndStation() {
      return endStation;
   }

   public void setEndStation(QuaberenStation endStation) {
      this.endStation = endStation;
   }

   public Date getCheckinTime() {
      return checkinTime;
   }

   public void setCheckinTime(Date checkinTime) {
      this.checkinTime = checkinTime;
   }

   public Date getCheckoutTime() {
      return checkoutTime;
   }

   public void setCheckoutTime(Date checkoutTime) {
      this.checkoutTime = checkoutTime;
   }

   public StationChangeState getStartStationChangeState() {
      return startStationChangeState;
   }

   public void setStartStationChangeState(StationChangeState startStationChangeState) {
      this.startStationChangeState = startStationChangeState;
   }

   public StationChangeState getEndStationChangeState() {
      return endStationChangeState;
   }

   public void setEndStationChangeState(StationChangeState endStationChangeState) {
      this.endStationChangeState = endStationChangeState;
   }

   public List<QuaberenSection> getSections() {
      return sections;
   }

   public void setSections(List<QuaberenSection> sections) {
      this.sections = sections;
   }

   public List<QuaberenMessage> getMessages() {
      return messages;
   }

   public void setMessages(List<QuaberenMessage> messages) {
      this.messages = messages;
   }

   @Override
   public String toString() {
      return "QuaberenJourney{" +
            "startStation=" + startStation +
            ", endStation=" + endStation +
            ", checkinTime=" + checkinTime +
            ", checkoutTime=" + checkoutTime +
            ", startStationChangeState=" + startStationChangeState +
            ", endStationChangeState=" + endStationChangeState +
            ", sections=" + sections +
            ", messages=" + messages +
            '}';
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Nested writes pass flags 0, and each step here lines up with one read in the parcel
      // constructor.
      dest.writeParcelable(startStation, 0);
      dest.writeParcelable(endStation, 0);
      dest.writeString((checkinTime != null) ? Long.toString(checkinTime.getTime()) : null);
      dest.writeString((checkoutTime != null) ? Long.toString(checkoutTime.getTime()) : null);
      dest.writeString((startStationChangeState != null) ? startStationChangeState.name() : null);
      dest.writeString((endStationChangeState != null) ? endStationChangeState.name() : null);
      // Sections and messages write themselves element by element and are read back through their
      // CREATOR fields.
      dest.writeTypedList(sections);
      dest.writeTypedList(messages);
   }

   public static final Creator<QuaberenJourney> CREATOR = new Creator<QuaberenJourney>() {

      @Override
      public QuaberenJourney createFromParcel(Parcel in) {
         return new QuaberenJourney(in);
      }

      @Override
      public QuaberenJourney[] newArray(int size) {
         return new QuaberenJourney[size];
      }
   };
}
