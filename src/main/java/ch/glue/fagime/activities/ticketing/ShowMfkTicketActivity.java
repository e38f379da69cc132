/*
 * Displays an MFK mobile ticket and lets the user validate it at a chosen station. The ticket's
 * HTML body is rendered in a scaled WebView, and each validity of the ticket gets one
 * SecurityElementFragment page in a ViewPager. A tap on the web view switches between the
 * security-element view and the station picker with its validate button. Text typed into the
 * station field starts MfkAutoCompleteTask, whose results fill the suggestion list, and
 * MfkNearestStationTask may preselect a station at start. While resumed, a Timer drives the clock,
 * server-time checks and fragment rebuilds; server responses replace the mobileTicket field and
 * re-run initializeView.
 */
package ch.glue.fagime.activities.ticketing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.DividerItemDecoration;
import ch.glue.fagime.adapter.QLocationAdapter;
import ch.glue.fagime.adapter.SecurityFragmentPageAdapter;
import ch.glue.fagime.adapter.holder.QLocationViewHolder;
import ch.glue.fagime.fragment.SecurityElementFragment;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.SystemTimeResponse;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.TicketValidity;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.task.RebuyTicketTask;
import ch.glue.fagime.task.SystemTimeTask;
import ch.glue.fagime.task.mfk.MfkAutoCompleteTask;
import ch.glue.fagime.task.mfk.MfkNearestStationTask;
import ch.glue.fagime.task.mfk.MfkValidateTask;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.TicketPreferenceHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.ShowTicketHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callbacks of its own async tasks and the station field's TextWatcher, so each
 * task is built with this activity as its listener.
 */
public class ShowMfkTicketActivity extends BaseActivity implements SystemTimeTask.SystemTimeCallback,
        QLocationViewHolder.QLocationListener, TextWatcher, MfkAutoCompleteTask.MfkAutoCompleteCallback,
        MfkValidateTask.MfkValidateCallback, MfkNearestStationTask.MfkNearestStationCallback {

    private static final String TAG = "ShowMfkTicketActivity";
    /**
     * Used by updateTimeView and by the out-of-sync log in onSystemTimeReceived; SimpleDateFormat
     * keeps mutable state, so its calls should stay on one thread.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
    /**
     * Internal timer interval. A small value is chosen because some functions are only checked if
     * the timer elapsed time is divisible by another defined value. That means the {@link
     * #INTERNAL_TIMER_INTERVAL} should define the minimum: e.g. updating the view (clock) will
     * be executed at least in the interval of TIME_VIEW_UPDATE_INTERVAL.
     */
    private static final long INTERNAL_TIMER_INTERVAL = 500L;
    /**
     * These intervals are in seconds; the timer multiplies them by 1000 and tests them by modulo
     * against elapsed milliseconds that grow by 500 per tick. For example, 15 becomes 15000 ms,
     * which matches every 30th tick.
     */
    private static final long TIME_VIEW_UPDATE_INTERVAL = 1;
    private static final long SYSTEM_TIME_CHECK_INTERVAL = 15;
    private static final long SECURITY_FRAGMENTS_UPDATE_INTERVAL = 60;
    /**
     * Defines the max. time difference between system time and device time that must be between
     * <code>SYSTEM_TIME - MAX_ALLOWED_TIME_DIFFERENCE</code> and <code>SYSTEM_TIME +
     * MAX_ALLOWED_TIME_DIFFERENCE</code> to be considered as valid.
     */
    private static final long MAX_ALLOWED_TIME_DIFFERENCE = 1000L * 60 * 10; // 10 minutes

    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot be scheduled again,
     * so each resume makes a new one.
     */
    private Timer timer;
    /**
     * Result of the last server-time comparison: false until the first response arrives and after
     * any error. Each SecurityElementFragment receives the value current at its creation.
     */
    private boolean                    timeInSync = false;
    private ScrollView                 ticketScrollView;
    private TextView buyAgainTextView;
    private ProgressBar webViewProgressBar;
    private WebView                    ticketWebView;
    private TextView                   ticketTimerTextView;
    private FrameLayout                webViewContainerFrameLayout;
    private Button validateButton;
    private Button validateTopButton;
    private ProgressBar validateProgressBar;
    private FrameLayout                securityFragmentContainer;
    private ViewPager                  securityFragmentViewPager;
    private SecurityFragmentPageAdapter securityFragmentPageAdapter;
    /**
     * The same list instance is handed to the page adapter, so it is cleared and refilled in
     * place, and each refill must be followed by notifyDataSetChanged.
     */
    private List<Fragment>             securityFragments     = new ArrayList<>();
    private CirclePageIndicator        pageIndicator;
    private MobileTicket               mobileTicket;
    private EditText                   stationEditText;
    private ImageButton                clearImageButton;
    private LinearLayout validateContainerLinearLayout;
    private LinearLayout               validateStationLinearLayout;
    private RecyclerView suggestionsRecyclerView;
    private QLocationAdapter suggestionAdapter;
    /**
     * Shared with QLocationAdapter in the same way: it is mutated in place and the adapter is
     * notified afterwards.
     */
    private List<QLocation> suggestionList = new ArrayList<>();
    /**
     * Station sent with a validation request; the validate button is enabled exactly when this is
     * set.
     */
    private QLocation                  selectedLocation;
    /**
     * Records which of the two views is visible; onSwitchViewClick reads it to decide which view
     * to switch to.
     */
    private boolean                    securityElementsAreShown = false;
    /**
     * Indexes both the pager pages and mobileTicket's validities, which match because
     * createSecurityFragments makes one page per validity in list order.
     */
    public int indexOfSelectedPage = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_show_mfk_ticket);

        Bundle intentExtras = getIntent().getExtras();

        // On recreation, such as a rotation, the ticket cached by onSaveInstanceState is preferred
        // because it may have been refreshed or validated after the intent was built; the intent's
        // ticket is the fallback when the cache read returns null.
        if (savedInstanceState != null && savedInstanceState.getBoolean
                ("hasCachedTicketForResume", false)) {
            mobileTicket = TicketCacheHelper.getStoredTicketForResume(this);

            if (mobileTicket == null) {
                // Ticket could not be restored. Use ticket from intent
                mobileTicket = (MobileTicket) intentExtras.getSerializable(
                        "mobileTicket");
            }
        } else {
            mobileTicket = (MobileTicket) intentExtras.getSerializable(
                    "mobileTicket");
        }

        Logger.i(TAG, "OnCreate: " + mobileTicket.validities.size());

        webViewProgressBar = (ProgressBar) findViewById(R.id.load_wv_progressbar);
        validateProgressBar = (ProgressBar) findViewById(R.id.progressBar_validate);
        ticketScrollView = (ScrollView) findViewById(R.id.ticket_scroll_view);

        // buy again button
        buyAgainTextView = (TextView) findViewById(R.id.buy_again_button);

        ticketWebView = (WebView) findViewById(R.id.ticket_view);

        // A lifted finger counts as a tap and toggles the view; returning true consumes it, while
        // other actions return false so the WebView can still scroll.
        ticketWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && event
                        .getAction() != MotionEvent.ACTION_SCROLL) {
                    onSwitchViewClick(v);
                    return true;
                }
                return false;
            }
        });
        // Consumes long presses so the WebView's own long-press handling, such as text selection,
        // does not start.
        ticketWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Shows the progress bar from the start of a page load until it finishes.
        ticketWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        validateButton = (Button) findViewById(R.id.validate_button);
        validateTopButton = (Button) findViewById(R.id.validate_top_button);
        validateContainerLinearLayout = (LinearLayout) findViewById(R.id.validate_button_container);

        validateStationLinearLayout = (LinearLayout) findViewById(R.id.station_validate_ll);
        stationEditText = (EditText) findViewById(R.id.station_et);

        // The suggestion list is shown only while the station field has focus.
        stationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                suggestionsRecyclerView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        stationEditText.setFocusable(true);
        stationEditText.addTextChangedListener(this);
        clearImageButton = (ImageButton) findViewById(R.id.clear_tv);

        // Clears the selection and disables validation before emptying the text; the resulting
        // afterTextChanged call hides this button and starts no search because the text is empty.
        clearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLocation = null;
                validateButton.setEnabled(false);
                stationEditText.setText("");
            }
        });
        ticketTimerTextView = (TextView) findViewById(R.id.ticket_timer);
        webViewContainerFrameLayout = (FrameLayout) findViewById(R.id.ticket_frame_layout);
        // Builds one page per validity; with a null list the pager stays empty.
        securityFragments.clear();
        securityFragments.addAll(createSecurityFragments(mobileTicket.getValidities()));

        securityFragmentPageAdapter = new SecurityFragmentPageAdapter(
                getSupportFragmentManager(), securityFragments);
        securityFragmentContainer = (FrameLayout) findViewById(R.id.security_fragment_container);
        securityFragmentViewPager = (ViewPager) findViewById(R.id.security_fragment_view_pager);
        securityFragmentViewPager.setAdapter(securityFragmentPageAdapter);
        securityFragmentPageAdapter.notifyDataSetChanged();

        pageIndicator = (CirclePageIndicator) findViewById(R.id.security_fragment_page_indicator);
        pageIndicator.setViewPager(securityFragmentViewPager);

        // With three validities, index 2 is selected, which is the last page.
        if (!securityFragments.isEmpty()) {
            // Select the page of the newest validity
            indexOfSelectedPage = securityFragments.size() - 1;
            securityFragmentViewPager.setCurrentItem(indexOfSelectedPage);
        }

        // The listener is added after the initial setCurrentItem, which is why indexOfSelectedPage
        // is assigned directly above.
        securityFragmentViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(
                            int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        indexOfSelectedPage = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        // get last known geo location to update current station

        new MfkNearestStationTask(
                ShowMfkTicketActivity.this, mobileTicket.getTicketId() + "")
                .execute(Helper.getLastKnownLocation(ShowMfkTicketActivity.this));

        // The focus and back-press handlers read suggestionsRecyclerView, which is only assigned
        // in setupRecylceView.
        initializeView();
        setupRecylceView();
    }

    /**
     * Shows the NOVA QR code of the selected validity.
     *
     * @param view The view this method is called from.
     */
    public void onShowQrCode(View view) {
        // A mismatch between the pager and the stored index is only logged; the stored index is
        // used regardless.
        if (securityFragmentViewPager.getCurrentItem() != indexOfSelectedPage) {
            Logger.w(TAG, "Current ViewPager page: " + securityFragmentViewPager.getCurrentItem()
                    + ", " + "indexOfSelectedPage: " + indexOfSelectedPage);
        }
        // Reads the validity at the same position as the selected page.
        TicketValidity validity = mobileTicket
                .getValidities().get(indexOfSelectedPage);


        // Opens the QR code screen only when the validity carries a NOVA image; otherwise the
        // click does nothing.
        if (validity != null && validity.getNovaBase64Image() != null) {
            Intent intent = new Intent(this, NovaQrCodeActivity.class);
            intent.putExtra("qrCodeString", validity
                    .getNovaBase64Image());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Connects the suggestion list to suggestionList through a QLocationAdapter that reports
     * clicks back to onQLocationClicked.
     */
    private void setupRecylceView() {
        suggestionsRecyclerView = (RecyclerView) findViewById(R.id.station_listview);
        suggestionsRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        suggestionsRecyclerView.setLayoutManager(layoutManager);
        suggestionsRecyclerView
                .addItemDecoration(new DividerItemDecoration(this, null));
        suggestionAdapter = new QLocationAdapter(suggestionList, this);
        suggestionsRecyclerView.setAdapter(suggestionAdapter);
    }

    /**
     * Shows the security pages and hides the station picker. The top validate button is offered
     * while validations remain; otherwise the buy-again entry appears. The scroll view is hidden
     * during the changes and shown again at the end.
     */
    private void showSecurityElements() {
        ticketScrollView.setVisibility(View.GONE);
        securityFragmentContainer.setVisibility(View.VISIBLE);
        validateButton.setVisibility(View.GONE);
        validateStationLinearLayout.setVisibility(View.GONE);

        if (!cannotBeValidated()) {
            validateTopButton.setVisibility(View.VISIBLE);
        } else {
            validateTopButton.setVisibility(View.GONE);
            buyAgainTextView.setVisibility(View.VISIBLE);
        }
        securityElementsAreShown = true;

        ticketScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the station picker and validate button and hides the security pages and the top
     * validate button.
     */
    private void showValidateButton() {
        ticketScrollView.setVisibility(View.GONE);
        securityFragmentContainer.setVisibility(View.GONE);
        validateButton.setVisibility(View.VISIBLE);

        validateStationLinearLayout.setVisibility(View.VISIBLE);
        validateTopButton.setVisibility(View.GONE);

        securityElementsAreShown = false;

        ticketScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open suggestion list; the next one leaves the
        // screen.
        if (suggestionsRecyclerView.getVisibility() == View.VISIBLE) {
            suggestionsRecyclerView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts a rebuy of the same ticket; nothing happens when no user is logged in.
     */
    public void onBuyAgain(View view) {
        User user = UserHelper.getCurrentUser(this);
        if (user != null) {
            new RebuyTicketTask(ShowMfkTicketActivity.this, rebuyCallback).execute(
                    user.getEmail(), user.getRegistrationId(),
                    mobileTicket.getTicketId());
        }
    }

    /**
     * A null PriceInfo ends the flow and the screen stays open. A startdate is passed only when
     * the ticket starts in the future, so a ticket valid from tomorrow carries its start over,
     * while one already running does not. The activity then finishes.
     */
    private RebuyTicketTask.RebuyCallback rebuyCallback = new RebuyTicketTask.RebuyCallback() {
        @Override
        public void onRebuyFinished(PriceInfo priceInfo) {
            if (priceInfo == null) {
                return;
            }

            Intent intent = new Intent(ShowMfkTicketActivity.this, TicketTypeOptionActivity.class);

            if (mobileTicket != null && mobileTicket.getValidFrom() > new Date().getTime()) {
                intent.putExtra("startdate",
                        new Date(mobileTicket.getValidFrom()));
            }

            intent.putExtra("priceinfo", priceInfo);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Switches to the station picker so the user can choose where to validate.
     */
    public void onValidateClick(View view) {
        showValidateButton();
    }

    /**
     * Opens the suggestion list if it is hidden.
     */
    public void onStationSearch(View view) {
        if (suggestionsRecyclerView.getVisibility() == View.GONE) {
            suggestionsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Security elements are shown when any validity is still current or no validation remains; the
     * station picker is shown only when neither holds.
     */
    private void chooseDefaultView() {
        if (isAtLeastOneValidityValid() || cannotBeValidated()) {
            showSecurityElements();
        } else {
            // no validity is currently valid and the ticket can still be validated
            showValidateButton();
        }
    }

    /**
     * @return true if ticket cannot be validated anymore. False otherwise.
     */
    public boolean cannotBeValidated() {
        // Compares validities used against the allowed maximum. For example, a maximum of 3 with 3
        // validities gives true and one of 2 gives false; a null maximum counts as 0, so the
        // result is then true.
        List<TicketValidity> validities = mobileTicket.getValidities();
        int nrOfValidities = validities != null ? validities.size() : 0;

        Integer maxValidations = mobileTicket.getMaxValidities();
        return nrOfValidities >= (maxValidations != null ? maxValidations : 0);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void initializeView() {
        // Computes the scale factor that fits the ticket's web view into its container.
        ShowTicketHelper showTicketHelper = new ShowTicketHelper(this);
        float scaleFactor = showTicketHelper.changeSizeOfWebView(mobileTicket, ticketWebView,
                webViewContainerFrameLayout, null);

        ticketWebView.getSettings().setDefaultTextEncodingName("utf-8");
        ticketWebView.setBackgroundColor(Color.TRANSPARENT);

        // Adds a transparent background to the body's inline style so the container shows through;
        // this only applies when the body tag begins with exactly that text.
        String body = mobileTicket.getBody().replace("<body style=\"",
                "<body style=\"background-color:transparent;");

        // Load the html base64 encoded where supported, otherwise load it directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Base64 data avoids loadData's need to percent-encode characters such as '#' and '%'
            // in raw HTML.
            String encodedHtml = Base64.encodeToString(body.getBytes(), Base64.DEFAULT);
            ticketWebView.loadDataWithBaseURL("", "", "text/html", "utf-8", null);
            ticketWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
        } else {
            // Older platforms get the raw HTML with an explicit UTF-8 XML declaration.
            ticketWebView.loadDataWithBaseURL("",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + body, "text/html", "utf-8",
                    null);
        }

        // Scale the web view to the size computed for its container
        ViewHelper.setScaleX(ticketWebView, scaleFactor);
        ViewHelper.setScaleY(ticketWebView, scaleFactor);

        // Runs on every re-render, so a refreshed or newly validated ticket resets the screen to
        // its default view.
        chooseDefaultView();
        // Keeps the validate button consistent with any station already chosen.
        validateButton.setEnabled(selectedLocation != null);
    }

    /**
     * From the security view it switches to the station picker while validations remain; otherwise
     * it shows the security view, but only when the ticket has at least one validity.
     */
    public void onSwitchViewClick(View view) {
        if (securityElementsAreShown && !cannotBeValidated()) {
            showValidateButton();
        } else {
            if (mobileTicket.getValidities() != null && !mobileTicket.getValidities().isEmpty()) {
                showSecurityElements();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks server time at once; the timer's first tick one second later also requests it,
        // because elapsed time 0 matches every interval.
        requestSystemTime();

        timer = new Timer();
        // The first tick runs after a 1000 ms delay and then every 500 ms; each tick posts its
        // work to the UI thread, so views and counters are only touched there.
        timer.scheduleAtFixedRate(new TimerTask() {
            // Per-task counter that restarts at 0 on every resume.
            private long elapsedMilliseconds = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "Timer tick");
                        // Update system time to check whether the device time is still correct
                        if (elapsedMilliseconds % (SYSTEM_TIME_CHECK_INTERVAL * 1000) == 0) {
                            requestSystemTime();
                        }

                        // Every 1000 ms, which is every second tick, the clock is refreshed.
                        if (elapsedMilliseconds % (TIME_VIEW_UPDATE_INTERVAL * 1000) == 0) {
                            updateTimeView();
                        }

                        // Every 60000 ms, which is every 120th tick, the pages are rebuilt so
                        // their QR codes are redrawn.
                        if (elapsedMilliseconds % (SECURITY_FRAGMENTS_UPDATE_INTERVAL * 1000) == 0) {
                            updateSecurityFragments();
                        }

                        // Incremented after the checks, so the tick with elapsed time 0 runs all
                        // three actions.
                        elapsedMilliseconds += INTERNAL_TIMER_INTERVAL;
                    }
                });
            }
        }, 1000, INTERNAL_TIMER_INTERVAL);
    }

    /**
     * Counts the validities that report themselves valid and sends that count with the user's
     * data; a logged-in user is required because its email and registration id are read.
     */
    private void requestSystemTime() {
        int validCount = 0;

        for (TicketValidity validity : mobileTicket.getValidities()) {
            if (validity.isValid()) {
                validCount++;
            }
        }

        User user = UserHelper.getCurrentUser(ShowMfkTicketActivity.this);
        new SystemTimeTask(this, ShowMfkTicketActivity.this, user
                .getEmail(), mobileTicket.getUniqueId() + "", user
                .getRegistrationId(), validCount)
                .execute();
    }

    @Override
    public void onSystemTimeReceived(@NonNull SystemTimeResponse systemTimeResponse) {
        // For example, a server time of 12:00:00 and a device time of 12:09:59 differ by 599000
        // ms, within the 600000 ms limit, while 12:10:01 is out of sync.
        long systemTime = systemTimeResponse.getSystemTime();
        long deviceTime = new Date().getTime();

        // server time and device time must not be more than 10 minutes apart
        timeInSync = Math.abs(systemTime - deviceTime) <= MAX_ALLOWED_TIME_DIFFERENCE;

        if (!timeInSync) {
            Logger.e(TAG, "Time is invalid: System time = " + systemTime + " (" +
                    TIME_FORMATTER.format(systemTime) + "), " +
                    "device time = " + deviceTime + " (" + TIME_FORMATTER.format(deviceTime) +
                    ")");
        }

        // A refreshed ticket from the server replaces the current one and is re-rendered.
        if (systemTimeResponse.getRefreshedTicket() != null) {
            // Replace ticket content of previous ticket with new content
            updateMobileTicket(systemTimeResponse.getRefreshedTicket());
        }

        // Rebuilds the pages so they pick up the new timeInSync value; after a refresh this is a
        // second rebuild.
        updateSecurityFragments();
    }

    @Override
    public void onSystemTimeError() {
        Logger.e(TAG, "System time error");
        timeInSync = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops further ticks while the screen is not visible; onResume creates a new timer.
        timer.cancel();
    }

    /**
     * Format the current time for display.
     */
    private void updateTimeView() {
        // Refreshed every second by the timer.
        Date currentDate = new Date();
        // the displayed time is two seconds ahead of the device time
        Date shownTime = new Date(currentDate.getTime() + 2000);
        ticketTimerTextView.setText(TIME_FORMATTER.format(shownTime));
    }

    /**
     * Recreates every page from the current ticket. Exceptions are logged and swallowed so a
     * failure does not end the timer tick that called this method.
     */
    private void updateSecurityFragments() {
        // Update security fragments to redraw qr codes.
        try {
            securityFragments.clear();
            securityFragments.addAll(createSecurityFragments(mobileTicket.getValidities()));
            securityFragmentPageAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.e(TAG, "Error updating security fragments", e);
        }
    }

    /**
     * Updates ticket content with new ticket object.
     *
     * @param mobileTicket The ticket that will replace the old one.
     */
    private void updateMobileTicket(MobileTicket mobileTicket) {
        // Replaces the ticket and fills its image placeholder from the stored key-to-image map. A
        // missing entry becomes an empty string, and without a key or map the body is left
        // unchanged. The method then rebuilds the pages, selects the last one and re-renders the
        // ticket.
        this.mobileTicket = mobileTicket;

        String currentImageKey = this.mobileTicket.imageKey;

        HashMap<String, String> imageMap = TicketPreferenceHelper
                .findIdToTktImageMap(this);

        if (currentImageKey != null && imageMap != null) {
            String imageString = imageMap.get(currentImageKey);

            if (imageString == null) {
                imageString = "";
            }

            String body = this.mobileTicket.getBody().replace(":image_placeholder:",
                    imageString);
            this.mobileTicket.setBody(body);
        }

        updateSecurityFragments();
        // The last page belongs to the newest validity, so it is selected and its index stored for
        // the QR code button.
        if (!securityFragments.isEmpty()) {
            // In case a new page has been added to the viewpager, automatically
            // switch to the new tab
            securityFragmentViewPager.setCurrentItem(securityFragments.size() - 1);
            indexOfSelectedPage = securityFragments.size() - 1;
        }

        // Re-renders the HTML and picks the default view for the new ticket.
        initializeView();
    }


    /**
     * Finishes this screen and marks the tickets tab as selected.
     */
    public void onClose(View view) {
        finish();
        setSelectedTab(TabId.TICKETS);
    }

    /**
     * For mfk tickets this method is called when the button 'validate' is clicked. Starts the
     * validation of the ticket at the selected location.
     *
     * @param view The view this method is called from.
     */
    public void onValidate(View view) {
        // Validation without a station only shows a hint.
        if (selectedLocation == null) {
            Logger.e(TAG, "No location selected for ticket validation");
            Toast.makeText(ShowMfkTicketActivity.this, R.string
                    .ticket_validate_mfk_no_location_selected, Toast.LENGTH_LONG).show();
            return;
        }
        validateProgressBar.setVisibility(View.VISIBLE);
        // Disabled while the request runs; both validation callbacks enable it again.
        validateButton.setEnabled(false);

        final User user = UserHelper.getCurrentUser(ShowMfkTicketActivity.this);

        // Sends the current number of validities together with the station and user.
        new MfkValidateTask(this, mobileTicket.getUniqueId(), user, mobileTicket
                .getValidities().size(), selectedLocation, this).execute();
    }

    @Override
    public void onValidationSuccess(UsersMobileTickets usersMobileTickets) {
        validateProgressBar.setVisibility(View.GONE);
        validateButton.setEnabled(true);

        // The ticket is added to the locally cached active tickets before it replaces the current
        // one.
        if (usersMobileTickets.getTicket() != null) {
            // persists active mobile tickets
            TicketCacheHelper.addToActiveTickets(usersMobileTickets.getTicket(), this);

            mobileTicket = usersMobileTickets.getTicket();

            // Fills the image placeholder from the images sent with the response; a missing image
            // becomes an empty string.
            if (mobileTicket.getImageKey() != null && usersMobileTickets.getImages() != null) {
                String image = usersMobileTickets.getImages().get(mobileTicket.imageKey);
                String body = mobileTicket.getBody().replace(":image_placeholder:",
                        image != null ? image : "");
                mobileTicket.setBody(body);
            }

            // setCurrentItem below fires the page-change listener when the page actually changes,
            // and that listener updates indexOfSelectedPage.
            securityFragments.clear();
            securityFragments.addAll(createSecurityFragments(mobileTicket.getValidities()));
            securityFragmentPageAdapter.notifyDataSetChanged();

            if (!securityFragments.isEmpty()) {
                // In case a new page has been added to the viewpager, automatically
                // switch to the new tab
                securityFragmentViewPager.setCurrentItem(securityFragments.size() - 1);
            }
            initializeView();

            ticketWebView.clearCache(true); // Clear webview cache
        }

        // show the error message to the user
        if (usersMobileTickets.getErrorMessage() != null && !usersMobileTickets.getErrorMessage()
                .isEmpty()) {
            // A non-empty server message is shown in a dialog whose only button dismisses it.
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(usersMobileTickets.getErrorMessage())
                    .setPositiveButton(android.R.string.yes, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //only dismiss dialog
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    }

    @Override
    public void onValidationError() {
        validateProgressBar.setVisibility(View.GONE);
        validateButton.setEnabled(true);
        Toast.makeText(ShowMfkTicketActivity.this, R.string.ticket_mfk_validation_failed,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * A null list yields no pages. Each page receives the timeInSync value current at its
     * creation, so a later change needs a rebuild.
     */
    private List<Fragment> createSecurityFragments(List<TicketValidity> ticketValidityList) {
        List<Fragment> result = new ArrayList<>();

        if (ticketValidityList != null) {
            for (TicketValidity validity : ticketValidityList) {
                result.add(SecurityElementFragment.newInstance(validity, timeInSync));
            }
        }
        return result;
    }

    @Override
    public void onQLocationClicked(QLocation location) {
        if (stationEditText != null) {
            stationEditText.clearFocus();
            Helper.closeKeyboard(stationEditText);
        }
        suggestionsRecyclerView.setVisibility(View.GONE);
        selectedLocation = location;
        stationEditText.setText(selectedLocation.getName());
        validateButton.setEnabled(selectedLocation != null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        String filter = s.toString();

        if (filter.length() > 1) {
            LatLng ll = Helper.getLastKnownLocation(this);
            new MfkAutoCompleteTask(ShowMfkTicketActivity.this,
                    mobileTicket.getTicketId(), filter, ll).execute();
        }

        clearImageButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAutoCompleteResultReceived(List<QLocation> locations) {
        if (locations != null) {
            suggestionList.clear();
            if (locations.isEmpty()) {
                suggestionList.add(new QLocation());
            } else {
                suggestionList.addAll(locations);
            }
            suggestionAdapter.notifyDataSetChanged();
        }
    }


    /**
     * @return true if at least one Ticket/Validity is currently valid.
     */
    private boolean isAtLeastOneValidityValid() {
        List<TicketValidity> validities = mobileTicket.getValidities();
        if (validities != null) {
            long now = new Date().getTime();
            for (TicketValidity tv : validities) {

                if (tv.getValidUntil() >= now) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onUpdateNearestStation(QLocation qLocation) {
        if (qLocation != null && suggestionsRecyclerView.getVisibility() != View.VISIBLE) {
            selectedLocation = qLocation;
            stationEditText.setText(selectedLocation.getName());
            validateButton.setEnabled(selectedLocation != null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Ensure that ticket can be restored, e.g. when device is rotated
        if (TicketCacheHelper.storeTicketForResume(mobileTicket, this)) {
            outState.putBoolean("hasCachedTicketForResume", true);
        }
    }
}
