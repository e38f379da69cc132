/*
 * Runs the whole Quaberen flow in one activity: an intro pager until the terms of service are
 * accepted, then one fragment container for the profile registration, status, station selection,
 * SwissPass link and unlink, past travel days, travel day, journey and phone registration screens.
 * The fragments report back through the Callback interfaces this class implements. Each callback
 * pushes the next screen, closes the current one through onBackPressed, or hands data to the
 * profile or status fragment, which it finds by the fragment's class simple name as tag. Every
 * back stack change refreshes the title bar from the FragmentCallback of the fragment in view.
 * Phone number and payment changes on an already valid profile go through QuaberenHelper, with a
 * progress dialog shown until its callback arrives. The terms PDF is copied from the assets to
 * storage in up to four attempts, and an external storage permission request leaves that loop and
 * re-enters it.
 */
package ch.glue.fagime.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.quaberen.QuaberenShowTicketActivity;
import ch.glue.fagime.activities.ticketing.ManagePaymentActivity;
import ch.glue.fagime.adapter.quaberen.QuaberenIntroPagerAdapter;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.fragment.FragmentCallback;
import ch.glue.fagime.fragment.quaberen.QuaberenIntroFragment4;
import ch.glue.fagime.fragment.quaberen.QuaberenJourneyFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenPastTravelDaysFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenPhoneRegistrationFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenProfileFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStationSelectionFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenStatusFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassLinkFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenSwissPassUnlinkFragment;
import ch.glue.fagime.fragment.quaberen.QuaberenTravelDayFragment;
import ch.glue.fagime.model.quaberen.QuaberenJourney;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.FileHelper;
import ch.glue.fagime.util.FragmentHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.KeyboardObserver;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.quaberen.QuaberenPaymentMethodUpdateCallback;
import ch.glue.fagime.util.quaberen.QuaberenPhoneNumberUpdateCallback;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.ui.Dialogs;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.sbb.spc.Response;

import java.io.File;
import java.io.IOException;

public class QuaberenActivity extends BaseActivity implements
        FragmentManager.OnBackStackChangedListener,
        KeyboardObserver.Listener,
        ViewPager.OnPageChangeListener,
        QuaberenIntroFragment4.Callback,
        QuaberenStatusFragment.Callback,
        QuaberenProfileFragment.Callback,
        QuaberenStationSelectionFragment.Callback,
        QuaberenSwissPassLinkFragment.Callback,
        QuaberenSwissPassUnlinkFragment.Callback,
        QuaberenPastTravelDaysFragment.Callback,
        QuaberenTravelDayFragment.Callback,
        QuaberenPhoneRegistrationFragment.Callback {

    // ------- Constants -------
    private static final String TAG = QuaberenActivity.class.getSimpleName();
    /**
     * Container that every Quaberen screen fragment is shown in; back handling, title updates and
     * refreshes all look up the fragment in view here.
     */
    private static final int CONTAINER_ID = R.id.quaberen_fragment_container;
    /**
     * Key under which the result intent from ManagePaymentActivity carries the chosen payment
     * info; onActivityResult reads it with getSerializable and casts it to
     * DataTransAliasPaymentInfo.
     */
    public static final String QUABEREN_PAYMENT_INFO_EXTRA = "quaberenPaymentInfo";
    /**
     * Target ids handed to QuaberenStationSelectionFragment and returned through
     * onStationSelected: 1 fills the status fragment's manual check-in station, 2 its check-out
     * station.
     */
    private static final int CHECK_IN_STATION_TARGET_ID = 1;
    private static final int CHECK_OUT_STATION_TARGET_ID = 2;
    /**
     * onActivityResult acts only on this code combined with RESULT_OK; any other code or result
     * only reaches super.
     */
    private static final int MANAGE_QUABEREN_PAYMENT_REQUEST_CODE = 20;
    /**
     * Name of the PDF asset, also used for the copy on storage, so a copy left by an earlier call
     * is found and reused without extracting again.
     */
    private static final String AGB_FILE_NAME = "agbs_quaberen_10102019.pdf";
    /**
     * 300 * 1024 = 307200 bytes. createAgbFile needs at least this much free space before an
     * unenforced copy, and the final toast in openAgbFile compares both storages against it.
     */
    private static final long MIN_FREE_BYTES = 300 * 1024; // Minimum of 300k free space required
    /**
     * Base of the permission request codes: the attempt of openAgbFile is added to it, so attempts
     * 0 to 3 map to codes 10 to 13, and onRequestPermissionsResult subtracts it to get the attempt
     * back. The codes 20 and 30 used with startActivityForResult stay outside that range.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 10;
    /**
     * Compared with free divided by total space in createAgbFile; for example 5 GB free of 64 GB
     * gives about 0.078 and fails, even though that is far above MIN_FREE_BYTES.
     */
    private static float MIN_FREE_RATIO = 0.1f; // No files are created if less than 10% of the storage is free
    /**
     * onActivityResult has no branch for this code, so the result of the settings screen only
     * reaches super.
     */
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 30;

    // ------- Fields -------
    private KeyboardObserver keyboardObserver;
    /**
     * Pager for the intro pages, shown only while the terms are not accepted; this activity
     * listens to its page changes to redraw pageIndicatorTextView.
     */
    private ViewPager introViewPager;
    private PagerAdapter introPagerAdapter;
    /**
     * introViews and contentViews are shown alternately: each show method sets one of them VISIBLE
     * and the other GONE.
     */
    private View introViews;
    private TextView pageIndicatorTextView;
    private View contentViews;
    /**
     * Holds a single progress dialog for backend updates; showProgressDialog dismisses any earlier
     * one before it replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the result of a SwissPass login started from askForSwissPassLogin. Whatever the
     * response, including null or a nonzero error code, it only logs the values and then opens
     * profile registration with the SwissPass flag set to true. A null response is logged as code
     * 0 with null messages.
     */
    private SwissPassCallback swissPassLoginCallback = new SwissPassCallback() {
        @Override
        public void onSwissPassResponse(@Nullable Response response) {
            Logger.d(TAG, "swissPassLoginCallback.onSwissPassResponse()");
            int code = response != null ? response.getErrorCode() : 0;
            String devMessage = response != null ? response.getDeveloperErrorMessage() : null;
            String userMessage = response != null ? response.getUserErrorMessage() : null;

            Logger.d(TAG, "code = " + code);
            Logger.d(TAG, "devMessage = " + devMessage);
            Logger.d(TAG, "userMessage = " + userMessage);

            showProfileRegistrationScreen(true);
        }
    };

    // ------- BaseActivity Methods -------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // The layout must provide the pager, the intro and content groups, the title bar and the
        // fragment container that the rest of this class looks up by id.
        setContentView(R.layout.activity_quaberen);

        // Initialize views and related objects
        introViewPager = (ViewPager) findViewById(R.id.quaberen_intro_view_pager);
        introPagerAdapter = new QuaberenIntroPagerAdapter(getSupportFragmentManager());
        introViewPager.setAdapter(introPagerAdapter);
        introViewPager.addOnPageChangeListener(this);
        introViews = findViewById(R.id.quaberen_intro_views);
        pageIndicatorTextView = (TextView) introViews.findViewById(R.id.quaberen_intro_page_indicator);
        contentViews = findViewById(R.id.quaberen_content_views);

        // Removed again in onDestroy; each change updates the title bar and refreshes the fragment
        // now in the container.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Decide which screens to show
        if (!QuaberenHelper.getInstance(this).isTermsOfServiceAccepted()) {
            // Without accepted terms only the intro pager is shown; the content screens follow
            // from onLetsGo.
            Logger.d(TAG, "Terms of service not accepted, showing intro screens");
            showIntroScreens();
        } else if (QuaberenHelper.getInstance(this).isProfileValid()) {
            Logger.d(TAG, "Terms of service accepted and quaberen profile valid, showing quaberen status screen");
            showStatusScreen();
        } else {
            Logger.d(TAG, "Terms of service accepted, but quaberen profile invalid, showing profile registration screen");

            // An accepted but invalid profile first gets the SwissPass question dialog; either
            // answer opens profile registration, and the status screen is reached from there
            // through onProfileRegistrationSuccess.
            askForSwissPassLogin();
        }

        // The observer lives as long as the activity: onResume attaches this activity as listener,
        // onStop detaches it so no heights arrive while stopped, and onDestroy closes it.
        keyboardObserver = new KeyboardObserver(this);
        // Start keyboard observer after the activity root view is laid out
        findViewById(R.id.quaberen_activity_root).post(new Runnable() {
            @Override
            public void run() {
                keyboardObserver.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardObserver.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        keyboardObserver.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onDestroy() {
        keyboardObserver.close();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Close without transition animation
        overridePendingTransition(0,0);
    }

    @Override
    public void onKeyboardHeightChanged(int heightInPixels) {
        // Each height goes only to the fragment found under the profile tag; when none is found
        // the height is dropped.
        QuaberenProfileFragment quaberenProfileFragment = (QuaberenProfileFragment) FragmentHelper.getFragmentByTag(this, QuaberenProfileFragment.class.getSimpleName());
        if (quaberenProfileFragment != null) {
            quaberenProfileFragment.setKeyboardHeight(heightInPixels);
        }
    }

    @Override
    public void onTabSwitch(TabId previousTabId, TabId tabId) {
        updateTabBarAppearance();

        // Only a switch away from the QUABEREN tab closes the activity; other tab changes only
        // refresh the tab bar.
        if (previousTabId == TabId.QUABEREN && tabId != TabId.QUABEREN) {
            // Close current activity
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed()");

        // With at least one back stack entry, the fragment in view may refuse the pop through
        // FragmentCallback.onIsBackNavigationAllowed, and fragments that do not implement
        // FragmentCallback never refuse. A refusal, like an empty back stack, selects the START
        // tab instead of popping. Many callbacks below close their screen by calling
        // onBackPressed, so the same refusal applies to them.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            // Check if topmost fragment allows backward navigation and in any case remove the topmost fragment from the stack
            // if backward navigation is possible
            Fragment topmostFragment = FragmentHelper.getFragmentInView(this, R.id.quaberen_fragment_container);
            if (!(topmostFragment instanceof FragmentCallback) || ((FragmentCallback) topmostFragment).onIsBackNavigationAllowed()) {
                FragmentHelper.popTopFragmentFromBackStack(this);
            } else {
                setSelectedTab(TabId.START);
            }
        } else {
            setSelectedTab(TabId.START);
        }
    }

    @Override
    public void onBackStackChanged() {
        Logger.d(TAG, "onBackStackChanged()");

        // The title update is posted, so it reads the container only after the current message has
        // finished. refreshFragmentInContainer runs at once, without that delay.
        new Handler().post(() -> updateTitleBar());
        refreshFragmentInContainer();
    }

    // ------- Title Bar Method -------
    public void onQuaberenTitleBarBack(View view) {
        // Handler for the title bar's back arrow; it behaves exactly like the system back key,
        // including the fragment's right to refuse.
        Logger.d(TAG, "onQuaberenTitleBarBack()");
        onBackPressed();
    }

    // ------ ViewPage.OnPageChangeListener Methods -------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // The indicator string has five circles separated by spaces, so page n sits at character
        // 2n: page 0 at index 0, page 3 at index 6. Only positions 0 to 4 fit into the nine
        // characters. showIntroScreens also calls this directly with 0.
        StringBuilder builder = new StringBuilder("○ ○ ○ ○ ○");
        builder.setCharAt(2 * position, '●');
        pageIndicatorTextView.setText(builder.toString());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    // ------- QuaberenPhoneRegistrationFragment.Callback Methods -------
    public void onRegisterPhoneNumber(View sourceView) {
        Logger.d(TAG, "onRegisterPhoneNumber()");
        // The keyboard is closed from the clicked view before phone registration is pushed on top
        // of the current screen.
        Helper.closeKeyboard(sourceView);
        QuaberenPhoneRegistrationFragment quaberenPhoneNumberRegistrationFragment = QuaberenPhoneRegistrationFragment.newInstance();
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenPhoneRegistrationFragment.class.getSimpleName(), quaberenPhoneNumberRegistrationFragment);
    }

    @Override
    public void onPhoneNumberRegistrationSuccess(@NonNull String phoneNumber) {
        Logger.d(TAG, "onPhoneNumberRegistrationSuccess(" + phoneNumber + ")");
        // onBackPressed closes the phone registration screen first. The number is then written
        // into the stored current user in every case, valid profile or not.
        onBackPressed();

        // Set current (temporary) user
        User currentUser = UserHelper.getCurrentUser(this);
        currentUser.setPhonenumber(phoneNumber);
        UserHelper.setCurrentUser(this, currentUser);

        // With a valid profile the number also goes to the backend. The profile fragment is told
        // only on success, and a second onBackPressed then closes the screen below as well. On
        // error only the dialog is hidden, and the number stays in the current user. Without a
        // valid profile the profile fragment gets the number at once and nothing is sent.
        QuaberenHelper quaberenHelper = QuaberenHelper.getInstance(this);

        // Check if current quaberen user exists and is valid
        if (quaberenHelper.isProfileValid()) {
            Logger.d(TAG, "Updating payment method in quaberen profile in memory, shared preferences and backend");
            showProgressDialog(R.string.quaberen_phone_registration_registering);
            quaberenHelper.updatePhoneNumber(phoneNumber, new QuaberenPhoneNumberUpdateCallback() {
                @Override
                public void onQuaberenPhoneNumberUpdateSuccess(QuaberenUser user) {
                    Logger.d(TAG, "onQuaberenPhoneNumberUpdateSuccess()");
                    hideProgressDialog();
                    // Uses the number held by the returned user, not the argument of the outer
                    // method.
                    notifyProfileFragmentAboutNewPhoneNumber(user.getPhoneNumber());
                    onBackPressed();
                }

                @Override
                public void onQuaberenPhoneNumberUpdateError(Throwable error) {
                    Logger.d(TAG, "onQuaberenPhoneNumberUpdateError()");
                    hideProgressDialog();
                }
            });
        } else {
            notifyProfileFragmentAboutNewPhoneNumber(phoneNumber);
        }
    }

    @Override
    public void onPhoneNumberRegistrationError() {
        Logger.d(TAG, "onPhoneNumberRegistrationError()");
    }

    @Override
    public void onPhoneNumberRegistrationCanceled() {
        Logger.d(TAG, "onPhoneNumberRegistrationCanceled()");
        onBackPressed();
    }

    // ------- DataTrans Methods -------
    public void onSelectPaymentMethod(View sourceView) {
        Logger.d(TAG, "onSelectPaymentMethod()");
        Helper.closeKeyboard(sourceView);
        // The "quaberenMode" extra is passed to ManagePaymentActivity; the chosen payment info
        // comes back through onActivityResult under MANAGE_QUABEREN_PAYMENT_REQUEST_CODE.
        Intent managePayment = new Intent(this, ManagePaymentActivity.class);
        managePayment.putExtra("quaberenMode", true);
        startActivityForResult(managePayment, MANAGE_QUABEREN_PAYMENT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MANAGE_QUABEREN_PAYMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data != null ? data.getExtras() : null;
            // A missing intent, missing extras or a missing QUABEREN_PAYMENT_INFO_EXTRA all end with
            // nothing done.
            DataTransAliasPaymentInfo paymentInfo = extras != null ? (DataTransAliasPaymentInfo) extras.getSerializable(QUABEREN_PAYMENT_INFO_EXTRA) : null;
            PaymentOption paymentMethod = paymentInfo != null ? paymentInfo.getPaymentOpt() : null;

            Logger.d(TAG, "Selected payment method: " + (paymentMethod != null ? paymentMethod.getName() : null));

            // Follows the phone number flow. A valid profile is updated through QuaberenHelper
            // behind a progress dialog, and on success the profile fragment gets the user's active
            // payment info rather than the selection. Without a valid profile the selection goes
            // straight to the profile fragment. On error only the dialog goes away. Unlike the
            // phone flow, no screen is closed here.
            if (paymentInfo != null) {
                QuaberenHelper quaberenHelper = QuaberenHelper.getInstance(this);

                // Check if current quaberen user exists and is valid
                if (quaberenHelper.isProfileValid()) {
                    Logger.d(TAG, "Updating payment method in quaberen profile in memory, shared preferences and backend");
                    showProgressDialog(R.string.quaberen_payment_activating);
                    quaberenHelper.updatePaymentMethod(paymentInfo, new QuaberenPaymentMethodUpdateCallback() {
                        @Override
                        public void onQuaberenPaymentMethodUpdateSuccess(QuaberenUser user) {
                            Logger.d(TAG, "onQuaberenPaymentMethodUpdateSuccess()");
                            hideProgressDialog();
                            notifyProfileFragmentAboutNewPaymentMethod(user.getActivePaymentInfo());
                        }

                        @Override
                        public void onQuaberenPaymentMethodUpdateError(Throwable error) {
                            Logger.d(TAG, "onQuaberenPaymentMethodUpdateError()");
                            hideProgressDialog();
                        }
                    });
                } else {
                    notifyProfileFragmentAboutNewPaymentMethod(paymentInfo);
                }
            }
        }
    }

    @Override
    public void onStationSelected(int stationClickTargetId, @Nullable Station station) {
        Logger.d(TAG, "onStationSelected(" + stationClickTargetId + ", " + (station != null ? station.getName() : null) + ")");
        // The station, which may be null, goes to the status fragment found by tag: id 1 sets it
        // as check-in, id 2 as check-out. Any other id, or a missing status fragment, changes
        // nothing. The selection screen is closed with onBackPressed in every case.
        Fragment fragment = FragmentHelper.getFragmentByTag(QuaberenActivity.this, QuaberenStatusFragment.class.getSimpleName());

        if (fragment instanceof QuaberenStatusFragment) {
            if (stationClickTargetId == CHECK_IN_STATION_TARGET_ID) {
                ((QuaberenStatusFragment) fragment).setManualCheckInStation(station);
            } else if (stationClickTargetId == CHECK_OUT_STATION_TARGET_ID) {
                ((QuaberenStatusFragment) fragment).setManualCheckOutStation(station);
            }
        }

        onBackPressed();
    }

    @Override
    public void onStationSelectionCanceled(int stationClickTargetId) {
        Logger.d(TAG, "onStationSelectionCanceled(" + stationClickTargetId + ")");
        // Canceling closes the selection screen and leaves the status fragment's stations as they
        // were.
        onBackPressed();
    }

    @Override
    public void onOpenLocationSettings() {
        Logger.d(TAG, "onOpenLocationSettings()");
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, LOCATION_SETTINGS_REQUEST_CODE);
    }

    // ------- QuaberenProfileFragment.Callback Methods -------
    @Override
    public void onProfileRegistrationSuccess(@NonNull QuaberenUser quaberenUser) {
        Logger.d(TAG, "onProfileRegistrationSuccess()");
        Logger.d(TAG, "Opening " + QuaberenStatusFragment.class.getSimpleName());
        // The registration screen is removed first, so the status screen's back stack entry keeps
        // no second profile screen under the tag by which the notify methods find the profile.
        FragmentHelper.removeTopmostFragmentFromView(this, CONTAINER_ID);
        QuaberenStatusFragment quaberenStatusFragment = QuaberenStatusFragment.newInstance();
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenStatusFragment.class.getSimpleName(), quaberenStatusFragment);
    }

    @Override
    public void onProfileRegistrationError(Throwable error) {
        Logger.e(TAG, "onProfileRegistrationError()", error);
        // Registration and update errors leave the profile screen open and show QuaberenHelper's
        // message for the error in a dialog.
        showErrorDialog(error);
    }

    @Override
    public void onProfileUpdateSuccess(@NonNull QuaberenUser quaberenUser) {
        Logger.d(TAG, "onProfileUpdateSuccess()");
        // After a successful update the profile screen is closed through onBackPressed, which
        // returns to the screen below it.
        onBackPressed();
    }

    @Override
    public void onProfileUpdateError(Throwable error) {
        Logger.e(TAG, "onProfileUpdateError()", error);
        showErrorDialog(error);
    }

    // ------- QuaberenPastTravelDaysView Callback Methods -------
    public void onShowPastTravels(View sourceView) {
        Logger.d(TAG, "onShowPastTravels()");
        QuaberenPastTravelDaysFragment quaberenPastTravelsFragment = QuaberenPastTravelDaysFragment.newInstance();
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenPastTravelDaysFragment.class.getSimpleName(), quaberenPastTravelsFragment);
        // A further posted title update, in addition to the one triggered through
        // onBackStackChanged.
        new Handler().post(() -> updateTitleBar());
    }

    // ------- QuaberenStatusView Callback Methods -------
    public void onShowProfile(View sourceView) {
        Logger.d(TAG, "onShowProfile()");
        // Both flags are false here, while showProfileRegistrationScreen passes true as the first
        // flag and the SwissPass login state as the second.
        QuaberenProfileFragment quaberenProfileFragment = QuaberenProfileFragment.newInstance(false, false);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenProfileFragment.class.getSimpleName(), quaberenProfileFragment);
    }

    @Override
    public void onShowTicket(@Nullable Track track) {
        Logger.d(TAG, "onShowTicket()");

        // With no track, or a track without a control ticket, nothing is shown and ticketShown is
        // not called.
        if (track == null) {
            Logger.e(TAG, "No current track, aborting showing ticket");
            return;
        }

        if (track.getControlTicket() == null) {
            Logger.e(TAG, "No control ticket, aborting showing ticket");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("currentTrack", track);
        startActivity(new Intent(QuaberenActivity.this, QuaberenShowTicketActivity.class).putExtras(bundle));
        // The ticket is marked as shown right after the ticket activity is started, not when that
        // activity closes.
        QuaberenHelper.getInstance(this).ticketShown(true);
    }

    // ------- QuaberenPastTravelDaysView.Callback Methods -------
    @Override
    public void onShowTravelDay(@NonNull TravelDay travelDay) {
        Logger.d(TAG, "onShowTravelDay()");
        // The journey count in this log calls size() on getJourneys(), so that list must not be
        // null here.
        Logger.d(TAG, travelDay.getDay() + ": " + travelDay.getBestPrice() + " (" + travelDay.getJourneys().size() + " travels)");

        // Day and journey screens are each pushed on top, so the back key returns one level at a
        // time.
        QuaberenTravelDayFragment quaberenTravelDayFragment = QuaberenTravelDayFragment.newInstance(travelDay);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenTravelDayFragment.class.getSimpleName(), quaberenTravelDayFragment);
    }

    // ------ QuaberenTravelDayview Callback Methods -------
    @Override
    public void onShowJourney(@NonNull QuaberenJourney quaberenJourney) {
        Logger.d(TAG, "onShowJourney()");
        QuaberenJourneyFragment quaberenJourneyFragment = QuaberenJourneyFragment.newInstance(quaberenJourney);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenJourneyFragment.class.getSimpleName(), quaberenJourneyFragment);
    }

    // ------- View Methods -------
    private void showIntroScreens() {
        Logger.d(TAG, "showIntroScreens()");
        // The fragment container is hidden and the indicator reset to the first page; the pager's
        // own position is not changed here.
        introViews.setVisibility(View.VISIBLE);
        contentViews.setVisibility(View.GONE);
        onPageSelected(0);
    }

    private void showProfileRegistrationScreen(boolean swissPassLoggedIn) {
        Logger.d(TAG, "showProfileRegistrationScreen(" + swissPassLoggedIn + ")");
        introViews.setVisibility(View.GONE);
        contentViews.setVisibility(View.VISIBLE);

        // The fragment in view is removed first so that the profile screen takes its place; this
        // also holds when the method runs from the SwissPass callback after another screen was
        // shown.
        FragmentHelper.removeTopmostFragmentFromView(this, CONTAINER_ID);
        QuaberenProfileFragment quaberenProfileFragment = QuaberenProfileFragment.newInstance(true, swissPassLoggedIn);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, false, QuaberenProfileFragment.class.getSimpleName(), quaberenProfileFragment);

        new Handler().post(() -> updateTitleBar());
    }

    private void showStatusScreen() {
        Logger.d(TAG, "showStatusScreen()");
        introViews.setVisibility(View.GONE);
        contentViews.setVisibility(View.VISIBLE);

        // Unlike the profile registration screen, nothing is removed first; the status screen is
        // pushed on top of whatever the container holds.
        QuaberenStatusFragment quaberenStatusFragment = QuaberenStatusFragment.newInstance();
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenStatusFragment.class.getSimpleName(), quaberenStatusFragment);

        new Handler().post(() -> updateTitleBar());
    }

    private void refreshFragmentInContainer() {
        // Only BaseFragment subclasses are told to redraw; any other fragment, or an empty
        // container, is left alone.
        Fragment fragment = FragmentHelper.getFragmentInView(this, CONTAINER_ID);

        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onRefreshViews();
        }
    }

    private void updateTitleBar() {
        Logger.d(TAG, "updateTitleBar()");
        // Defaults used when the fragment in view does not implement FragmentCallback, or there is
        // none: no title, and both the title bar and the back arrow hidden.
        CharSequence titleText = null;
        boolean titleBarVisible = false;
        boolean backArrowVisible = false;

        Fragment fragment = FragmentHelper.getFragmentInView(this, R.id.quaberen_fragment_container);

        if (fragment instanceof FragmentCallback) {
            FragmentCallback fragmentCallback = (FragmentCallback) fragment;
            titleText = fragmentCallback.onGetTitle();
            titleBarVisible = fragmentCallback.onIsTitleBarVisible();

            if (titleBarVisible) {
                // The back arrow is asked for only when the bar is visible; a hidden bar always
                // leaves the arrow GONE.
                backArrowVisible = fragmentCallback.onIsBackArrowVisible();
            }
        }

        View titleBarView = findViewById(R.id.quaberen_title_bar);

        // Each view is checked for null, so a layout without the title bar or one of its children
        // just skips those parts.
        if (titleBarView != null) {
            View backArrowView = titleBarView.findViewById(R.id.quaberen_title_bar_back_arrow);

            if (backArrowView != null) {
                backArrowView.setVisibility(backArrowVisible ? View.VISIBLE : View.GONE);
            }

            TextView titleTextView = (TextView) titleBarView.findViewById(R.id.quaberen_title_bar_text_view);

            if (titleTextView != null) {
                titleTextView.setText(titleText);
            }

            titleBarView.setVisibility(titleBarVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void notifyProfileFragmentAboutNewPhoneNumber(String phoneNumber) {
        Logger.d(TAG, "notifyProfileFragmentAboutNewPhoneNumber(" + phoneNumber + ")");
        // Each of the three notify methods looks up the profile fragment by its class simple name,
        // the tag it is shown under, and only logs when none is found; in that case the value does
        // not reach any fragment.
        String tag = QuaberenProfileFragment.class.getSimpleName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment instanceof QuaberenProfileFragment) {
            Logger.d(TAG, "Notifying " + tag + " about new phone number");
            ((QuaberenProfileFragment) fragment).setPhoneNumber(phoneNumber);
        } else {
            Logger.d(TAG, "Cannot notify " + tag + " about new phone number, because fragment not found");
        }
    }

    private void notifyProfileFragmentAboutNewPaymentMethod(DataTransAliasPaymentInfo paymentInfo) {
        Logger.d(TAG, "notifyProfileFragmentAboutNewPaymentMethod()");
        String tag = QuaberenProfileFragment.class.getSimpleName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment instanceof QuaberenProfileFragment) {
            Logger.d(TAG, "Notifying " + tag + " about new payment method");
            ((QuaberenProfileFragment) fragment).setPaymentMethod(paymentInfo);
        } else {
            Logger.d(TAG, "Cannot notify " + tag + " about new payment method, because fragment not found");
        }
    }

    private void notifyProfileFragmentAboutNewSwissPassNumber(@Nullable String swissPassNumber) {
        Logger.d(TAG, "notifyProfileFragmentAboutNewSwissPassNumber()");
        String tag = QuaberenProfileFragment.class.getSimpleName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment instanceof QuaberenProfileFragment) {
            Logger.d(TAG, "Notifying " + tag + " about new SwissPass number");
            ((QuaberenProfileFragment) fragment).setSwissPassNumber(swissPassNumber);
        } else {
            Logger.d(TAG, "Cannot notify " + tag + " about new SwissPass number, because fragment not found");
        }
    }

    @Override
    public void onLinkSwissPassSuccess(@NonNull String swissPassNumber) {
        Logger.d(TAG, "onLinkSwissPassSuccess()");
        // The profile gets the number before onBackPressed closes the link screen.
        notifyProfileFragmentAboutNewSwissPassNumber(swissPassNumber);
        onBackPressed();
    }

    @Override
    public void onLinkSwissPassError(Throwable error) {
        Logger.e(TAG, "onLinkSwissPassError()", error);
        showErrorDialog(error);
    }

    @Override
    public void onUnlinkSwissPassSuccess(@NonNull String swissPassNumber) {
        Logger.d(TAG, "onUnlinkSwissPassSuccess()");
        // The number of the unlinked SwissPass is not used; the profile is cleared by passing
        // null.
        notifyProfileFragmentAboutNewSwissPassNumber(null);
        onBackPressed();

        if (!QuaberenHelper.getInstance(this).isProfileValid()) {
            // If profile is not valid, show the SwissPass link screen again
            QuaberenSwissPassLinkFragment quaberenSwissPassLinkFragment = QuaberenSwissPassLinkFragment.newInstance();
            FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenSwissPassLinkFragment.class.getSimpleName(), quaberenSwissPassLinkFragment);
        }
    }

    @Override
    public void onUnlinkSwissPassError(Throwable error) {
        Logger.e(TAG, "onUnlinkSwissPassError()", error);
        // On failure the unlink screen is closed first, and the error dialog then shows over the
        // screen beneath it.
        onBackPressed();
        showErrorDialog(error);
    }

    // ------- Click Listeners (Set via Layout XML) -------
    public void onFullPriceSelected(View view) {
        Logger.d(TAG, "onFullPriceSelected()");
    }

    public void onReducedPriceSelected(View view) {
        Logger.d(TAG, "onReducedPriceSelected()");
    }

    public void onSelectDepartureStation(View sourceView) {
        Logger.d(TAG, "onSelectDepartureStation()");
        QuaberenStationSelectionFragment quaberenStationSelectionFragment = QuaberenStationSelectionFragment.newInstance(CHECK_IN_STATION_TARGET_ID);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenStationSelectionFragment.class.getSimpleName(), quaberenStationSelectionFragment);
        new Handler().post(() -> updateTitleBar());
    }

    public void onSelectDestinationStation(View sourceView) {
        Logger.d(TAG, "onSelectDestinationStation()");
        QuaberenStationSelectionFragment quaberenStationSelectionFragment = QuaberenStationSelectionFragment.newInstance(CHECK_OUT_STATION_TARGET_ID);
        FragmentHelper.showFragmentInContainer(this, CONTAINER_ID, true, QuaberenStationSelectionFragment.class.getSimpleName(), quaberenStationSelectionFragment);
        new Handler().post(() -> updateTitleBar());
    }

    private void showErrorDialog(@NonNull Throwable error) {
        // The dialog has no title; its message is QuaberenHelper's text for the throwable.
        Dialog errorDialog = Dialogs.dialogForTitleMessage(null, QuaberenHelper.getErrorMessage(this, error), this);
        errorDialog.show();
    }

    @Override
    public void onReadQuaberenTermsOfService() {
        Logger.d(TAG, "onReadQuaberenTermsOfService()");
        // Starts the file search at attempt 0, before any permission has been asked for.
        openAgbFile(0, false);
    }

    @Override
    public void onLetsGo() {
        Logger.d(TAG, "onLetsGo()");
        // Acceptance is set before the profile check, and the rest is the same choice onCreate
        // makes once the terms are accepted.
        QuaberenHelper.getInstance(this).setTermsOfServiceAccepted(true);

        if (QuaberenHelper.getInstance(this).isProfileValid()) {
            showStatusScreen();
        } else {
            askForSwissPassLogin();
        }
    }

    private void askForSwissPassLogin() {
        Logger.d(TAG, "askForSwissPassLogin()");
        // Both buttons lead to profile registration, differing only in the SwissPass flag. Yes
        // without an active SwissPass session starts the SwissPass login, and the registration
        // screen then opens only when swissPassLoginCallback answers.
        Dialog dialog = Dialogs.dialogForTitleMessageButtons(getString(R.string.quaberen_swiss_pass_login_dialog_title), getString(R.string.quaberen_swiss_pass_login_dialog_message), this, getString(R.string.quaberen_swiss_pass_login_dialog_yes_button), getString(R.string.quaberen_swiss_pass_login_dialog_no_button), new Dialogs.TwoButtonDialogCallback() {
            @Override
            public void onDialogPositive() {
                if (SwissPassHelper.isSwissPassUserLoggedIn(QuaberenActivity.this)) {
                    Logger.d(TAG, "User wants to login via SwissPass and is already logged in");
                    showProfileRegistrationScreen(true);
                } else {
                    Logger.d(TAG, "User wants to login via SwissPass, but is not yet logged in");
                    SwissPassHelper.requestLoginAndUserInfo(QuaberenActivity.this, swissPassLoginCallback);
                }
            }

            @Override
            public void onDialogNegative() {
                Logger.d(TAG, "User does not want to login via SwissPass");
                showProfileRegistrationScreen(false);
            }
        });

        dialog.show();
    }

    /**
     * Walks attempts 0 to 3 until one gives an existing file. Attempt 0 uses the internal cache
     * directory and attempt 1 the public external downloads directory, both with the space check;
     * attempts 2 and 3 repeat these without it. Attempt 1 leaves the method to get the permission
     * and comes back through onRequestPermissionsResult with permissionGranted true. That flag is
     * reset after each failed attempt, so it covers only the attempt it came with. A found file is
     * opened and ends the method; after the last failure a toast gives the likely reason.
     */
    private void openAgbFile(int attempt, boolean permissionGranted) {
        boolean foundFile = false;

        while (!foundFile && attempt < 4) {
            Logger.d(TAG, "--- Attempt " + attempt + (permissionGranted ? " (continued)" : "") + " ---");
            File agbFile = null;

            // Try to create or open AGB file, depending on the attempt
            switch (attempt) {
                case 0:
                    // Do not ask for the external storage permission at once, because the file may already
                    // exist in the app directory.
                    Logger.d(TAG, "Trying to create/open AGB file on/from internal storage without enforcing");
                    agbFile = createAgbFile(FileHelper.getPrivateInternalCacheDirectory(this, "agb"), true, false);
                    break;
                case 1:
                    // Now the external storage permission is needed, so we ask for it if it is needed!
                    if (!permissionGranted) {
                        Logger.d(TAG, "Trying to create/open AGB file on/from external storage without enforcing");
                        askUserForExternalStoragePermissionIfNeeded(attempt);
                        return;
                    }

                    // On re-entry after a denial permissionGranted is still true, so this check
                    // decides: without the permission attempt 1 gives no file and the loop moves
                    // on to attempt 2 without asking again.
                    if (hasExternalStoragePermission()) {
                        agbFile = createAgbFile(FileHelper.getPublicExternalDownloadsDirectory("agb"), false, false);
                    }
                    break;
                case 2:
                    // Try to create the AGB file on internal storage again, but enforce the creation
                    Logger.d(TAG, "Trying to create/open AGB file on/from internal storage with enforcing");
                    agbFile = createAgbFile(FileHelper.getPrivateInternalCacheDirectory(this, "agb"), true, true);
                    break;
                // Attempt 3 never asks for the permission; it uses the external directory only if
                // the permission is already held, and otherwise fails.
                case 3:
                    // Now we try a last time to create the AGB file on the public external storage
                    if (hasExternalStoragePermission()) {
                        Logger.d(TAG, "Trying to create/open AGB file on/from external storage with enforcing");
                        agbFile = createAgbFile(FileHelper.getPublicExternalDownloadsDirectory("agb"), false, true);
                    }
                    break;
            }

            // A null result and a path that is not a regular file both count as a failed attempt.
            foundFile = agbFile != null && agbFile.isFile();

            if (foundFile) {
                // Open the file in a PDF viewer
                Logger.i(TAG, "AGB file created/exists at " + agbFile.getAbsolutePath());
                Intent actionIntent = new Intent();
                actionIntent.setAction(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK is needed because the viewer is started from the
                // application context rather than from the activity; the read grant lets the
                // viewer open the content URI.
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Logger.d(TAG, "Creating URI for file " + agbFile.getAbsolutePath());
                // The authority comes from a string resource and must match the FileProvider
                // declared for the app, and the file's directory must be among that provider's
                // paths, or getUriForFile throws IllegalArgumentException.
                Uri fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authorities), agbFile);
                Logger.d(TAG, "Opening AGB file using URI " + fileUri.toString());
                actionIntent.setDataAndType(fileUri, "application/pdf");

                try {
                    this.getApplicationContext().startActivity(actionIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.no_pdf_viewer_installed), Toast.LENGTH_LONG).show();
                    Logger.e(TAG, "No PDF viewer installed", e);
                }

                return;
            }

            Logger.d(TAG, "Attempt " + attempt + " to create AGB file failed");
            permissionGranted = false;
            attempt ++;
        }

        // The AGB file could not be created, check if not enough space was left for the file in any attempt
        // or if external storage permission was denied.

        // Evaluate errors for displaying an appropriate toast
        long availableInternalSpace = FileHelper.getEstimatedAvailableInternalStorageSpace();
        long availableExternalSpace = FileHelper.getEstimatedAvailableExternalStorageSpace();

        // Example: 200 KB free internal and 100 KB external are both below 307200 bytes and give
        // the storage message; 200 KB internal and 1 MB external without the permission give the
        // permission message; enough space with the permission held gives the generic one. Only
        // byte counts are compared here, not MIN_FREE_RATIO, so a failure caused by the ratio ends
        // in one of the two other messages.
        if (availableInternalSpace < MIN_FREE_BYTES && availableExternalSpace < MIN_FREE_BYTES) {
            // The file could not be created because of lack of storage space
            Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_short_storage), Toast.LENGTH_LONG).show();
        } else if (availableExternalSpace >= MIN_FREE_BYTES && !hasExternalStoragePermission()) {
            // The file could not be created because of missing external storage permission
            Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_no_permission), Toast.LENGTH_LONG).show();
        } else {
            // A generic error message is displayed if all (or at least the external storage) permission is granted
            // and enough storage space is available but the file could nevertheless not be created.
            // There may be other reasons than those checked before...
            Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_unknown_reason), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the PDF in the given directory and copies it from the assets when it is absent. A
     * null directory, or something other than a regular file under that name, gives null. An
     * existing file is returned without any space check. For a missing file, enforce skips the
     * space check, and internal chooses which storage's free and total space is measured. An
     * IOException during extraction gives null.
     */
    private File createAgbFile(File directory, boolean internal, boolean enforce) {
        File file = null;

        if (directory != null) {
            file = new File(directory, AGB_FILE_NAME);
        }

        Logger.d(TAG, "createAgbFile   (directory = " + (directory != null ? directory.getAbsolutePath() : "<null>") + ", internalStorage = " + internal + ", forceCreation = " + enforce + ")");
        Logger.d(TAG, "Path to AGB file: " + (file != null ? file.getAbsolutePath() : "<null>"));

        if (file == null) {
            Logger.e(TAG, "Directory for AGB file creation is null");
            return null;
        } else if (file.exists()) {
            Logger.d(TAG, "AGB file already exists");
            if (file.isFile()) {
                Logger.d(TAG, "AGB file is a file");
            } else {
                // This is an error, because the AGB file name already exists, but is not a file
                Logger.d(TAG, "AGB file is not a file");
                return null;
            }
        } else {
            Logger.d(TAG, "AGB file does not exist");

            if (!enforce) {
                // Check if the disk has enough space left
                // N.B.: This is not exact, because the disk may be filled considerable before the file is really
                // written, e.g. by other files or apps or whatever!

                // Get total space, free space and percentage of free space
                long estimatedFreeSpace = internal ? FileHelper.getEstimatedAvailableInternalStorageSpace() : FileHelper.getEstimatedAvailableExternalStorageSpace();
                long totalSpace = internal ? FileHelper.getTotalInternalStorageSpace() : FileHelper.getTotalExternalStorageSpace();
                // Both limits must hold. 1,000,000 bytes free of 8,000,000 is a ratio of 0.125 but
                // below 307200 bytes, so it fails; 500,000,000 free of 8,000,000,000 is 0.0625 and
                // fails despite the bytes. A total of zero or less counts as not enough space.
                boolean enoughSpace = totalSpace > 0 && (float) estimatedFreeSpace / (float) totalSpace >= MIN_FREE_RATIO && estimatedFreeSpace >= MIN_FREE_BYTES;

                if (!enoughSpace) {
                    Logger.d(TAG, "Not enough space left for file on " + (internal ? "internal" : "external") + " storage");
                    return null;
                } else {
                    Logger.d(TAG, "Enough space left for file on " + (internal ? "internal" : "external") + " storage");
                }
            }

            // Extract the file from the assets
            Logger.d(TAG, "Extracting asset file to " + file.getAbsolutePath());

            try {
                // The file returned is the one FileHelper gives back from the extraction, not the
                // File object built above.
                File extractedFile = FileHelper.extractAssetFile(this, directory, AGB_FILE_NAME);
                Logger.d(TAG, "Successfully created AGB file " + extractedFile.getAbsolutePath() + " from asset file");
                return extractedFile;
            } catch (IOException e) {
                Logger.e(TAG, "Cannot create AGB file " + file.getAbsolutePath() + " from asset file", e);
                return null;
            }
        }

        // Reached only when the file already existed as a regular file.
        return file;
    }

    private boolean hasExternalStoragePermission() {
        boolean granted = true;

        // Below API 23 permissions are granted at install time, so the runtime check is skipped
        // and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        Logger.d(TAG, granted ? "Permission granted" : "Permission not granted");
        return granted;
    }

    private void askUserForExternalStoragePermissionIfNeeded(final int attempt) {
        final String[] ATTENDED_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (hasExternalStoragePermission()) {
            // Proceed as if the permission were granted
            Logger.d(TAG, "Permission to write on external storage granted");
            // With the permission already held, this calls the result handler directly instead of
            // asking the user. The request code carries the attempt so the loop resumes at the
            // same step.
            onRequestPermissionsResult(EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt, ATTENDED_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        } else {
            // Ask for permission if needed
            Logger.d(TAG, "Permission to write on external storage not yet granted");
            // When a rationale is due, the request waits until the user presses OK in the
            // explanation dialog; both paths send the same request code, 10 plus the attempt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain request reason to the user
                Logger.d(TAG, "Showing dialog explaining reason why permission is needed");
                Dialog dialog = Dialogs.dialogForTitleMessage(getString(R.string.ticket_agb_rationale_title), getString(R.string.ticket_agb_rationale_message), this, new Dialogs.DialogCallback() {
                    @Override
                    public void onDialogOk() {
                        Logger.d(TAG, "User clicked OK on explanation dialog, requesting permission now");
                        ActivityCompat.requestPermissions(QuaberenActivity.this, ATTENDED_PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt);
                    }
                });
                dialog.show();
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                Logger.d(TAG, "No need to showing dialog explaining reason why permission is needed, requesting permission now");
                ActivityCompat.requestPermissions(this, ATTENDED_PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int attempt = requestCode - EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
        Logger.d(TAG, "onRequestPermissionsResult (attempt = " + attempt + ")");

        // Codes outside 10 to 13 fall through the switch and are ignored. openAgbFile asks for the
        // permission only in attempt 1, so the code arriving from it is 11. Granted or denied,
        // both branches re-enter openAgbFile at the same attempt with permissionGranted true; the
        // attempt then checks the permission itself and fails when it is missing.
        switch(requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 1:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 2:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. The AGB may nevertheless not be created now.
                    Logger.d(TAG, "Permission to access external storage granted by user on attempt " + attempt);
                    openAgbFile(attempt, true);
                } else {
                    Logger.e(TAG, "Permission to access external storage denied by user on attempt " + attempt);
                    openAgbFile(attempt, true);
                }
                return;
            }
        }
    }

    // ------- ProgressDialog Methods -------
    private void showProgressDialog(int messageResId) {
        // Dismissing first keeps at most one dialog in the field. The new dialog is indeterminate
        // and not cancelable, so only hideProgressDialog removes it.
        hideProgressDialog();
        progressDialog = ProgressDialog.show(this, null, getString(messageResId), true, false);
    }

    private void hideProgressDialog() {
        // Does nothing after the activity is destroyed, for example when a backend callback
        // arrives late, and it also skips a dialog that is no longer showing; in both cases the
        // field keeps its value until the next showProgressDialog replaces it.
        if (progressDialog != null && progressDialog.isShowing() && !this.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
