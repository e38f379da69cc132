/*
 * Wraps an SDK Message as a numeric code and a text so it can be placed in an Android Parcel,
 * either alone or inside a QuaberenJourney list. The fields are written as an int and then a
 * string, and the private parcel constructor reads them in that same order.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.track.model.Message;

public class QuaberenMessage implements Parcelable {
   private int messageCode;
   private String message;

   public QuaberenMessage() {
   }

   /**
    * Copies the code and the text, and a null text from the SDK is kept as null.
    */
   public QuaberenMessage(@NonNull Message message) {
      messageCode = message.getMessageCode();
      this.message = message.getMessage();
   }

   @Override
   public String toString() {
      return "QuaberenMessage{" +
            "messageCode=" + messageCode +
            ", message='" + message + '\'' +
            '}';
   }

   @Override
   public int describeContents() {
      return 0;
   }

   private QuaberenMessage(Parcel in) {
      messageCode = in.readInt();
      message = in.readString();
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The int must come first because the parcel constructor reads messageCode before message.
      dest.writeInt(messageCode);
      dest.writeString(message);
   }

   public static final Creator<QuaberenMessage> CREATOR = new Creator<QuaberenMessage>() {

      @Override
      public QuaberenMessage createFromParcel(Parcel in) {
         return new QuaberenMessage(in);
      }

      @Override
      public QuaberenMessage[] newArray(int size) {
         return new QuaberenMessage[size];
      }
   };
}
