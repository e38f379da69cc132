/*
 * Shows one course of a route: the route badge and vehicle icon, origin and direction, and the
 * list of its stations, all read back from the arguments bundle that newInstance fills. Tapping a
 * station starts TripActivity with that station's hid, the course key and a Trip that holds the
 * route and direction. A toggle button subscribes or unsubscribes the route's push topic. It sends
 * the whole desired topic set asynchronously and shows a progress dialog meanwhile, then stores
 * the topics the result reports as successful and sets the button from them. The progressDialog
 * field is shared by the click handler, its callbacks and onStop.
 */
package ch.glue.fagime.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.adapter.CourseAdapter;
import ch.glue.fagime.fcm.AsyncCallback;
import ch.glue.fagime.fcm.CloudMessaging;
import ch.glue.fagime.fcm.CloudMessagingHelper;
import ch.glue.fagime.fcm.TopicSubscriptionResult;
import ch.glue.fagime.model.Course;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.view.BorderedTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CourseFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = CourseFragment.class.getSimpleName();

    /**
     * At most one dialog is tracked at a time; it is set to null only after a dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Both values go into the arguments under "route" and "course", and onCreateView and
     * onItemClick read them back. Either may be null, and the views that depend on it are then
     * left as inflated.
     */
    public static CourseFragment newInstance(Route route, Course course) {
        CourseFragment f = new CourseFragment();

        Bundle args = new Bundle();
        args.putParcelable("route", route);
        args.putParcelable("course", course);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_fragment, container, false);

        Bundle args = getArguments();
        Route route = null;
        Course course = null;
        if (args != null) {
            route = args.getParcelable("route");
            course = args.getParcelable("course");
        }
        if (route != null) {
            BorderedTextView routeView  = view.findViewById(R.id.route);
            routeView.setText(route.getName());
            routeView.setTextColor(route.getFColor());
            routeView.setBackgroundColor(route.getBColor());
            routeView.setBorderColor(route.getBorderColor());

            ImageView vehicle = view.findViewById(R.id.vehicle);
            int resID = Vehicle.drawable(route.getVehicleId());
            vehicle.setImageResource(resID);
        }
        if (course != null) {
            TextView origin = view.findViewById(R.id.origin);
            origin.setText(course.getOrigin());

            TextView direction = view.findViewById(R.id.direction);
            direction.setText(getString(R.string.course_nach));
            direction.append(" ");
            direction.append(course.getDirection());
        }

        final Activity activity = getActivity();
        // An empty list keeps the adapter valid when no course was passed.
        List<Station> stations = new ArrayList<>(0);
        if (course != null) {
            stations = course.getStations();
        }
        ListView listView = view.findViewById(R.id.listView);
        // Without an activity no adapter is set, so the list stays empty, although the item click
        // listener is still attached.
        if (activity != null) {
            listView.setAdapter(new CourseAdapter(activity, R.layout.course_list, stations));
        }
        listView.setOnItemClickListener(this);

        // Copied to a final local so the anonymous click listener can capture it.
        final Route selectedRoute = route;
        final ImageButton pushBtn = view.findViewById(R.id.push_btn);

        // The toggle is hidden when there is no activity or no registered installation, because
        // both the subscription check and the update call need the activity.
        if (activity == null || !CloudMessagingHelper.isInstallationRegistered(activity)) {
            Logger.d(TAG, "No activity or no installation ID, subscribe/unsubscribe not possible");
            pushBtn.setVisibility(View.GONE);
        } else {
            // The initial button state reflects the stored subscription for this route.
            pushBtn.setSelected(CloudMessagingHelper.isSubscribedToRoute(activity, route));
            pushBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectedRoute != null) {
                        Set<String> topics = CloudMessagingHelper.getSubscribedTopics(activity);
                        // A null stored set is treated as no subscriptions, so the request then
                        // holds at most this route's topic.
                        if (topics == null) {
                            topics = new HashSet<>(0);
                        }
                        String topic = CloudMessagingHelper.getTopicNameForRoute(selectedRoute);
                        // The request asks for the opposite of the stored state. For example, if
                        // the route is stored as subscribed, nowSubscribed is false and the topic
                        // is removed from the set that is sent.
                        final boolean wasSubscribed = CloudMessagingHelper.isSubscribedToRoute(activity, selectedRoute);
                        final boolean nowSubscribed = !wasSubscribed;
                        if (nowSubscribed) {
                            topics.add(topic);
                        } else {
                            topics.remove(topic);
                        }
                        showProgressDialog(activity, nowSubscribed);
                        // The full desired topic set is sent, not just the one change, and the
                        // elapsed-realtime value is passed as the request id.
                        CloudMessaging.getInstance(activity).updateTopicSubscriptionsAsync(SystemClock.elapsedRealtime(), topics, new AsyncCallback<TopicSubscriptionResult>() {
                            @Override
                            public void onSuccess(long requestId, TopicSubscriptionResult result) {
                                hideProgressDialog();

                                final Set<String> successfulTopics = result.getSuccessfulTopics();
                                Set<String> failedTopics = result.getFailedTopics();

                                Logger.d(TAG, "Succeeded to (re)subscribe to topic(s): " + (successfulTopics.isEmpty() ? "<none>" : successfulTopics));
                                Logger.d(TAG, "Failed to (re)subscribe to topic(s): " + (failedTopics.isEmpty() ? "<none>" : failedTopics));

                                // Only the topics reported as successful are passed on for
                                // storage; failed ones are left out of that set.
                                CloudMessagingHelper.setSubscribedTopics(activity, successfulTopics);

                                String message = null;
                                // A single failure on this route's own topic gets a specific
                                // subscribe or unsubscribe message. Any other failure gets the
                                // general update error, for example two failed topics, or one
                                // failed topic that belongs to another route.
                                int failedCount = failedTopics.size();
                                if (failedCount == 1 && failedTopics.contains(topic)) {
                                    message = getString(nowSubscribed ? R.string.fcm_topic_could_not_be_subscribed : R.string.fcm_topic_could_not_be_unsubscribed);
                                } else if (failedCount > 0) {
                                    message = getString(R.string.fcm_topic_subscription_update_error);
                                }
                                if (message != null) {
                                    Dialogs.dialogForTitleMessage(getString(R.string.error), message, activity).show();
                                }

                                // The button follows the result rather than the request. If
                                // subscribing failed, the topic is not among the successful ones
                                // and the button ends up unselected.
                                pushBtn.setSelected(successfulTopics.contains(topic));
                            }

                            @Override
                            public void onError(long requestId, Throwable throwable) {
                                hideProgressDialog();
                                Logger.e(TAG, "Failed to update topic subscriptions", throwable);
                                Dialogs.dialogForTitleMessage(getString(R.string.error), getString(R.string.fcm_topic_subscription_update_error), activity).show();
                                // Nothing is stored on error, so the button returns to the
                                // previously stored state.
                                pushBtn.setSelected(CloudMessagingHelper.isSubscribedToRoute(activity, selectedRoute));
                            }
                        });
                    } else {
                        Logger.d(TAG, "No route, subscribe/unsubscribe not possible");
                    }
                }
            });
        }

        return view;
    }

    /**
     * Any earlier dialog is dismissed first so that two never stack. The new one is indeterminate
     * and not cancelable, so it stays until a callback or onStop hides it.
     */
    private void showProgressDialog(@NonNull Context context, boolean subscribing) {
        hideProgressDialog();

        progressDialog = ProgressDialog.show(context, getString(subscribing ? R.string.fcm_topic_subscribing_title : R.string.fcm_topic_unsubscribing_title),
                getString(subscribing ? R.string.fcm_topic_subscribing_message : R.string.fcm_topic_unsubscribing_message), true, false);
    }

    /**
     * Dismisses only while the dialog is showing and the activity is still alive; otherwise the
     * field is left unchanged.
     */
    private void hideProgressDialog() {
        Activity activity = getActivity();
        if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();
        if (progressDialog != null && progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View clickedView, int position, long arg3) {
        Station station = (Station) listView.getItemAtPosition(position);
        final Bundle args = getArguments();
        Route route = null;
        Course course = null;
        if (args != null) {
            route = args.getParcelable("route");
            course = args.getParcelable("course");
        }
        Trip trip = new Trip();
        trip.setRoute(route);
        if (course != null) {
            trip.setDirection(course.getDirection());
        }

        Bundle bundle = new Bundle();
        bundle.putString("hid", station.getHid());
        bundle.putString("courseKey", course != null ? course.getKey() : "");
        bundle.putParcelable("trip", trip);

        Intent intent = new Intent(getActivity(), TripActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
