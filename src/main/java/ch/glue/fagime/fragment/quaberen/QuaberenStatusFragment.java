/*
 * Runs a check-in and check-out screen: the user drags a slider to one end to check in at a
 * station with a chosen travel class, or to the other end to check out, and the screen shows
 * stations, ticket details and a daily price. Requests go through the QuaberenHelper singleton
 * with this fragment as the callback. Those callbacks update shared fields such as currentTrack,
 * checkedIn, progressMessage and connectivityErrorMessage, and refreshViews redraws from them.
 * EventBus events feed the nearest station, connectivity and location settings into the same
 * fields. fetchStatus needs master data and starts loading it first.
 */
package ch.glue.fagime.fragment.quaberen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.services.QuaberenService;
import ch.glue.fagime.util.AnimationHelper;
import ch.glue.fagime.util.LocationServiceHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenCheckInCallback;
import ch.glue.fagime.util.quaberen.QuaberenCheckOutCallback;
import ch.glue.fagime.util.quaberen.QuaberenCurrentTravelDayCallback;
import ch.glue.fagime.util.quaberen.QuaberenException;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.quaberen.QuaberenLoadMasterDataCallback;
import ch.glue.fagime.util.quaberen.QuaberenTrackStateCallback;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.view.TicketButton;
import ch.quaberen.mobile.android.sdk.eventbus.AutomaticCheckoutNotification;
import ch.quaberen.mobile.android.sdk.eventbus.CurrentLocationDidChangeNotification;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.eventbus.LocationSettingsChangedNotification;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicket;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Message;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the five helper callback interfaces itself, so each QuaberenHelper request passes
 * this. The results land in the methods below, which reset the pending flags, reread the
 * checked-in state and redraw.
 */
public class QuaberenStatusFragment extends BaseFragment implements
    QuaberenLoadMasterDataCallback,
    QuaberenTrackStateCallback,
    QuaberenCurrentTravelDayCallback,
    QuaberenCheckInCallback,
    QuaberenCheckOutCallback,
    SeekBar.OnSeekBarChangeListener
{

    /**
     * Implemented by the hosting activity. onAttach keeps it only through a WeakReference, so the
     * fragment does not keep the activity reachable.
     */
    public interface Callback
    {
        /**
         * Receives currentTrack as it is at click time. It can be null, for example after a
         * check-out or a track error.
         */
        void onShowTicket(@Nullable Track currentTrack);
        void onOpenLocationSettings();
    }

    private final static String TAG = QuaberenStatusFragment.class.getSimpleName();

    /**
     * Duration in milliseconds of a full 0 to 100 slide. slideToTargetProgress scales it by
     * distance, so a slide from 70 to 100 runs 300 * 30 * 0.01 = 90 ms.
     */
    private final static int SLIDER_ANIMATION_MAX_DURATION = 300;
    private final static int SLIDER_TEXT_FADE_IN_DURATION = 300;
    /**
     * Zero makes the old slider text vanish at once even when animated. Only the fade-in, after
     * its delay, takes time.
     */
    private final static int SLIDER_TEXT_FADE_OUT_DURATION = 0;
    private final static int SLIDER_TEXT_FADE_IN_DELAY = 300;
    /**
     * Release threshold while checked out. Releasing at 65 or more auto-slides to 100 and so
     * requests check-in; releasing at 64 slides back to 0.
     */
    private final static int SLIDER_CHECK_IN_MIN_VALUE = 65;
    /**
     * Release threshold while checked in. Releasing at 35 or less auto-slides to 0 and requests
     * check-out; releasing at 36 or more returns to 100.
     */
    private final static int SLIDER_CHECK_OUT_MAX_VALUE = 35;

    /**
     * Set from both GPS and network providers being on in onResume, or from the sticky
     * location-settings event. While false, the location overlay shows and progress messages and
     * error dialogs are suppressed.
     */
    private boolean locationServicesAvailable;

    /**
     * Null until onAttach receives a host that implements Callback; reset in onDetach.
     */
    private WeakReference<Callback> callbackWeakReference;

    /**
     * Cleared by stopThumbAutoSlideAnimation. A running slide animation checks it on every frame
     * and cancels itself once it is false.
     */
    private boolean thumbAnimationAllowed = true;
    /**
     * When set, and the master data is neither loading nor failed, refreshViews shows this text in
     * the overlay with a spinner.
     */
    private CharSequence progressMessage;
    /**
     * Non-null while the sticky internet event reports a captive portal or no connection. It
     * blocks check-in, check-out, status and price requests. It is an empty string when no context
     * was available at that moment.
     */
    private String connectivityErrorMessage;

    /**
     * Last track delivered by the helper. Its control ticket drives the ticket views, and its
     * start station wins over the other stations as the check-in label.
     */
    private Track currentTrack;
    /**
     * Nearest station from the location event. It is used for in-place check-in and check-out when
     * no manual station was chosen.
     */
    private Station currentStation;
    /**
     * When set, check-in is sent for this station with the in-place flag false. It is cleared
     * after a successful check-out.
     */
    private Station manualCheckInStation;
    private Station manualCheckOutStation;

    /**
     * Mirrors QuaberenHelper.isCheckedIn through updateCheckInState. It decides the slider
     * direction, which end sends a request and which view group is visible.
     */
    private boolean checkedIn;
    /**
     * Set when a check-in request goes out and cleared by each check-in callback. This means
     * reaching the end again while waiting sends no second request.
     */
    private boolean checkInOngoing;
    private boolean checkOutOngoing;

    private TextView currentDailyPriceTextView;
    private View currentDailyPriceViews;

    private TextView ticketDetailsTextView;
    private Button sendLogsButton;

    private View ticketViews;
    private View checkedOutViews;
    private View checkedInViews;

    private TextView currentLocationTextView;
    private TextView departureLocationTextView;
    private TextView destinationLocationTextView;

    private RadioGroup classSelectionRadioGroup;

    private SeekBar seekBar;
    private TextView seekBarTextView;

    private View overlayViews;
    private TextView overlayTextView;
    private ProgressBar overlayProgressBar;
    private Button overlayRetryButton;

    private View noLocationProviderErrorOverlay;

    /**
     * No arguments are passed; state comes from the setters below and from the helper.
     */
    public static QuaberenStatusFragment newInstance()
    {
        return new QuaberenStatusFragment();
    }

    /**
     * Only stores the station; the label changes on the next refreshViews. Passing null returns
     * check-in to the nearest station.
     */
    public void setManualCheckInStation(@Nullable Station manualCheckInStation)
    {
        Logger.d(TAG, "setManualCheckInStation(" + (manualCheckInStation != null ? manualCheckInStation.getName() : null) + ")");
        this.manualCheckInStation = manualCheckInStation;
    }

    /**
     * Same as the check-in setter: it takes effect at the next check-out request and redraw. Null
     * means check out at the nearest station.
     */
    public void setManualCheckOutStation(@Nullable Station manualCheckOutStation)
    {
        Logger.d(TAG, "setManualCheckOutStation(" + (manualCheckOutStation != null ? manualCheckOutStation.getName() : null) + ")");
        this.manualCheckOutStation = manualCheckOutStation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // All view fields are assigned only here, and later methods use them without null checks.
        View view = inflater.inflate(R.layout.fragment_quaberen_status, container, false);

        currentDailyPriceViews = view.findViewById(R.id.quaberen_status_current_best_price_container);
        currentDailyPriceTextView = view.findViewById(R.id.quaberen_status_current_best_price);
        ticketDetailsTextView = view.findViewById(R.id.quaberen_status_ticket_details);

        TicketButton ticketButton = view.findViewById(R.id.quaberen_status_ticket_button);
        ticketButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If the host is gone by click time, the click does nothing.
                Callback callback = callbackWeakReference.get();
                if (callback != null) {
                    callback.onShowTicket(currentTrack);
                }
            }
        });

        sendLogsButton = view.findViewById(R.id.quaberen_status_send_logs_button);
        // Hidden at creation, and nothing else in this class shows it.
        sendLogsButton.setVisibility(View.GONE);

        ticketViews = view.findViewById(R.id.quaberen_status_ticket_views);
        checkedOutViews = view.findViewById(R.id.quaberen_status_checked_out_views);
        checkedInViews = view.findViewById(R.id.quaberen_status_checked_in_views);

        currentLocationTextView = view.findViewById(R.id.quaberen_status_current_location);
        departureLocationTextView = view.findViewById(R.id.quaberen_status_departure_location);
        destinationLocationTextView = view.findViewById(R.id.quaberen_status_destination_location);
        classSelectionRadioGroup = view.findViewById(R.id.quaberen_status_class_selection_radio_group);

        seekBar = view.findViewById(R.id.quaberen_status_slider);
        // The fragment handles its own drag events. onProgressChanged clips the text, and
        // onStopTrackingTouch picks the end to slide to.
        seekBar.setOnSeekBarChangeListener(this);

        seekBarTextView = view.findViewById(R.id.quaberen_status_slider_text);

        overlayViews = view.findViewById(R.id.quaberen_status_overlay_views);
        overlayTextView = view.findViewById(R.id.quaberen_status_overlay_text);
        overlayProgressBar = view.findViewById(R.id.quaberen_status_overlay_progress_bar);
        overlayRetryButton = view.findViewById(R.id.quaberen_status_overlay_retry_button);
        overlayRetryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.d(TAG, "overlayRetryButton.onClick()");
                Context context = v.getContext();
                if (context != null) {
                    // Shows the initializing message first. While online it retries the master
                    // data load. While offline it goes straight to onLoadMasterDataError, which
                    // hides the message and runs fetchStatus, so no request is made.
                    String statusText = context.getString(R.string.quaberen_status_initializing);
                    showProgressMessage(statusText);
                    if (connectivityErrorMessage == null) {
                        QuaberenHelper.getInstance(context).loadMasterData(QuaberenStatusFragment.this);
                    } else {
                        onLoadMasterDataError(new QuaberenException());
                    }
                }
            }
        });

        noLocationProviderErrorOverlay = view.findViewById(R.id.quaberen_status_no_location_services_overlay);
        Button openLocationSettingsButton = view.findViewById(R.id.quaberen_status_open_location_settings_button);
        openLocationSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Callback callback = callbackWeakReference.get();
                if (callback != null) {
                    callback.onOpenLocationSettings();
                }
            }
        });

        // Draws the initial state from the fields, which may already hold values if the view is
        // created again.
        refreshViews();
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here delivers the sticky internet-state and location-settings events at
        // once, so connectivityErrorMessage and locationServicesAvailable are set right after
        // start. onStop unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume()
    {
        Logger.d(TAG, "onResume()");
        super.onResume();

        Context context = getContext();
        if (context != null) {
            boolean gpsEnabled = LocationServiceHelper.isGpsProviderEnabled(context);
            boolean networkEnabled = LocationServiceHelper.isNetworkProviderEnabled(context);
            // Both providers are required; either one off shows the location overlay. A later
            // sticky location event can overwrite this value.
            locationServicesAvailable = networkEnabled && gpsEnabled;
        }

        // Redraws before the status request so the overlays reflect the flag just computed.
        refreshViews();
        if (context != null) {
            // Paired with stopStationUpdates in onPause, so station updates are requested only
            // while the screen is resumed.
            QuaberenHelper.getInstance(context).requestStationUpdates();
            updateSliderThumbAppearance();
            Logger.d(TAG, "Setting slider text to null");
            if (seekBarTextView != null) {
                // The text stays empty until a status callback calls updateSliderText, directly or
                // through a non-animated slide.
                seekBarTextView.setText(null);
            }
            // Rereads the track each time the screen resumes, so the slider matches the state the
            // helper reports.
            fetchStatus();
        }
    }

    @Override
    public void onPause()
    {
        Logger.d(TAG, "onPause()");
        if (getContext() != null) {
            QuaberenHelper.getInstance(getContext()).stopStationUpdates();
        }
        super.onPause();
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Callback) {
            callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach()
    {
        callbackWeakReference = null;
        super.onDetach();
    }

    @Override
    public void onRefreshViews()
    {
        Logger.d(TAG, "onRefreshViews()");
        refreshViews();
    }

    /**
     * Instant progress callback (dynamic text blending)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Reveals the slider text up to an edge that depends on progress, by clipping the text
        // instead of moving it. centeredSpace is the part of the parent width not taken by the
        // text.
        View sliderParent = (View) seekBarTextView.getParent();
        int seekBarTextSpaceWidth = sliderParent.getWidth();
        int sliderTextWidth = seekBarTextView.getWidth();

        float centeredSpace = seekBarTextSpaceWidth - sliderTextWidth;
        int startTextBoundsPosition = seekBarTextView.getLeft();

        Rect clipBounds = new Rect();
        seekBarTextView.getLocalVisibleRect(clipBounds);

        int left = clipBounds.left;
        int right = clipBounds.right;
        int top = clipBounds.top;
        int bottom = clipBounds.bottom;

        // While checked in the right edge moves; otherwise the left edge moves. Example: parent
        // 400 px, text 200 px, text left at 100, progress 50 gives 100 / 2 + (int) (50 * 0.01 *
        // (200 - 100)) = 100.
        if (checkedIn) {
            int maxRight = sliderTextWidth;
            right = startTextBoundsPosition / 2 + (int) (progress * 0.01f * (maxRight - centeredSpace * 0.5f));
        } else {
            int maxLeft = sliderTextWidth;
            left = startTextBoundsPosition / 2 + (int) (progress * 0.01f * (maxLeft - centeredSpace * 0.5f));
        }

        Rect newBounds = new Rect(left, top, right, bottom);
        // The clip stays until the fade-in in updateSliderText sets it back to null.
        seekBarTextView.setClipBounds(newBounds);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Logger.d(TAG, "onStartTrackingTouch()");
        // Touch takes over from a running auto-slide; the cleared flag makes that animation cancel
        // on its next frame.
        stopThumbAutoSlideAnimation();
    }

    /**
     * User is done with tracking, do auto slide if needed
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Logger.d(TAG, "onStopTrackingTouch()");
        int progress = seekBar.getProgress();

        // While checked in, anything above 35 keeps target 100. While checked out, 65 is the cut:
        // releasing at 70 slides to 100 and checks in, and releasing at 50 slides back to 0.
        int targetProgress = 100;
        if (checkedIn) {
            if (progress <= SLIDER_CHECK_OUT_MAX_VALUE) {
                targetProgress = 0;
            }
        } else {
            if (progress >= SLIDER_CHECK_IN_MIN_VALUE) {
                targetProgress = 100;
            } else {
                targetProgress = 0;
            }
        }
        // Always animated, because only reaching an end inside the animation sends a request. This
        // holds even when the thumb already sits at the end, where a distance of 0 gives a
        // duration of 0.
        slideToTargetProgress(seekBar, targetProgress, true);
    }

    /**
     * Moves the slider to targetProgress. Without animation it only places the thumb and text.
     * With animation, reaching 0 or 100 can start a check-out or a check-in.
     */
    private synchronized void slideToTargetProgress(@NonNull final SeekBar seekBar, int targetProgress, boolean animation)
    {
        Logger.d(TAG, "slideToTargetProgress(" + targetProgress + ", " + animation + ")");
        final int startValue = seekBar.getProgress();
        final int endValue = targetProgress;
        if (!animation) {
            // This path never sends a request; the status callbacks use it to place the thumb to
            // match fetched state. Stopping first makes any running animation cancel on its next
            // frame.
            Logger.d(TAG, "Check-in/check-out request suppressed, updating slider without animations");
            stopThumbAutoSlideAnimation();
            seekBar.setProgress(targetProgress);
            updateSliderThumbAppearance();
            updateSliderText(false);
            return;
        }

        final ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        // Duration scales with distance. From 40 to 0 it is (int) (300 * 40 * 0.01) = 120 ms; from
        // 100 to 100 it is 0.
        valueAnimator.setDuration((int) (SLIDER_ANIMATION_MAX_DURATION * Math.abs(startValue - endValue) * 0.01f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // A touch or a non-animated slide clears the flag, and the animation then cancels
                // instead of moving the thumb.
                if (thumbAnimationAllowed) {
                    int position = (Integer) valueAnimator.getAnimatedValue();
                    seekBar.setProgress(position);
                    // Requests are sent only at the exact ends; frames in between only move the
                    // thumb.
                    if (position == 0 || position == 100) {
                        Logger.d(TAG, "Slider end position reached (" + position + "), updating slider thumb and text");

                        Context context = seekBar.getContext();
                        if (checkedIn && position == 0) {
                            // Offline, the thumb returns to 100 without animation, which also
                            // cancels this animation through the flag, and the stored connectivity
                            // message is shown.
                            if (connectivityErrorMessage != null) {
                                Logger.d(TAG, "Explicitly sliding to position 100 without triggering check-in, because no connectivity");
                                stopThumbAutoSlideAnimation();
                                slideToTargetProgress(seekBar, 100, false);
                                showErrorDialog(new QuaberenException(connectivityErrorMessage), null);
                            } else {
                                if (!checkOutOngoing) {
                                    // Set before the request, so later frames or slides that reach
                                    // 0 send nothing until a check-out callback clears it.
                                    checkOutOngoing = true;
                                    Logger.d(TAG, "Requesting check-out");
                                    updateSliderThumbAppearance();
                                    updateSliderText(true);
                                    String statusText = context.getString(R.string.quaberen_status_checking_out);
                                    showProgressMessage(statusText);
                                    // With no manual station, the nearest station is used and the
                                    // request is marked in place. With a manual station, the
                                    // in-place flag is false.
                                    boolean checkOutInPlace = manualCheckOutStation == null;
                                    Station station = checkOutInPlace ? currentStation : manualCheckOutStation;
                                    QuaberenHelper.getInstance(context).checkOut(station, checkOutInPlace, QuaberenStatusFragment.this);
                                }
                            }
                        } else if (!checkedIn && position == 100) {
                            if (connectivityErrorMessage != null) {
                                Logger.d(TAG, "Explicitly sliding to position 0 without triggering check-out, because no connectivity");
                                stopThumbAutoSlideAnimation();
                                slideToTargetProgress(seekBar, 0, false);
                                showErrorDialog(new QuaberenException(connectivityErrorMessage), null);
                            } else {
                                if (!checkInOngoing) {
                                    checkInOngoing = true;
                                    Logger.d(TAG, "Requesting check-in");
                                    updateSliderThumbAppearance();
                                    updateSliderText(true);
                                    String statusText = context.getString(R.string.quaberen_status_checking_in);
                                    showProgressMessage(statusText);
                                    boolean checkInInPlace = manualCheckInStation == null;
                                    Station station = checkInInPlace ? currentStation : manualCheckInStation;
                                    // The radio selection maps to travel class 1 for the
                                    // first-class button and 2 for anything else, including no
                                    // selection.
                                    boolean firstClass = classSelectionRadioGroup.getCheckedRadioButtonId() == R.id.quaberen_status_first_class_radio_button;
                                    int travelClass = firstClass ? 1 : 2;
                                    QuaberenHelper.getInstance(context).checkIn(station, checkInInPlace, travelClass, QuaberenStatusFragment.this);
                                }
                            }
                        } else {
                            // Reached when the slide ends on the side that matches the current
                            // state. For example, checked in and released at 50, the thumb returns
                            // to 100.
                            Logger.d(TAG, checkedIn ? "Already checked-in" : "Already checked-out");
                        }
                    }
                } else {
                    valueAnimator.cancel();
                }
            }
        });
        // Set just before start, so an earlier stop does not cancel this new animation.
        thumbAnimationAllowed = true;
        valueAnimator.start();
    }

    private void stopThumbAutoSlideAnimation()
    {
        Logger.d(TAG, "stopThumbAutoSlideAnimation()");
        // Only clears the flag; any running animator cancels itself on its next update.
        thumbAnimationAllowed = false;
    }

    private void updateSliderThumbAppearance()
    {
        // Only the two ends change the thumb: at 100 the to_left drawable is set, at 0 the
        // to_right one. Any value in between keeps the current drawable.
        int progress = seekBar.getProgress();
        Context context = getContext();
        if (context != null) {
            if (progress == 100) {
                Drawable rightDrawable = context.getResources().getDrawable(R.drawable.quaberen_thumb_to_left);
                seekBar.setThumb(rightDrawable);
            } else if (progress == 0) {
                Drawable leftDrawable = context.getResources().getDrawable(R.drawable.quaberen_thumb_to_right);
                seekBar.setThumb(leftDrawable);
            }
        }
    }

    private void updateSliderText(final boolean animate)
    {
        // A value of zero means no change. When online and the thumb is between the ends, the text
        // is left as it is.
        int textResId = 0;
        int leftPaddingResId = 0;
        int rightPaddingResId = 0;
        // Offline, the no-text string with the check-in paddings is used whatever the thumb
        // position.
        if (connectivityErrorMessage != null) {
            textResId = R.string.quaberen_status_no_text;
            leftPaddingResId = R.dimen.quaberen_slider_check_in_padding_left;
            rightPaddingResId = R.dimen.quaberen_slider_check_in_padding_right;
        } else {
            int progress = seekBar.getProgress();
            if (progress == 100) {
                textResId = R.string.quaberen_status_check_out;
                leftPaddingResId = R.dimen.quaberen_slider_check_out_padding_left;
                rightPaddingResId = R.dimen.quaberen_slider_check_out_padding_right;
            } else if (progress == 0) {
                textResId = R.string.quaberen_status_check_in;
                leftPaddingResId = R.dimen.quaberen_slider_check_in_padding_left;
                rightPaddingResId = R.dimen.quaberen_slider_check_in_padding_right;
            }
        }

        if (textResId != 0) {
            final int textId = textResId;
            final int leftPadding = leftPaddingResId;
            final int rightPadding = rightPaddingResId;
            // Without animation all three timings are 0, so the swap happens at once, yet it still
            // runs through the same listener chain.
            final int fadeOutDuration = animate ? SLIDER_TEXT_FADE_OUT_DURATION : 0;
            final int fadeInDuration = animate ? SLIDER_TEXT_FADE_IN_DURATION : 0;
            final int fadeInDelay = animate ? SLIDER_TEXT_FADE_IN_DELAY : 0;

            final Animation fadeOutAnimation = AnimationHelper.createFadeOutAnimation(fadeOutDuration, true);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The fragment may be detached by the time the fade-out ends. The padding then
                    // keeps its old values, but the text is still set.
                    Context context = QuaberenStatusFragment.this.getContext();
                    if (context != null) {
                        Resources resources = context.getResources();
                        int startPadding = resources.getDimensionPixelOffset(leftPadding);
                        int endPadding = resources.getDimensionPixelOffset(rightPadding);
                        seekBarTextView.setPadding(startPadding, 0, endPadding, 0);
                    }
                    Logger.d(TAG, "Setting slider text to string with ID " + textId);
                    seekBarTextView.setText(textId);
                    // The fade-in starts after fadeInDelay, which is 300 ms when animated. Its
                    // start clears the clip from onProgressChanged so the whole text shows.
                    seekBarTextView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Animation fadeInAnimation = AnimationHelper.createFadeInAnimation(fadeInDuration, true);
                            fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                    seekBarTextView.setClipBounds(null);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                            seekBarTextView.startAnimation(fadeInAnimation);
                        }
                    }, fadeInDelay);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            seekBarTextView.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Asks the helper for the current travel day; the price arrives in onCurrentTravelDaySuccess.
     */
    private void updateDailyPrice()
    {
        Logger.d(TAG, "updateDailyPrice()");
        Context context = getContext();
        if (context != null && connectivityErrorMessage == null) {
            QuaberenHelper.getInstance(context).fetchCurrentTravelDay(this);
        } else {
            // Offline or detached, no request is made, and the error handler hides the price area
            // at once.
            onCurrentTravelDayError(new QuaberenException(""));
        }
    }

    // --------------------------------------------------------------------------------------------
    // ----- View stuff
    // --------------------------------------------------------------------------------------------

    private void refreshViews()
    {
        // Redraws every status view from the fields and can be called repeatedly; most state
        // changes end here. Without a context the ticket details text is empty and the master data
        // overlay is hidden.
        Context context = getContext();

        ControlTicket currentTicket = null;
        if (currentTrack != null) {
            currentTicket = currentTrack.getControlTicket();
        }

        if (currentTicket != null) {
            // Builds text such as "first class, full price" from string resources. An unknown or
            // missing class leaves only the fare part, with no leading comma.
            String ticketDetailsString = "";
            if (context != null) {
                Short travellingClass = currentTicket.getTravellingClass();
                if (travellingClass != null) {
                    if (travellingClass == 1) {
                        ticketDetailsString = context.getString(R.string.quaberen_status_first_class);
                    } else if (travellingClass == 2) {
                        ticketDetailsString = context.getString(R.string.quaberen_status_second_class);
                    }
                }
            }

            if (context != null) {
                Fare fare = currentTicket.getFare();
                if (fare != null) {
                    if (fare == Fare.FULL) {
                        if (!TextUtils.isEmpty(ticketDetailsString)) {
                            ticketDetailsString += ", ";
                        }
                        ticketDetailsString += context.getString(R.string.quaberen_status_full_price);
                    } else if (fare == Fare.REDUCED) {
                        if (!TextUtils.isEmpty(ticketDetailsString)) {
                            ticketDetailsString += ", ";
                        }
                        ticketDetailsString += context.getString(R.string.quaberen_status_reduced_price);
                    }
                }
            }

            // Written only when a ticket exists. Otherwise the old text stays, but its container
            // is hidden just below.
            ticketDetailsTextView.setText(ticketDetailsString);
        }

        // Hide ticket details and button, if there's currently no valid ticket
        ticketViews.setVisibility(currentTicket != null ? View.VISIBLE : View.GONE);

        // Priority for the check-in label is the track's start station, then the manual check-in
        // station, then the nearest station. The check-out label uses the manual check-out
        // station, else the nearest one.
        Station checkInStation = currentTrack != null ? currentTrack.getStartStation() : null;
        if (checkInStation == null) {
            checkInStation = manualCheckInStation != null ? manualCheckInStation : currentStation;
        }
        Station checkOutStation = manualCheckOutStation != null ? manualCheckOutStation : currentStation;

        String currentLocationString = checkInStation != null ? checkInStation.getName() : null;
        String destinationLocationString = checkOutStation != null ? checkOutStation.getName() : null;
        currentLocationTextView.setText(currentLocationString);
        // The current and departure labels always get the same name.
        departureLocationTextView.setText(currentLocationString);
        destinationLocationTextView.setText(destinationLocationString);

        int checkedInVisibility = checkedIn ? View.VISIBLE : View.GONE;
        int checkedOutVisibility = checkedIn ? View.GONE : View.VISIBLE;
        // Visibility is set only when it differs, so repeated refreshes leave unchanged views
        // alone.
        if (checkedInViews.getVisibility() != checkedInVisibility) {
            checkedInViews.setVisibility(checkedInVisibility);
        }
        if (checkedOutViews.getVisibility() != checkedOutVisibility) {
            checkedOutViews.setVisibility(checkedOutVisibility);
        }

        if (context != null) {
            QuaberenHelper.MasterDataState masterDataState = QuaberenHelper.getInstance(context).getMasterDataState();
            // The master data state comes before progressMessage. While loading or failed, the
            // overlay shows that state and no progress text.
            switch (masterDataState) {
                case NOT_LOADED:
                case LOADING:
                    overlayTextView.setText(R.string.quaberen_status_initializing);
                    overlayTextView.setVisibility(View.VISIBLE);
                    overlayProgressBar.setVisibility(View.VISIBLE);
                    overlayRetryButton.setVisibility(View.GONE);
                    overlayViews.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    // On error, the initialization error text is combined with the connectivity
                    // message when offline. This is the only branch that shows the retry button.
                    if (connectivityErrorMessage != null) {
                        String errorString = context.getString(R.string.quaberen_status_initialization_error) + " " + connectivityErrorMessage;
                        overlayTextView.setText(errorString);
                    } else {
                        overlayTextView.setText(R.string.quaberen_status_initialization_error);
                    }
                    overlayTextView.setVisibility(View.VISIBLE);
                    overlayProgressBar.setVisibility(View.GONE);
                    overlayRetryButton.setVisibility(View.VISIBLE);
                    overlayViews.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Once loaded, the overlay is visible only while a progress message is set.
                    if (progressMessage != null) {
                        overlayTextView.setText(progressMessage);
                        overlayTextView.setVisibility(View.VISIBLE);
                        overlayProgressBar.setVisibility(View.VISIBLE);
                        overlayRetryButton.setVisibility(View.GONE);
                        overlayViews.setVisibility(View.VISIBLE);
                    } else {
                        overlayViews.setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            overlayViews.setVisibility(View.GONE);
        }

        // Independent of the master data overlay, this is shown whenever locationServicesAvailable
        // is false.
        noLocationProviderErrorOverlay.setVisibility(locationServicesAvailable ? View.GONE : View.VISIBLE);
    }


    // --------------------------------------------------------------------------------------------
    // ----- EventBus callback methods
    // --------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClosestStationChangedNotification(CurrentLocationDidChangeNotification notification)
    {
        // A null station is stored as it comes; labels then fall back to the manual station or
        // stay empty. No request is made here.
        Station newStation = notification.getStation();

        currentStation = newStation;
        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutomaticCheckoutNotification(AutomaticCheckoutNotification notification)
    {
        Logger.d(TAG, "onAutomaticCheckoutNotification()");
        // The dialog text comes from QuaberenHelper.getErrorMessage for code 1000. The status is
        // then fetched again to show the checked-out state.
        QuaberenException exception = new QuaberenException("", 1000);
        showErrorDialog(exception, null);
        fetchStatus();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onInternetStateChangedNotification(InternetStateChangedNotification notification)
    {
        Logger.d(TAG, "onInternetStateChangedNotification(" + notification.getInternetState() + ")");
        Context context = getContext();
        // Offline states store a message even without a context, as an empty string, so requests
        // stay blocked, and the slider text switches to the no-text string at once. Any other
        // state clears the message and refetches the status.
        switch (notification.getInternetState()) {
            case CAPTIVE_PORTAL:
                connectivityErrorMessage = context != null ? context.getString(R.string.quaberen_status_captive_portal_detected) : "";
                refreshViews();
                updateSliderText(false);
                break;
            case DISCONNECTED:
                connectivityErrorMessage = context != null ? context.getString(R.string.quaberen_status_no_connectivity) : "";
                refreshViews();
                updateSliderText(false);
                break;
            default:
                connectivityErrorMessage = null;
                fetchStatus();
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocationSettingsChangedNotification(LocationSettingsChangedNotification notification)
    {
        Logger.d(TAG, "onLocationSettingsChangedNotification()");
        // Overrides the two-provider check from onResume with the event's high-accuracy flag.
        locationServicesAvailable = notification.isHighAccuracyEnabled();

        refreshViews();
    }

    // --------------------------------------------------------------------------------------------
    // ----- QuaberenLoadMasterDataCallback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onLoadMasterDataSuccess()
    {
        Logger.d(TAG, "onLoadMasterDataSuccess()");
        hideProgressMessage();
        // With the helper reporting LOADED, fetchStatus now requests the track and the daily
        // price.
        fetchStatus();
    }

    @Override
    public void onLoadMasterDataError(Throwable t)
    {
        Logger.d(TAG, "onLoadMasterDataError()");
        hideProgressMessage();
        // fetchStatus starts a load only from NOT_LOADED, so this does not retry. It redraws the
        // overlay for whatever state the helper now reports.
        fetchStatus();
    }


    // --------------------------------------------------------------------------------------------
    // ----- QuaberenTrackStateCallback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCurrentTrackSuccess(Track currentTrack)
    {
        Logger.d(TAG, "onCurrentTrackSuccess()");
        QuaberenStatusFragment.this.currentTrack = currentTrack;
        // checkedIn is read from QuaberenHelper, not from the track. The slider is then placed
        // without animation, so no request is triggered.
        updateCheckInState();
        hideProgressMessage();
        int targetProgressValue = checkedIn ? 100 : 0;
        stopThumbAutoSlideAnimation();
        // Runs after updateCheckInState, so the target end matches the helper's checked-in state.
        slideToTargetProgress(seekBar, targetProgressValue, false);
        refreshViews();
        Logger.d(TAG, "checkedIn = " + checkedIn);
        if (checkedIn) {
            // The service is started by each status outcome that finds the user checked in, unless
            // it is already running.
            startQuaberenServiceIfNotRunning();
        }
    }

    @Override
    public void onCurrentTrackError(Throwable throwable)
    {
        Logger.d(TAG, "onCurrentTrackError()");
        QuaberenStatusFragment.this.currentTrack = null;
        updateCheckInState();
        hideProgressMessage();
        // The thumb stays where it is; only its drawable and text are updated for that position.
        showErrorDialog(throwable, null);
        refreshViews();
        updateSliderThumbAppearance();
        updateSliderText(false);
        Logger.d(TAG, "checkedIn = " + checkedIn);
        if (checkedIn) {
            startQuaberenServiceIfNotRunning();
        }
    }

    @Override
    public void onCurrentTrackNotCheckedIn()
    {
        Logger.d(TAG, "onCurrentTrackNotCheckedIn()");
        QuaberenStatusFragment.this.currentTrack = null;
        updateCheckInState();
        hideProgressMessage();
        refreshViews();
        // Snaps to the checked-out end without sending a request.
        slideToTargetProgress(seekBar, 0, false);
        Logger.d(TAG, "checkedIn = " + checkedIn);
        if (checkedIn) {
            startQuaberenServiceIfNotRunning();
        }
    }

    @Override
    public void onCurrentTrackNotRegistered()
    {
        // Handled the same way as onCurrentTrackNotCheckedIn: the track is cleared and the thumb
        // is placed at 0 without a request.
        Logger.d(TAG, "onCurrentTrackNotRegistered()");
        QuaberenStatusFragment.this.currentTrack = null;
        updateCheckInState();
        hideProgressMessage();
        refreshViews();
        slideToTargetProgress(seekBar, 0, false);
        Logger.d(TAG, "checkedIn = " + checkedIn);
        if (checkedIn) {
            startQuaberenServiceIfNotRunning();
        }
    }


    // --------------------------------------------------------------------------------------------
    // ----- QuaberenCurrentTravelDayCallback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCurrentTravelDaySuccess(String currentTravelDay, String currentDailyPrice)
    {
        Logger.d(TAG, "onCurrentTravelDaySuccess()");
        // The price string from the helper is shown as it is.
        currentDailyPriceTextView.setText(currentDailyPrice);
        currentDailyPriceViews.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCurrentTravelDayError(Throwable t)
    {
        Logger.d(TAG, "onCurrentTravelDayError()");
        currentDailyPriceTextView.setText("0.00");
        // INVISIBLE keeps the layout space, so nearby views do not shift when the price
        // disappears; the "0.00" text is not visible meanwhile.
        currentDailyPriceViews.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCurrentTravelDayNotRegistered()
    {
        Logger.d(TAG, "onCurrentTravelDayNotRegistered()");
        // Treated like the error case: placeholder text and a hidden price area.
        currentDailyPriceTextView.setText("0.00");
        currentDailyPriceViews.setVisibility(View.INVISIBLE);
    }


    // --------------------------------------------------------------------------------------------
    // ----- QuaberenCheckInCallback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCheckInSuccess(@Nullable Track currentTrack)
    {
        Logger.d(TAG, "onCheckInSuccess()");
        // Cleared first, so a later slide to 100 can send a new request.
        checkInOngoing = false;
        QuaberenStatusFragment.this.currentTrack = currentTrack;
        // checkedIn is refreshed from QuaberenHelper. The thumb itself already sits at 100, where
        // the drag ended.
        updateCheckInState();
        hideProgressMessage();
        refreshViews();
        // Thumb and text are updated for the current position, which is 100 after the drag.
        updateSliderThumbAppearance();
        updateSliderText(false);
        // Reloads the daily price after the check-in.
        updateDailyPrice();
        startQuaberenServiceIfNotRunning();
    }

    @Override
    public void onCheckInError(Throwable throwable)
    {
        Logger.d(TAG, "onCheckInError()");
        checkInOngoing = false;
        hideProgressMessage();
        // Pressing OK reruns fetchStatus, which places the slider at the state the helper reports.
        // When the dialog is skipped because location services are off, that refetch does not
        // happen.
        showErrorDialog(throwable, new Runnable()
        {
            @Override
            public void run()
            {
                fetchStatus();
            }
        });
        refreshViews();
        updateSliderThumbAppearance();
        updateSliderText(false);
    }

    @Override
    public void onCheckInIgnored()
    {
        // Resets the pending flag and redraws, with no dialog and no refetch, so the thumb stays
        // where the drag left it.
        Logger.d(TAG, "onCheckInIgnored()");
        checkInOngoing = false;
        hideProgressMessage();
        refreshViews();
        updateSliderThumbAppearance();
        updateSliderText(false);
    }


    // --------------------------------------------------------------------------------------------
    // ----- QuaberenCheckOutCallback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCheckOutSuccess(CheckoutResponse response)
    {
        Logger.d(TAG, "onCheckOutSuccess()");
        checkOutOngoing = false;
        // The track and both manual stations are reset, so the labels fall back to the nearest
        // station.
        currentTrack = null;
        updateCheckInState();
        hideProgressMessage();
        setManualCheckInStation(null);
        setManualCheckOutStation(null);
        refreshViews();
        updateSliderThumbAppearance();
        updateSliderText(false);
        updateDailyPrice();

        Message message = response != null ? response.getMessage() : null;
        // A message is shown only with a nonzero code and non-empty text; for example, code 0 with
        // text shows nothing.
        int messageCode = message != null ? message.getMessageCode() : 0;
        String messageText = message != null ? message.getMessage() : null;
        if (messageCode != 0 && !TextUtils.isEmpty(messageText)) {
            QuaberenException exception = new QuaberenException(messageText, messageCode);
            showErrorDialog(exception, null);
        }
        // Stopped after each successful check-out, whether or not the service is running.
        stopQuaberenService();
    }

    @Override
    public void onCheckOutError(Throwable throwable)
    {
        checkOutOngoing = false;
        Logger.d(TAG, "onCheckOutError(" + throwable.getClass().getSimpleName() + ")");
        hideProgressMessage();
        // As with check-in errors, OK reruns fetchStatus so the slider follows the helper's state
        // again.
        showErrorDialog(throwable, new Runnable()
        {
            @Override
            public void run()
            {
                fetchStatus();
            }
        });
        refreshViews();
        updateSliderThumbAppearance();
        updateSliderText(false);
    }

    // --------------------------------------------------------------------------------------------
    // ----- Helper methods
    // --------------------------------------------------------------------------------------------

    private void fetchStatus()
    {
        // Central status entry point, used on resume, when connectivity returns, after the master
        // data load, after automatic check-out and from error dialogs.
        Logger.d(TAG, "fetchStatus()");

        Context context = getContext();
        if (context != null) {
            QuaberenHelper helper = QuaberenHelper.getInstance(context);
            // The track can be requested only once master data is loaded. The progress message
            // stays until a track callback hides it.
            if (helper.getMasterDataState() == QuaberenHelper.MasterDataState.LOADED) {
                if (connectivityErrorMessage == null) {
                    String statusText = context.getString(R.string.quaberen_status_fetching_status);
                    showProgressMessage(statusText);
                    QuaberenHelper.getInstance(context).fetchCurrentTrack(QuaberenStatusFragment.this);
                    updateDailyPrice();
                } else {
                    // Offline, it shows the connectivity message instead, and updateDailyPrice
                    // then takes its offline path and hides the price.
                    showErrorDialog(new QuaberenException(connectivityErrorMessage), null);
                    updateDailyPrice();
                }
            } else {
                // Nothing else loads the master data: the first fetch starts it, and the status
                // follows in onLoadMasterDataSuccess.
                if (helper.getMasterDataState() == QuaberenHelper.MasterDataState.NOT_LOADED) {
                    helper.loadMasterData(QuaberenStatusFragment.this);
                }
                refreshViews();
            }
        } else {
            Logger.d(TAG, "Cannot show progress dialog and fetch status, because context is missing");
        }
    }

    private void updateCheckInState()
    {
        Context context = getContext();
        // Without a context this is false, whatever the helper holds.
        checkedIn = context != null ? QuaberenHelper.getInstance(context).isCheckedIn() : false;
    }

    private void showProgressMessage(@NonNull String message)
    {
        Logger.d(TAG, "showProgressMessage(" + message + ")");
        // Hiding first clears any old message and redraws. When location services are off, no
        // progress message is set, because the location overlay comes first.
        hideProgressMessage();
        if (!locationServicesAvailable) {
            Logger.d(TAG, "Skipping showing progress message due to more important error");
            return;
        }
        progressMessage = message;
        refreshViews();
    }

    private void hideProgressMessage()
    {
        progressMessage = null;
        refreshViews();
    }

    private void showErrorDialog(@NonNull Throwable throwable, @Nullable final Runnable okClickAction)
    {
        Logger.d(TAG, "showErrorDialog(" + throwable + ")");
        // Right now, the location services dialog is a more general and important hint than error messages
        if (!locationServicesAvailable) {
            Logger.d(TAG, "Skipping showing error message due to more important error");
            return;
        }

        Context context = getContext();
        if (context != null) {
            // The helper turns the throwable into display text. With okClickAction, the dialog
            // runs it on OK; otherwise no action is attached.
            String errorMessage = QuaberenHelper.getErrorMessage(context, throwable);
            if (okClickAction != null) {
                Dialogs.dialogForTitleMessage(null, errorMessage, context, new Dialogs.DialogCallback()
                {
                    @Override
                    public void onDialogOk()
                    {
                        Logger.d(TAG, "OK button clicked on error dialog");
                        okClickAction.run();
                    }
                }).show();
            } else {
                Dialogs.dialogForTitleMessage(null, errorMessage, context).show();
            }
        } else {
            Logger.d(TAG, "No context, cannot show error dialog");
        }
    }

    private void startQuaberenServiceIfNotRunning()
    {
        Logger.d(TAG, "startQuaberenServiceIfNotRunning()");
        Activity activity = getActivity();
        if (activity != null) {
            if (!isQuaberenServiceRunning(activity)) {
                Intent intent = new Intent(activity, QuaberenService.class);
                // From API 26 (O), a service started this way must be started as a foreground
                // service; earlier versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            } else {
                Logger.d(TAG, QuaberenService.class.getSimpleName() + " already running, no need to start again");
            }
        } else {
            Logger.e(TAG, "Activity lost, cannot start " + QuaberenService.class.getSimpleName());
        }
    }

    private void stopQuaberenService()
    {
        Logger.d(TAG, "stopQuaberenService()");
        Activity activity = getActivity();
        if (activity != null) {
            // Called after every successful check-out, even if the service was not found running.
            activity.stopService(new Intent(activity, QuaberenService.class));
        } else {
            Logger.e(TAG, "Activity lost, cannot stop " + QuaberenService.class.getSimpleName());
        }
    }

    private boolean isQuaberenServiceRunning(@NonNull Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks the running services, capped only by Integer.MAX_VALUE, and matches by full class
        // name. From API 26 the list holds only the caller's own services, which includes this
        // one.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (QuaberenService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onIsBackNavigationAllowed()
    {
        // Fixed answer for this screen to the base class's back-navigation query; the title bar
        // query below also answers false.
        return false;
    }

    @Override
    public boolean onIsTitleBarVisible()
    {
        return false;
    }
}
