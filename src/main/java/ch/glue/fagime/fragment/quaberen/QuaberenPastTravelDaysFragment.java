/*
 * Lists the user's past Quaberen travel days and forwards a tapped day to the hosting context.
 * Each time the fragment resumes, it shows a progress bar and asks the shared QuaberenHelper to
 * fetch the days, with this fragment as the result callback. Exactly one of the three result
 * methods is expected to hide the progress bar and either fill the list or show a message. The
 * host receives clicks only if it implements Callback; it is held weakly from onAttach until
 * onDetach.
 */
package ch.glue.fagime.fragment.quaberen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.quaberen.QuaberenPastTravelDaysListAdapter;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.quaberen.QuaberenPastTravelDaysCallback;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The Quaberen past travel days list fragment.
 */
public class QuaberenPastTravelDaysFragment extends BaseFragment implements AdapterView.OnItemClickListener, QuaberenPastTravelDaysCallback {

    private static final String TAG = QuaberenPastTravelDaysFragment.class.getSimpleName();
    /**
     * Weak so that the hosting activity is not kept alive by this fragment; null when the host
     * does not implement Callback.
     */
    private WeakReference<Callback> callbackWeakReference;
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * Created with an empty list when the fragment is created, so the list view has an adapter
     * before any fetch returns.
     */
    private QuaberenPastTravelDaysListAdapter listAdapter = new QuaberenPastTravelDaysListAdapter(new ArrayList<TravelDay>(0));
    private TextView messageTextView;
    private ProgressBar progressBar;

    public static QuaberenPastTravelDaysFragment newInstance() {
        return new QuaberenPastTravelDaysFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quaberen_past_travel_days, container, false);
        progressBar = view.findViewById(R.id.quaberen_past_travel_days_list_poi_progress);
        listView = view.findViewById(R.id.quaberen_past_travel_days_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        messageTextView = view.findViewById(R.id.quaberen_past_travel_days_message_text_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Skipped when the fragment has no context; otherwise the list is fetched again on every
        // resume, so it is refreshed when the user comes back.
        if (context != null) {
            progressBar.setVisibility(View.VISIBLE);
            QuaberenHelper.getInstance(context).fetchPastTravelDays(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stores the host only when it implements Callback; otherwise item clicks do nothing.
        if (context instanceof Callback) {
            callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so no click can reach a host that is going away.
        callbackWeakReference = null;
        Activity activity = getActivity();
        if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDetach();
    }

    @Override
    public CharSequence onGetTitle() {
        return getText(R.string.quaberen_past_travel_days_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d(TAG, "onItemClick(" + position + ")");
        // Both the reference and its target may be missing, so either case ends the click without
        // action.
        Callback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if (callback != null) {
            callback.onShowTravelDay(listAdapter.getTravelDay(position));
        }
    }

    @Override
    public void onPastTravelDaysSuccess(List<TravelDay> travelDays) {
        Logger.d(TAG, "onPastTravelDaysSuccess()");
        progressBar.setVisibility(View.GONE);
        // The adapter always receives the result, so an empty or null result clears the old rows
        // as well.
        listAdapter.setTravelDayList(travelDays);
        // Null and empty results are both treated as no travel days, and a message replaces the
        // empty list.
        if (travelDays == null || travelDays.isEmpty()) {
            messageTextView.setText(R.string.quaberen_past_travel_days_none);
            messageTextView.setVisibility(View.VISIBLE);
        }
        else {
            messageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPastTravelDaysError(Throwable e) {
        Logger.d(TAG, "onPastTravelDaysError()");
        progressBar.setVisibility(View.GONE);
        Context context = getContext();
        // Without a context no error text can be built, so the message view is hidden instead.
        if (context != null) {
            messageTextView.setText(QuaberenHelper.getErrorMessage(context, e));
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPastTravelDaysNotRegistered() {
        Logger.d(TAG, "onPastTravelDaysNotRegistered()");
        progressBar.setVisibility(View.GONE);
        // Shows the not-registered message only while attached, as in the error case.
        if (getContext() != null) {
            messageTextView.setText(R.string.quaberen_sdk_error_not_registered);
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * To be implemented by the hosting context to open the tapped travel day.
     */
    public interface Callback {

        void onShowTravelDay(@NonNull TravelDay travelDay);
    }
}
