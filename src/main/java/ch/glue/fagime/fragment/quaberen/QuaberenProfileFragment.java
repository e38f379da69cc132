/*
 * Shows a profile form that either registers a new profile or edits an existing one, depending on
 * the registrationMode argument. onCreate reads the arguments and loads a saved profile, or builds
 * one, into quaberenUser. That single model fills the views through refreshViews, and
 * updateQuaberenUserFromViews copies them back into it in onPause and before submitting. The
 * button validates the fields in on-screen order, then hands quaberenUser to QuaberenHelper for
 * registration or update with this fragment as the result listener. onSuccess and onError hide the
 * progress dialog and pass the outcome on to the host activity when it implements Callback. Phone
 * number, payment method and pass number are not typed here but set through public setters, and
 * Next actions and focus listeners move between fields and scroll each one's label into view.
 */
package ch.glue.fagime.fragment.quaberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasPaymentMethodReka;
import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.util.FragmentHelper;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenCallback;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.util.ui.SpinnerDatePickerDialog;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements QuaberenCallback<QuaberenUser> so the fragment itself can be passed to
 * QuaberenHelper's register and update calls, and OnDateSetListener so the date dialog created in
 * onPickDateOfBirth reports back to onDateSet.
 */
public class QuaberenProfileFragment extends BaseFragment implements QuaberenCallback<QuaberenUser>, SpinnerDatePickerDialog.OnDateSetListener {

    /**
     * Implemented by the host activity. For each response, onSuccess or onError calls exactly one
     * of these four methods, chosen by registrationMode, and only while the weak reference still
     * resolves.
     */
    public interface Callback {
        void onProfileRegistrationSuccess(@NonNull QuaberenUser quaberenUser);

        void onProfileRegistrationError(Throwable throwable);

        void onProfileUpdateSuccess(@NonNull QuaberenUser quaberenUser);

        void onProfileUpdateError(Throwable throwable);
    }

    /**
     * readArguments throws when either key is absent, so instances must be built through
     * newInstance, which always stores both.
     */
    private static final String ARG_REGISTRATION_MODE = "registrationMode";
    private static final String ARG_COPY_SWISS_PASS_DATA = "copySwissPassData";
    private static final String TAG = "QuaberenProfileFragment";
    /**
     * Shared by onPickDateOfBirth to parse the shown date and by onDateSet to format the picked
     * one; for example 5 March 1990 is shown as "05.03.1990".
     */
    private final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    /**
     * Starts as an empty user so the setters and refreshViews have a model even before onCreate.
     * loadOrCreateQuaberenUser replaces it when a context is available, and onSuccess replaces it
     * with the user passed to the callback.
     */
    private QuaberenUser quaberenUser = new QuaberenUser();

    private boolean registrationMode;
    private boolean copySwissPassData;

    /**
     * A weak reference, so this fragment does not keep the activity reachable. It is null until
     * onAttach finds a Callback host, and null again after onDetach.
     */
    private WeakReference<Callback> callbackWeakReference;
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog or onDetach, but only when the
     * dialog is actually dismissed.
     */
    private ProgressDialog progressDialog;

    /**
     * Spacer whose height setKeyboardHeight adjusts; buttonContainer's measured height is part of
     * that calculation.
     */
    private View shiftUpView;
    private View buttonContainer;
    private ScrollView scrollView;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private TextView dateOfBirthTextView;
    private EditText emailEditText;
    private RadioGroup priceSelectionRadioGroup;
    private Button registerOrSaveButton;

    private TextView phoneNumberTextView;
    private TextView paymentMethodTextView;
    private TextView swissPassNumberTextView;

    /**
     * The label views are scroll targets for scrollToView. The date-of-birth and phone labels also
     * take focus themselves, so Next can move onto fields that are not typed into.
     */
    private View firstNameLabelTextView;
    private View lastNameLabelTextView;
    private View dateOfBirthLabelTextView;
    private View emailLabelTextView;
    private View phoneNumberLabelTextView;
    private View swissPassNumberLabelTextView;

    /**
     * Both flags go into the argument bundle rather than fields, so they are available again when
     * the fragment is re-created and onCreate calls readArguments.
     */
    public static QuaberenProfileFragment newInstance(boolean registrationMode, boolean copySwissPassData) {
        QuaberenProfileFragment fragment = new QuaberenProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REGISTRATION_MODE, registrationMode);
        args.putBoolean(ARG_COPY_SWISS_PASS_DATA, copySwissPassData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setting a field this way rewrites every view from quaberenUser. Text typed but not yet copied
     * by updateQuaberenUserFromViews is replaced.
     */
    @SuppressWarnings("unused")
    public void setPhoneNumber(@Nullable String phoneNumber) {
        Logger.d(TAG, "setPhoneNumber(" + phoneNumber + ")");
        quaberenUser.setPhoneNumber(phoneNumber);
        refreshViews();
    }

    @SuppressWarnings("unused")
    public void setPaymentMethod(@Nullable DataTransAliasPaymentInfo paymentMethod) {
        Logger.d(TAG, "setPaymentMethod(" + paymentMethod + ")");
        // refreshViews turns this payment info into the payment text, and normalizeAndValidate
        // then requires that text to be non-empty.
        quaberenUser.setActivePaymentInfo(paymentMethod);
        refreshViews();
    }

    @SuppressWarnings("unused")
    public void setSwissPassNumber(@Nullable String swissPassNumber) {
        Logger.d(TAG, "setSwissPassNumber(" + swissPassNumber + ")");
        // A non-empty number here makes a click on the pass field open the unlink screen instead
        // of the link screen.
        quaberenUser.setSwissPassNumber(swissPassNumber);
        refreshViews();
    }

    /**
     * Sizes the spacer as keyboard height minus tab bar and button container. For example 800 −
     * 150 − 120 gives 530 px; a keyboard height of 0, or any value below the other two together,
     * clamps to 0. buttonContainer and shiftUpView are used without checks, so this must only be
     * called after onCreateView.
     */
    public void setKeyboardHeight(int keyboardHeight) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        int tabBarHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        int buttonContainerHeight = buttonContainer.getHeight();
        int maxBottomSpace = keyboardHeight - tabBarHeight - buttonContainerHeight;
        ViewGroup.LayoutParams shiftViewLayoutParams = shiftUpView.getLayoutParams();
        shiftViewLayoutParams.height = Math.max(maxBottomSpace, 0);
        shiftUpView.requestLayout();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The arguments must be read first, because registrationMode and copySwissPassData decide
        // which profile loadOrCreateQuaberenUser creates.
        readArguments();
        loadOrCreateQuaberenUser();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView()");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_quaberen_profile, container, /* attachToRoot= */ false);

        firstNameLabelTextView = view.findViewById(R.id.quaberen_profile_first_name_label);
        firstNameEditText = view.findViewById(R.id.quaberen_profile_first_name);
        // Next on the first name moves focus to the last name. Returning true consumes the action
        // so the default focus search does not run as well.
        firstNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Logger.d(TAG, "firstNameEditText.onEditorAction()");
                    lastNameEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // When a typed field gains focus it opens the keyboard, schedules its label to scroll to
        // the top, and puts the cursor after the existing text. The last-name and email listeners
        // below follow the same pattern.
        firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(TAG, "firstNameEditText.onFocusChange(" + hasFocus + ")");
                if (hasFocus) {
                    Helper.openKeyboard(firstNameEditText);
                    scrollToView(firstNameLabelTextView);
                    firstNameEditText.setSelection(firstNameEditText.getText().length());
                }
            }
        });

        lastNameLabelTextView = view.findViewById(R.id.quaberen_profile_last_name_label);
        lastNameEditText = view.findViewById(R.id.quaberen_profile_last_name);
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Logger.d(TAG, "lastNameEditText.onEditorAction()");
                    // Next from the last name focuses the date-of-birth label, not the date text.
                    // The label's focus listener closes the keyboard, and the picker opens only
                    // when the date text is clicked.
                    dateOfBirthLabelTextView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(TAG, "lastNameEditText.onFocusChange(" + hasFocus + ")");
                if (hasFocus) {
                    Helper.openKeyboard(lastNameEditText);
                    scrollToView(lastNameLabelTextView);
                    lastNameEditText.setSelection(lastNameEditText.getText().length());
                }
            }
        });

        dateOfBirthLabelTextView = view.findViewById(R.id.quaberen_profile_date_of_birth_label);
        dateOfBirthLabelTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(TAG, "dateOfBirthLabelTextView.onFocusChange(" + hasFocus + ")");
                if (hasFocus) {
                    Helper.closeKeyboard(view);
                    scrollToView(dateOfBirthLabelTextView);
                }
            }
        });
        dateOfBirthTextView = view.findViewById(R.id.quaberen_profile_date_of_birth);
        // Clicking the date scrolls its label into view and opens the picker. The chosen date
        // reaches only the text view in onDateSet; quaberenUser gets it in the next
        // updateQuaberenUserFromViews.
        dateOfBirthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "dateOfBirthTextView.onClick()");
                scrollToView(dateOfBirthLabelTextView);
                onPickDateOfBirth(v);
            }
        });

        emailLabelTextView = view.findViewById(R.id.quaberen_profile_email_label);
        emailEditText = view.findViewById(R.id.quaberen_profile_email);
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Logger.d(TAG, "emailEditText.onEditorAction()");
                    // The phone number is not edited here, so the keyboard is closed before focus
                    // moves to the phone label.
                    Helper.closeKeyboard(emailEditText);
                    phoneNumberLabelTextView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(TAG, "emailEditText.onFocusChange(" + hasFocus + ")");
                if (hasFocus) {
                    Helper.openKeyboard(emailEditText);
                    scrollToView(emailLabelTextView);
                    emailEditText.setSelection(emailEditText.getText().length());
                }
            }
        });

        phoneNumberLabelTextView = view.findViewById(R.id.quaberen_profile_phone_number_label);
        phoneNumberLabelTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(TAG, "phoneNumberLabelTextView.onFocusChange(" + hasFocus + ")");
                if (hasFocus) {
                    scrollToView(phoneNumberLabelTextView);
                }
            }
        });
        phoneNumberTextView = view.findViewById(R.id.quaberen_profile_phone_number);
        paymentMethodTextView = view.findViewById(R.id.quaberen_edit_profile_payment_method);
        swissPassNumberLabelTextView = view.findViewById(R.id.quaberen_profile_swiss_pass_number_label);
        swissPassNumberTextView = view.findViewById(R.id.quaberen_profile_swiss_pass_number);

        // With no pass number the link screen is shown; otherwise the unlink screen is shown and
        // given the current number. Both go into the same container and are tagged with their
        // class names.
        swissPassNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click on SwissPass field");
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    // Fragment already detached
                    return;
                }
                if (quaberenUser == null || TextUtils.isEmpty(quaberenUser.getSwissPassNumber())) {
                    QuaberenSwissPassLinkFragment fragment = QuaberenSwissPassLinkFragment.newInstance();
                    FragmentHelper.showFragmentInContainer(activity, R.id.quaberen_fragment_container,
                            true, QuaberenSwissPassLinkFragment.class.getSimpleName(), fragment);
                } else {
                    QuaberenSwissPassUnlinkFragment fragment = QuaberenSwissPassUnlinkFragment.newInstance(quaberenUser.getSwissPassNumber());
                    FragmentHelper.showFragmentInContainer(activity, R.id.quaberen_fragment_container,
                            true, QuaberenSwissPassUnlinkFragment.class.getSimpleName(), fragment);
                }
            }
        });

        priceSelectionRadioGroup = view.findViewById(R.id.quaberen_profile_price_selection_radio_group);
        // The reduced flag is written to quaberenUser here rather than in updateQuaberenUserFromViews.
        // Any programmatic check() of this group also updates it.
        priceSelectionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the reduced button counts as full price, including -1 when the
                // group is cleared.
                quaberenUser.setReduced(checkedId == R.id.quaberen_profile_reduced_price_radio_button);
            }
        });

        registerOrSaveButton = view.findViewById(R.id.quaberen_profile_button);
        // The label depends only on registrationMode; refreshViews sets it again with the same
        // rule.
        registerOrSaveButton.setText(registrationMode
                ? R.string.quaberen_profile_register
                : R.string.quaberen_profile_save);
        registerOrSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "Click on register/save button");
                // Nothing is sent unless every check in normalizeAndValidate passes.
                validateAndRegisterOrUpdateProfile(view.getContext());
            }
        });

        scrollView = view.findViewById(R.id.quaberen_profile_scroll_view);
        shiftUpView = view.findViewById(R.id.quaberen_profile_shift_up_view);
        buttonContainer = view.findViewById(R.id.quaberen_profile_button_container);

        // The views start from quaberenUser, which onCreate has already loaded or created.
        refreshViews();
        return view;
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume()");
        super.onResume();
        // This rewrites all fields from quaberenUser. onPause copies the views into quaberenUser first
        // so edits survive a pause and resume.
        refreshViews();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause()");
        // Runs before super.onPause. A date the converter rejects is cleared in both the model and
        // the view at this point.
        updateQuaberenUserFromViews();
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement Callback leave the reference null, so responses then only
        // update this fragment's views.
        if (context instanceof Callback) {
            callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach() {
        // Cleared first, so a response arriving after detach is not passed on to any activity.
        callbackWeakReference = null;
        // The dialog is dismissed whenever it is still showing, also while the activity is being
        // destroyed, so its window is released.
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissed here whatever the activity state, unlike hideProgressDialog, which skips
            // destroyed activities.
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDetach();
    }

    @Override
    public boolean onIsBackArrowVisible() {
        // Registration mode hides the back arrow, and onIsBackNavigationAllowed below also
        // disallows back navigation; edit mode allows both.
        return !registrationMode;
    }

    @Override
    public boolean onIsBackNavigationAllowed() {
        return !registrationMode;
    }

    @Override
    public CharSequence onGetTitle() {
        return getText(registrationMode
                ? R.string.quaberen_profile_register_title
                : R.string.quaberen_profile_update_title);
    }

    @Override
    public void onRefreshViews() {
        Logger.d(TAG, "onRefreshViews()");
        refreshViews();
    }

    /**
     * When the shown text is empty or does not parse as dd.MM.yyyy, ParseException selects a
     * default exactly 18 years before today, for example today's day and month in the year 18
     * earlier.
     */
    public void onPickDateOfBirth(View sourceView) {
        Helper.closeKeyboard(sourceView);

        // Existing date of birth or default value
        String selectedDateOfBirth = dateOfBirthTextView.getText().toString();
        Date selectedDate;
        try {
            selectedDate = DATE_FORMATTER.parse(selectedDateOfBirth);
        } catch (ParseException e) {
            Calendar defaultDateOfBirth = Calendar.getInstance();
            defaultDateOfBirth.add(Calendar.YEAR, -18);
            selectedDate = defaultDateOfBirth.getTime();
        }

        // Create and show dialog
        Context context = getContext();
        // The context is checked only here, after the parse, because only the dialog needs it.
        if (context == null) {
            return;
        }
        // Date.getYear counts years from 1900 and getMonth is zero-based, which matches
        // DatePicker's months. For example "15.06.1990" gives 90 + 1900 = 1990, month 5 and day
        // 15.
        SpinnerDatePickerDialog datePickerDialog = new SpinnerDatePickerDialog(
                context, R.style.SpinnerDatePickerDialogTheme, this,
                selectedDate.getYear() + 1900,
                selectedDate.getMonth(),
                selectedDate.getDate());
        DatePicker picker = datePickerDialog.getDatePicker();

        // now is read before the calendar is changed and becomes the upper bound unless the end of
        // 2099 is earlier, so future dates cannot be picked.
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // The lower bound is midnight on 1 January 1900, with every time field set to its minimum.
        calendar.set(1900, Calendar.JANUARY, 1, calendar.getMinimum(Calendar.HOUR_OF_DAY), calendar.getMinimum(Calendar.MINUTE), calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        picker.setMinDate(calendar.getTimeInMillis());
        calendar.set(2099, Calendar.DECEMBER, 31, calendar.getMaximum(Calendar.HOUR_OF_DAY), calendar.getMaximum(Calendar.MINUTE), calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        picker.setMaxDate(Math.min(now, calendar.getTimeInMillis()));

        datePickerDialog.show();

        // AlertDialog creates its buttons when the dialog is shown, so the colour can only be set
        // after show().
        int textColor = context.getResources().getColor(R.color.fg_default_dark);
        // Force color
        datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
        datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
    }

    // OnDateSetListener
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Logger.d(TAG, "onDateSet()");
        // Reverses the offsets from onPickDateOfBirth: picker values 1990, 5, 15 become new
        // Date(90, 5, 15) and the text "15.06.1990".
        Date selectedDate = new Date(year - 1900, month, dayOfMonth);
        dateOfBirthTextView.setText(DATE_FORMATTER.format(selectedDate));
        // Request focus with a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> emailEditText.requestFocus(), 200L);
    }

    @Override
    public void onSuccess(QuaberenUser quaberenUser) {
        Logger.d(TAG, "onSuccess()");

        // The user given by the helper replaces the local model, so the views below show what it
        // holds.
        this.quaberenUser = quaberenUser;

        hideProgressDialog();
        refreshViews();

        // With no host callback, or one already collected, only this fragment's own state and
        // views change.
        Callback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if (callback != null) {
            if (registrationMode) {
                callback.onProfileRegistrationSuccess(quaberenUser);
            } else {
                callback.onProfileUpdateSuccess(quaberenUser);
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.d(TAG, "onError()");

        // On failure quaberenUser keeps the values sent, and the views are refreshed from it.
        hideProgressDialog();
        // Reloads the views from the unchanged model, so the values that were sent stay on screen.
        refreshViews();

        Callback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if (callback != null) {
            if (registrationMode) {
                callback.onProfileRegistrationError(throwable);
            } else {
                callback.onProfileUpdateError(throwable);
            }
        }
    }

    private void showProgressDialog(@NonNull Context context) {
        // Any dialog still showing is dismissed first, so only one is tracked at a time. The new
        // one is indeterminate and not cancelable.
        hideProgressDialog();
        String message = getString(registrationMode ? R.string.quaberen_profile_registering : R.string.quaberen_profile_updating);
        progressDialog = ProgressDialog.show(context, null, message, /* indeterminate= */ true, /* cancelable= */ false);
    }

    private void hideProgressDialog() {
        Activity activity = getActivity();
        if (progressDialog != null && progressDialog.isShowing()) {
            // When the activity is missing or destroyed, the dialog and the field are left as they
            // are, and onDetach dismisses it later.
            if (activity != null && !activity.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Each view is null-checked because setters and onSuccess can run before onCreateView or after
     * the views are gone. The model is then applied when onCreateView calls this method.
     */
    private void refreshViews() {
        Logger.d(TAG, "refreshViews()");

        if (firstNameEditText != null) {
            firstNameEditText.setText(quaberenUser.getFirstName());
        }

        if (lastNameEditText != null) {
            lastNameEditText.setText(quaberenUser.getLastName());
        }

        if (dateOfBirthTextView != null) {
            // Converts the stored date form into the dd.MM.yyyy text that onPickDateOfBirth parses
            // and normalizeAndValidate checks.
            String dateOfBirthString = QuaberenHelper.convertQuaberenDateStringIntoSwissDateString(quaberenUser.getDateOfBirth());
            dateOfBirthTextView.setText(dateOfBirthString);
        }

        if (emailEditText != null) {
            emailEditText.setText(quaberenUser.getEmail());
        }

        if (phoneNumberTextView != null) {
            phoneNumberTextView.setText(quaberenUser.getPhoneNumber());
        }

        if (paymentMethodTextView != null) {
            // The text is the option name, followed by a space and the masked number when the
            // alias is a card or Reka method. For example name "Card" and number "xxxx1234" give
            // "Card xxxx1234". A null name becomes empty, and other alias types show the name
            // alone.
            String activePaymentText = "";
            DataTransAliasPaymentInfo activePaymentInfo = quaberenUser.getActivePaymentInfo();
            if (activePaymentInfo != null) {
                PaymentOption activePaymentOpt = activePaymentInfo.getPaymentOpt();
                if (activePaymentOpt != null) {
                    activePaymentText = activePaymentOpt.getName();
                    if (activePaymentText == null) {
                        activePaymentText = "";
                    }

                    // The alias is rebuilt from the stored encrypted string on every refresh,
                    // using the text view's context.
                    AliasPaymentMethod activePaymentMethod = UserHelper.extractAliasPaymentMethodFromEncryptedPmString(paymentMethodTextView.getContext(), activePaymentInfo.getEncryptedPm());
                    String maskedCardNumber = null;
                    if (activePaymentMethod instanceof AliasPaymentMethodCreditCard) {
                        maskedCardNumber = ((AliasPaymentMethodCreditCard) activePaymentMethod).getMaskedCardNumber();
                    } else if (activePaymentMethod instanceof AliasPaymentMethodReka) {
                        maskedCardNumber = ((AliasPaymentMethodReka) activePaymentMethod).getMaskedCardNumber();
                    }
                    if (!TextUtils.isEmpty(maskedCardNumber)) {
                        activePaymentText += " " + maskedCardNumber;
                    }
                }
            }
            // The text stays empty when there is no payment info or no payment option, which
            // normalizeAndValidate reports as a missing payment method.
            paymentMethodTextView.setText(activePaymentText);
        }

        if (swissPassNumberTextView != null) {
            swissPassNumberTextView.setText(quaberenUser.getSwissPassNumber());
        }

        if (priceSelectionRadioGroup != null) {
            // This check() fires the group's listener, so quaberenUser's reduced flag is set again
            // to the same value.
            priceSelectionRadioGroup.check(quaberenUser.isReduced()
                    ? R.id.quaberen_profile_reduced_price_radio_button
                    : R.id.quaberen_profile_full_price_radio_button);
        }

        if (registerOrSaveButton != null) {
            registerOrSaveButton.setText(registrationMode
                    ? R.string.quaberen_profile_register
                    : R.string.quaberen_profile_save);
        }
    }

    /**
     * Both keys must be present, otherwise IllegalStateException is thrown. Because presence is
     * checked first, the false defaults passed to getBoolean are never used.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing");
        }
        if (!arguments.containsKey(ARG_REGISTRATION_MODE)) {
            throw new IllegalStateException("Argument " + ARG_REGISTRATION_MODE + " missing");
        }
        registrationMode = arguments.getBoolean(ARG_REGISTRATION_MODE, false);
        if (!arguments.containsKey(ARG_COPY_SWISS_PASS_DATA)) {
            throw new IllegalStateException("Argument " + ARG_COPY_SWISS_PASS_DATA + " missing");
        }
        copySwissPassData = arguments.getBoolean(ARG_COPY_SWISS_PASS_DATA, false);
    }

    /**
     * A saved profile is used in either mode. Without one, registration mode builds a pre-filled
     * user through createPreSetQuaberenUser, also copying pass data when copySwissPassData is set,
     * and edit mode starts empty. Without a context, the field's initial empty user stays.
     */
    private void loadOrCreateQuaberenUser() {
        Logger.d(TAG, "loadOrCreateQuaberenUser()");
        Context context = getContext();
        if (context != null) {
            // Load existing quaberen profile from shared preferences or create a new one in memory
            quaberenUser = QuaberenHelper.getInstance(context).loadQuaberenUser();
            if (quaberenUser == null) {
                Logger.d(TAG, "Quaberen profile does not yet exist or no longer exists in shared preferences");
                if (registrationMode) {
                    Logger.d(TAG, "Registration mode: Creating new empty quaberen profile in memory and copying some fields from " + (copySwissPassData ? "SwissPass and ticketing user profiles" : "ticketing user profile"));
                    quaberenUser = QuaberenHelper.createPreSetQuaberenUser(context, copySwissPassData);
                } else {
                    Logger.d(TAG, "Edit mode: Creating new empty quaberen profile in memory");
                    quaberenUser = new QuaberenUser();
                }
            } else {
                Logger.d(TAG, "Quaberen profile successfully loaded from shared preferences");
            }
        } else {
            Logger.d(TAG, "Context missing, cannot load/save quaberen profile from/to shared preferences, creating empty profile in memory only");
        }
    }

    /**
     * Order matters: the checks trim the view texts, then updateQuaberenUserFromViews copies those
     * trimmed texts into the model, then the dialog opens and the request starts. Any failure
     * shows the first error message and sends nothing.
     */
    private void validateAndRegisterOrUpdateProfile(@Nullable Context context) {
        Logger.d(TAG, "validateAndRegisterOrUpdateProfile()");
        if (context == null) {
            Logger.d(TAG, "No context, aborting");
            return;
        }

        // null means every check passed.
        String errorMessage = normalizeAndValidate();

        if (errorMessage == null) {
            updateQuaberenUserFromViews();
            showProgressDialog(context);
            QuaberenHelper quaberenHelper = QuaberenHelper.getInstance(context);
            if (registrationMode) {
                quaberenHelper.registerQuaberenUser(quaberenUser, this);
            } else {
                quaberenHelper.updateQuaberenUser(quaberenUser, this);
            }
        } else {
            Dialogs.dialogForTitleMessage(null, errorMessage, context).show();
        }
    }

    /**
     * Fields are checked in on-screen order, and only the first failure is reported. The date is
     * checked only for non-empty text; its format is checked later, in updateQuaberenUserFromViews.
     */
    private String normalizeAndValidate() {
        // Each typed field is written back trimmed before it is checked, so "  A  " becomes "A" in
        // the view and later in the model.
        String firstName = firstNameEditText.getText().toString().trim();
        firstNameEditText.setText(firstName);
        if (TextUtils.isEmpty(firstName)) {
            return getString(R.string.quaberen_profile_error_no_first_name);
        }

        String lastName = lastNameEditText.getText().toString().trim();
        lastNameEditText.setText(lastName);
        if (TextUtils.isEmpty(lastName)) {
            return getString(R.string.quaberen_profile_error_no_last_name);
        }

        // The date text is trimmed only for the emptiness check and is not written back.
        String dateOfBirth = dateOfBirthTextView.getText().toString().trim();
        if (TextUtils.isEmpty(dateOfBirth)) {
            return getString(R.string.quaberen_profile_error_no_date_of_birth);
        }

        String email = emailEditText.getText().toString().trim();
        emailEditText.setText(email);
        if (TextUtils.isEmpty(email)) {
            return getString(R.string.quaberen_profile_error_no_email);
        }
        // The email must first be non-empty and then pass Helper.isEmailValid, and each case has
        // its own message.
        if (!Helper.isEmailValid(email)) {
            return getString(R.string.quaberen_profile_error_invalid_email_format);
        }

        // The phone and payment texts come from setters, not typing, so here they are only trimmed
        // and required to be non-empty.
        String phoneNumber = phoneNumberTextView.getText().toString().trim();
        phoneNumberTextView.setText(phoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            return getString(R.string.quaberen_profile_error_no_phone_number);
        }

        // This checks the displayed payment text, not quaberenUser's payment info. The text is empty
        // exactly when refreshViews found no active payment option.
        String paymentMethod = paymentMethodTextView.getText().toString().trim();
        paymentMethodTextView.setText(paymentMethod);
        if (TextUtils.isEmpty(paymentMethod)) {
            return getString(R.string.quaberen_profile_error_no_payment_method);
        }

        // The pass number is trimmed but may stay empty without an error.
        String swissPassNumber = swissPassNumberTextView.getText().toString().trim();
        swissPassNumberTextView.setText(swissPassNumber);
        // Optional

        if (priceSelectionRadioGroup.getCheckedRadioButtonId() != R.id.quaberen_profile_reduced_price_radio_button
                && priceSelectionRadioGroup.getCheckedRadioButtonId() != R.id.quaberen_profile_full_price_radio_button) {
            priceSelectionRadioGroup.check(R.id.quaberen_profile_full_price_radio_button);
        }

        return null;
    }

    /**
     * Copies the texts as they stand; they are trimmed only when normalizeAndValidate ran first.
     * The reduced flag and the payment info are not copied here, because the radio listener and
     * setPaymentMethod write them directly.
     */
    private void updateQuaberenUserFromViews() {
        quaberenUser.setFirstName(firstNameEditText.getText().toString());
        quaberenUser.setLastName(lastNameEditText.getText().toString());
        try {
            // Converts dd.MM.yyyy text into the stored date form. When the converter throws
            // IllegalArgumentException, the model's date becomes null and the shown text is
            // cleared.
            String quaberenDateString = QuaberenHelper.convertSwissDateStringIntoQuaberenDateString(dateOfBirthTextView.getText().toString());
            quaberenUser.setDateOfBirth(quaberenDateString);
        } catch (IllegalArgumentException e) {
            quaberenUser.setDateOfBirth((Date) null);
            dateOfBirthTextView.setText(null);
        }
        quaberenUser.setEmail(emailEditText.getText().toString());
        quaberenUser.setPhoneNumber(phoneNumberTextView.getText().toString());
        quaberenUser.setSwissPassNumber(swissPassNumberTextView.getText().toString());
    }

    /**
     * Returns without scrolling when the fragment has no view. Otherwise the alignment of the
     * given view to the top of scrollView is posted to the main thread to run 200 ms later.
     */
    private void scrollToView(@NonNull View view) {
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                GraphicsHelper.alignViewAtTopOfScrollView(scrollView, view);
            }
        }, 200);
    }

}
