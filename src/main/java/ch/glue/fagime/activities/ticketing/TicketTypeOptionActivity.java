/*
 * Shows a ticket's options, validity and price, and runs its purchase from choosing options
 * through payment to the issued ticket. onCreate reads the price info from the intent and builds
 * radio groups or per-discount counters. updatePriceLabels then computes the price in one of two
 * ways: locally from priceInfo's short-id table, or, when travelers apply, through a chain of
 * callbacks that fetch offers, rebuild purchases and animate the price rows. A counter guarded by
 * SEMAPHORE_MUTEX blocks overlapping recalculations and disables the inputs meanwhile. The buy
 * button creates a transaction, runs a Datatrans payment process and completes the transaction
 * before opening the ticket screen.
 */
package ch.glue.fagime.activities.ticketing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.SamsungPayConfig;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.swisspass.SwissPassFellowActivity;
import ch.glue.fagime.activities.swisspass.SwissPassMenuActivity;
import ch.glue.fagime.activities.swisspass.SwissPassTravelerListActivity;
import ch.glue.fagime.adapter.PaymentOptionAdapter;
import ch.glue.fagime.adapter.SavedPaymentMethodsListAdapter;
import ch.glue.fagime.model.swisspass.CheckedTravelersResult;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.model.swisspass.TravelerTicketOffer;
import ch.glue.fagime.model.swisspass.TravelerTicketPurchase;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.PriceInfoOption;
import ch.glue.fagime.model.ticketing.PriceInfoValue;
import ch.glue.fagime.model.ticketing.PriceTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.task.CompleteTransactionCallback;
import ch.glue.fagime.task.CompleteTransactionTask;
import ch.glue.fagime.task.CreateTransactionCallback;
import ch.glue.fagime.task.CreateTransactionTask;
import ch.glue.fagime.task.RegisterUserTask;
import ch.glue.fagime.task.swisspass.CreateSwissPassTransactionTask;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.SamsungPayHelper;
import ch.glue.fagime.util.TicketOptionsPreferenceUtil;
import ch.glue.fagime.util.TicketPreferenceHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.util.ui.SpinnerDatePickerDialog;
import ch.glue.fagime.view.CollapsibleVerticalLayout;
import ch.glue.fagime.widget.DateTimePickerFragment;
import ch.sbb.spc.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the transaction-task, registration-task, date-dialog and Datatrans payment callbacks,
 * so each asynchronous step of the purchase reports back to this activity; the activity itself
 * also listens to the final payment process.
 */
@SuppressWarnings("deprecation")
public class TicketTypeOptionActivity extends BaseActivity implements CreateTransactionCallback, IPaymentProcessStateListener, RegisterUserTask.RegisterCallback, SpinnerDatePickerDialog.OnDateSetListener, CompleteTransactionCallback {
    /**
     * Intent extra key read in onCreate and passed on to every payment-setup and ticket screen
     * started from here, so the flag travels through the whole purchase flow.
     */
    public static final String QUABEREN_MODE_EXTRA = "quaberenMode";

    /**
     * Request code for starting {@link TravelerListActivity} (without SwissPass).
     */
    private static final int EDIT_TRAVELERS_WITHOUT_SWISS_PASS_REQUEST_CODE = 0xbabe;
    /**
     * Request code for starting {@link SwissPassTravelerListActivity}.
     */
    private static final int EDIT_TRAVELERS_WITH_SWISS_PASS_REQUEST_CODE = 0xd00d;
    /**
     * Request code for starting {@link SwissPassMenuActivity}.
     */
    private static final int DEPOSIT_SWISS_PASS_REQUEST_CODE = 0xc0de;
    /**
     * Request code for starting {@link SwissPassFellowActivity} (adding a traveler).
     */
    private static final int ADD_TRAVELER_REQUEST_CODE = 0xbeef;

    static final String TAG = TicketTypeOptionActivity.class.getSimpleName();

    /**
     * Option keys as they arrive in priceInfo options. The 'confort' option selects the class used
     * to match offers to travelers and is the only option drawn when travelers apply. A 'discount'
     * option with a max value above 1 turns into per-value counters.
     */
    private static final String COMFORT_OPTION_KEY = "confort";
    private static final String DISCOUNT_OPTION_KEY = "discount";
    /**
     * Shared formatters for the validity labels, with the German locale and fixed patterns; the
     * date formatter produces day.month.year with two-digit day and month.
     */
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.GERMAN);
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    // Used to prevent concurrent modifications of list of purchases.
    private static final Object PURCHASES_MUTEX = new Object();

    // Used to prevent modifications of semaphore (for recalculating total price) while being read.
    private static final Object SEMAPHORE_MUTEX = new Object();

    /**
     * Holds the price rows; in the traveler path it is collapsed and re-expanded around each
     * rebuild, otherwise it is cleared and refilled directly.
     */
    private CollapsibleVerticalLayout rowContainer;

    private DateTimePickerFragment dateTimePickerFragment;

    /**
     * Maps option key to the chosen value id; seeded from saved preferences and last purchased
     * values, written by onToggle and saved again before payment setup or buying.
     */
    HashMap<String, String> idsOfLastSelectedOptionValues = null;

    private LinearLayout radioGroupContainer;

    /**
     * Option picked from the supported list for alias registration; nonCreditPayListener reads it
     * back when the registration completes to build the stored alias.
     */
    PaymentOption selectedPaymentOption;
    /**
     * Kept in fields while a collapse animation runs; the layout is handed these objects and calls
     * them when the animation ends.
     */
    private CollapsibleVerticalLayout.CollapseCallback collapseAndExpandCallback;
    private CollapsibleVerticalLayout.CollapseCallback collapseOnlyCallback;

    // to switch on/off payment button, which therefore acts like a button and as a label
    private boolean justClickedPay = false; // to check wether to reactivate payment button
    /**
     * uptimeMillis of the last tap on the buy button; canClick compares new taps against it to
     * refuse taps closer than 800 ms.
     */
    private long lastClicked = 0L;
    private final RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        }
    };

    /**
     * Set while a SwissPass login started from the traveler dialog is running, so onResume does
     * not show that dialog again; cleared first thing in the login callback.
     */
    private boolean swissPassLoginOngoing;

    public IPaymentProcessStateListener payListener;

    // Datatrans
    public boolean userError = false; // do not register if user already exists
    /**
     * Option and transaction from the last successful create-transaction call; the payment
     * listener uses them to store a returned alias and to complete that same transaction.
     */
    private PaymentOption currentPaymentOption;
    private MobileTicketTransaction mobileTicketTransaction;
    // to enable or disable payment
    public boolean paymentEnabled = true;
    // priceInfo obtained from earlier intent
    private PriceInfo priceInfo;
    private String stationName;
    /**
     * Flags copied from priceInfo in onCreate; they select the validity layout, whether the date
     * can be changed, and whether the traveler-based pricing path is used.
     */
    private boolean mfkModeEnabled;
    private boolean fixedValidity;
    private boolean travelerNeeded;
    /**
     * Read from the intent and forwarded unchanged to every screen started here;
     * paymentProcessStateChanged also passes its negation as the flag to
     * UserHelper.addPaymentAlias.
     */
    boolean quaberenMode;
    User currentUser;
    /**
     * Intent extras; the AGB screen receives the purchase extras only when these were present.
     */
    private Bundle bundle;
    /**
     * Start of validity; the date pickers overwrite it in place with setTime, and it is sent with
     * offer requests and transactions.
     */
    private Date startDate;

    private TextView priceButtonTV;

    private TextView buyNowTextTV;

    /**
     * Counter row per discount value id, so each click listener can find the sibling increment or
     * decrement button of its own row.
     */
    private HashMap<String, LinearLayout> showNbrOptions = new HashMap<>();
    // holds the number
    private HashMap<String, Integer> discountIdToNbr = new HashMap<>();
    // maps ticketOrderId to the corresponding ticketId
    private HashMap<Integer, String> ticketIdOrder = new HashMap<>();
    // List of radio button groups for each option, e.g. discount, comfort..
    private List<RadioGroup> optionRadioGroups = new ArrayList<>();

    /**
     * Spinner shown only on the dummy-alias path of startBuyProcess; the invalid-user,
     * transaction-error and completion callbacks dismiss it.
     */
    ProgressDialog waitProgressDialog;

    /**
     * Payment options offered by the server while the user has none saved; PaymentOptionLoadTask
     * fills it and supportedPaymentMethodsAdapter displays it.
     */
    private List<PaymentOption> supportedPaymentMethods = new ArrayList<>();
    private ListView supportedPaymentMethodsListView;
    private PaymentOptionAdapter supportedPaymentMethodsAdapter;
    /**
     * Saves the current option selections and counts first, so they survive whatever screen this
     * click opens. Without accepted AGB the user is sent to AgbAcceptActivity with the purchase
     * extras; otherwise the type of the tapped option picks one of three ways to set up payment.
     */
    public AdapterView.OnItemClickListener supportedPaymentMethodsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TicketOptionsPreferenceUtil.setAndSaveTicketOptionsMap(idsOfLastSelectedOptionValues, TicketTypeOptionActivity.this);
            if (discountIdToNbr != null && !discountIdToNbr.isEmpty()) {
                TicketOptionsPreferenceUtil.setAndSaveTicketCountMap(discountIdToNbr, TicketTypeOptionActivity.this);
            }
            // The row id is used as the index into supportedPaymentMethods, the list backing the
            // adapter.
            PaymentOption paymentOption = supportedPaymentMethods.get((int) id);
            if (!UserHelper.getCurrentUser(TicketTypeOptionActivity.this).isAgbAccepted()) {
                Intent agbActivityIntent = new Intent(TicketTypeOptionActivity.this, AgbAcceptActivity.class);
                if (bundle != null) {
                    agbActivityIntent.putExtra("paymentOption", paymentOption);
                    agbActivityIntent.putExtra("priceinfo", priceInfo);
                    agbActivityIntent.putExtra("startdate", startDate);
                    agbActivityIntent.putExtra("stationname", stationName);
                    agbActivityIntent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                }
                startActivity(agbActivityIntent);
            } else {
                // This option needs no registration here: a dummy alias is made active and stored
                // at once. updateData then shows the buy button, because a saved method now
                // exists.
                if (PaymentMethodHelper.isSamsungPaymentOption(paymentOption)) {
                    // Create "dummy" alias payment info
                    DataTransAliasPaymentInfo dummyPaymentAlias = PaymentMethodHelper.createDummyPaymentAlias(paymentOption);
                    // Set alias as active
                    currentUser.setActivePaymentAlias(dummyPaymentAlias);
                    // Add alias
                    UserHelper.addPaymentAlias(TicketTypeOptionActivity.this, dummyPaymentAlias, true);
                    // Save & update current user
                    currentUser = UserHelper.getCurrentUser(TicketTypeOptionActivity.this);
                    updateData();
                } else if (PaymentMethodHelper.isClassicCreditCardPaymentOption(paymentOption)) {
                    // Classic credit cards are entered on their own screen, which gets the price
                    // info, start date and mode flag so the purchase can continue from there.
                    Intent enterPaymentInfoIntent = new Intent(TicketTypeOptionActivity.this, EnterPaymentInfoActivity.class);
                    enterPaymentInfoIntent.putExtra("paymentOption", paymentOption);
                    enterPaymentInfoIntent.putExtra("priceinfo", priceInfo);
                    enterPaymentInfoIntent.putExtra("startdate", startDate);
                    enterPaymentInfoIntent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                    startActivity(enterPaymentInfoIntent);
                } else { // others, e.g. paypal etc.
                    // All other methods register an alias through Datatrans: an AliasRequest in
                    // CHF for the option's merchant, flagged as recurring so the alias can be
                    // reused for later payments. nonCreditPayListener stores the result.
                    MyPaymentMethod pm = MyPaymentMethod.valueOf(paymentOption.getId());
                    selectedPaymentOption = paymentOption;
                    PaymentMethod paymentMethod = new PaymentMethod(pm.getDatatransMethod());
                    DisplayContext displayContext = new DisplayContext(new DatatransResourceProviderWrapper(), TicketTypeOptionActivity.this);
                    String merchantId = selectedPaymentOption.getMerchantId();
                    AliasRequest aliasRequest = new AliasRequest(merchantId, "CHF", paymentMethod);
                    PaymentProcessAndroid paymentProcess = new PaymentProcessAndroid(displayContext, aliasRequest);
                    paymentProcess.setTestingEnabled(selectedPaymentOption.isTesting());
                    paymentProcess.getPaymentOptions().setRecurringPayment(true);
                    paymentProcess.addStateListener(nonCreditPayListener);
                    paymentProcess.start();
                }
            }
        }
    };

    /**
     * Backs the saved-methods list; updateData fills it with only the active alias.
     */
    List<DataTransAliasPaymentInfo> savedPaymentMethods = new ArrayList<>();
    private ListView savedPaymentMethodsListView;
    private SavedPaymentMethodsListAdapter savedPaymentMethodsListAdapter;
    /**
     * Any tap on a saved method opens ManagePaymentActivity with the purchase extras, whichever
     * row was tapped.
     */
    public AdapterView.OnItemClickListener savedPaymentMethodsClickListener = new AdapterView.OnItemClickListener() {

        // starts activity to edit info
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            intent = new Intent(TicketTypeOptionActivity.this, ManagePaymentActivity.class);
            intent.putExtra("priceinfo", priceInfo);
            intent.putExtra("startdate", startDate);
            intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
            startActivity(intent);
        }
    };

    // Listens to the alias registration of payment methods other than credit cards
    public IPaymentProcessStateListener nonCreditPayListener = new IPaymentProcessStateListener() {
        @Override
        public void paymentProcessStateChanged(PaymentProcessAndroid paymentProcess) {
            // On COMPLETED, a returned alias that converts successfully is stored as active and
            // the user reloaded; the UI refresh is posted with runOnUiThread because it touches
            // views. ERROR only logs, so the supported list stays visible for another try.
            switch (paymentProcess.getState()) {
                case COMPLETED:
                    AliasPaymentMethod aliasPaymentMethod = paymentProcess.getAliasPaymentMethod();
                    if (aliasPaymentMethod != null) {
                        DataTransAliasPaymentInfo paymentInfo = PaymentMethodHelper.createPaymentAlias(TicketTypeOptionActivity.this, aliasPaymentMethod, selectedPaymentOption);
                        if (paymentInfo != null) {
                            UserHelper.addPaymentAlias(TicketTypeOptionActivity.this, paymentInfo, true);
                            currentUser = UserHelper.getCurrentUser(TicketTypeOptionActivity.this);
                        } else {
                            Logger.e(TAG, "Failed to create payment method");
                        }
                    }
                    runOnUiThread(() -> updateData());
                    break;
                case ERROR:
                    Logger.e(TAG, "Datatrans alias registration failed", paymentProcess.getException());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Traveler state: the SwissPass user and fellows from SwissPassHelper, plus
     * checkedTravelersResult for the checked subset. updateTravelerSummaryViews sets all three to
     * null when the traveler summary is hidden, which sends later price updates down the
     * non-SwissPass path.
     */
    private Traveler swissPassUser; // might be null
    private ArrayList<Traveler> fellows; // might be null

    private ProgressBar progressBar;
    private FrameLayout ticketPayButtonCont;
    private View ticketPayButton;
    private TextView validityFromDateTV, validityDateTV;
    private TextView validityFromTimeTV, validityTimeTV;

    /**
     * Spar tickets keep their date: onDateClick returns early for them and the chevron is hidden.
     */
    private boolean sparTicket;

    private String sparText;
    private String detailsText;
    private Button spmEditTravelersButton;
    private CheckedTravelersResult checkedTravelersResult;
    /**
     * Created at most once. While non-null, updatePriceLabels shows no new question even if the
     * override is still unset.
     */
    private Dialog halbtaxDialog = null;
    /**
     * Kept so onPause, and any later show, can dismiss the previous dialog first.
     */
    private Dialog travelerNeededDialog = null;

    /**
     * Raises the counter that blocks updatePriceLabelsContinuation, and disables every option
     * radio button and the edit-travelers button. Each call must be matched by exactly one
     * allowPriceLabelUpdates. For example, the count is 1 throughout onCreate, so toggles made
     * while the options are built cannot start an offer request.
     */
    private void forbidPriceLabelUpdates() {
        Logger.d(TAG, "forbidPriceLabelUpdates()");

        synchronized (SEMAPHORE_MUTEX) {

            priceLabelUpdateSemaphore++;
            Logger.d(TAG, "priceLabelUpdateSemaphore = " + priceLabelUpdateSemaphore);

            setButtonsEnabledOrDisabled(false);
        }
    }

    /**
     * Lowers the counter, clamping at zero, and re-enables the inputs only when the last holder
     * releases it. With two holders, the first release leaves 1 and the buttons stay disabled.
     */
    private void allowPriceLabelUpdates() {
        Logger.d(TAG, "allowPriceLabelUpdates()");

        synchronized (SEMAPHORE_MUTEX) {

            priceLabelUpdateSemaphore--;
            // Just to be safe.
            if (priceLabelUpdateSemaphore < 0) {
                Logger.d(TAG, "Resetting priceLabelUpdateSemaphore to 0 (was negative)");
                priceLabelUpdateSemaphore = 0;
            }
            Logger.d(TAG, "priceLabelUpdateSemaphore = " + priceLabelUpdateSemaphore);

            if (priceLabelUpdateSemaphore == 0) {
                setButtonsEnabledOrDisabled(true);
            }
        }
    }

    /**
     * Read under the same lock as the writers; onDateClick and updatePriceLabelsContinuation use
     * it to drop requests while a recalculation is running.
     */
    private boolean arePriceLabelUpdatesForbidden() {
        synchronized (SEMAPHORE_MUTEX) {
            return (priceLabelUpdateSemaphore > 0);
        }
    }

    /**
     * Applies the enabled state and an alpha of 0.3 or 1.0 to each RadioButton in every option
     * group and to the edit-travelers button. Counter rows are not in optionRadioGroups and stay
     * active.
     */
    private void setButtonsEnabledOrDisabled(boolean enabled) {
        // Set enabled or disabled
        for (RadioGroup radioGroup : optionRadioGroups) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View child = radioGroup.getChildAt(i);
                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    radioButton.setEnabled(enabled);
                    float alpha = enabled ? 1.0f : 0.3f;
                    radioButton.setAlpha(alpha);
                }
            }
        }
        spmEditTravelersButton.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.3f;
        spmEditTravelersButton.setAlpha(alpha);
    }

    // variables used with SwissPass and/or fellows (optional)
    private List<TravelerTicketPurchase> purchases = new ArrayList<>(0);
    /**
     * Last offers received from the backend; the existing-offers chain reuses them, so a class
     * change only re-matches without a new request.
     */
    private List<TravelerTicketOffer> offers = new ArrayList<>(0);
    /**
     * Number of outstanding forbid calls; declared volatile and in addition guarded by
     * SEMAPHORE_MUTEX.
     */
    private volatile int priceLabelUpdateSemaphore;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        justClickedPay = false;

        setContentView(R.layout.main_ticket_options);

        // Must be empty before the option views are created, because onToggle maps a group's
        // position in this list to an option index.
        optionRadioGroups.clear();

        // Looked up before forbidPriceLabelUpdates, which disables this button and needs the field
        // already set.
        spmEditTravelersButton = (Button) findViewById(R.id.spm_edit_travelers_button);

        // Held for all of onCreate and released by the allowPriceLabelUpdates at its end, so an
        // onToggle fired while option views are built cannot start the traveler recalculation.
        forbidPriceLabelUpdates();
        payListener = this;

        // get data from intent
        bundle = getIntent().getExtras();
        // Reads the purchase context that callers of this screen pass as extras: price info,
        // station name, start date and the mode flag.
        if (bundle != null) {
            priceInfo = (PriceInfo) bundle.getSerializable("priceinfo");
            stationName = bundle.getString("stationname");
            startDate = (Date) bundle.getSerializable("startdate");
            quaberenMode = bundle.getBoolean(QUABEREN_MODE_EXTRA);
        }
        // Copies the ticket flags and texts from priceInfo; without price info every flag is off
        // and both texts are null.
        if (priceInfo != null) {

            mfkModeEnabled = priceInfo.isMfkTicket();
            fixedValidity = priceInfo.isTimeFixed();
            travelerNeeded = priceInfo.isUserNeeded();
            sparTicket = priceInfo.isSparTicket();
            sparText = priceInfo.getSparText();
            detailsText = priceInfo.getDetailsText();
        } else {
            mfkModeEnabled = false;
            fixedValidity = false;
            travelerNeeded = false;
            sparText = null;
            detailsText = null;
        }

        // A missing stored user is replaced by a new User that is saved immediately, so later code
        // works with a non-null currentUser.
        currentUser = UserHelper.getCurrentUser(this);
        if (currentUser == null) {
            currentUser = new User();
            UserHelper.setCurrentUser(this, currentUser);
        }

        // Created once here; startBuyProcess later makes it non-cancelable before showing it.
        waitProgressDialog = new ProgressDialog(this);
        waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitProgressDialog.setCancelable(true);
        waitProgressDialog.setMessage(getResources().getString(R.string.ticket_transaction_wait));

        setTitle(String.format(getString(R.string.title_ticket_option), stationName));

        // The SwissPass user starts out checked, so by default they are among the travelers being
        // priced.
        swissPassUser = SwissPassHelper.getSwissPassUser(this);
        if (swissPassUser != null) {
            swissPassUser.setChecked(true);
        }

        fellows = SwissPassHelper.getFellows(this);
        // Computes the checked travelers from the user and fellows. updateTravelerSummaryViews may
        // then clear all three fields if the summary is not shown.
        checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellows, false);
        updateTravelerSummaryViews();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // init main pay button
        ticketPayButtonCont = (FrameLayout) findViewById(R.id.buyTicketButton);

        ticketPayButton = findViewById(R.id.buyNowLL);
        buyNowTextTV = (TextView) findViewById(R.id.buy_now_tv);

        paymentEnabled = true; // might be disabled if no payment given

        if (currentUser == null) {
            ticketPayButtonCont.setVisibility(View.GONE);
        }
        dateTimePickerFragment = new DateTimePickerFragment();

        idsOfLastSelectedOptionValues = new HashMap<>();

        radioGroupContainer = (LinearLayout) findViewById(R.id.radiogroup_container);
        rowContainer = (CollapsibleVerticalLayout) findViewById(R.id.row_container);

        priceButtonTV = (TextView) findViewById(R.id.price_button);
        validityFromDateTV = (TextView) findViewById(R.id.validity_info_from_date);
        validityFromTimeTV = (TextView) findViewById(R.id.validity_info_from_time);
        validityDateTV = (TextView) findViewById(R.id.validity_info_date);
        validityTimeTV = (TextView) findViewById(R.id.validity_info_time);

        // get ticket description from intent
        String fullDesc = priceInfo.getDescription();
        if (fullDesc == null) { // can be null
            fullDesc = "";
        }
        // The description is HTML, and the title view height follows the number of rendered text
        // lines: up to 2 lines use 60, 3 lines use 78, more use 96, each passed through
        // GraphicsHelper.toPxRounded. For example, text with a single <br> renders as two lines
        // and gets the 60 height.
        Spanned spanned = Html.fromHtml(fullDesc);
        TextView titleTV = (TextView) findViewById(R.id.title_descr);
        ViewGroup.LayoutParams layoutParams = titleTV.getLayoutParams();
        String[] lines = spanned.toString().split("\n");
        switch (lines.length) {
            case 0:
            case 1:
            case 2:
                layoutParams.height = GraphicsHelper.toPxRounded(this, 60f);
                break;
            case 3:
                layoutParams.height = GraphicsHelper.toPxRounded(this, 78f);
                break;
            default:
                layoutParams.height = GraphicsHelper.toPxRounded(this, 96f);
                break;
        }
        titleTV.setLayoutParams(layoutParams);
        titleTV.setText(spanned);

        // info of saved Paymentmethods
        savedPaymentMethodsListView = (ListView) findViewById(R.id.saved_card_list);
        // The adapter shares the savedPaymentMethods list, so updateData only has to refill the
        // list and notify.
        savedPaymentMethodsListAdapter = new SavedPaymentMethodsListAdapter(this, R.layout.list_cards, savedPaymentMethods, currentUser, false);
        savedPaymentMethodsListView.setAdapter(savedPaymentMethodsListAdapter);

        // Fixes the list height to the summed height of its rows, so all rows are shown at full
        // size.
        setListViewHeightBasedOnChildren(savedPaymentMethodsListView);
        savedPaymentMethodsListView.setOnItemClickListener(savedPaymentMethodsClickListener);
        // Stops the parent from intercepting touches that start in this list; returning false
        // still lets the list handle the event itself.
        savedPaymentMethodsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // info of supported PaymentMethods
        supportedPaymentMethodsListView = (ListView) findViewById(R.id.card_list);
        supportedPaymentMethodsAdapter = new PaymentOptionAdapter(this, R.layout.list_paymentoptions, supportedPaymentMethods);
        supportedPaymentMethodsListView.setAdapter(supportedPaymentMethodsAdapter);
        supportedPaymentMethodsListView.setOnItemClickListener(supportedPaymentMethodsClickListener);

        // A missing start date means now. For a day-only ticket, a start on another day is moved
        // to that day with hour and minute set to 0, while a start on today is replaced by now.
        // For example, tomorrow 14:30 becomes tomorrow 00:00, with seconds kept.
        if (startDate == null) {
            startDate = Calendar.getInstance().getTime();
            Logger.d(TAG, "Set startDate to current date/time (" + startDate + "), because was null");
        } else {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            Logger.d(TAG, "Set startDate to " + startDate);

            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(new Date());

            if ((startCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR) || startCal.get(Calendar.DAY_OF_YEAR) != nowCal.get(Calendar.DAY_OF_YEAR)) && priceInfo.isShowOnlyDays()) {
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startDate = startCal.getTime();
                Logger.d(TAG, "Updated startDate to " + startDate + ", because day of startDate was not today and day-only display is desired");
            } else if (priceInfo.isShowOnlyDays()) {
                startDate = Calendar.getInstance().getTime();
                Logger.d(TAG, "Updated startDate to " + startDate + ", because day-only display is desired");
            }
        }
        // Allow for 1sec slop in case now here is slightly before now in datePicker
        Date minDate = new Date(Calendar.getInstance().getTimeInMillis() - 1000);
        dateTimePickerFragment.setMinDateTime(minDate);
        // A getMaxDateTime() of 0 leaves the picker without a maximum; any other value is treated
        // as milliseconds and gets 180000 added below.
        long maxDateTime = priceInfo.getMaxDateTime();
        if (maxDateTime != 0) { // Allow for 3 min slop in case selected min. is exactly the same as the max. date
            Date maxDate = new Date(maxDateTime + 60 * 1000 * 3);
            dateTimePickerFragment.setMaxDateTime(maxDate);
        }

        // get the last ticket options the user has selected, set to standard values
        idsOfLastSelectedOptionValues = new HashMap<>(TicketOptionsPreferenceUtil.getTicketOptionsMap(this));

        // Last purchased values from the server override the saved preferences for their option
        // key; null ids, empty ids and the literal text 'null' are ignored.
        for (PriceInfoOption opt : priceInfo.getOptions()) {
            if (opt.getLastPurchasedValueId() != null
                    && !opt.getLastPurchasedValueId().isEmpty()
                    && !opt.getLastPurchasedValueId().equals("null")) {
                idsOfLastSelectedOptionValues.put(opt.getKey(), opt.getLastPurchasedValueId());
            }
        }

        // By initializing these prior to (async) price label update, they will be correctly displayed.
        // However, they will be disabled until price label update is complete.
        updateValidityViews();

        // Runs after updateValidityViews while updates are forbidden; restored selections go
        // through onToggle, which updates ticketIdOrder before any price is shown.
        createOptionViews();
        radioGroupContainer.invalidate();

        dateTimePickerFragment.setOnDateTimeChangedListener(new DateTimePickerFragment.OnDateTimeChangedListener() {

            @Override
            public void onDateTimeChanged(Date result) {
                Logger.d(TAG, "onDateTimeChanged(" + result + ")");

                Date now = new Date();
                // Rejects results more than one minute past getMaxDateTime(). The picker's own
                // maximum is set three minutes later, so this stricter limit is the one that
                // applies.
                if (result.getTime() > priceInfo.getMaxDateTime() + 1000 * 60) {
                    if (!isFinishing() && !isDestroyed()) {
                        new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                .setTitle(R.string.ticket_invalid_date_title)
                                .setMessage(getString(R.string.ticket_max_date_error))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing?
                                    }
                                })
                                .show();
                    }
                } else {
                    // A result more than 3 s before now lies in the past and is rejected with the
                    // min-date alert.
                    if (isDateTimeMoreThan3sAgo(now, result)) {
                        if (!isFinishing() && !isDestroyed()) {
                            new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                    .setTitle(R.string.ticket_invalid_date_title)
                                    .setMessage(getString(R.string.ticket_min_date_error))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing?
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        startDate.setTime(result.getTime());
                        Logger.d(TAG, "Set startDate to " + startDate.getTime() + " (" + startDate + ")");

                        // End is start plus getValidDuration() minutes; for example, a start of
                        // 10:15 with 90 gives an end of 11:45.
                        Date endDate = new Date(startDate.getTime() + priceInfo.getValidDuration() * 60 * 1000);
                        Logger.d(TAG, "Set endDate to " + endDate.getTime() + " (" + endDate + ")");

                        validityFromTimeTV.setText(TIME_FORMATTER.format(startDate));
                        validityFromDateTV.setText(getStringInParentheses(DATE_FORMATTER.format(startDate)));
                        validityTimeTV.setText(TIME_FORMATTER.format(endDate));
                        validityDateTV.setText(getStringInParentheses(DATE_FORMATTER.format(endDate)));

                        // A new start can change the offers, so the traveler path fetches them
                        // again.
                        updatePriceLabels(true);
                    }
                }
            }

        });

        findViewById(R.id.tab_tickets).setSelected(true);

        // Matches the forbidPriceLabelUpdates at the top of onCreate; the buttons are re-enabled
        // only if nothing else still holds the counter.
        allowPriceLabelUpdates();
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume()");

        super.onResume();

        // Reloads the user on every return, because the payment-setup screens started from here
        // change the saved methods.
        updateData();

        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
        if ((loggedIn || travelerNeeded) && (checkedTravelersResult != null)) {
            rowContainer.setVisibility(View.GONE);
        }

        // A ticket that needs a traveler falls back first to the SwissPass user, then to the first
        // fellow. If neither exists and no login is running, the summary and validity views are
        // drawn and the choice dialog is shown instead of a price update.
        if (travelerNeeded) {
            Logger.d(TAG, "Ticket purchase requires traveler");
            boolean noTravelerChecked = (checkedTravelersResult.getFirstCheckedTraveler() == null);
            Logger.d(TAG, "noTravelerChecked = " + noTravelerChecked);
            if (noTravelerChecked) {
                Logger.d(TAG, "swissPassUser = " + swissPassUser);
                if (swissPassUser != null) {
                    Logger.d(TAG, "Setting SwissPass user as traveler");
                    swissPassUser.setChecked(true);
                    checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellows, false);
                } else {
                    Traveler firstFellow = (fellows == null || fellows.isEmpty()) ? null : fellows.get(0);
                    Logger.d(TAG, "firstFellow = " + firstFellow);
                    if (firstFellow != null) {
                        Logger.d(TAG, "Setting first fellow as traveler");
                        firstFellow.setChecked(true);
                        checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellows, false);
                    } else {
                        if (!swissPassLoginOngoing) {
                            Logger.d(TAG, "Showing dialog to decide how to set traveler");
                            updateTravelerSummaryViews();
                            updateValidityViews();
                            showTravelerNeededDialog();
                            return;
                        }
                    }
                }
            }
        }

        updateTravelerSummaryViews();
        updateValidityViews();
        updatePriceLabels(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismisses the traveler dialog while paused; onResume repeats the traveler check and
        // shows it again if still needed.
        hideTravelerNeededDialog();
    }

    /**
     * Chooses one of four validity layouts in priority order. mfkModeEnabled shows only the end
     * date, fixed validity only the start date, and day-only shows the start date with its time in
     * parentheses. The default shows a from/until range with dates in parentheses. It then sets
     * the chevron, and the spar and details texts, each shown only when non-empty.
     */
    private void updateValidityViews() {
        Logger.d(TAG, "updateValidityViews()");
        Logger.d(TAG, "fixedValidity = " + fixedValidity + ", mfkModeEnabled = " + mfkModeEnabled + ", priceInfo.isShowOnlyDays() = " + priceInfo.isShowOnlyDays());
        // calculate Timeperiods, check if it is a Multiticket and if so, then show only date without the time
        if (mfkModeEnabled) {

            findViewById(R.id.validity_date_without_time_container).setVisibility(View.VISIBLE);
            findViewById(R.id.ticket_date_ll).setVisibility(View.GONE);

            // End date is start plus getValidUntilTime() minutes in long arithmetic; for example,
            // 1440 moves the date one day ahead.
            Date endDate = new Date(startDate.getTime() + (priceInfo.getValidUntilTime() * 60L * 1000L));

            TextView validityDate = (TextView) findViewById(R.id.validity_date_without_time);
            validityDate.setText(DATE_FORMATTER.format(endDate));

        } else if (fixedValidity) {
            findViewById(R.id.validity_date_without_time_container).setVisibility(View.VISIBLE);
            findViewById(R.id.ticket_date_ll).setVisibility(View.GONE);

            TextView validityDate = (TextView) findViewById(R.id.validity_date_without_time);
            validityDate.setText(DATE_FORMATTER.format(startDate));

        } else if (priceInfo.isShowOnlyDays()) {
            findViewById(R.id.validity_date_without_time_container).setVisibility(View.GONE);
            findViewById(R.id.ticket_date_ll).setVisibility(View.VISIBLE);

            // In day-only mode the labels swap roles: the time view holds the date and the date
            // view holds the time in parentheses, the same layout onDateSet writes.
            validityFromTimeTV.setText(DATE_FORMATTER.format(startDate));
            validityFromDateTV.setText(getStringInParentheses(TIME_FORMATTER.format(startDate)));

            findViewById(R.id.until_time_ll).setVisibility(View.GONE);
            findViewById(R.id.sepline).setVisibility(View.GONE);
            findViewById(R.id.von_text).setVisibility(View.GONE);
        } else {
            findViewById(R.id.validity_date_without_time_container).setVisibility(View.GONE);
            findViewById(R.id.ticket_date_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.sepline).setVisibility(View.VISIBLE);
            findViewById(R.id.von_text).setVisibility(View.VISIBLE);
            validityFromDateTV.setVisibility(View.VISIBLE);

            validityFromTimeTV.setText(TIME_FORMATTER.format(startDate));
            validityFromDateTV.setText(getStringInParentheses(DATE_FORMATTER.format(startDate)));
            // A duration of 0 has no end, so the until row and separator are hidden.
            if (priceInfo.getValidDuration() == 0 || priceInfo.isShowOnlyDays()) {
                findViewById(R.id.until_time_ll).setVisibility(View.GONE);
                findViewById(R.id.sepline).setVisibility(View.GONE);
            } else {
                Date endDate = new Date(startDate.getTime() + priceInfo.getValidDuration() * 60 * 1000);
                validityTimeTV.setText(TIME_FORMATTER.format(endDate));
                validityDateTV.setText(getStringInParentheses(DATE_FORMATTER.format(endDate)));
            }
        }
        // Hidden for fixed-validity and spar tickets, two of the cases in which onDateClick
        // ignores taps.
        findViewById(R.id.chevron_iv).setVisibility((fixedValidity || sparTicket) ? View.GONE : View.VISIBLE);

        TextView sparTextView = (TextView) findViewById(R.id.ticket_spar_text_view);
        boolean sparTextAvailable = !TextUtils.isEmpty(sparText);
        sparTextView.setText(sparTextAvailable ? Html.fromHtml(sparText) : null);
        sparTextView.setVisibility(sparTextAvailable ? View.VISIBLE : View.GONE);

        TextView detailsTextView = (TextView) findViewById(R.id.ticket_details_text_view);
        boolean detailsTextAvailable = !TextUtils.isEmpty(detailsText);
        detailsTextView.setText(detailsTextAvailable ? Html.fromHtml(detailsText) : null);
        detailsTextView.setVisibility(detailsTextAvailable ? View.VISIBLE : View.GONE);
        // When both texts are shown, the details text loses its top padding so it sits directly
        // below the spar text.
        if (sparTextAvailable && detailsTextAvailable) {
            detailsTextView.setPadding(detailsTextView.getPaddingLeft(), 0, detailsTextView.getPaddingRight(), detailsTextView.getPaddingBottom());
        }
    }

    /**
     * Without the traveler path (mfkModeEnabled, or neither logged in nor traveler needed), every
     * option is drawn: a discount option with max above 1 as counters, all others as radio groups.
     * With travelers only the comfort option is drawn, because each traveler's price then comes
     * from their offer.
     */
    private void createOptionViews() {
        if (priceInfo != null) {
            List<PriceInfoOption> options = priceInfo.getOptions();

            if (options.size() > 0) {

                boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
                if (mfkModeEnabled || (!loggedIn && !travelerNeeded)) { // do not show particular buttons (options)
                    for (PriceInfoOption opt : options) {
                        if (DISCOUNT_OPTION_KEY.equals(opt.getKey()) && opt.getMaxValue() > 1) // multiticket, more than 1 option available
                            inflateListMultipleTicketOption(opt);
                        else
                            inflateTicketRadioOption(opt);
                    }
                } else {
                    for (PriceInfoOption opt : options) {
                        if (COMFORT_OPTION_KEY.equals(opt.getKey())) {
                            inflateTicketRadioOption(opt);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the radio options into the radioGroupContainer-Linearlayout. Updates the ticketIdOrder-HashMap.
     *
     * @param opt the option of the priceinfo-request
     */
    private void inflateTicketRadioOption(PriceInfoOption opt) {
        Logger.d(TAG, "inflateTicketRadioOption() for option " + opt);
        String optionKey = opt.getKey();
        String lastSelected = idsOfLastSelectedOptionValues.get(optionKey);
        List<PriceInfoValue> values = opt.getValues();
        int count = values.size();
        RadioButton selectedToggleButton = null;
        RadioGroup container = (RadioGroup) getLayoutInflater().inflate(R.layout.togglegroup, radioGroupContainer, false);
        optionRadioGroups.add(container);

        if (count > 0) {
            // First button is left
            PriceInfoValue firstValue = values.get(0);
            String optionValueId = firstValue.getId();
            String optionValueName = firstValue.getName();

            // A single value uses the single layout, otherwise buttons run left, middle, then
            // right. The first value starts checked and its id goes into ticketIdOrder under the
            // option's order, so a price exists even without a saved choice.
            RadioButton button = (RadioButton) getLayoutInflater().inflate(count == 1 ? R.layout.togglebutton_single : R.layout.togglebutton_left, radioGroupContainer, false);
            button.setText(optionValueName);
            button.setChecked(true);
            container.addView(button, 0, new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (lastSelected != null && lastSelected.equals(optionValueId)) {
                selectedToggleButton = button;
            }

            ticketIdOrder.put(opt.getOptionOrder(), optionValueId);

            // Remaining buttons have no rounded corners
            for (int i = 1; i < count; i++) {
                PriceInfoValue optionValue = values.get(i);
                // Inflated without a parent; container.addView supplies RadioGroup layout params
                // with weight 1, so all buttons share the width equally.
                button = (RadioButton) getLayoutInflater().inflate(i < (count - 1) ? R.layout.togglebutton_middle : R.layout.togglebutton_right, null);
                button.setText(optionValue.getName());
                button.setChecked(false);
                container.addView(button, i, new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                if (lastSelected != null && lastSelected.equals(optionValue.getId())) {
                    selectedToggleButton = button;
                }
            }
        }

        container.setOnCheckedChangeListener(toggleListener);
        radioGroupContainer.addView(container);

        // A saved selection that still exists is applied through onToggle, which checks the
        // button, records the ids and triggers a price update; with no match the first button
        // stays checked.
        if (selectedToggleButton != null) {
            onToggle(selectedToggleButton);
        }
    }

    /**
     * Inflates a listview to pick the amount of persons and the type of discount (1/1 or 1/2).
     *
     * @param opt the PriceInfoOption from the JSON
     */
    private void inflateListMultipleTicketOption(final PriceInfoOption opt) {
        Logger.d(TAG, "inflateListMultipleTicketOption() for option " + opt);
        final List<PriceInfoValue> values = opt.getValues();

        // A null entry in ticketIdOrder marks this option's position as the multiticket slot,
        // which findTicketIds expands from discountIdToNbr.
        ticketIdOrder.put(opt.getOptionOrder(), null);

        //checks for number of people when the app gets resumed
        discountIdToNbr = TicketOptionsPreferenceUtil.getTicketCountMap(this);
        // Copied into a new HashMap, so the counts edited here are independent of the map the
        // preference util returned.
        discountIdToNbr = new HashMap<>(discountIdToNbr);

        for (final PriceInfoValue val : values) {

            final LinearLayout nbrOption = (LinearLayout) getLayoutInflater().inflate(R.layout.nbr_ticket_discount_option, radioGroupContainer, false);
            final TextView nbrTv = (TextView) nbrOption.findViewById(R.id.nbr_tv);
            showNbrOptions.put(val.getId(), nbrOption);
            final TextView labelView = (TextView) nbrOption.findViewById(R.id.discount_descr);
            // Value id "0" is labelled (1/1); every other id is labelled (1/2).
            String discounts = val.getId().equals("0") ? "(1/1)" : "(1/2)";
            labelView.setText(getString(R.string.space_separated_strings, val.getName(), discounts));

            final TextView countIncView = (TextView) nbrOption.findViewById(R.id.increment_button);
            countIncView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // visualize the change
                    int nbr = (nbrTv.getText() == null) ? 0 : Integer.parseInt(nbrTv.getText().toString());
                    final TextView countDecView = (TextView) showNbrOptions.get(val.getId()).findViewById(R.id.decrement_button);
                    // Caps the count at opt.getMaxValue(), stores it and refreshes the price
                    // without new offers. For example, 3 with a max of 4 becomes 4, and a further
                    // tap keeps 4.
                    nbr = Math.min(nbr + 1, opt.getMaxValue());
                    discountIdToNbr.put(val.getId(), nbr);
                    updateIncrCounterView(nbr, nbrTv, countDecView, v, opt);
                    updatePriceLabels(false);
                }
            });

            final TextView countDecView = (TextView) nbrOption.findViewById(R.id.decrement_button);
            countDecView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int nbr = (nbrTv.getText() == null) ? 0 : Integer.parseInt(nbrTv.getText().toString());
                    final TextView countIncView = (TextView) showNbrOptions.get(val.getId()).findViewById(R.id.increment_button);
                    // The count is stored as decremented; updateDecrCounterView keeps the shown
                    // number at 0 or above and greys the decrement button at 0.
                    nbr--;
                    discountIdToNbr.put(val.getId(), nbr);
                    updateDecrCounterView(nbr, nbrTv, countIncView, v, opt);
                    updatePriceLabels(false);
                }
            });

            // CAUTION: do not change anything below, because it 'just works'
            LinearLayout div = (LinearLayout) getLayoutInflater().inflate(R.layout.divider, radioGroupContainer, false);
            radioGroupContainer.addView(div);
            radioGroupContainer.addView(nbrOption);

            // if there is only one discount, set the Counter to 1, otherwise if the number is 0 leave it as 0 (in case someone wants to buy only "1/2"-tickets)
            if (discountIdToNbr.get(val.getId()) == 0 && opt.getValues().size() == 1) {
                discountIdToNbr.put(val.getId(), 1);
            }
            // Both update methods run once to set the initial text and the colour of both buttons.
            // The decrement method runs last, so for a count of 0 it greys the decrement button
            // that the increment method just turned black.
            int ticketCount = discountIdToNbr.get(val.getId());
            updateIncrCounterView(ticketCount, nbrTv, countDecView, countIncView, opt);
            updateDecrCounterView(discountIdToNbr.get(val.getId()), nbrTv, countIncView, countDecView, opt);

        }
    }

    /**
     * At or above the maximum, the shown number becomes the maximum and the increment button is
     * greyed. Below it, both buttons turn black.
     */
    private void updateIncrCounterView(int number, TextView nbrTv, TextView countDecView, View countIncView, PriceInfoOption opt) {

        // visualize the change
        if ((number >= opt.getMaxValue()) || number < 0) { // number too high
            number = opt.getMaxValue();
            ((TextView) countIncView).setTextColor(getResources().getColor(R.color.fg_grey_t2));
        } else {
            ((TextView) countIncView).setTextColor(getResources().getColor(R.color.black));
            countDecView.setTextColor(getResources().getColor(R.color.black));
        }
        nbrTv.setText(String.valueOf(number));
    }

    /**
     * At or below zero, the number shows 0 and decrement is greyed. Above zero, decrement is
     * black, and increment turns black again once the count is under the maximum; for example,
     * going from 4 to 3 with a max of 4 re-enables increment.
     */
    private void updateDecrCounterView(int number, TextView nbrTv, TextView countIncView, View countDecView, PriceInfoOption opt) {
        // visualize the change
        if (number <= 0) { // too small
            number = 0;
            ((TextView) countDecView).setTextColor(getResources().getColor(R.color.fg_grey_t2));
        } else {
            ((TextView) countDecView).setTextColor(getResources().getColor(R.color.black));
            if (number < opt.getMaxValue()) {
                countIncView.setTextColor(getResources().getColor(R.color.black));
            }
        }
        nbrTv.setText(String.valueOf(number));
    }

    private String getStringInParentheses(String str) {
        return getString(R.string.string_in_parentheses, str);
    }

    /**
     * The SwissPass deposit button shows only when the user is neither logged in nor required as a
     * traveler. Outside mfkModeEnabled, with travelers and a result, the summary text is shown
     * with an icon by count: 3 or more a big group, 2 a group, else a person. In every other case
     * the traveler fields are set to null and the summary hidden.
     */
    private void updateTravelerSummaryViews() {
        Logger.d(TAG, "updateTravelerSummaryViews()");

        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
        Logger.d(TAG, "loggedIn = " + loggedIn + "; travelerNeeded = " + travelerNeeded);
        findViewById(R.id.spm_deposit_swiss_pass_button_container).setVisibility((loggedIn || travelerNeeded) ? View.GONE : View.VISIBLE);

        if (!mfkModeEnabled && (loggedIn || travelerNeeded) && (checkedTravelersResult != null)) {
            TextView summaryView = (TextView) findViewById(R.id.spm_travelers_summary_text);
            summaryView.setSelected(true);
            summaryView.setText(checkedTravelersResult.getSummaryString());

            int checkedCount = checkedTravelersResult.getCheckedCount();
            Drawable drawable;
            if (checkedCount > 2) {
                drawable = getResources().getDrawable(R.drawable.ic_big_group_black);
            } else if (checkedCount > 1) {
                drawable = getResources().getDrawable(R.drawable.ic_group_black);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_person_black);
            }
            summaryView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            findViewById(R.id.spm_travelers_summary).setVisibility(View.VISIBLE);
        } else {
            swissPassUser = null;
            fellows = null;
            checkedTravelersResult = null;

            findViewById(R.id.spm_travelers_summary).setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for every price refresh. Without the traveler path it computes locally at once.
     * When logged in without a stored Halbtax answer it asks first and continues from the answer;
     * otherwise it continues straight into the guarded offer chain. retrieveNewOffers chooses
     * between fetching offers and re-matching those already held.
     */
    private void updatePriceLabels(final boolean retrieveNewOffers) {
        Logger.d(TAG, "updatePriceLabels(retrieveNewOffers = " + retrieveNewOffers + ")");

        final boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);

        if (mfkModeEnabled || (!loggedIn && !travelerNeeded) || (checkedTravelersResult == null)) {
            updatePriceLabelsForNonSwissPassMode();
            return;
        }

        if (loggedIn && (SwissPassHelper.getOverrideValue(this) == null)) {
            if (halbtaxDialog == null) {
                halbtaxDialog = Dialogs.dialogForTitleMessageButtons(null,
                        getString(R.string.spm_do_you_have_a_halbtax),
                        this,
                        getString(R.string.yes),
                        getString(R.string.no),
                        new Dialogs.TwoButtonDialogCallback() {
                            @Override
                            public void onDialogPositive() {
                                Logger.d(TAG, "User confirmed having a Halbtax-Abo");
                                refreshSwissPassUserAndCheckedTravelers(true);
                            }

                            @Override
                            public void onDialogNegative() {
                                Logger.d(TAG, "User confirmed NOT having a Halbtax-Abo");
                                refreshSwissPassUserAndCheckedTravelers(false);
                            }
                        });
                if (!isFinishing() && !isDestroyed()) {
                    halbtaxDialog.show();
                }
            }
        } else {
            updatePriceLabelsContinuation(retrieveNewOffers);
        }
    }

    /**
     * Stores the answer as the override and reloads the SwissPass user from SwissPassHelper. It
     * carries over whether the previous instance was checked (unchecked if there was none),
     * recomputes the checked travelers and always requests new offers.
     */
    private void refreshSwissPassUserAndCheckedTravelers(boolean hasHalbtax) {
        Logger.d(TAG, "refreshSwissPassUserAndCheckedTravelers(" + hasHalbtax + ")");
        SwissPassHelper.setOverrideValue(this, hasHalbtax);

        boolean wasChecked = (swissPassUser != null) && swissPassUser.isChecked();
        swissPassUser = SwissPassHelper.getSwissPassUser(this);
        swissPassUser.setChecked(wasChecked);
        checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellows, false);

        updatePriceLabelsContinuation(true);
    }

    private void updatePriceLabelsContinuation(boolean retrieveNewOffers) {
        Logger.d(TAG, "updatePriceLabelsContinuation(retrieveNewOffers = " + retrieveNewOffers + ")");
        // Requests arriving while another recalculation holds the counter are dropped, not queued.
        if (arePriceLabelUpdatesForbidden()) {
            Logger.d(TAG, "Ignoring request to update price labels, because currently forbidden");
            return;
        }

        forbidPriceLabelUpdates();

        // Initialize (purchases) right now, even though it's (potentially) updated later, once
        // offers are received (i.e. asynchronously). Whoever needs to use it needs to check
        // whether price labels are allowed to be updated or else synchronize on PURCHASES_MUTEX.
        synchronized (PURCHASES_MUTEX) {
            purchases.clear();
        }
        // The first render sees an empty purchases list, so its total is 0 and buildPriceString
        // returns null: the rows collapse and payment is disabled. Then the chosen chain runs. New
        // offers go through 1of3 (fetch), 2of3 (match and render) and 3of3 (release); existing
        // offers go through 1of2 (match and render) and 2of2 (release).
        updatePriceLabelsForSwissPassMode(retrieveNewOffers ? priceLabelsUpdateCallbackForNewOffers1of3 : priceLabelsUpdateCallbackForExistingOffers1of2);
    }

    /**
     * Renders the current purchases and passes the callback on to the end of the animation. The
     * callback is held weakly; every callback passed here is a field of this activity and stays
     * reachable as long as it does.
     */
    private void updatePriceLabelsForSwissPassMode(PriceLabelsUpdatedCallback callback) {
        Logger.d(TAG, "updatePriceLabelsForSwissPassMode()");

        final WeakReference<PriceLabelsUpdatedCallback> callbackWeakRef = new WeakReference<>(callback);

        // Lock now for sure and not get another lock later.
        synchronized (PURCHASES_MUTEX) {

            // A total of 0 or less yields null, which selects the collapse-only branch below.
            String totalPriceString = buildPriceString(computeTotalPriceInCentsForSwissPassMode());

            if (totalPriceString != null) {

                Logger.d(TAG, purchases.size() + " offer(s) available, collapsing and then expanding price section");
                // Capacity covers the header, one row per purchase and the total row.
                final List<View> viewsToBeAdded = new ArrayList<>(purchases.size() + 2);

                View view = getLayoutInflater().inflate(R.layout.price_section_header, rowContainer, false);
                viewsToBeAdded.add(view);

                for (TravelerTicketPurchase purchase : purchases) {
                    TravelerTicketOffer offer = purchase.getOffer();
                    String priceString = buildPriceString(offer.getPriceInCents());
                    // A row is added only when the offer's own price string is non-null, meaning
                    // the offer is priced above 0. The traveler label adds (1/2) for reduced
                    // offers and (1/1) otherwise.
                    if (priceString != null) {
                        View purchaseView = getLayoutInflater().inflate(R.layout.price_section_row_purchase, rowContainer, false);
                        TextView priceTV = (TextView) purchaseView.findViewById(R.id.ticket_price);
                        priceTV.setText(priceString);
                        TextView travelerNameTV = (TextView) purchaseView.findViewById(R.id.traveler_name);
                        travelerNameTV.setText(purchase.getTraveler().getFullName() + (offer.isReduced() ? " (1/2)" : " (1/1)"));
                        viewsToBeAdded.add(purchaseView);
                    }
                }

                view = getLayoutInflater().inflate(R.layout.price_section_row_purchase_total, rowContainer, false);
                TextView totalPriceTv = (TextView) view.findViewById(R.id.total_price);
                totalPriceTv.setText(totalPriceString);
                viewsToBeAdded.add(view);

                // The new rows are swapped in only after the collapse animation ends. The
                // container then expands, and the callback fires when expansion ends, so the next
                // chain step runs after the rows are in place.
                collapseAndExpandCallback = new CollapsibleVerticalLayout.CollapseCallback() {

                    private CollapsibleVerticalLayout.ExpandCallback expandCallback;

                    @Override
                    public void onCollapseEnded() {
                        Logger.d(TAG, "onCollapseEnded()");

                        rowContainer.removeAllViews();

                        for (View view : viewsToBeAdded) {
                            rowContainer.addView(view);
                        }

                        this.expandCallback = new CollapsibleVerticalLayout.ExpandCallback() {
                            @Override
                            public void onExpandEnded() {
                                Logger.d(TAG, "onExpandEnded()");
                                PriceLabelsUpdatedCallback finalCallback = callbackWeakRef.get();
                                if (finalCallback != null) {
                                    finalCallback.onPriceLabelsUpdated();
                                }
                            }
                        };
                        rowContainer.expand(this.expandCallback);
                    }

                };
                rowContainer.collapse(collapseAndExpandCallback);

                // The buy button repeats the total in parentheses. paymentEnabled is the flag
                // onBuyNow actually checks; the alpha only mirrors it.
                priceButtonTV.setText(getStringInParentheses(totalPriceString));
                paymentEnabled = true; // in case it was turned off earlier
            } else {
                Logger.d(TAG, "No offers available, collapsing price section");

                collapseOnlyCallback = new CollapsibleVerticalLayout.CollapseCallback() {
                    @Override
                    public void onCollapseEnded() {
                        Logger.d(TAG, "onCollapseEnded()");

                        rowContainer.removeAllViews();

                        PriceLabelsUpdatedCallback finalCallback = callbackWeakRef.get();
                        if (finalCallback != null) {
                            finalCallback.onPriceLabelsUpdated();
                        }
                    }
                };

                // Without a positive total, the rows are removed after collapsing and payment is
                // disabled; the callback still fires, so the chain can release the counter.
                rowContainer.collapse(collapseOnlyCallback);

                priceButtonTV.setText("");
                paymentEnabled = false;
            }

            setPayButtonAlphaToLookEnabled(paymentEnabled);

            // Uses the plural label for more than one purchase.
            buyNowTextTV.setText(purchases.size() > 1 ? R.string.ticket_tickets_buy_now : R.string.ticket_ticket_buy_now);

        }
    }

    /**
     * Rebuilds the header and total row immediately, without animation and without consulting the
     * counter. A total of 0 shows the CHF 0 text, clears the button price and disables payment,
     * for example when every multiticket counter is 0.
     */
    private void updatePriceLabelsForNonSwissPassMode() {
        Logger.d(TAG, "updatePriceLabelsForNonSwissPassMode()");

        rowContainer.removeAllViews();

        // header
        View view = getLayoutInflater().inflate(R.layout.price_section_header, rowContainer, false);
        rowContainer.addView(view);

        view = getLayoutInflater().inflate(R.layout.price_section_row_total, rowContainer, false);
        TextView totalPriceTv = (TextView) view.findViewById(R.id.total_price);
        rowContainer.addView(view);

        String totalPriceString = buildPriceString(computeTotalPriceInCentsForNonSwissPassMode());
        if (totalPriceString != null) {
            totalPriceTv.setText(totalPriceString);
            priceButtonTV.setText(getStringInParentheses(totalPriceString));
            paymentEnabled = true;
        } else {
            totalPriceTv.setText(R.string.ticket_price_chf_0);
            priceButtonTV.setText("");
            paymentEnabled = false;
        }

        setPayButtonAlphaToLookEnabled(paymentEnabled);

        // The label is pluralised by the number of ticket ids; for example, counts of 2 and 1 give
        // three ids.
        int numberOfTickets = findTicketIds().size();
        buyNowTextTV.setText(numberOfTickets > 1 ? R.string.ticket_tickets_buy_now : R.string.ticket_ticket_buy_now);
    }

    /**
     * Sums the offer prices of the current purchases under PURCHASES_MUTEX; a purchase without an
     * offer adds nothing.
     */
    private int computeTotalPriceInCentsForSwissPassMode() {
        synchronized (PURCHASES_MUTEX) {
            int totalPriceInCents = 0;

            if (purchases == null) {
                return totalPriceInCents;
            }

            for (TravelerTicketPurchase purchase : purchases) {
                TravelerTicketOffer offer = purchase.getOffer();
                if (offer != null) {
                    totalPriceInCents += offer.getPriceInCents();
                }
            }

            return totalPriceInCents;
        }
    }

    /**
     * Adds the price of each ticket id found in priceInfo's short-id table; repeated ids add the
     * price once per ticket, and ids missing from the table add nothing. For example, ids 28-0,
     * 28-0 and 28-1 priced 450, 450 and 230 cents total 1130.
     */
    private int computeTotalPriceInCentsForNonSwissPassMode() {
        int totalPriceInCents = 0;

        for (String ticketId : findTicketIds()) {
            PriceTicket priceTicket = priceInfo.getShortIdToPrice().get(ticketId);
            if (priceTicket != null) {
                totalPriceInCents += priceTicket.getPriceInCents();
            }
        }

        return totalPriceInCents;
    }

    /**
     * Formats cents as CHF with two decimals; non-positive prices yield null, which callers treat
     * as no price. For example, 1205 gives "CHF 12.05", 1230 gives "CHF 12.30" and 7 gives "CHF
     * 0.07".
     */
    private String buildPriceString(int priceInCents) {
        if (priceInCents <= 0) {
            return null;
        }

        int chf = priceInCents / 100;
        int rappen = priceInCents % 100;
        return "CHF " + chf + "." + (rappen < 10 ? "0" : "") + rappen;
    }

    @SuppressWarnings("UnusedParameters")
    public void onDateClick(View view) {
        // Ignored for mfkModeEnabled, fixed-validity and spar tickets, and while a recalculation
        // runs. Day-only tickets get the spinner date dialog; all others get the date-time
        // fragment preset to startDate.
        if (mfkModeEnabled || fixedValidity || sparTicket || arePriceLabelUpdatesForbidden()) {
            return;
        }

        if (priceInfo.isShowOnlyDays()) {
            Logger.d(TAG, "Opening date picker dialog for startDate = " + (startDate != null ? (startDate.getTime() + " (" + startDate + ")") : "<null>"));
            showDatePickerDialog(startDate);
        } else {
            Logger.d(TAG, "Opening date/time picker dialog for startDate = " + (startDate != null ? (startDate.getTime() + " (" + startDate + ")") : "<null>"));
            dateTimePickerFragment.setDateTime(startDate);
            dateTimePickerFragment.show(getSupportFragmentManager(), "date-time-picker");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Date now = new Date();
        // Builds local midnight of the picked day with the deprecated Date constructor, which
        // takes the year minus 1900 and the same 0-based month DatePicker delivers.
        Date result = new Date(year - 1900, month, day);
        if (result.getTime() > priceInfo.getMaxDateTime() + 1000 * 60) {
            if (!isFinishing() && !isDestroyed()) {
                new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                        .setTitle(R.string.ticket_invalid_date_title)
                        .setMessage(getString(R.string.ticket_max_date_error))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Do nothing?
                        })
                        .show();
            }
        } else {
            // Applies the same max-date and 3 s checks as the date-time listener. A valid day
            // overwrites startDate in place and redraws the swapped day-only labels before offers
            // are fetched.
            if (isDateTimeMoreThan3sAgo(now, result)) {
                if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                            .setTitle(R.string.ticket_invalid_date_title)
                            .setMessage(getString(R.string.ticket_min_date_error))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // Do nothing?
                            })
                            .show();
                }
            } else {
                startDate.setTime(result.getTime());
                Logger.d(TAG, "Set startDate to " + startDate.getTime() + " (" + startDate + ")");
                validityFromTimeTV.setText(DATE_FORMATTER.format(startDate));
                validityFromDateTV.setText(getStringInParentheses(TIME_FORMATTER.format(startDate)));
                updatePriceLabels(true);
            }
        }
    }

    /**
     * True when result lies more than 3000 ms before now; for example, now 10:00:05 and result
     * 10:00:01 differ by 4000 ms and count as past.
     */
    private boolean isDateTimeMoreThan3sAgo(Date now, Date result) {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        Calendar resultCal = Calendar.getInstance();
        resultCal.setTime(result);
        return (nowCal.getTimeInMillis() - resultCal.getTimeInMillis() > 3000); // 3s slop
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult(requestCode = 0x" + Integer.toHexString(requestCode) + ", resultCode = " + resultCode + ")");

        super.onActivityResult(requestCode, resultCode, data);

        // Without SwissPass, the returned fellows alone form the checked travelers (user null) and
        // prices refresh at once. With SwissPass only the traveler state is replaced; the price
        // refresh follows in onResume, which Android runs after onActivityResult. Returning from
        // the deposit screen recreates the activity, so the login-dependent layout is built from
        // scratch.
        switch (requestCode) {
            // Not related to SwissPass
            case EDIT_TRAVELERS_WITHOUT_SWISS_PASS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Logger.d(TAG, "RESULT_OK received from child activity");
                    if (data != null) {
                        fellows = (ArrayList<Traveler>) data.getSerializableExtra("fellows");
                        Logger.d(TAG, "fellows = " + fellows);
                        checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, null, fellows, false);
                        Logger.d(TAG, "checkedTravelersResult = " + checkedTravelersResult);
                        updateTravelerSummaryViews();
                        updatePriceLabels(true);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Logger.d(TAG, "RESULT_CANCELED received from child activity");
                }
                break;
            // Related to SwissPass
            case EDIT_TRAVELERS_WITH_SWISS_PASS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Logger.d(TAG, "RESULT_OK received from child activity");
                    if (data != null) {
                        swissPassUser = (Traveler) data.getSerializableExtra("user");
                        fellows = (ArrayList<Traveler>) data.getSerializableExtra("fellows");
                        checkedTravelersResult = SwissPassHelper.getCheckedTravelers(this, swissPassUser, fellows, false);
                        updateTravelerSummaryViews();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Logger.d(TAG, "RESULT_CANCELED received from child activity");
                }
                break;
            // Related to SwissPass
            case DEPOSIT_SWISS_PASS_REQUEST_CODE: {
                Logger.d(TAG, "Returned from child activity to deposit SwissPass");
                recreate();
                break;
            }
            // Related to SwissPass
            case ADD_TRAVELER_REQUEST_CODE:
                Logger.d(TAG, "Returned from child activity to add traveler");
                Traveler newTraveler = null;
                if (data != null) {
                    newTraveler = (Traveler) data.getSerializableExtra("fellow");
                }
                Logger.d(TAG, "New traveler received from child activity: " + newTraveler);
                // Only a fellow returned as added is registered and the screen rebuilt.
                if ((newTraveler != null) && (resultCode == SwissPassFellowActivity.RESULT_ADD_FELLOW)) {
                    Logger.d(TAG, "Registering traveler");
                    SwissPassHelper.registerFellow(this, newTraveler);
                    // recreate rebuilds the screen, so onCreate reads the newly registered fellow
                    // through SwissPassHelper.getFellows.
                    recreate();
                }
        }
    }

    private void startBuyProcess() {

        // save ticket options for next start
        TicketOptionsPreferenceUtil.setAndSaveTicketOptionsMap(idsOfLastSelectedOptionValues, this);
        if (discountIdToNbr != null && !discountIdToNbr.isEmpty()) {
            TicketOptionsPreferenceUtil.setAndSaveTicketCountMap(discountIdToNbr, this);
        }

        // If current payment method has dummy alias then we do not autenticate credit card.
        DataTransAliasPaymentInfo paymentInfo = currentUser.getActivePaymentAlias();
        // A dummy alias skips the card check entirely; the spinner cannot be dismissed by the user
        // until a transaction callback closes it.
        if (paymentInfo != null && PaymentMethodHelper.isDummyPaymentAlias(paymentInfo)) {
            // Create transaction then launch payment process.
            Logger.d(TAG, "Active payment method uses dummy alias");
            if (!isFinishing() && !isDestroyed()) {
                waitProgressDialog.setCancelable(false);
                waitProgressDialog.setCanceledOnTouchOutside(false);
                waitProgressDialog.show();
            }
            Logger.d(TAG, "Starting task to create transaction for non-alias payment method");
            executeCreateTransactionTask();
        } else {
            try {
                Logger.d(TAG, "Active payment method uses real alias");
                // Decrypts and deserializes the stored alias. If there is no active alias, the
                // dereference also lands in the catch block and produces the invalid-card dialog.
                String pmString = UserHelper.decryptPaymentMethodString(this, currentUser.getActivePaymentAlias().getEncryptedPm());
                AliasPaymentMethod paymentMethod = ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround(pmString);
                if (paymentMethod == null) {
                    Logger.e(TAG, "Active payment method could not be deserialized");
                    // Thrown on purpose, so a null result takes the same catch path and dialog as
                    // a failed decryption.
                    throw new NullPointerException();
                }
                if (paymentMethod instanceof AliasPaymentMethodCreditCard) {
                    Logger.d(TAG, "Active payment method is credit card");
                    AliasPaymentMethodCreditCard ccPaymentMethod = (AliasPaymentMethodCreditCard) paymentMethod;
                    Calendar curDateTime = Calendar.getInstance();
                    int expiryYear = ccPaymentMethod.getExpiryDateYear();
                    int expiryMonth = ccPaymentMethod.getExpiryDateMonth();
                    int currentYear = curDateTime.get(Calendar.YEAR);
                    int currentMonth = curDateTime.get(Calendar.MONTH);

                    // Expired means an earlier year, or the same year with a month below the
                    // current Calendar.MONTH value. For example, an expiry year one below the
                    // current year counts as expired whatever the month.
                    if (expiryYear < currentYear || (expiryYear == currentYear && expiryMonth < currentMonth)) {
                        Logger.e(TAG, "Credit card has expired");
                        if (!isFinishing() && !isDestroyed()) {
                            new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                    .setTitle(getResources().getString(R.string.ticket_password_dialog_card_expired_title))
                                    .setMessage(R.string.ticket_password_dialog_card_expired_description)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create()
                                    .show();
                        }
                        return;
                    } else {
                        Logger.d(TAG, "Active payment method is valid credit card");
                    }
                } else {
                    Logger.d(TAG, "Active payment method is not credit card");
                }
            } catch (Exception e) {
                Logger.e(TAG, "Alias payment method string deserialization failed", e);
                if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                            .setTitle(getResources().getString(R.string.ticket_password_dialog_card_invalid_title))
                            .setMessage(R.string.ticket_password_dialog_card_invalid_description)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
                return;
            }
            Logger.d(TAG, "Starting task to create transaction for alias payment method");
            executeCreateTransactionTask();
        }
    }

    /**
     * Debounces at 800 ms. A tap within 800 ms of the previous one is refused and also restarts
     * the window, so continuous tapping is refused throughout. An accepted tap dims the pay button
     * and sets justClickedPay, which refuses further taps until a reset path clears it.
     */
    private synchronized boolean canClick() {
        boolean allowClick = false;

        long now = SystemClock.uptimeMillis();
        if (now - lastClicked > 800L) {
            lastClicked = now;

            if (!justClickedPay) {
                Logger.d(TAG, "Clicked on buy button (click allowed)");
                setPayButtonAlphaToLookEnabled(false);
                // Stays true until a wrong password, a cancel, a failed transaction or payment
                // start or a completed transaction resets it.
                justClickedPay = true;
                allowClick = true;
            }
        } else {
            lastClicked = now;
        }

        return allowClick;
    }

    @SuppressWarnings("unused")
    public synchronized void onBuyNow(View view) {
        // Acts only when payment is enabled and canClick accepts the tap. With a local password,
        // the user must type it in a dialog; without one, buying starts at once.
        if (paymentEnabled && canClick()) {
            if (currentUser.hasPassword()) {
                final EditText txtPassword = new EditText(this);
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Dialog enter password to make payment
                final AlertDialog pwDialog = new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                        .setTitle(getResources().getString(R.string.ticket_enter_password_dialog))
                        .setView(txtPassword)
                        .setPositiveButton(R.string.ticket_password_dialog_pay, null) //Set to null. We override the onclick
                        .setNegativeButton(getResources().getString(R.string.ticket_password_cancel), null).create();
                pwDialog.setCanceledOnTouchOutside(false);

                // The button listeners are replaced once the dialog is shown, because AlertDialog
                // creates its buttons then. A wrong password shows an error without closing the
                // dialog; a wrong password and Cancel both restore the pay button and clear
                // justClickedPay.
                pwDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button buttonOk = pwDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        buttonOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // if "Pay"-Button is clicked
                                String input = txtPassword.getText().toString();
                                if (input.equals(currentUser.getPassword())) { // check if the user put correct password
                                    // correct password
                                    startBuyProcess();
                                    pwDialog.dismiss();
                                } else { // if not inform the user
                                    txtPassword.setError(getResources().getString(R.string.ticket_password_incorrect));
                                    setPayButtonAlphaToLookEnabled(true);
                                    justClickedPay = false;
                                }
                            }
                        });
                        Button buttonCancel = pwDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        buttonCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // if "Cancel"-Button is clicked
                                setPayButtonAlphaToLookEnabled(true);
                                justClickedPay = false;
                                pwDialog.dismiss();
                            }
                        });
                    }
                });
                // Opens the soft keyboard together with the dialog, so the password can be typed
                // at once.
                Window window = pwDialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                // show dialog
                if (!isFinishing() && !isDestroyed()) {
                    pwDialog.show();
                }
            } else {
                startBuyProcess();
            }
        }
    }

    /**
     * Changes only the look. A zero-length AlphaAnimation with fillAfter holds the alpha (1.0 or
     * 0.4) on the view, and the 1-to-1 animation used for enabled replaces an earlier 0.4 fill.
     */
    private void setPayButtonAlphaToLookEnabled(boolean enabled) {
        Logger.d(TAG, "setPayButtonAlphaToLookEnabled(" + enabled + ")");
        // We must run this on the UI thread.
        runOnUiThread(() -> {
            final float alpha = enabled ? 1.0f : 0.4f;
            Logger.d(TAG, "Setting start and end alpha values to " + alpha + "f");
            AlphaAnimation animation = enabled ? new AlphaAnimation(1.0f, 1.0f) : new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            ticketPayButton.startAnimation(animation);
        });

    }

    @SuppressWarnings("UnusedParameters")
    public void goBack(View view) {
        finish();
    }

    /**
     * Tries to find the corresponding priceticket to the combination of
     * options (e. g. 28-1-).
     *
     * @return List<PriceTicket>
     */
    private List<PriceTicket> findPriceTicket() {
        List<PriceTicket> priceTickets = new ArrayList<>();
        List<String> shortIds = findTicketIds();

        // Now loop through all shortIds and get the matching price-tickets
        for (String shortId : shortIds) {
            // Looks each id up in priceInfo's short-id table; an id without an entry adds a null
            // element. executeCreateTransactionTask passes this list to CreateTransactionTask as
            // the tickets to buy.
            priceTickets.add(priceInfo.getShortIdToPrice().get(shortId));
        }
        return priceTickets;
    }

    /**
     * Returns a List strings representing the priceInfo  ids of the tickets to be bought, e.g. 28-1-
     */
    private List<String> findTicketIds() {
        // List with just one entry, just as a placeholder to iterate over IDs
        List<String> combinations = new ArrayList<>();
        // Starts from one empty prefix, so the first option extends it; with no options that empty
        // string is dropped at the end and the result is empty.
        combinations.add("");

        // TreeSet to order the ids
        SortedSet<Integer> optionOrder = new TreeSet<>(ticketIdOrder.keySet());

        String currentId;

        // Processes options in ascending optionOrder, appending each selected id plus "-" to every
        // prefix. A null id (multiticket) replaces each prefix by one copy per ticket for each
        // discount id. For example, order {1:"28", 2:null} with counts {"0":2, "1":1} gives
        // "28-0-", "28-0-" and "28-1-", with discount ids in HashMap iteration order.
        while (!optionOrder.isEmpty()) {
            currentId = ticketIdOrder.get(optionOrder.first());
            Logger.d(TAG, "Current ID: " + currentId);

            if (currentId == null) { // multiticket
                List<String> newVals = new ArrayList<>();
                for (String val : combinations) {
                    for (String tkId : discountIdToNbr.keySet()) {
                        Integer nbr = discountIdToNbr.get(tkId);
                        if (nbr != null) {
                            for (int i = 0; i < nbr; i++) {
                                String newVal = val + tkId + "-";
                                newVals.add(newVal);
                            }
                        }
                    }
                }
                // A multiticket whose counts are all 0 leaves no prefixes, so there are no ids and
                // the total is 0.
                combinations.clear();
                combinations.addAll(newVals);
            } else {
                List<String> newVals = new ArrayList<>();
                for (String val : combinations) {
                    String newVal = val + currentId + "-";
                    newVals.add(newVal);

                }
                combinations.clear();
                combinations.addAll(newVals);
            }
            //remove the first element from the set, as it is already processed
            optionOrder.remove(optionOrder.first());
        }

        // strip the trailing separator of each id and drop empty ids
        List<String> resultList = new ArrayList<>();
        for (String str : combinations) {
            if (str.length() > 0) {
                // For example, "28-1-" becomes "28-1".
                resultList.add(str.substring(0, str.length() - 1));
            }
        }
        return resultList;
    }

    /**
     * The group's position in optionRadioGroups is used as the index into priceInfo.getOptions(),
     * and the button's position as the value index. It records the value under the option key and
     * order, checks only the tapped button and refreshes prices. A comfort change only re-matches
     * held offers; any other option fetches new ones.
     */
    public void onToggle(View v) {
        Logger.d(TAG, "onToggle()");

        RadioGroup group = (RadioGroup) v.getParent();
        int index = optionRadioGroups.indexOf(group);
        PriceInfoOption option = priceInfo.getOptions().get(index);

        boolean retrieveNewOffersOnPriceLabelUpdate = true;
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) group.getChildAt(i);
            if (v == radioButton) {
                String optionKey = option.getKey();
                String optionValueId = option.getValues().get(i).getId();
                int optionOrder = option.getOptionOrder();
                retrieveNewOffersOnPriceLabelUpdate = !COMFORT_OPTION_KEY.equals(option.getKey());
                Logger.d(TAG, "idsOfLastSelectedOptionValues.put(optionKey = " + optionKey + ", optionValueId = " + optionValueId + ")");
                idsOfLastSelectedOptionValues.put(optionKey, optionValueId);
                Logger.d(TAG, "ticketIdOrder.put(optionOrder = " + optionOrder + ", optionValueId = " + optionValueId + ")");
                ticketIdOrder.put(optionOrder, optionValueId);

                radioButton.setSelected(true);
                radioButton.setChecked(true);
            } else {
                radioButton.setSelected(false);
                radioButton.setChecked(false);
            }
        }

        updatePriceLabels(retrieveNewOffersOnPriceLabelUpdate);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // updateData runs here and again in onResume, so the payment section reflects the stored
        // user whenever the screen becomes visible.
        updateData();
    }

    /**
     * Chooses between the two payment sections. Without saved methods, the buy button is hidden
     * and the supported options are requested from the server. With saved methods, only the active
     * alias is listed and the buy button is shown. The adapter gets the current user in both
     * cases.
     */
    final void updateData() {
        Logger.d(TAG, "updateData() called from thread " + Thread.currentThread().getName());

        currentUser = UserHelper.getCurrentUser(this);
        if (currentUser == null) {
            currentUser = new User();
            UserHelper.setCurrentUser(this, currentUser);
        }

        // check if the user has payment methods
        if (currentUser.getSavedPaymentMethods() == null || currentUser.getSavedPaymentMethods().isEmpty()) {
            ticketPayButtonCont.setVisibility(View.GONE);
            supportedPaymentMethodsListView.setVisibility(View.VISIBLE);
            savedPaymentMethodsListView.setVisibility(View.GONE);

            // get possible payment options from the server
            PaymentOptionLoadTask paymentOptionLoadTask = new PaymentOptionLoadTask(this);
            // Email and registration id arrive in doInBackground as params[0] and params[1].
            paymentOptionLoadTask.execute(currentUser.getEmail(), currentUser.getRegistrationId());
        } else {
            ticketPayButtonCont.setVisibility(View.VISIBLE);
            supportedPaymentMethodsListView.setVisibility(View.GONE);

            savedPaymentMethods.clear();
            savedPaymentMethods.add(currentUser.getActivePaymentAlias());

            savedPaymentMethodsListView.setVisibility(View.VISIBLE);
            savedPaymentMethodsListAdapter.notifyDataSetChanged();
        }

        savedPaymentMethodsListAdapter.setUser(currentUser);
        savedPaymentMethodsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRegisterCompleted(RegisterUserTask.RegisterResponse response) {
        // Reached after onCreateTransactionInvalidUser has started a registration; on success the
        // user is stored as registered and the transaction is created again.
        if (response.getErrorCode() == null) {
            currentUser.setRegistered(true);

            UserHelper.setCurrentUser(this, currentUser);

            executeCreateTransactionTask();
        }
    }

    /**
     * Traveler purchases take precedence when the traveler path is active and purchases exist;
     * otherwise the tickets come from findPriceTicket. Both tasks get the active alias and its
     * payment option, and report to this activity's CreateTransactionCallback methods.
     */
    private void executeCreateTransactionTask() {
        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
        if (!mfkModeEnabled && (loggedIn || travelerNeeded) && (purchases != null) && !purchases.isEmpty()) {
            new CreateSwissPassTransactionTask(this, currentUser, currentUser.getActivePaymentAlias().getPaymentOpt(), purchases, currentUser.getActivePaymentAlias(), startDate, this).execute();
        } else {
            new CreateTransactionTask(this, currentUser, currentUser.getActivePaymentAlias().getPaymentOpt(), findPriceTicket(), currentUser.getActivePaymentAlias(), startDate, this).execute();
        }
    }

    @Override
    public void onCreateTransactionSuccess(PaymentOption paymentOption, DataTransAliasPaymentInfo requestedMethod, MobileTicketTransaction transaction) {
        Logger.d(TAG, "onCreateTransactionSuccess()");

        // Stores option and transaction for paymentProcessStateChanged, then starts a Datatrans
        // payment with the transaction's merchant, id, currency and price. A null testing flag
        // counts as false. Any exception while building the process restores the pay button and
        // clears justClickedPay.
        currentPaymentOption = paymentOption;
        mobileTicketTransaction = transaction;

        if (requestedMethod != null) { // requestedMethod contains: Payment-Info etc.
            try {
                DisplayContext displayContext = new DisplayContext(new DatatransResourceProviderWrapper(), this);

                Payment payment = new Payment(mobileTicketTransaction.getMerchantId(), mobileTicketTransaction.getTransactionId(),
                        mobileTicketTransaction.getCurrency(), mobileTicketTransaction.getPrice(), null);

                boolean testing = mobileTicketTransaction.getTesting() != null && mobileTicketTransaction.getTesting();
                PaymentProcessAndroid paymentProcess;
                // Samsung Pay is started as a plain payment method instead of using the stored alias.
                if (PaymentMethodHelper.isSamsungPaymentOption(currentPaymentOption)) {
                    Logger.d(TAG, "Using Samsung Pay payment method");
                    PaymentMethod paymentMethod = new PaymentMethod(PaymentMethodType.SAMSUNG_PAY);
                    paymentProcess = new PaymentProcessAndroid(displayContext, payment, paymentMethod);
                    SamsungPayConfig samsungPayConfig = SamsungPayHelper.createSamsungPayConfig(this);
                    paymentProcess.getPaymentOptions().setSamsungPayConfig(samsungPayConfig);
                } else {
                    Logger.d(TAG, "Using payment method other than Samsung Pay");
                    String decryptedPmString = UserHelper.decryptPaymentMethodString(TicketTypeOptionActivity.this, requestedMethod.getEncryptedPm());
                    AliasPaymentMethod paymentMethod = ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround(decryptedPmString);
                    paymentProcess = new PaymentProcessAndroid(displayContext, payment, paymentMethod);
                }

                paymentProcess.setTestingEnabled(testing);
                paymentProcess.addStateListener(this);
                paymentProcess.start();
            } catch (Exception e) {
                Logger.e(TAG, "Failed to start payment process", e);
                setPayButtonAlphaToLookEnabled(true);
                justClickedPay = false;
            }
        } else {
            Logger.d(TAG, "No payment info available");
        }
    }

    @Override
    public void onCreateTransactionInvalidUser() {
        Logger.d(TAG, "onCreateTransactionInvalidUser()");
        if (waitProgressDialog != null && waitProgressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            waitProgressDialog.dismiss();
        }
        // if the user already exists, do not register him again
        if (!userError) {
            // userError limits registration to one attempt per activity instance; later
            // invalid-user results only dismiss the spinner.
            RegisterUserTask regTask = new RegisterUserTask(currentUser, TicketTypeOptionActivity.this, TicketTypeOptionActivity.this);
            regTask.execute();
        }
        userError = true;
    }

    @Override
    public void onCreateTransactionError() {
        Logger.d(TAG, "onCreateTransactionError()");
        if (waitProgressDialog != null && waitProgressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            waitProgressDialog.dismiss();
        }
        // Restores the pay button and clears justClickedPay so the user can try again.
        setPayButtonAlphaToLookEnabled(true);
        justClickedPay = false;
    }

    // Datatrans payment process finished, complete transaction
    @Override
    public void paymentProcessStateChanged(PaymentProcessAndroid paymentProcess) {
        // COMPLETED completes the transaction on the backend and CANCELED closes the screen. ERROR
        // shows a dialog chosen by exception type, then reuses onCompleteTransactionError to
        // dismiss the spinner and restore the pay button. Dialogs are built inside runOnUiThread.
        switch (paymentProcess.getState()) {
            case COMPLETED:
                Logger.d(TAG, "Datatrans payment process completed");
                AliasPaymentMethod aliasPaymentMethod = paymentProcess.getAliasPaymentMethod();
                // The payment returned a reusable alias, which is stored. The flag passed is
                // !quaberenMode here, while nonCreditPayListener passes true.
                if (aliasPaymentMethod != null) { // in case the alias wanted to be saved
                    Logger.d(TAG, "Payment method supports recurring payments using alias");
                    DataTransAliasPaymentInfo paymentInfo = PaymentMethodHelper.createPaymentAlias(this, aliasPaymentMethod, currentPaymentOption);
                    if (paymentInfo != null) {
                        // The returned alias is stored with !quaberenMode as the flag and the user
                        // is reloaded, so the completion task below gets the updated user.
                        UserHelper.addPaymentAlias(this, paymentInfo, !quaberenMode);
                        Logger.d(TAG, "Payment method added");
                        currentUser = UserHelper.getCurrentUser(this);
                    } else {
                        Logger.e(TAG, "Failed to create payment method");
                    }
                } else {
                    Logger.d(TAG, "Payment method does not support recurring payments using alias");
                }

                Logger.d(TAG, "Starting task to complete payment transaction");
                // Uses the transaction saved in onCreateTransactionSuccess; the result arrives in
                // onCompleteTransactionSuccess or onCompleteTransactionError.
                CompleteTransactionTask completeTransactionTask = new CompleteTransactionTask(currentUser, mobileTicketTransaction, this, this);
                completeTransactionTask.execute();
                break;
            case CANCELED:
                Logger.d(TAG, "Datatrans payment process canceled");
                finish();
                break;
            case ERROR:
                Exception error = paymentProcess.getException();
                Logger.e(TAG, "Datatrans payment process failed", error);
                // A BusinessException is shown as not authorized, an SSLException with the
                // datatrans_ssl_error text, and anything else as unexpected; the error code and
                // message are only logged.
                if (error instanceof BusinessException) {
                    BusinessException businessException = (BusinessException) error;
                    int errorCode = businessException.getErrorCode();
                    String errorMessage = businessException.getLocalizedMessage();
                    Logger.d(TAG, "Datatrans error code:    " + errorCode);
                    Logger.d(TAG, "Datatrans error message: " + errorMessage);

                    if (!isFinishing() && !isDestroyed()) {
                        runOnUiThread(() -> new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                .setTitle(R.string.transaction_not_authorized_title)
                                .setMessage(R.string.transaction_not_authorized_message)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    // Do nothing
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show());
                    }
                } else if (error instanceof SSLException) {
                    Logger.d(TAG, "Datatrans SSL error: ", error);

                    if (!isFinishing() && !isDestroyed()) {
                        runOnUiThread(() -> new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                .setTitle(R.string.error)
                                .setMessage(R.string.datatrans_ssl_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    // Do nothing
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show());
                    }
                } else {
                    if (!isFinishing() && !isDestroyed()) {
                        runOnUiThread(() -> new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                                .setTitle(R.string.transaction_unexpected_error_title)
                                .setMessage(R.string.transaction_unexpected_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    // Do nothing
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show());
                    }
                }
                onCompleteTransactionError();
                break;
            default:
                break;
        }
    }

    public void showDatePickerDialog(Date startDate) {
        // Converts the deprecated Date fields to picker values (year plus 1900, 0-based month, day
        // of month) and limits the picker to the range from now to the max date plus one minute.
        // Button colours are set after show, because the dialog's buttons exist only then.
        SpinnerDatePickerDialog datePickerDialog = new SpinnerDatePickerDialog(this, R.style.SpinnerDatePickerDialogTheme, this, startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate());
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(Calendar.getInstance().getTimeInMillis());
        datePicker.setMaxDate(priceInfo.getMaxDateTime() + 1000 * 60);
        datePickerDialog.show();
        int color = getResources().getColor(R.color.fg_default_dark);
        datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
    }

    /**
     * Fetches the payment options the server offers for the given user and installation. The
     * activity is held weakly for delivering the result. onPostExecute ignores a null result,
     * which stands for no response or unparsable JSON.
     */
    public class PaymentOptionLoadTask extends AsyncTask<String, Void, List<PaymentOption>> {

        final HttpHelper httpHelper = new HttpHelper("https://webplattform.transit.example/webplattform/mobile/geo/ticket/transaction/methods");

        final WeakReference<TicketTypeOptionActivity> wr;
        Context context;

        PaymentOptionLoadTask(TicketTypeOptionActivity context) {
            this.wr = new WeakReference<>(context);
            this.context = context;
        }

        @Override
        protected List<PaymentOption> doInBackground(String... params) {
            String userEmail = params[0];
            String regId = params[1];
            // The provider parameter is sent with several values; SamsungPayHelper may add one
            // more when it is available.
            Map<String, List<String>> queryParams = new HashMap<>();
            List<String> providers = new ArrayList<>();
            providers.add("datatrans");
            providers.add("datatrans2");
            providers.add("datatranstwint");
            providers.add("datatransreka");
            SamsungPayHelper.addSamsungPayProviderIfAvailable(context, providers, false);
            queryParams.put("provider", providers);
            queryParams.put("email", Collections.singletonList(userEmail));
            queryParams.put("installationId", Collections.singletonList(regId));
            try {
                String response = httpHelper.doGetMulti(queryParams);
                Logger.d(TAG, response);
                if (response == null) {
                    return null;
                }
                return JsonHelper.parsePaymentOptions(response);
            } catch (JSONException e) {
                Logger.e(TAG, "", e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(List<PaymentOption> result) {
            if (result == null) {
                return;
            }

            final TicketTypeOptionActivity activity = wr.get();
            if (activity != null) {
                activity.supportedPaymentMethods.clear();
                activity.supportedPaymentMethods.addAll(result);
                activity.supportedPaymentMethodsAdapter.notifyDataSetChanged();
                // The list height is recomputed after the data changes, because it was sized while
                // the list was empty in onCreate.
                setListViewHeightBasedOnChildren(TicketTypeOptionActivity.this.supportedPaymentMethodsListView);
            }
        }
    }

    @Override
    public void onCompleteTransactionSuccess(UsersMobileTickets res) {
        Logger.d(TAG, "onCompleteTransactionSuccess()");
        if (waitProgressDialog != null && waitProgressDialog.isShowing() && !isDestroyed()) {
            waitProgressDialog.dismiss();
        }

        setPayButtonAlphaToLookEnabled(true);
        justClickedPay = false;

        if (res == null) {
            Logger.e(TAG, "Failed to complete payment transaction (no result)");
            finish();
        } else if (res.getErrorCode() != null) {
            Logger.e(TAG, "Failed to complete payment transaction: " + res.getErrorCode());
            if (!isFinishing() && !isDestroyed()) {
                new AlertDialog.Builder(TicketTypeOptionActivity.this, R.style.AlertDialogTheme)
                        .setTitle(R.string.error)
                        .setMessage(res.getErrorMessage())
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> finish())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            Logger.d(TAG, "Successfully completed payment transaction");
            Intent intent = new Intent(TicketTypeOptionActivity.this, ShowTicketActivity.class);
            MobileTicket ticket = res.getTicket();
            if (ticket != null) {
                String imageKey = ticket.getImageKey();
                HashMap<String, String> images = res.getImages();
                TicketPreferenceHelper.saveIdToTktImageMap(this, images);
                if (imageKey != null && images != null) {
                    String uuCode = images.get(imageKey);
                    String body = ticket.getBody();
                    // The ":image_placeholder:" marker in the body is replaced by the image string
                    // for the ticket's image key, or removed when no image is found for that key.
                    ticket.setBody(body.replace(":image_placeholder:", uuCode == null ? "" : uuCode));
                }
                TicketCacheHelper.addToActiveTickets(ticket, this);
                Logger.d(TAG, "Ticket is MFK: " + ticket.isMfkTicket());
                Logger.d(TAG, "Ticket maxValidity: " + ticket.getMaxValidities());
                Logger.d(TAG, "Bought ticket:\n" + ticket);
                intent.putExtra("mobileTicket", ticket);
                intent.putExtra("active", true);
                intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                TicketTypeOptionActivity.this.startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onCompleteTransactionError() {
        Logger.d(TAG, "onCompleteTransactionError()");
        if (waitProgressDialog != null && waitProgressDialog.isShowing() && !isDestroyed()) {
            waitProgressDialog.dismiss();
        }

        setPayButtonAlphaToLookEnabled(true);
        justClickedPay = false;
    }

    @SuppressWarnings("UnusedParameters")
    public void onEditTravelers(View view) {
        if (swissPassUser != null) {
            Intent intent = new Intent(TicketTypeOptionActivity.this, SwissPassTravelerListActivity.class);
            intent.putExtra("user", swissPassUser);
            intent.putExtra("fellows", fellows);
            startActivityForResult(intent, EDIT_TRAVELERS_WITH_SWISS_PASS_REQUEST_CODE);
        } else {
            Intent intent = new Intent(TicketTypeOptionActivity.this, TravelerListActivity.class);
            intent.putExtra("fellows", fellows);
            startActivityForResult(intent, EDIT_TRAVELERS_WITHOUT_SWISS_PASS_REQUEST_CODE);
        }
    }

    public void onDepositSwissPass(View view) {
        Intent intent = new Intent(TicketTypeOptionActivity.this, SwissPassMenuActivity.class);
        startActivityForResult(intent, DEPOSIT_SWISS_PASS_REQUEST_CODE);
    }

    /**
     * Posts the start time, renew info and checked travelers to the offer endpoint, and hands the
     * parsed offers to a weakly held callback on the UI thread. On a JSON or I/O failure it passes
     * null instead. params must be a Long (boxed from long), a JSON object string and a JSONArray,
     * in that order.
     */
    public static class TravelerTicketOffersLoadTask extends AsyncTask<Object, Void, List<TravelerTicketOffer>> {

        private WeakReference<TravelerTicketOffersLoadTaskCallback> callbackRef;

        private final HttpHelper httpHelper = new HttpHelper("https://webplattform.transit.example/webplattform/mobile/geo/ticket/offer");

        TravelerTicketOffersLoadTask(TravelerTicketOffersLoadTaskCallback callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected void onPreExecute() {
            // Nothing to do here.
        }

        @Override
        protected List<TravelerTicketOffer> doInBackground(Object... params) {
            Logger.d(TAG, "doInBackground() start (thread = " + Thread.currentThread().getName() + ")");

            // params is startDate being search, renewInfo, and checked travelers array
            long rqStartTime = (long) params[0];
            String renewInfo = (String) params[1];
            JSONArray travelers = (JSONArray) params[2];

            //  Example of POST request body:
            //  {
            //    "startTime": 1590880008000,
            //    "renewInfo": {
            //        "key1": "value1",
            //        "key2": "value2"
            //    },
            //    "travelers": [
            //        {
            //            "uuid": "<uuid>",
            //            "firstName": "<first name>",
            //            "lastName": "<last name>"
            //        }
            //    ]
            //  }
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("startTime", rqStartTime);
                // renewInfo must be the text of a JSON object; any other text throws JSONException
                // and the task returns null.
                jsonObj.put("renewInfo", new JSONObject(renewInfo));
                jsonObj.put("travelers", travelers);
                String rqBody = jsonObj.toString();
                Logger.d(TAG, "Request body = " + rqBody);

                String rsBody = httpHelper.doPost(rqBody);
                Logger.d(TAG, "Response body = " + rsBody);

                JSONObject resObj = new JSONObject(rsBody);
                // The offers are read from the "response" array of the reply.
                JSONArray offers = resObj.getJSONArray("response");
                try {
                    return TravelerTicketOffer.fromJsonArray(offers);
                } finally {
                    Logger.d(TAG, "doInBackground() end (thread = " + Thread.currentThread().getName() + ")");
                }
            } catch (JSONException | IOException e) {
                Logger.e(TAG, "Error retrieving traveler ticket offers", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<TravelerTicketOffer> offers) {
            Logger.d(TAG, "onPostExecute()");

            TravelerTicketOffersLoadTaskCallback offersLoadTaskCallback = callbackRef.get();
            if (offersLoadTaskCallback != null) {
                Logger.d(TAG, "Notifying callback about retrieved offers");
                offersLoadTaskCallback.onOffersReceived(offers);
            } else {
                Logger.d(TAG, "No callback to be notified, because never existed or no longer exists");
            }
        }
    }

    /**
     * Pairs each checked traveler with the first offer matching their uuid and the selected
     * comfort class; a traveler without such an offer gets no purchase, so there can be fewer
     * purchases than travelers. Missing offers, selections, travelers result, price info, class id
     * or renew info yield an empty list.
     */
    private void buildTravelerTicketPurchaseList() {
        Logger.d(TAG, "buildTravelerTicketPurchaseList()");

        List<TravelerTicketPurchase> purchases = new ArrayList<>();

        synchronized (PURCHASES_MUTEX) {

            if ((offers != null) && (idsOfLastSelectedOptionValues != null) && (checkedTravelersResult != null) && (priceInfo != null)) {
                String classId = idsOfLastSelectedOptionValues.get(COMFORT_OPTION_KEY);
                List<Traveler> travelers = checkedTravelersResult.getCheckedTravelers();
                String renewInfo = priceInfo.getRenewInfo();

                if ((classId != null) && (renewInfo != null)) {
                    for (Traveler traveler : travelers) {
                        for (TravelerTicketOffer offer : offers) {
                            if (traveler.getUuid().equals(offer.getTravelerId()) && classId.equals(offer.getClassId())) {
                                purchases.add(new TravelerTicketPurchase(traveler, offer, renewInfo));
                                break;
                            }
                        }
                    }
                }
            }

            // Replaced under PURCHASES_MUTEX, so readers holding the lock see either the old list
            // or the complete new one.
            this.purchases = purchases;

        }
    }

    private interface TravelerTicketOffersLoadTaskCallback {

        void onOffersReceived(List<TravelerTicketOffer> offers);
    }

    private interface PriceLabelsUpdatedCallback {

        void onPriceLabelsUpdated();
    }

    private PriceLabelsUpdatedCallback priceLabelsUpdateCallbackForNewOffers1of3 = new PriceLabelsUpdatedCallback() {

        @Override
        public void onPriceLabelsUpdated() {
            Logger.d(TAG, "Retrieval of new offers from backend desired");

            boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(TicketTypeOptionActivity.this);
            if ((!loggedIn && !travelerNeeded) || (priceInfo == null) || (startDate == null) || (checkedTravelersResult == null)) {
                Logger.e(TAG, "Precondition(s) not met, cannot retrieve offers");
                allowPriceLabelUpdates();
                return;
            }

            String renewInfo = priceInfo.getRenewInfo();
            if (renewInfo == null) {
                Logger.e(TAG, "No renewInfo available, cannot retrieve offers");
                allowPriceLabelUpdates();
                return;
            }

            JSONArray travelers = Traveler.toJsonArray(checkedTravelersResult.getCheckedTravelers(), false);
            if ((travelers == null) || (travelers.length() == 0)) {
                Logger.e(TAG, "No travelers checked, cannot retrieve offers");
                allowPriceLabelUpdates();
                return;
            }

            long rqStartTime = startDate.getTime();
            progressBar.setVisibility(View.VISIBLE);
            new TravelerTicketOffersLoadTask(priceLabelsUpdateCallbackForNewOffers2of3).execute(rqStartTime, renewInfo, travelers);
        }
    };

    private TravelerTicketOffersLoadTaskCallback priceLabelsUpdateCallbackForNewOffers2of3 = new TravelerTicketOffersLoadTaskCallback() {
        @Override
        public void onOffersReceived(List<TravelerTicketOffer> offers) {
            Logger.d(TAG, "onOffersReceived(receivedOffers = " + ((offers != null) ? (offers.size() + " offer(s)") : "null") + ")");
            TicketTypeOptionActivity.this.offers = (offers != null) ? offers : new ArrayList<>(0);
            progressBar.setVisibility(View.INVISIBLE);

            buildTravelerTicketPurchaseList();

            updatePriceLabelsForSwissPassMode(priceLabelsUpdateCallbackForNewOffers3of3);
        }
    };

    private PriceLabelsUpdatedCallback priceLabelsUpdateCallbackForNewOffers3of3 = new PriceLabelsUpdatedCallback() {
        @Override
        public void onPriceLabelsUpdated() {
            Logger.d(TAG, "Price labels updated (after having retrieved new offers and rebuilt purchases list)");

            allowPriceLabelUpdates();

            if (offers.isEmpty()) {
                Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.error), getString(R.string.ticket_no_ticket_offers), TicketTypeOptionActivity.this);
                dialog.setCancelable(true);
                if (!isFinishing() && !isDestroyed()) {
                    dialog.show();
                }
            }
        }
    };

    private PriceLabelsUpdatedCallback priceLabelsUpdateCallbackForExistingOffers1of2 = new PriceLabelsUpdatedCallback() {
        @Override
        public void onPriceLabelsUpdated() {
            Logger.d(TAG, "Rebuilding purchases list and updating price labels from existing offers");
            buildTravelerTicketPurchaseList();
            updatePriceLabelsForSwissPassMode(priceLabelsUpdateCallbackForExistingOffers2of2);
        }
    };

    private PriceLabelsUpdatedCallback priceLabelsUpdateCallbackForExistingOffers2of2 = new PriceLabelsUpdatedCallback() {
        @Override
        public void onPriceLabelsUpdated() {
            Logger.d(TAG, "Price labels updated (after having rebuilt purchases list from existing offers)");
            allowPriceLabelUpdates();
        }
    };

    /**
     * Sums each row's measured height, adds dividers between rows and fixes the list height to
     * that sum; for example, 3 rows of 48 px with 2 px dividers give 148 px. Rows are measured
     * with an UNSPECIFIED width spec built from the list width. A list without an adapter is left
     * as is.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Offers three choices. Button 0 opens SwissPassFellowActivity to add a traveler, and button 1
     * starts a SwissPass login and hides the dialog. Any other button, or cancelling, closes the
     * screen.
     */
    private void showTravelerNeededDialog() {
        if (isFinishing() && !isDestroyed()) {
            return;
        }

        // Any dialog still showing is dismissed first, so at most one is open.
        hideTravelerNeededDialog();

        travelerNeededDialog = Dialogs.createCustomDialog(
                this,
                getString(R.string.ticket_need_more_input_title),
                getString(R.string.ticket_need_more_input_message),
                getString(R.string.ticket_need_more_input_continue_button_text),
                getString(R.string.ticket_need_more_input_login_button_text),
                getString(R.string.ticket_need_more_input_cancel_button_text),
                false,
                new Dialogs.CustomDialogCallback() {
                    @Override
                    public void onDialogButtonPressed(int which) {
                        switch (which) {
                            case 0: {
                                Intent intent = new Intent(TicketTypeOptionActivity.this, SwissPassFellowActivity.class);
                                intent.putExtra("travelerNeeded", true);
                                startActivityForResult(intent, ADD_TRAVELER_REQUEST_CODE);
                                break;
                            }
                            case 1: {
                                // swissPassLoginOngoing keeps onResume from showing this dialog
                                // again while the login flow runs.
                                swissPassLoginOngoing = true;
                                hideTravelerNeededDialog();
                                progressBar.setVisibility(View.VISIBLE);
                                SwissPassHelper.requestLoginAndUserInfo(TicketTypeOptionActivity.this, swissPassLoginCallback);
                                break;
                            }
                            default: {
                                finish();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onDialogCanceled() {
                        finish();
                    }
                }
        );
        travelerNeededDialog.show();
    }

    private void hideTravelerNeededDialog() {
        // Only a showing dialog is dismissed and forgotten; otherwise the reference is kept.
        if ((travelerNeededDialog != null) && travelerNeededDialog.isShowing() && !isDestroyed()) {
            travelerNeededDialog.dismiss();
            travelerNeededDialog = null;
        }
    }

    private SwissPassCallback swissPassLoginCallback = new SwissPassCallback() {

        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            swissPassLoginOngoing = false;
            Logger.d(TAG, "onSwissPassResponse()");
            progressBar.setVisibility(View.INVISIBLE);
            if ((response != null)) {
                switch (response.getErrorCode()) {
                    case 10004:
                    case 0: {
                        Logger.d(TAG, "Succeeded to login: " + response.getErrorCode() + ",\n" + response.getDeveloperErrorMessage() + ",\n" + response.getUserErrorMessage());
                        boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(TicketTypeOptionActivity.this);
                        Logger.d(TAG, "onSwissPassResponse(): loggedIn = " + loggedIn);
                        recreate();
                        return;
                    }
                }
            }
            Logger.d(TAG, "Failed to login: " + ((response != null) ? (response.getErrorCode() + ",\n" + response.getDeveloperErrorMessage() + ",\n" + response.getUserErrorMessage()) : "<null>"));
            showErrorMessage(response);
        }
    };

    /**
     * Skips while the activity is finishing or destroyed, and shows nothing if SwissPassHelper has
     * no message for the response; otherwise the message is shown with a leading newline.
     */
    private void showErrorMessage(@Nullable Response response) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        String error = SwissPassHelper.getErrorMessage(response);
        if (error != null) {
            String message = "\n" + error;
            Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.error), message, this, null);
            dialog.show();
        }
    }
}
