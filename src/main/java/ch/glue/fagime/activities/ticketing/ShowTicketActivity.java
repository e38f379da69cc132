/*
 * Shows one mobile ticket by rendering its HTML body in a scaled WebView, showing either a decoded
 * code image or its short and long codes, and colouring a status area from the ticket's validity
 * window. A countdown timer ticks every second to show a live clock and refreshes the status about
 * once a minute. A java.util.Timer asks for the server time every 15 seconds and flags the display
 * when the device clock differs too much. Both timers run only between onResume and onPause.
 * Tickets flagged as MFK are handed to ShowMfkTicketActivity instead, and the rebuy button runs
 * RebuyTicketTask and opens TicketTypeOptionActivity with the result.
 */
package ch.glue.fagime.activities.ticketing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.SystemTimeResponse;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.task.RebuyTicketTask;
import ch.glue.fagime.task.SystemTimeTask;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.ShowTicketHelper;

import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ShowTicketActivity extends BaseActivity implements SystemTimeTask.SystemTimeCallback {
    private static final String TAG = "ShowTicketActivity";

    private WebView ticketWebView;
    private TextView ticketTimerTextView;
    private TextView ticketValidTextView;
    private TextView inmodoTextView;
    private LinearLayout codeTextViewContainerLinearLayout;
    private FrameLayout webViewContainerFrameLayout;
    private Bundle bundle;
    private MobileTicket mobileTicket;
    private ImageView validImageView;
    private Timer timer;

    private View blackBorderview;

    /**
     * Largest accepted gap between the server and device clocks, in either direction: 10 * 60 *
     * 1000 = 600000 ms. A server time of 12:00:00 and a device time of 12:11:00 differ by 660000
     * ms, so the time counts as invalid.
     */
    private static final long MAX_ALLOWED_TIME_DIFFERENCE = 10 * 60 * 1000;    // 10 minutes
    /**
     * Period of the server time check, 15000 ms, used by the Timer started in onResume.
     */
    private static final long REPEAT_SYSTEM_TIME_CHECK = 15 * 1000;

    /**
     * Starts false, so the status shows the orange warning until a server time response within the
     * allowed gap arrives.
     */
    private boolean timeIsValid = false;

    /**
     * Read from the "active" extra and only passed on to ShowMfkTicketActivity.
     */
    private boolean navigateToActive = true;

    /**
     * Runs for 26 * 60 * 60 * 1000 ms (26 hours) with one tick per second, after which onFinish
     * replaces the clock with "Expired". Started in onResume and cancelled in onPause.
     */
    private CountDownTimer showTimeTimer = new CountDownTimer(26 * 60 * 60 * 1000, 1000) {

        public void onTick(long millisUntilFinished) {
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
            Date currentDate = new Date();
            // The displayed clock runs 2000 ms ahead of the device time.
            Date calcultedDate = new Date(currentDate.getTime() + 2000);

            // Refreshes the status only when the shown second is 0, so roughly once a minute; if a
            // tick skips that second, the refresh waits for the next minute.
            int seconds = (int) (calcultedDate.getTime() / 1000) % 60;
            if (seconds == 0) {
                updateView();
            }
            ticketTimerTextView.setText(timeFormatter.format(calcultedDate));
        }

        public void onFinish() {
            ticketTimerTextView.setText("Expired");
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_show_ticket);

        // The flag is false when there are no extras or the key is absent.
        bundle = getIntent().getExtras();
        navigateToActive = bundle != null && bundle.getBoolean("active", false);
        mobileTicket = (MobileTicket) bundle.getSerializable("mobileTicket");

        // MFK tickets are shown by a separate screen that receives the same ticket and active
        // flag, and this activity finishes itself.
        if (mobileTicket.isMfkTicket()) {
            Intent intent = new Intent(this, ShowMfkTicketActivity.class);
            intent.putExtra("mobileTicket", mobileTicket);
            intent.putExtra("active", navigateToActive);
            startActivity(intent);
            finish();
        }

        ticketWebView               = (WebView) findViewById(R.id.ticket_view);
        inmodoTextView              = (TextView) findViewById(R.id.ticket_code_view);
        codeTextViewContainerLinearLayout = (LinearLayout) findViewById(R.id.code_container);
        ticketTimerTextView         = (TextView) findViewById(R.id.ticket_timer);
        ticketValidTextView         = (TextView) findViewById(R.id.ticket_validity);
        webViewContainerFrameLayout = (FrameLayout) findViewById(R.id.ticket_frame_layout);
        validImageView              = (ImageView) findViewById(R.id.valid_image);
        blackBorderview             = findViewById(R.id.black_border_view);

        // The rebuy button is hidden for tickets that may not be renewed; onBuyAgain checks the
        // same flag.
        findViewById(R.id.rebuy_button).setVisibility(mobileTicket.isNoRenew() ? View.GONE : View.VISIBLE);

        ticketWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // android.util.Base64 exists from API level 8. Base64 content with an explicit UTF-8
        // charset keeps non-ASCII characters of the body intact. Older devices get the raw body
        // with an XML declaration in front.
        if (Build.VERSION.SDK_INT >= 8) {
            String base64Content = Base64.encodeToString(mobileTicket.getBody().getBytes(), Base64.DEFAULT);
            ticketWebView.loadData(base64Content, "text/html; charset=utf-8", "base64");
        } else {
            ticketWebView.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + mobileTicket.getBody(), "text/html; charset=UTF-8", null);
        }

        // The helper sizes the WebView and its container for this ticket and returns one factor.
        // It is applied equally to both axes, so the ticket keeps its aspect ratio.
        float scaleFactor = new ShowTicketHelper(this).changeSizeOfWebView(mobileTicket, ticketWebView, webViewContainerFrameLayout, blackBorderview);
        ViewHelper.setScaleX(ticketWebView, scaleFactor);
        ViewHelper.setScaleY(ticketWebView, scaleFactor);
        ticketWebView.reload();

        ImageView novaCodeImageView = (ImageView) findViewById(R.id.nova_code_image_view);

        // A ticket with a base64 image shows that bitmap and hides the text codes; without one,
        // the short code and the long code are shown on two lines.
        if (mobileTicket.getNovaBase64Image() != null) {
            inmodoTextView.setVisibility(View.GONE);
            novaCodeImageView.setVisibility(View.VISIBLE);

            byte[] decodedString = Base64.decode(mobileTicket.getNovaBase64Image(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            novaCodeImageView.setImageBitmap(decodedByte);

        } else {
            novaCodeImageView.setVisibility(View.GONE);
            inmodoTextView.setVisibility(View.VISIBLE);
            inmodoTextView.setText(mobileTicket.getShortCode() + "\n" + mobileTicket.getLongCode());
        }

        // Initial icon only; updateView below replaces it right away.
        validImageView.setImageResource(R.drawable.ticket_future);

        updateView();
    }

    /**
     * A new Timer is created on each resume because onPause cancels the previous one, and a
     * cancelled java.util.Timer cannot take new tasks. The first check runs after 1000 ms, then
     * every 15 seconds.
     */
    @Override
    public void onResume() {
        super.onResume();
        showTimeTimer.start();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the system time task is
                // created and executed on the UI thread. Any exception from starting it is only
                // printed.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        try {
                            new SystemTimeTask(ShowTicketActivity.this, ShowTicketActivity.this).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }}, 1000, REPEAT_SYSTEM_TIME_CHECK);
    }

    /**
     * Compares the server time with the device clock at the moment of the response and redraws the
     * status. A mismatch is logged with both times, as epoch milliseconds and as HH:mm:ss.
     */
    @Override
    public void onSystemTimeReceived(@NonNull final SystemTimeResponse response) {
        final long systemTime = response.getSystemTime();
        final long deviceTime = new Date().getTime();
        this.timeIsValid = (Math.abs(systemTime - deviceTime) <= MAX_ALLOWED_TIME_DIFFERENCE);
        if (!this.timeIsValid) {
            final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
            Logger.e(TAG, "Time is invalid: System time = " + systemTime + " (" + formatter.format(new Date(systemTime)) + "), device time = " + deviceTime + " (" + formatter.format(deviceTime) + ")");
        }

        updateView();
    }

    /**
     * Marks the time invalid without redrawing; the warning appears on the next updateView, from
     * the minute tick or a later response.
     */
    @Override
    public void onSystemTimeError() {
        Logger.e(TAG, "System time error");
        this.timeIsValid = false;
    }

    //start qr code intent
    public void onShowQrCode(View view) {

        Intent novaQrCodeIntent;

        // Only tickets that carry a base64 code image open the full-size view, with request code
        // 1; otherwise the tap does nothing.
        if (mobileTicket.getNovaBase64Image() != null) {
            novaQrCodeIntent = new Intent(this, NovaQrCodeActivity.class);
            novaQrCodeIntent.putExtra("qrCodeString", mobileTicket.getNovaBase64Image());
            startActivityForResult(novaQrCodeIntent, 1);
        }
    }

    /**
     * Stops the clock and the server time checks while the screen is in the background; onResume
     * restarts both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        showTimeTimer.cancel();
        timer.cancel();
    }

    /**
     * Sets the status text, icon and background colour by comparing the ticket's validity window
     * with the device time plus 6000 ms. The expired and not-yet-valid cases are checked first,
     * and the valid check then runs on its own and overrides them. When validUntil equals that
     * moment exactly, the first block runs but green wins.
     */
    public void updateView() {
        SimpleDateFormat formatter      = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
        SimpleDateFormat formatDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        Date currentDate = new Date();
        Date calculatedDate = new Date(currentDate.getTime() + 1000 * 6);

        // Example: with validUntil at 10:00:00 and a device time of 09:59:55, the comparison time
        // is 10:00:01, so the ticket already counts as expired.
        if (this.mobileTicket.getValidUntil() <= calculatedDate.getTime()) {
            String validUntil = "\r\n" + formatDateTime.format(new Date(mobileTicket.getValidUntil()));
            ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_expired_from_time), validUntil));
            validImageView.setImageResource(R.drawable.ticket_invalid);
            codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_red));
        } else if (this.mobileTicket.getValidFrom() >= calculatedDate.getTime()) {
            String validFrom = "\r\n" + formatDateTime.format(new Date(mobileTicket.getValidFrom()));
            ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_valid_from_time), validFrom));
            validImageView.setImageResource(R.drawable.ticket_warning);
            codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_orange));
        }

        // Inclusive at both ends; only the validity start is shown, as HH:mm:ss without the date.
        if (this.mobileTicket.getValidUntil() >= calculatedDate.getTime() && this.mobileTicket.getValidFrom() <= calculatedDate.getTime()) {
            String validFrom = "\r\n" + formatter.format(new Date(mobileTicket.getValidFrom()));
            ticketValidTextView.setText(String.format(getResources().getString(R.string.ticket_valid_since), validFrom));
            validImageView.setImageResource(R.drawable.ticket_valid);
            codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_green));
        }

        // Applies after any validity state, so even a green ticket turns orange while the server
        // time is unconfirmed or too far off; the text stays as set above.
        if (!timeIsValid) {
            validImageView.setImageResource(R.drawable.ticket_warning);
            codeTextViewContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.ticket_orange));
        }
    }


    /**
     * Layout close button; it goes through onBackPressed so the tab selection applies here too.
     */
    public void onClose(View view) {
        onBackPressed();
    }

    /**
     * Selects the Tickets tab before the default back handling closes this activity.
     */
    @Override
    public void onBackPressed() {
        setSelectedTab(TabId.TICKETS);
        super.onBackPressed();
    }

    /**
     * Handles the result of RebuyTicketTask. A null price info ends silently; otherwise it opens
     * the ticket option screen with that price and finishes this activity.
     */
    private RebuyTicketTask.RebuyCallback rebuyCallback = new RebuyTicketTask.RebuyCallback() {
        @Override
        public void onRebuyFinished(PriceInfo priceInfo) {
            if (priceInfo == null) {
                return;
            }

            Intent intent = new Intent(ShowTicketActivity.this, TicketTypeOptionActivity.class);
            if (mobileTicket != null) {
                // A ticket whose validity starts in the future passes that start as "startdate",
                // so the new purchase can begin at the same moment; otherwise no start date is
                // sent.
                if (mobileTicket.getValidFrom() > new Date().getTime()) {
                    intent.putExtra("startdate", new Date(mobileTicket.getValidFrom()));
                }
            }
            intent.putExtra("priceinfo", priceInfo);
            startActivity(intent);
            ShowTicketActivity.this.finish();

        }
    };

    /**
     * Does nothing for non-renewable tickets or when no user is stored. Otherwise it starts the
     * rebuy with the user's email, registration id and this ticket's id, and rebuyCallback handles
     * the result.
     */
    public void onBuyAgain(View view) {
        if (mobileTicket.isNoRenew()) {
            return;
        }

        User currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RebuyTicketTask task = new RebuyTicketTask(this, rebuyCallback);

            task.execute(currentUser.getEmail(), currentUser.getRegistrationId(), mobileTicket.getTicketId());
        }
    }


}
