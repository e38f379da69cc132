/*
 * Holds one leg of a journey, with start and end stations and departure and arrival times,
 * converted from an SDK Section so it can be parcelled. The SDK constructor wraps each station in
 * a new QuaberenStation and copies each Date, leaving nulls as null. In the parcel the stations go
 * first through writeParcelable and the times follow as epoch-millisecond strings, and the private
 * parcel constructor must read them back in that same order.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.travelday.model.Section;

import java.util.Date;

public class QuaberenSection implements Parcelable {
   private QuaberenStation startStation;
   private QuaberenStation endStation;
   private Date departureTime;
   private Date arrivalTime;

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

   /**
    * Returns the stored Date itself rather than a copy, so changing that Date changes this
    * section.
    */
   public Date getDepartureTime() {
      return departureTime;
   }

   public void setDepartureTime(Date departureTime) {
      this.departureTime = departureTime;
   }

   public Date getArrivalTime() {
      return arrivalTime;
   }

   public void setArrivalTime(Date arrivalTime) {
      this.arrivalTime = arrivalTime;
   }

   public QuaberenSection() {
   }

   public QuaberenSection(@NonNull Section section) {
      startStation = (section.getStartStation() != null) ? new QuaberenStation(section.getStartStation()) : null;
      endStation = (section.getEndStation() != null) ? new QuaberenStation(section.getEndStation()) : null;
      // A fresh Date built from getTime keeps this section from sharing the SDK's mutable Date
      // object.
      departureTime = (section.getDepartureTime() != null) ? new Date(section.getDepartureTime().getTime()) : null;
      arrivalTime = (section.getArrivalTime() != null) ? new Date(section.getArrivalTime().getTime()) : null;
   }

   @Override
   public String toString() {
      return "QuaberenSection{" +
            "startStation=" + startStation +
            ", endStation=" + endStation +
            ", departureTime=" + departureTime +
            ", arrivalTime=" + arrivalTime +
            '}';
   }

   @Override
   public int describeContents() {
      return 0;
   }

   private QuaberenSection(Parcel in) {
      startStation = in.readParcelable(QuaberenStation.class.getClassLoader());
      endStation = in.readParcelable(QuaberenStation.class.getClassLoader());
      String departureTimeStr = in.readString();
      // A departure 60000 ms after the epoch is written as "60000" and parsed back by
      // Long.valueOf, and null means no time was set.
      departureTime = (departureTimeStr != null) ? new Date(Long.valueOf(departureTimeStr)) : null;
      String arrivalTimeStr = in.readString();
      arrivalTime = (arrivalTimeStr != null) ? new Date(Long.valueOf(arrivalTimeStr)) : null;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Nested writes pass flags 0, and the station order, start and then end, must match the
      // reads in the parcel constructor.
      dest.writeParcelable(startStation, 0);
      dest.writeParcelable(endStation, 0);
      dest.writeString((departureTime != null) ? Long.toString(departureTime.getTime()) : null);
      dest.writeString((arrivalTime != null) ? Long.toString(arrivalTime.getTime()) : null);
   }

   public static final Creator<QuaberenSection> CREATOR = new Creator<QuaberenSection>() {

      @Override
      public QuaberenSection createFromParcel(Parcel in) {
         return new QuaberenSection(in);
      }

      @Override
      public QuaberenSection[] newArray(int size) {
         return new QuaberenSection[size];
      }
   };
}
