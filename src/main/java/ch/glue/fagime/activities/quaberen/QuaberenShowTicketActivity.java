/*
 * Displays a control ticket taken from a serialized Track extra, with a running clock, a coloured
 * validity state and an HTML summary of the ticket data. onCreate parses the ticket's validity
 * strings into epoch millis, decodes the barcode image and renders once. While resumed, a
 * CountDownTimer ticks every second to update the clock and re-evaluate validity on full minutes.
 * A java.util.Timer meanwhile starts SystemTimeTask every 15 seconds. The server time it returns
 * sets timeIsValid, which updateView uses to force a warning state when the device clock is off by
 * more than ten minutes. Both timers stop in onPause.
 */
package ch.glue.fagime.activities.quaberen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.SystemTimeResponse;
import ch.glue.fagime.task.SystemTimeTask;
import ch.glue.fagime.util.LifecycleTracker;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicket;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class QuaberenShowTicketActivity extends BaseActivity implements SystemTimeTask.SystemTimeCallback, LifecycleTracker.LifecycleListener {
   private static final String         TAG                = QuaberenShowTicketActivity.class.getSimpleName();

   private ControlTicket               controlTicket;
   private Track                       currentTrack;

   private final static long           REPEAT_SYSTEM_TIME_CHECK = 15 * 1000;
   /**
    * Compared inclusively, so a difference of exactly 600000 ms still counts as valid.
    */
   private final static long           MAX_ALLOWED_TIME_DIFFERENCE = 10 * 60 * 1000;  // 10 min
   /**
    * Starts false, so until the first successful server answer updateView always shows the warning
    * icon and orange background; every error resets it to false.
    */
   private boolean                     timeIsValid = false;

   private TextView                    ticketTimerTextView;
   private TextView                    ticketValidTextView;
   private TextView                    ticketDataTextView;
   private ImageView                   validImageView;

   private LinearLayout                codeTextViewContainerLinearLayout;

   private Timer                       timer;
   /**
    * 26 h is 93,600,000 ms at a 1000 ms tick, so the clock runs that long after each onResume
    * before onFinish replaces it.
    */
   private CountDownTimer              showTimeTimer = new CountDownTimer(26 * 60 * 60 * 1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
         // If the helper has finished the activity, this tick updates nothing.
         if (QuaberenHelper.finishActivityIfNoLocationServicesAvailable(QuaberenShowTicketActivity.this)) {
            return;
         }

         SimpleDateFormat getTimeAsStringFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
         Date date = new Date();
         // The shown clock runs 2 seconds ahead of the device clock.
         date = new Date(date.getTime() + 2000);
         Logger.d(TAG, "Tick: " + (int) (date.getTime() / 1000.0));
         // updateView runs only when the shifted second count is a multiple of 60; for example,
         // device seconds at :58 become :00 after the shift and trigger a re-evaluation, about
         // once a minute.
         if ((int) (date.getTime() / 1000.0) % 60 == 0) {
            updateView();
         }
         ticketTimerTextView.setText(getTimeAsStringFormat.format(date));
      }

      @Override
      public void onFinish() {
         ticketTimerTextView.setText("Expired");
      }
   };

   /**
    * Validity bounds in epoch millis. Both are 0 when parsing fails, which makes updateView take
    * the expired branch, because 0 is below any current time.
    */
   private Long                        validityFrom;
   private Long                        validityUntil;

   /**
    * Validity strings must end with a numeric zone offset after the time; without it, parse throws
    * ParseException.
    */
   private static final SimpleDateFormat DATE_PARSER      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.GERMAN);
   private static final SimpleDateFormat DATE_FORMATTER   = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);

   @SuppressLint("NewApi")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LifecycleTracker.registerLifeCycleListener(this);

      setContentView(R.layout.activity_quaberen_show_ticket);

      // Requires the launching intent to carry a serializable Track under "currentTrack"; the
      // control ticket is read from that track.
      currentTrack = (Track) getIntent().getExtras().getSerializable("currentTrack");
      controlTicket = currentTrack.getControlTicket();

      try {
         validityFrom = DATE_PARSER.parse(controlTicket.getValidFrom()).getTime();
         validityUntil = DATE_PARSER.parse(controlTicket.getValidUntil()).getTime();
      } catch (ParseException e) {
         Logger.e(TAG, "Cannot parse ticket validity", e);
         validityFrom = 0L;
         validityUntil = 0L;
      }

      codeTextViewContainerLinearLayout = (LinearLayout) findViewById(R.id.code_container);

      ticketTimerTextView = (TextView) findViewById(R.id.ticket_timer);
      ticketValidTextView = (TextView) findViewById(R.id.ticket_validity);
      validImageView = (ImageView) findViewById(R.id.valid_image);
      ticketDataTextView = (TextView) findViewById(R.id.quaberen_ticket_data_text_view);

      final ImageView novaCodeImageView = (ImageView) findViewById(R.id.nova_code_image_view);
      // The barcode is decoded only when the ticket has one; otherwise the image view keeps its
      // layout content.
      if (null != controlTicket.getBarcodeBase64()) {
         byte[] imageAsBytes = Base64.decode(controlTicket.getBarcodeBase64(), Base64.DEFAULT);
         novaCodeImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
      }

      // The updateView call that follows overwrites this icon, and since timeIsValid is still
      // false at that point, the warning icon is what appears first.
      validImageView.setImageResource(R.drawable.ticket_future);

      updateView();

      updateTicketDataTextView();
   }

   @Override
   public void onResume() {
      super.onResume();

      // When the activity is finished here, neither timer is started.
      if (QuaberenHelper.finishActivityIfNoLocationServicesAvailable(QuaberenShowTicketActivity.this)) {
         return;
      }

      // Starting again restarts the countdown from its full duration on every resume.
      showTimeTimer.start();

      // A fresh Timer is created each resume because the previous one was cancelled in onPause.
      // The first request comes after 1 s, then every 15 s.
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            // TimerTask runs on the Timer's own thread, so creating and starting the request is
            // handed to the UI thread. An exception is only logged, and the next period tries
            // again.
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  try {
                     // Result is delivered to onSystemTimeReceived / onSystemTimeError
                     new SystemTimeTask(QuaberenShowTicketActivity.this, QuaberenShowTicketActivity.this).execute();
                  } catch (Exception e) {
                     Logger.e(TAG, "Error while executing " + SystemTimeTask.class.getSimpleName(), e);
                  }
               }
            });
         }
      }, 1000, REPEAT_SYSTEM_TIME_CHECK);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // The null check covers a pause after an onResume that returned early, before any Timer was
      // created.
      showTimeTimer.cancel();
      if (null != timer) {
         timer.cancel();
      }
   }

   @Override
   protected void onDestroy() {
      // Matches the registration in onCreate, so the tracker stops calling this activity once it
      // is destroyed.
      LifecycleTracker.unregisterLifeCycleListener(this);
      super.onDestroy();
   }

   @Override
   public void onAppVisible() {
   }

   @Override
   public void onAppInvisible() {
   }

   @Override
   public void onAppInForeground() {
      // Each return of the app to the foreground reports ticketShown(false) to the helper.
      QuaberenHelper.getInstance(this).ticketShown(false);
   }

   @Override
   public void onAppInBackground() {
   }

   @Override
   public void onSystemTimeReceived(@NonNull SystemTimeResponse systemTimeResponse) {
      long serverTime = systemTimeResponse.getSystemTime();
      long deviceTime = new Date().getTime();
      // The absolute difference counts drift in both directions: for example, server 1,000,000 ms
      // and device 1,650,000 ms differ by 650,000, which exceeds 600,000 and is invalid.
      timeIsValid = Math.abs(serverTime - deviceTime) <= MAX_ALLOWED_TIME_DIFFERENCE;

      if (timeIsValid) {
         Logger.d(TAG, "Time is valid");
      } else {
         SimpleDateFormat getTimeAsStringFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
         Logger.e(TAG, "Time is invalid: System time = " + serverTime + " (" + getTimeAsStringFormat.format(new Date(serverTime)) + "), device time = " + deviceTime + " (" + getTimeAsStringFormat.format(deviceTime) + ")");
      }

      // Re-renders right away, so the warning override appears or clears without waiting for the
      // next full-minute tick.
      updateView();
   }

   @Override
   public void onSystemTimeError() {
      Logger.e(TAG, "System time error");
      // No updateView here, so the warning appears at the next full-minute tick or server answer.
      timeIsValid = false;
   }

   public void onShowQrCode(View v) {
      // Nothing happens when the ticket has no barcode.
      if (null != controlTicket.getBarcodeBase64()) {
         Intent showQrCodeIntent = new Intent(this, QuaberenQrCodeActivity.class);
         showQrCodeIntent.putExtra(QuaberenQrCodeActivity.ARG_QR_CODE, controlTicket.getBarcodeBase64());
         startActivityForResult(showQrCodeIntent, 1);
      }
   }

   /**
    * Update colour of text representing data whether ticket is valid etc.
    */
   public void updateView() {
      SimpleDateFormat getTimeAsStringFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
      SimpleDateFormat getDateAndTimeAsStringFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);

      Date date = new Date();
      // Validity is judged 6 s ahead of device time. A ticket therefore counts as expired 6 s
      // before validityUntil and as valid from 6 s before validityFrom.
      date = new Date(date.getTime() + 6000);
      Long currentDateInLong = date.getTime();

      // Expiry is checked first, and the future state is considered only when the ticket has not
      // expired.
      if (validityUntil <= currentDateInLong) {
         // ticket has expired
         String stringDate = "\r\n" + getDateAndTimeAsStringFormat.format(new Date(validityUntil));
         ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_expired_from_time), stringDate));
         validImageView.setImageResource(R.drawable.ticket_invalid);
         codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_red));
      } else if (validityFrom >= currentDateInLong) {
         // ticket is valid in the future
         String stringDate = "\r\n" + getDateAndTimeAsStringFormat.format(new Date(validityFrom));
         ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_valid_from_time), stringDate));
         validImageView.setImageResource(R.drawable.ticket_warning);
         codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_orange));
      }

      // This is a separate if, not an else, so it can override the branches above at the bounds.
      // When validityUntil equals the shifted time, red is set first and then replaced by green;
      // when validityFrom equals it, orange is replaced by green.
      if (validityUntil >= currentDateInLong && validityFrom <= currentDateInLong) {
         // ticket is valid
         String stringDate = "\r\n" + getTimeAsStringFormat.format(new Date(validityFrom));
         ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_valid_since), stringDate));
         validImageView.setImageResource(R.drawable.ticket_valid);
         codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_green));
      }

      // A clock mismatch overrides only the icon and background; the validity text stays as set
      // above.
      if (!timeIsValid) {
         // override
         validImageView.setImageResource(R.drawable.ticket_warning);
         codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_orange));
      }
   }

   public void onClose(View v) {
      finish();
   }

   private void updateTicketDataTextView() {
      StringBuilder sb = new StringBuilder();

      Station startStation = null;
      ControlTicket ticket = null;

      if (null != currentTrack) {
         startStation = currentTrack.getStartStation();
      }

      if (null != currentTrack) {
         ticket = currentTrack.getControlTicket();
      }

      // Returning here leaves the data text view as the layout defines it.
      if (null == startStation || null == ticket) {
         // Shouldn't happen. Just in case.
         return;
      }

      String fromDateAndTime = "";
      // On a parse failure the date stays empty and only the label is appended.
      try {
         final Date date = DATE_PARSER.parse(ticket.getValidFrom());
         fromDateAndTime = DATE_FORMATTER.format(date);
      } catch (final ParseException e) {
         // All empty
      }

      sb.append("GÜLTIG ").append(fromDateAndTime).append("<br>");

      String toDateAndTime = "";
      try {
         final Date date = DATE_PARSER.parse(ticket.getValidUntil());
         toDateAndTime = DATE_FORMATTER.format(date);
      } catch (final ParseException e) {
         // All empty
      }

      // The &nbsp; entities pad the label because HTML collapses ordinary repeated spaces.
      sb.append("BIS").append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(toDateAndTime).append("<br><br>");

      sb.append("<b>").append(ticket.getArticleName()).append("</b><br>");
      sb.append(startStation.getName()).append("<br>");
      sb.append("<b>").append(ticket.getValidityArea()).append("</b><br>");
      sb.append(ticket.getFqCode()).append("<br>");
      sb.append("Referenz-Nr.: ").append(ticket.getTicketId());

      // Each abo adds one bold line: its description, or a fallback text when that is empty,
      // followed by its sorted zones when present.
      List<AboResponse> aboResponseList = currentTrack.getVerbundAbos();
      if (null != aboResponseList) {
         for (AboResponse aboResponse : aboResponseList) {
            String description = aboResponse.getArticleDescription();
            if (TextUtils.isEmpty(description)) {
               description = "Unbekanntes Abo";
            }
            sb.append("<br><b>").append(description);
            String zones = aboResponse.getValidZonesSorted();
            if (!TextUtils.isEmpty(zones)) {
               sb.append(' ').append(zones);
            }
            sb.append("</b>");
         }
      }

      // Only Fare.REDUCED selects the half-fare label; any other value, including null, gives the
      // full-fare label.
      sb.append("<br><br><b>").append(ticket.getTravellingClass()).append(". Klasse").
            append(", ").
            append(ticket.getFare() == Fare.REDUCED ? "Reduziert 1/2" : "Vollpreis 1/1").
            append("</b>");

      // Html.fromHtml turns the <b> and <br> markup built above into styled text with line breaks.
      ticketDataTextView.setText(Html.fromHtml(sb.toString()));
   }
}
