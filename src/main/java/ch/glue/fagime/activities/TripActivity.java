/*
 * Shows one trip of a route: a header with route name, colors, vehicle icon and direction, a row
 * of selectable departure times, expandable messages, the list of stops and an optional map. Two
 * background tasks supply the data. TripExtraTask fetches departures and trip together when the
 * intent brings no departures, and TripTask fetches only the trip for a chosen departure id. Both
 * end in update, which rebuilds messages and stops and hides the progress bar; an empty result
 * finishes the activity with a toast. While the activity is resumed, a handler redraws the stop
 * list every second.
 */
package ch.glue.fagime.activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.TripAdapter;
import ch.glue.fagime.fragment.MapFragment;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.StopExtra;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.model.TripExtra;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.view.BorderedTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripActivity extends BaseActivity
{
    /**
     * The trip from the intent; its id follows the selected departure, and update copies fetched
     * stops and polylines into it, which showMap then hands to the map.
     */
    private Trip mTrip;

    private FragmentManager fm;
    private ProgressBar mProgressBar;
    private TripAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Backing list shared with mAdapter; it changes only in update, on the main thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<StopExtra> mStopList;
    /**
     * The departure time view that is selected now; it starts as the first one and changes on each
     * tap.
     */
    private View dsView;
    private ListView listView;

    private final Handler mHandler = new Handler();

    /**
     * Rebinds the list rows once a second with the same data and posts itself again, so onPause
     * must remove it or it keeps running after the activity leaves the foreground.
     */
    private final Runnable mVPUpdateRunnable = new Runnable()
    {
        public void run()
        {
            mAdapter.notifyDataSetChanged();
            mHandler.postDelayed(mVPUpdateRunnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip);
        mInflater = LayoutInflater.from(this);
        fm = getSupportFragmentManager();

        mProgressBar = (ProgressBar) findViewById(R.id.trip_activity_progress_bar);
        mStopList = new ArrayList<StopExtra>();
        mAdapter = new TripAdapter(this, R.layout.trip_list, mStopList);
        listView = (ListView) findViewById(R.id.trip_activity_list_view);
        listView.setAdapter(mAdapter);

        final Bundle extra = getIntent().getExtras();
        // Extras and a "trip" parcelable are required, since both are used here without checks.
        mTrip = extra.getParcelable("trip");
        Route route = mTrip.getRoute();

        // are there already departures ?
        if (extra.containsKey("departures"))
        {
            // When departures are already known they are shown at once, so only the trip for
            // mTrip's id has to be fetched.
            setDepartureContainer(extra.<Departure>getParcelableArrayList("departures"));
            new TripTask(this).execute(mTrip.getId());
        }
        else
        {
            // Otherwise one request returns departures and trip together; the argument order route
            // id, course key, hid must match how TripExtraTask.doInBackground reads them.
            new TripExtraTask(this).execute(route.getRouteId(), extra.getString("courseKey"), extra.getString("hid"));
        }

        final int FColor = route.getFColor();
        final int BColor = route.getBColor();
        // The border color is tuned against the route background and opaque white.
        final int borderColor = GraphicsHelper.getOptimizedBorderColor(route.getBorderColor(), BColor, Color.WHITE);

        // set the routename
        final BorderedTextView routetxt = (BorderedTextView) findViewById(R.id.route);
        routetxt.setText(route.getName());
        routetxt.setTextColor(FColor);
        routetxt.setBackgroundColor(BColor);
        routetxt.setBorderColor(borderColor);

        // set the transportation type
        final ImageView vehicleImage =(ImageView) findViewById(R.id.vehicle);
        vehicleImage.setImageResource(Vehicle.drawable(route.getVehicleId()));

        // set the direction
        final TextView directiontxt = (TextView) findViewById(R.id.direction);
        directiontxt.setText(mTrip.getDirection());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // First redraw one second after resume; onPause removes the callback again.
        mHandler.postDelayed(mVPUpdateRunnable, 1000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mHandler.removeCallbacks(mVPUpdateRunnable);
    }

    public void goBack(View v)
    {
        finish();
    }

    public void showMap(View v)
    {
        MapFragment mapFrag = MapFragment.newInstance(mTrip);
        // Replace instead of add keeps at most one map in the container when showMap is pressed
        // twice.
        fm.beginTransaction().replace(R.id.trip_activity_map_container, mapFrag).commit();
    }

    public void hideMap(View v)
    {
        final Fragment frag = fm.findFragmentById(R.id.trip_activity_map_container);
        // A map is removed only if one is present, so hiding twice does nothing.
        if (frag != null) fm.beginTransaction().remove(frag).commit();

    }

    private void setDepartureContainer(List<Departure> departures)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup departureTimesContainer = (ViewGroup) findViewById(R.id.trip_activity_departure_times_container);

        int depInd = 0;
        for (final Departure departure : departures)
        {
            // With attachToRoot true, inflate returns the container and not the new view, so the
            // new TextView is fetched by index. This depends on the container holding only
            // departure views, one added per pass of the loop.
            inflater.inflate(R.layout.departure_time_view, departureTimesContainer, true);
            TextView textView = (TextView) departureTimesContainer.getChildAt(depInd++);
            // depInd has already been incremented, so 1 means the first departure, which starts
            // out selected.
            if (depInd == 1)
            {
                dsView = textView;
                dsView.setSelected(true);
            }
            textView.setText(departure.getDepartureTime());
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Moves the selection from the previous view to the tapped one, then points
                    // mTrip at that departure's trip and fetches it.
                    dsView.setSelected(false);
                    v.setSelected(true);

                    dsView = v;
                    mTrip.setId(departure.getTripId());
                    new TripTask(TripActivity.this).execute(mTrip.getId());
                }
            });

        }
    }

    private void update(Trip trip)
    {
        if (trip != null)
        {
            ViewGroup messageContainer = (ViewGroup) findViewById(R.id.trip_activity_message_container);
            messageContainer.removeAllViews();
            int index = 0;

            // Messages are rebuilt from scratch on each update; removeAllViews above stops
            // repeated updates from stacking them.
            for (Message message : trip.getMessages())
            {
                View messageArea = mInflater.inflate(R.layout.message_list_red_s, messageContainer, false);
                TextView title = ((TextView) messageArea.findViewById(R.id.title));
                title.setText(message.getTitle());

                String msg = message.getShortText();
                // A literal "null" in any letter case counts as no text.
                if (TextUtils.isEmpty(msg) || "null".equalsIgnoreCase(msg)) msg = "";

                String minfo = message.getInfoMessage();
                if (TextUtils.isEmpty(minfo) || "null".equalsIgnoreCase(minfo))
                {
                    msg += "";
                }
                else
                {
                    // An info message goes after a blank line: short text "Delay" with info
                    // "Works" gives "Delay\n\nWorks", and with info only the text starts with the
                    // two line breaks.
                    msg += "\n" + "\n" + minfo;
                }

                final TextView messageTextView = (TextView) messageArea.findViewById(R.id.text);
                messageTextView.setText(msg);
                View.OnClickListener expand = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // isShown also needs every ancestor to be visible; the title container's
                        // selected state flips together with the text.
                        messageTextView.setVisibility(messageTextView.isShown() ? View.GONE : View.VISIBLE);
                        v.setSelected(!v.isSelected());
                    }

                };
                messageArea.findViewById(R.id.title_container).setOnClickListener(expand);
                messageContainer.addView(messageArea, index++);
            }

            // Stops and polylines are copied into mTrip so that a map opened later shows the
            // fetched trip, while mTrip keeps its own direction and route.
            mTrip.setStops(trip.getStops());
            mTrip.setPolyLines(trip.getPolyLines());
            mStopList.clear();
            mStopList.addAll(trip.getStops());
            // A blank StopExtra is appended after the real stops as one extra last row.
            mStopList.add(new StopExtra());

            mAdapter.notifyDataSetChanged();

            listView.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    // Half a second after the refresh, the list scrolls so that row
                    // mTrip.getStart() sits at the top.
                    int start = mTrip.getStart();
                    listView.smoothScrollToPositionFromTop(start, 0);

                }
            }, 500);
        }
        else
        {
            // A null trip means nothing to show, so the activity closes and shows a toast saying
            // there are no departures.
            finish();
            Toast.makeText(TripActivity.this, getString(R.string.no_departures), Toast.LENGTH_LONG).show();
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Static, with only a weak reference to the activity, so a running request does not keep a
     * closed activity alive; each callback skips its work if the activity has been collected.
     */
    private static class TripExtraTask extends AsyncTask<String, Void, TripExtra>
    {
        final WeakReference<TripActivity> tripActivityWeakReference;
        final HttpHelper httpHelper;

        TripExtraTask(TripActivity activity)
        {
            super();
            tripActivityWeakReference = new WeakReference<TripActivity>(activity);
            httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/routedepartures");
        }

        @Override
        protected TripExtra doInBackground(String... params)
        {

            Map<String, String> parameter = new HashMap<String, String>();
            // Parameters arrive by position: route id, course key, hid.
            parameter.put("routeId", params[0]);
            parameter.put("courseKey", params[1]);
            parameter.put("hid", params[2]);

            String result = httpHelper.doGet(parameter);
            // A null HTTP result becomes a null TripExtra, which onPostExecute treats as no
            // departures.
            if (result != null)
            {
                return JsonHelper.readTripExtra(result);
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            if (tripActivityWeakReference.get() != null)
            {
                tripActivityWeakReference.get().mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(TripExtra tripExtra)
        {
            TripActivity activity = tripActivityWeakReference.get();
            if (activity != null)
            {
                if (tripExtra != null)
                {
                    activity.setDepartureContainer(tripExtra.getDepartures());
                    activity.update(tripExtra.getTrip());
                }
                else
                {
                    // On failure the progress bar is hidden here, because update, which normally
                    // hides it, is never reached.
                    activity.mProgressBar.setVisibility(View.GONE);
                    activity.finish();
                    Toast.makeText(activity, activity.getString(R.string.no_departures), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Fetches one trip by departure trip id. Unlike TripExtraTask it always hands its result to
     * update, which treats null by finishing the activity.
     */
    private static class TripTask extends AsyncTask<String, String, Trip>
    {
        final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/trip");
        final WeakReference<TripActivity> tripActivityWeakReference;

        TripTask(TripActivity activity)
        {
            super();
            tripActivityWeakReference = new WeakReference<TripActivity>(activity);
        }

        @Override
        protected Trip doInBackground(String... params)
        {
            String tripId = params[0];

            Map<String, String> parameter = new HashMap<String, String>();
            parameter.put("departureTripId", tripId);

            String result = httpHelper.doGet(parameter);
            if (result != null)
            {
                return JsonHelper.readTrip(result);
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            if (tripActivityWeakReference.get() != null)
            {
                tripActivityWeakReference.get().mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Trip trip)
        {
            if (tripActivityWeakReference.get() != null)
            {
                // Each tap on a departure starts its own TripTask, and update applies each result
                // as it arrives.
                tripActivityWeakReference.get().update(trip);
            }
        }

    }
}
