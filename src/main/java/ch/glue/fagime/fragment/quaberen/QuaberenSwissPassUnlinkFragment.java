/*
 * Shows one SwissPass number with the travel cards linked to it and lets the user unlink that
 * number. The number arrives through the fragment arguments set by newInstance and is read in
 * onCreate. Travel cards and the unlink request are fetched through QuaberenHelper, which reports
 * back through this fragment's QuaberenTravelCardsCallback and QuaberenCallback methods. Both
 * requests are only sent when a valid local profile exists; without one, the unlink is reported as
 * a success at once. Unlink results are passed to the host activity's Callback, and a progress
 * dialog covers the running unlink request.
 */
package ch.glue.fagime.fragment.quaberen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenCallback;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.quaberen.QuaberenTravelCardsCallback;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements both helper callbacks, so the unlink request and the travel card request each call
 * back into this same instance.
 */
public class QuaberenSwissPassUnlinkFragment extends BaseFragment implements QuaberenCallback<String>, QuaberenTravelCardsCallback {

    private static final String TAG = "QuaberenSwissPassUnlinkFragment";

    /**
     * Bundle key written by newInstance; readArguments rejects the fragment if it is absent.
     */
    private static final String ARG_SWISS_PASS_NUMBER = "swissPassNumber";

    /**
     * Implemented by the host activity; onAttach captures it only when the attaching context
     * implements it, otherwise results are dropped.
     */
    public interface Callback {
        void onUnlinkSwissPassSuccess(@NonNull String swissPassNumber);
        void onUnlinkSwissPassError(Throwable throwable);
    }

    /**
     * Non-null only between showProgressDialog and a successful dismiss.
     */
    private ProgressDialog progressDialog;

    private String swissPassNumber;

    private TextView swissPassNumberTextView;
    private Button unlinkButton;
    private TextView loadingTravelCardsView;
    private ViewGroup travelCardsContainerView;

    /**
     * Cleared in onDetach; every use checks both the reference and its referent for null before
     * calling.
     */
    private WeakReference<Callback> callbackWeakReference;

    public static QuaberenSwissPassUnlinkFragment newInstance(@NonNull String swissPassNumber) {
        final QuaberenSwissPassUnlinkFragment fragment = new QuaberenSwissPassUnlinkFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_SWISS_PASS_NUMBER, swissPassNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // Throws IllegalStateException when the fragment was not built through newInstance.
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_quaberen_swiss_pass_unlink, container, false);

        this.swissPassNumberTextView = fragmentView.findViewById(R.id.quaberen_swiss_pass_number_text_view);
        this.swissPassNumberTextView.setText(swissPassNumber);

        this.loadingTravelCardsView = fragmentView.findViewById(R.id.quaberen_swiss_pass_travel_cards_loading_text_view);
        this.travelCardsContainerView = fragmentView.findViewById(R.id.quaberen_swiss_pass_travel_cards_container);

        this.unlinkButton = fragmentView.findViewById(R.id.quaberen_swiss_pass_unlink_button);
        this.unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click on unlink button");
                final Context context = v.getContext();
                // A null context is treated like a missing profile, so the click falls through to
                // the local success path.
                boolean profileValid = (context != null) && QuaberenHelper.getInstance(context).isProfileValid();
                if (profileValid) {
                    Logger.d(TAG, "Local quaberen profile exists, unlinking SwissPass number via backend");
                    // The dialog is shown before the request so it is already up when onSuccess or
                    // onError hides it.
                    showProgressDialog(context);
                    QuaberenHelper.getInstance(context).unlinkSwissPass(QuaberenSwissPassUnlinkFragment.this);
                } else {
                    Logger.d(TAG, "Local quaberen profile does not exist, reporting unlink success without doing anything");
                    // No backend call happens here; the host is told the field's own number was
                    // unlinked.
                    Callback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
                    if (callback != null) {
                        callback.onUnlinkSwissPassSuccess(swissPassNumber);
                    }
                }
            }
        });

        // loadTravelCards must run after the lookups above because it writes
        // loadingTravelCardsView.
        refreshViews();
        loadTravelCards();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            this.callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach() {
        this.callbackWeakReference = null;

        // A showing dialog is dismissed here even when the activity is already destroyed, so its
        // window does not outlive the activity.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDetach();
    }

    @Override
    public CharSequence onGetTitle() {
        return getText(R.string.quaberen_swiss_pass_title);
    }

    @Override
    public void onRefreshViews() {
        refreshViews();
    }

    @Override
    public void onSuccess(String swissPassNumber) {
        hideProgressDialog();

        final Callback callback = this.callbackWeakReference != null ? this.callbackWeakReference.get() : null;
        if (callback != null) {
            callback.onUnlinkSwissPassSuccess(swissPassNumber);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Hides the dialog first so the host can react to the error with the screen unblocked.
        hideProgressDialog();

        final Callback callback = this.callbackWeakReference != null ? this.callbackWeakReference.get() : null;
        if (callback != null) {
            callback.onUnlinkSwissPassError(throwable);
        }
    }

    /**
     * The view field stays null until onCreateView has run, so a refresh before then is a no-op.
     */
    private void refreshViews() {
        if (swissPassNumberTextView != null) {
            swissPassNumberTextView.setText(swissPassNumber);
        }
    }

    private void showProgressDialog(@NonNull Context context) {
        // Closes any earlier dialog first, so repeated clicks do not stack dialogs.
        hideProgressDialog();
        // No title, indeterminate progress, and not cancelable, so the user cannot dismiss it
        // while the request runs.
        this.progressDialog = ProgressDialog.show(context, null, getString(R.string.quaberen_swiss_pass_unlinking), true, false);
    }

    /**
     * Dismisses only while the activity still exists. The reference is kept when the dialog is not
     * showing or the activity is gone.
     */
    private void hideProgressDialog() {
        Activity activity = getActivity();
        if ((progressDialog != null) && progressDialog.isShowing() && (activity != null) && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A key that exists but maps to null passes both checks and leaves swissPassNumber null.
     */
    private void readArguments() {
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Arguments missing");
        }
        if (!args.containsKey(ARG_SWISS_PASS_NUMBER)) {
            throw new IllegalStateException("Argument " + ARG_SWISS_PASS_NUMBER + " missing");
        }
        this.swissPassNumber = args.getString(ARG_SWISS_PASS_NUMBER);
    }

    private void loadTravelCards() {
        Logger.d(TAG, "loadTravelCards()");

        final Context context = getContext();
        // Same profile check as the unlink button; without a profile the loading label is hidden
        // and no request is sent.
        if ((context != null) && QuaberenHelper.getInstance(context).isProfileValid()) {
            loadingTravelCardsView.setText(R.string.quaberen_swiss_pass_loading_travel_cards);
            loadingTravelCardsView.setVisibility(View.VISIBLE);
            QuaberenHelper.getInstance(context).fetchTravelCards(true, this);
        } else {
            loadingTravelCardsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTravelCardsSuccess(List<AboResponse> travelCardList) {
        Logger.d(TAG, "onTravelCardsSuccess()");

        loadingTravelCardsView.setVisibility(View.GONE);
        // Clearing first keeps a repeated result from appending duplicate rows.
        travelCardsContainerView.removeAllViews();

        final Context context = getContext();

        // With a null context or list the container stays empty and the loading label stays
        // hidden, so nothing is shown.
        if ((context != null) && (travelCardList != null)) {
            if (!travelCardList.isEmpty()) {
                for (AboResponse travelCard : travelCardList) {
                    final View travelCardView = LayoutInflater.from(context).inflate(R.layout.list_quaberen_travel_card, travelCardsContainerView, false);

                    String articleDescription = travelCard.getArticleDescription();
                    if (TextUtils.isEmpty(articleDescription)) {
                        // Fallback label for cards whose description is null or empty.
                        articleDescription = "Unbekanntes Abo";
                    }
                    ((TextView) travelCardView.findViewById(R.id.quaberen_travel_card_article_description)).setText(articleDescription);

                    final Integer travellingClass = travelCard.getTravellingclass();
                    if (travellingClass != null) {
                        final TextView travellingClassTextView = travelCardView.findViewById(R.id.quaberen_travel_card_travelling_class);
                        // Only values 1 and 2 are mapped; any other class leaves the view as the
                        // layout defines it.
                        if (travellingClass == 1) {
                            travellingClassTextView.setText(R.string.quaberen_status_first_class);
                            travellingClassTextView.setVisibility(View.VISIBLE);
                        } else if (travellingClass == 2) {
                            travellingClassTextView.setText(R.string.quaberen_status_second_class);
                            travellingClassTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    final String zones = travelCard.getValidZonesSorted();
                    String zonesString = zones;
                    if (!TextUtils.isEmpty(zones)) {
                        final TextView zonesTextView = travelCardView.findViewById(R.id.quaberen_travel_card_zones);
                        // A list of at least two numbers gets the plural prefix: "1, 2, 3" becomes
                        // "Zonen 1, 2, 3", "10" becomes "Zone 10", and "10-12" is shown unchanged.
                        if (zones.matches("^\\d+((, |; |,|;| )\\d+)+$")) {
                            zonesString = "Zonen " + zones;
                        } else if (TextUtils.isDigitsOnly(zones)) {
                            zonesString = "Zone " + zones;
                        }
                        zonesTextView.setText(zonesString);
                        zonesTextView.setVisibility(View.VISIBLE);
                    }

                    final Date usableFrom = travelCard.getUsableFrom();
                    final Date usableTo = travelCard.getUsableTo();
                    // getYear counts from 1900, so adding 1900 gives the calendar year; a card
                    // valid from 31.12.2014 yields 2014 and shows no validity lines.
                    if ((usableFrom != null) && (usableTo != null) && ((usableFrom.getYear()+1900) >= 2015) && ((usableTo.getYear()+1900) >= 2015)) {
                        final String fromString = DATE_FORMATTER.format(usableFrom);
                        final String toString = DATE_FORMATTER.format(usableTo);

                        final TextView validityFromTextView = travelCardView.findViewById(R.id.quaberen_travel_card_validity_from);
                        validityFromTextView.setText("G\u00fcltig von " + fromString);
                        validityFromTextView.setVisibility(View.VISIBLE);

                        final TextView validityToTextView = travelCardView.findViewById(R.id.quaberen_travel_card_validity_to);
                        validityToTextView.setText("G\u00fcltig bis " + toString);
                        validityToTextView.setVisibility(View.VISIBLE);
                    }

                    travelCardsContainerView.addView(travelCardView);
                }
            } else {
                // An empty list reuses the loading label to show the no-cards text.
                loadingTravelCardsView.setText(R.string.quaberen_swiss_pass_no_travel_cards);
                loadingTravelCardsView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTravelCardsError(Throwable throwable) {
        Logger.d(TAG, "onTravelCardsError()");

        // On failure the loading label is turned into the error message; rows from an earlier
        // success stay in the container.
        loadingTravelCardsView.setText(R.string.quaberen_swiss_pass_error_loading_travel_cards);
        loadingTravelCardsView.setVisibility(View.VISIBLE);
    }

    /**
     * Formats dates with time, e.g. 5 March 2016 at 14:30 becomes "05.03.2016 14:30".
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
}
