/*
 * Lets the user pick a station by typing a search, with at most one search running at a time and
 * only the latest pending query kept. Each text change enqueues the trimmed text. Queries shorter
 * than two characters are answered at once with the closest stations from QuaberenHelper; longer
 * ones go to the backend with this fragment as QuaberenStationsSearchCallback. Every result path
 * updates the list adapter and then starts whatever query was queued meanwhile. Picks and cancels
 * go to the host through Callback together with the targetId read from the arguments, so the
 * fragment must be built with newInstance.
 */
package ch.glue.fagime.fragment.quaberen;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.quaberen.QuaberenStationListAdapter;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.glue.fagime.util.quaberen.QuaberenStationsSearchCallback;
import ch.quaberen.mobile.android.sdk.station.model.Station;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QuaberenStationSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, QuaberenStationsSearchCallback {
    private static final String TAG = QuaberenStationSelectionFragment.class.getSimpleName();

    /**
     * targetId echoes the value passed to newInstance, letting one host tell apart several
     * selection requests; station is the adapter item at the clicked position.
     */
    public static interface Callback {
        void onStationSelected(int targetId, @Nullable Station station);

        void onStationSelectionCanceled(int targetId);
    }

    private static final String ARG_TARGET_ID = "targetId";

    /**
     * Cap passed both to the closest-station lookup and to the backend search.
     */
    private static final int MAX_STATION_LIST_SIZE = 30;

    /**
     * Set in onAttach only when the host implements Callback and cleared in onDetach, so each use
     * checks both the reference and get() for null.
     */
    private WeakReference<Callback> callbackWeakReference;

    private int targetId;

    /**
     * currentSearchText non-null marks a search in flight; nextSearchText holds only the newest
     * queued text, so intermediate keystrokes are overwritten; both are read and written under
     * searchMutex.
     */
    private String currentSearchText;
    private String nextSearchText;
    private final Object searchMutex = new Object();

    private EditText editText;
    private ImageButton clearButton;
    private Button cancelButton;

    private ListView listView;
    private QuaberenStationListAdapter listAdapter;
    /**
     * Starts empty and is handed to the adapter in onCreateView; search results go to the adapter
     * through setStationList rather than into this field.
     */
    private List<Station> stationList = new ArrayList<>(0);

    public static QuaberenStationSelectionFragment newInstance(int targetId) {
        QuaberenStationSelectionFragment fragment = new QuaberenStationSelectionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TARGET_ID, targetId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quaberen_station_selection, container, false);

        editText = view.findViewById(R.id.quaberen_station_selection_edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Helper.closeKeyboard(textView);
                }

                // Returning false leaves the action to the default editor handling after the
                // keyboard is closed.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //  no action required
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //  no action required
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the untrimmed length, so text of only spaces shows the clear button while
                // the search below runs with "".
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                enqueueStationSearch(s.toString().trim());
            }
        });

        clearButton = view.findViewById(R.id.quaberen_station_selection_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text passes through afterTextChanged, which hides this button and
                // enqueues "" so the closest stations are listed.
                editText.setText("");
            }
        });

        cancelButton = view.findViewById(R.id.quaberen_station_selection_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Callback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
                if (callback != null) {
                    callback.onStationSelectionCanceled(targetId);
                }
            }
        });

        listAdapter = new QuaberenStationListAdapter(stationList);

        listView = view.findViewById(R.id.quaberen_station_selection_list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        setStationList(stationList);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queues an empty search on every resume, which lists the closest stations; a query typed
        // later replaces it if it is still pending.
        enqueueStationSearch("");

        editText.requestFocus();
    }

    @Override
    public boolean onIsTitleBarVisible() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callback) {
            callbackWeakReference = new WeakReference<Callback>((Callback)context);
        }
    }

    @Override
    public void onDetach() {
        callbackWeakReference = null;

        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Callback iCallback = callbackWeakReference != null ? callbackWeakReference.get() : null;

        if (iCallback != null) {
            // The adapter returns Object, so the item is cast back to Station.
            Station station = (Station)listAdapter.getItem(position);
            iCallback.onStationSelected(targetId, station);
        }
    }

    private void readArguments() {
        Bundle arguments = getArguments();

        if (arguments == null) {
            // Reached only when the fragment was created without newInstance; the
            // Integer.MIN_VALUE default below cannot apply because the key was checked.
            throw new IllegalStateException("Arguments missing");
        }

        if (!arguments.containsKey(ARG_TARGET_ID)) {
            throw new IllegalStateException("Argument " + ARG_TARGET_ID + " missing");
        }

        targetId = arguments.getInt(ARG_TARGET_ID, Integer.MIN_VALUE);
    }

    /**
     * Example: while "Be" is in flight the user types "Ber" then "Bern"; nextSearchText ends as
     * "Bern", and when "Be" completes only "Bern" runs, so "Ber" is never sent.
     */
    private void enqueueStationSearch(@NonNull String stationSearch) {
        Logger.d(TAG, "enqueueStationSearch(" + stationSearch + ")");

        synchronized (searchMutex) {
            nextSearchText = stationSearch;

            // Starts a search right away only when idle; otherwise the completion callback of the
            // running search picks up nextSearchText.
            if (currentSearchText == null) {
                executeNextStationSearch();
            }
        }
    }

    private void executeNextStationSearch() {
        Logger.d(TAG, "executeNextStationSearch()");

        Context context = getContext();
        // Without a context (detached) the queue is reset so a later enqueue starts fresh instead
        // of waiting on a search that will not report back.
        if (context == null) {
            Logger.d(TAG, "No context, clearing station search queue and aborting");

            synchronized (searchMutex) {
                currentSearchText = null;
                nextSearchText = null;
            }

            return;
        }

        synchronized (searchMutex) {
            // Moves the pending text into the in-flight slot; when nothing is pending
            // currentSearchText becomes null, which marks the queue idle.
            currentSearchText = nextSearchText;
            nextSearchText = null;

            if (currentSearchText != null) {
                Logger.d(TAG, "Station search pending, executing it now");

                // This branch calls onStationsSearchSuccess synchronously, which re-enters this
                // method while searchMutex is still held by the same thread; Java monitors are
                // reentrant, and the nested call finds nextSearchText null and sets
                // currentSearchText back to null.
                if (currentSearchText.length() < 2) {
                    Logger.d(TAG, "Returning closest stations as result of station search");

                    QuaberenHelper quaberenHelper = QuaberenHelper.getInstance(context);
                    List<Station> stationList = quaberenHelper.getClosestStations(MAX_STATION_LIST_SIZE);

                    onStationsSearchSuccess(stationList);
                }
                else {
                    Logger.d(TAG, "Initiating station search via backend");

                    QuaberenHelper quaberenHelper = QuaberenHelper.getInstance(context);
                    // Results arrive through one of the three callbacks below, each of which calls
                    // executeNextStationSearch so the queue keeps moving.
                    quaberenHelper.searchStations(currentSearchText, true, MAX_STATION_LIST_SIZE, QuaberenStationSelectionFragment.this);
                }
            }
            else {
                Logger.d(TAG, "No station search pending, we're done");
            }
        }
    }

    @Override
    public void onStationsSearchSuccess(List<Station> stationList) {
        Logger.d(TAG, "onStationsSearchSuccess(<" + stationList.size() + " station(s)>)");

        setStationList(stationList);

        executeNextStationSearch();
    }

    @Override
    public void onStationsSearchError(Throwable e) {
        Logger.d(TAG, "onStationsSearchError()");

        // Errors and the not-registered case both empty the list rather than leaving stale
        // results, and still advance the queue so later queries are not stuck behind
        // currentSearchText.
        setStationList(new ArrayList<Station>(0));

        executeNextStationSearch();
    }

    @Override
    public void onStationsSearchNotRegistered() {
        Logger.d(TAG, "onStationsSearchNotRegistered()");

        setStationList(new ArrayList<Station>(0));

        executeNextStationSearch();
    }

    private void setStationList(@Nullable List<Station> stationList) {
        // All list updates pass through here; listAdapter is created in onCreateView, so this
        // relies on the view having been built.
        listAdapter.setStationList(stationList);
    }
}
