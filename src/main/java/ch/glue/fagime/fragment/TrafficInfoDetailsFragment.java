/*
 * Shows the details of a traffic info entry: a title, a row of buttons for the disrupted routes,
 * and a grid of push subscription buttons for every route. The routes and messages are passed as
 * arguments through newInstance, read in onCreate and turned into views in onCreateView. Tapping a
 * disrupted route button toggles selectedRoute, which is shared by the button listeners and
 * selectDisruptedRoute, and shows the text of every message that route references. Tapping a push
 * button sends the whole desired topic set asynchronously to cloud messaging behind a progress
 * dialog, then stores the topics that succeeded and redraws that button from the stored state.
 */
package ch.glue.fagime.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import ch.glue.fagime.R;
import ch.glue.fagime.fcm.AsyncCallback;
import ch.glue.fagime.fcm.CloudMessaging;
import ch.glue.fagime.fcm.CloudMessagingHelper;
import ch.glue.fagime.fcm.TopicSubscriptionResult;
import ch.glue.fagime.model.TrafficInfoMessage;
import ch.glue.fagime.model.TrafficInfoRoute;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.view.BorderedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment itself is the click listener only for the push subscription buttons; disrupted
 * route buttons get their own anonymous listener.
 */
public class TrafficInfoDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = TrafficInfoDetailsFragment.class.getSimpleName();

    private static final Interpolator sharedInterpolator = new DecelerateInterpolator();

    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same key for a value to
     * survive the round trip.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_ROUTES = "routes";
    private static final String ARG_MESSAGES = "messages";

    // Properties initialized in onCreate() from the arguments set in newInstance()
    private String title;
    /**
     * Every route gets a push button, but only routes with at least one message reference get a
     * disrupted route button; never null after onCreate.
     */
    private ArrayList<TrafficInfoRoute> routes;
    /**
     * Keyed by the reference ids returned by TrafficInfoRoute.getMessageReferences(); ids with no
     * entry here are skipped when building the message text.
     */
    private HashMap<String, TrafficInfoMessage> messages;

    // Properties set while the fragment is in use
    private ProgressDialog progressDialog;
    /**
     * Null means no route is selected; it is compared with equals on each click, so tapping the
     * selected route again deselects it.
     */
    private TrafficInfoRoute selectedRoute;

    // Properties initialized in onCreateView()
    private ViewGroup disruptedRoutesButtonContainer;
    private HorizontalScrollView disruptedRoutesScrollView;
    private ViewGroup disruptionMessageContainer;
    private TextView messageTextView;
    /**
     * Read in onCreateView before createPushSubscriptionButtons runs, because that method pads the
     * first grid row using it.
     */
    private int gridLayoutColumnCount;

    /**
     * Any argument may be null; onCreate replaces null routes or messages with empty collections,
     * and a null title just leaves the title view empty.
     */
    public static TrafficInfoDetailsFragment newInstance(@Nullable String title, @Nullable ArrayList<TrafficInfoRoute> routes, @Nullable HashMap<String, TrafficInfoMessage> messages) {
        TrafficInfoDetailsFragment instance = new TrafficInfoDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putParcelableArrayList(ARG_ROUTES, routes);
        arguments.putSerializable(ARG_MESSAGES, messages);
        instance.setArguments(arguments);

        return instance;
    }


    /**
     * Defaults for the case where the fragment is created without arguments, e.g. by the framework
     * or without newInstance.
     */
    public TrafficInfoDetailsFragment() {
        // Initialize fields
        this.routes = new ArrayList<>(0);
        this.messages = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize fields with arguments passed to Bundle in newInstance()
        Bundle arguments = getArguments();
        // Without arguments the constructor defaults stay; with arguments, missing entries come
        // back as null and are caught by the checks below.
        if (arguments != null) {
            title = arguments.getString(ARG_TITLE);
            routes = arguments.getParcelableArrayList(ARG_ROUTES);
            // Unchecked cast of the map stored with putSerializable in newInstance.
            messages = (HashMap<String, TrafficInfoMessage>) arguments.getSerializable(ARG_MESSAGES);
        }

        // Do sanity check of fields
        if (routes == null) {
            routes = new ArrayList<>(0);
        }
        if (messages == null) {
            messages = new HashMap<>(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_traffic_info_details, containerView, false);

        // Set text of title text view
        TextView titleTextView = view.findViewById(R.id.traffic_info_details_title);
        titleTextView.setText(this.title);

        // Get root container of disrupted routes views
        View disruptedRoutesRootContainer = view.findViewById(R.id.traffic_info_details_disrupted_routes_root);

        // Get views in disrupted routes root container
        this.disruptedRoutesScrollView = view.findViewById(R.id.traffic_info_details_disrupted_routes_scroll_view);
        this.disruptedRoutesButtonContainer = view.findViewById(R.id.traffic_info_details_disrupted_routes_button_container);
        // Shown by selectDisruptedRoute when a disrupted route is selected and hidden again on
        // deselect.
        this.disruptionMessageContainer = view.findViewById(R.id.foobar);
        this.messageTextView = view.findViewById(R.id.traffic_info_details_disruption_messages);

        // Get grid layout containing push subscription buttons
        GridLayout gridLayout = view.findViewById(R.id.traffic_info_details_subscriptions_container);
        // Must be read before createPushSubscriptionButtons, which relies on the field for its
        // padding buttons.
        gridLayoutColumnCount = gridLayout.getColumnCount();

        // Inflate disrupted route buttons with routes passed into fragment
        if (!createDisruptedRouteButtons(inflater, disruptedRoutesButtonContainer)) {
            // No route has message references, so the whole disrupted routes section is hidden.
            disruptedRoutesRootContainer.setVisibility(View.GONE);
        }

        // Inflate push subscription buttons for all routes passed into fragment
        createPushSubscriptionButtons(inflater, view, gridLayout);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();
        // The dialog is only dismissed while the activity still exists; otherwise both the dialog
        // and the reference are left as they are.
        if (this.progressDialog != null && this.progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            // Avoid crashes if activity context has been destroyed
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Adds one button per route with message references, in list order, and stores the route as
     * the button's tag for the click listener and for the highlight loop in selectDisruptedRoute;
     * returns whether any button was added.
     */
    private boolean createDisruptedRouteButtons(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parentView) {
        boolean atLeastOneRouteAdded = false;
        for (int routeNo = 0; routeNo < routes.size(); routeNo++) {
            TrafficInfoRoute route = routes.get(routeNo);
            List<String> messageRefs = route.getMessageReferences();

            // Only routes with message references are disrupted
            if (!messageRefs.isEmpty()) {
                // Inflate route
                View trafficInfoRouteView = layoutInflater.inflate(R.layout.list_traffic_info_details_route, parentView, false);

                // Set click listener
                trafficInfoRouteView.setTag(route);
                trafficInfoRouteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrafficInfoRoute clickedRoute = (TrafficInfoRoute) v.getTag();
                        TrafficInfoRoute newSelectedRoute;
                        // Clicking the selected route passes null, which selectDisruptedRoute
                        // treats as a deselect.
                        if (clickedRoute.equals(selectedRoute)) {
                            // Unselect already selected line
                            newSelectedRoute = null;
                        } else {
                            newSelectedRoute = clickedRoute;
                        }
                        selectDisruptedRoute(newSelectedRoute);
                    }
                });


                // The line label keeps its colours from the route; the selected state is shown
                // later through the background of the whole button view instead.
                BorderedTextView lineCodeView = trafficInfoRouteView.findViewById(R.id.traffic_info_details_route_text_view);

                lineCodeView.setText(route.getName());

                lineCodeView.setBorderColor(route.getBorderColor());
                lineCodeView.setBackgroundColor(route.getBackgroundColor());
                lineCodeView.setTextColor(route.getForegroundColor());

                // Initially all filter line buttons are selected
                lineCodeView.setSelected(true);

                parentView.addView(trafficInfoRouteView);
                atLeastOneRouteAdded = true;
            }
        }
        return atLeastOneRouteAdded;
    }

    /**
     * Builds one styled text from every message the route references, joined by blank lines, and
     * shows it; a null route, or one without references, counts as a deselect and hides the
     * message area.
     */
    private void selectDisruptedRoute(@Nullable TrafficInfoRoute disruptedRoute) {
        boolean disruptedRouteDeselected = false;
        if (disruptedRoute != null) {
            // A disrupted route was selected
            List<String> messageRefs = disruptedRoute.getMessageReferences();
            if (!messageRefs.isEmpty()) {
                // Go into this block if selected route is indeed disrupted, i.e. has message refs
                SpannableStringBuilder disruptionMessage = new SpannableStringBuilder();
                for (String refId : messageRefs) {
                    // A reference with no matching message is skipped without adding a separator.
                    TrafficInfoMessage message = messages.get(refId);
                    if (message != null) {
                        // The length before this message's separator is kept so that a message
                        // with no visible parts can be rolled back completely. Example: the
                        // builder holds "A" (length 1), "\n\n" is appended (length 3), and if
                        // title, text and info are all empty, delete(1, 3) restores "A".
                        int separatorStart = disruptionMessage.length();
                        if (separatorStart > 0) {
                            disruptionMessage.append("\n\n");
                        }
                        String title = message.getTitle();
                        boolean titleNonEmpty = !TextUtils.isEmpty(title);
                        if (titleNonEmpty) {
                            SpannableString boldTitle = new SpannableString(title);
                            // Both spans cover exactly the title and are exclusive at both ends,
                            // so the text appended after it is neither bold nor forced black.
                            boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            boldTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            disruptionMessage.append(boldTitle);
                        }
                        String text = message.getLongText();
                        // The long text is preferred; the short text is used only when the long
                        // one is null or empty.
                        if (TextUtils.isEmpty(text)) {
                            // Text not set, use short text instead
                            text = message.getShortText();
                        }
                        boolean textNonEmpty = !TextUtils.isEmpty(text);
                        if (textNonEmpty) {
                            if (titleNonEmpty) {
                                disruptionMessage.append("\n\n");
                            }
                            disruptionMessage.append(text);
                        }
                        String infoMessage = message.getInfoMessage();
                        boolean infoMessageNonEmpty = !TextUtils.isEmpty(infoMessage);
                        if (infoMessageNonEmpty) {
                            // Separators go only between parts that are present. Example: empty
                            // title and text with info "X" appends just "X"; title "T" with info
                            // "X" gives "T\n\nX".
                            if (titleNonEmpty || textNonEmpty) {
                                disruptionMessage.append("\n\n");
                            }
                            disruptionMessage.append(infoMessage);
                        }
                        if (!titleNonEmpty && !textNonEmpty && !infoMessageNonEmpty) {
                            // Removes the separator added above for this message, so no stray
                            // blank lines remain.
                            disruptionMessage.delete(separatorStart, disruptionMessage.length());
                        }
                    }
                }

                this.disruptedRoutesScrollView.setBackgroundResource(R.drawable.traffic_info_details_route_scroll_view_bg);
                // If every referenced message is missing or empty, the text is empty but the
                // container is still shown.
                this.messageTextView.setText(disruptionMessage);

                this.disruptionMessageContainer.setVisibility(View.VISIBLE);
            } else {
                disruptedRouteDeselected = true;
            }
        } else {
            disruptedRouteDeselected = true;
        }

        if (disruptedRouteDeselected) {
            // Selected route is not disrupted, treat it as deselect
            disruptedRoute = null;
            this.disruptedRoutesScrollView.setBackgroundResource(0);
            this.disruptionMessageContainer.setVisibility(View.GONE);
        }

        // Make sure see-through background of only selected route is highlighted
        for (int i = 0; i < disruptedRoutesButtonContainer.getChildCount(); i++) {
            View routeButtonView = disruptedRoutesButtonContainer.getChildAt(i);
            boolean isSelected = ((TrafficInfoRoute)routeButtonView.getTag()).equals(disruptedRoute);
            routeButtonView.setBackgroundResource(isSelected ? R.drawable.traffic_info_details_route_selected_bg : R.drawable.traffic_info_details_route_unselected_bg);
        }

        // Stored last so the next click can compare against the route now shown.
        this.selectedRoute = disruptedRoute;
    }

    /**
     * Adds one subscription button per route in routes, disrupted or not, in list order; nothing
     * is added if the activity is gone or the installation is not registered.
     */
    private void createPushSubscriptionButtons(@NonNull LayoutInflater layoutInflater, @NonNull View headerView, @NonNull GridLayout gridLayout) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.d(TAG, "Activity being finished or already finished, cannot inflate push subscription buttons");
            return;
        }

        // When not registered, the subscription title is replaced with a notice and the grid stays
        // empty.
        if (!CloudMessagingHelper.isInstallationRegistered(activity)) {
            Logger.e(TAG, "Not registered with cloud backend, cannot inflate push subscription buttons");
            TextView subscriptionTitleTextView = headerView.findViewById(R.id.traffic_info_details_subscription_title);
            subscriptionTitleTextView.setText(R.string.traffic_info_details_no_push_service);
            return;
        }

        // Create push button for enabling push for route
        final int publicTransportLineCount = routes.size();
        for (int i = 0; i < publicTransportLineCount; i++) {
            TrafficInfoRoute route = routes.get(i);

            View pushButtonView = layoutInflater.inflate(R.layout.list_traffic_info_details_subscription_button, gridLayout, false);

            // Only use background color for push button, ignore foreground color
            int trafficInfoLineBackgroundColor = route.getBackgroundColor();
            // Only the frame background uses the route colour; a colour within tolerance 15 of
            // white is swapped for the grey below.
            if (GraphicsHelper.areSimilarColors(trafficInfoLineBackgroundColor, Color.WHITE, 15)) {
                // Almost white, choose really light grey instead
                trafficInfoLineBackgroundColor = 0xfff0f0f0;
            }

            View pushButtonFrameView = pushButtonView.findViewById(R.id.traffic_info_details_subscription_button_frame);
            pushButtonFrameView.setBackgroundColor(trafficInfoLineBackgroundColor);

            TextView pushButtonTextView = pushButtonFrameView.findViewById(R.id.traffic_info_details_subscription_button_text);
            pushButtonTextView.setText(route.getName());

            // Initial appearance comes from the locally stored subscription state, not from the
            // server.
            updatePushSubscriptionButtonAppearance(pushButtonTextView, CloudMessagingHelper.isSubscribedToRoute(activity, route));

            // onClick reads the route back from this tag, so the listener must be set on the text
            // view that carries it.
            pushButtonTextView.setTag(route);
            pushButtonTextView.setOnClickListener(this);

            // Place button in grid layout
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1.0f), GridLayout.spec(GridLayout.UNDEFINED, 1.0f));
            layoutParams.topMargin = GraphicsHelper.toPxRounded(activity, 10.0f);
            gridLayout.addView(pushButtonView, layoutParams);
        }

        // Add invisible buttons so that at least one full row of columns is filled
        int missingButtonCount;
        // Example: with 3 columns and 1 route, 2 invisible buttons are added; with 5 routes, none
        // are added and the second row stays partly filled.
        if (publicTransportLineCount < gridLayoutColumnCount) {
            missingButtonCount = gridLayoutColumnCount - publicTransportLineCount;
        } else {
            missingButtonCount = 0;
        }
        for (int i = 0; i < missingButtonCount; i++) {
            View emptyButtonView = layoutInflater.inflate(R.layout.list_traffic_info_details_subscription_button, gridLayout, false);
            // INVISIBLE rather than GONE, so the placeholders still take space and the real
            // buttons are sized as if the row were full.
            emptyButtonView.setVisibility(View.INVISIBLE);
            // Place button in grid layout
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1.0f), GridLayout.spec(GridLayout.UNDEFINED, 1.0f));
            layoutParams.topMargin = GraphicsHelper.toPxRounded(activity, 10.0f);
            gridLayout.addView(emptyButtonView, layoutParams);
        }
    }

    /**
     * Subscribed buttons get white text with the shadow cleared (radius and colour 0) and the
     * enabled background; unsubscribed ones get black text with a 1 dp downward semi-transparent
     * black shadow and the disabled background.
     */
    private void updatePushSubscriptionButtonAppearance(@NonNull TextView pushButtonTextView, boolean subscribedToRoute) {
        Context context = pushButtonTextView.getContext();
        if (context == null) {
            return;
        }

        if (subscribedToRoute) {
            pushButtonTextView.setTextColor(Color.WHITE);
            pushButtonTextView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            pushButtonTextView.setBackgroundResource(R.drawable.traffic_info_details_push_enabled_bg);
        } else {
            pushButtonTextView.setTextColor(Color.BLACK);
            pushButtonTextView.setShadowLayer(GraphicsHelper.toPxRounded(context, 1.0f), 0.0f, GraphicsHelper.toPxRounded(context, 1.0f), 0xa0000000);
            pushButtonTextView.setBackgroundResource(R.drawable.traffic_info_details_push_disabled_bg);
        }
    }

    @Override
    public void onClick(View clickedView) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.d(TAG, "Activity being finished or already finished, aborting processing click on push (un)subscribe button");
            return;
        }

        final TrafficInfoRoute route = (TrafficInfoRoute)clickedView.getTag();
        // A null stored set is treated as no subscribed topics.
        Set<String> subscribedTopics = CloudMessagingHelper.getSubscribedTopics(activity);
        if (subscribedTopics == null) {
            subscribedTopics = new HashSet<>(0);
        }

        final String topicName = CloudMessagingHelper.getTopicNameForRoute(route);

        // The direction comes from the stored state: a subscribed route has its topic removed, any
        // other route has it added.
        boolean doSubscribe = !CloudMessagingHelper.isSubscribedToRoute(activity, route);
        if (doSubscribe) {
            subscribedTopics.add(topicName);
        } else {
            subscribedTopics.remove(topicName);
        }

        // Show progress while the FCM request runs asynchronously
        showProgressDialog(activity, doSubscribe);

        // A monotonic clock value is passed as the request start time, which the callback receives
        // back.
        long currentTimeMillis = SystemClock.elapsedRealtime();
        CloudMessaging.getInstance(activity).updateTopicSubscriptionsAsync(currentTimeMillis, subscribedTopics, new AsyncCallback<TopicSubscriptionResult>() {
            @Override
            public void onSuccess(long requestStartTimeMillis, TopicSubscriptionResult result) {
                Activity activity = getActivity();
                // The activity is fetched again because the callback can arrive after the
                // fragment's activity has finished.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    // Activity is gone, nothing to update
                    return;
                }
                hideProgressDialog();

                Set<String> successfullySubscribedTopicNames = result.getSuccessfulTopics();
                Set<String> failedSubscribedTopicNames = result.getFailedTopics();

                Logger.d(TAG, "Succeeded to (re)subscribe to topic(s): " + ((successfullySubscribedTopicNames.isEmpty()) ? "<none>" : successfullySubscribedTopicNames));
                Logger.d(TAG, "Failed to (re)subscribe to topic(s): " + ((failedSubscribedTopicNames.isEmpty()) ? "<none>" : failedSubscribedTopicNames));

                // The stored set becomes exactly the topics that succeeded, so a topic that failed
                // counts as not subscribed from now on.
                CloudMessagingHelper.setSubscribedTopics(activity, successfullySubscribedTopicNames);

                String dialogMessage = null;
                int failedTopicCount = failedSubscribedTopicNames.size();
                // Example: failed = {topicName} gives the specific subscribe or unsubscribe
                // message; failed = {other} or {topicName, other} gives the generic update error;
                // an empty failed set shows no dialog.
                if (failedTopicCount == 1 && failedSubscribedTopicNames.contains(topicName)) {
                    // Only failed to subscribe or unsubscribe the single topic we tried
                    dialogMessage = getString(doSubscribe ? R.string.fcm_topic_could_not_be_subscribed : R.string.fcm_topic_could_not_be_unsubscribed);
                } else if (failedTopicCount > 0) {
                    // Failed to subscribe or unsubscribe to other topics
                    dialogMessage = getString(R.string.fcm_topic_subscription_update_error);
                }
                if (dialogMessage != null) {
                    String title = getString(R.string.error);
                    Dialogs.dialogForTitleMessage(title, dialogMessage, activity).show();
                }

                // We need to refresh the status in case subscribing to the chosen topic failed, so that the button appear in correct state
                boolean subscribedToRoute = CloudMessagingHelper.isSubscribedToRoute(activity, route);
                // The cast holds because only the push button text views register this fragment as
                // their click listener.
                updatePushSubscriptionButtonAppearance((TextView)clickedView, subscribedToRoute);
            }

            @Override
            public void onError(long requestStartTimeMillis, Throwable error) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    // Activity is gone, nothing to update
                    return;
                }
                // No stored topics are changed on error, so the button is redrawn from whatever
                // state CloudMessagingHelper still reports.
                hideProgressDialog();

                Logger.e(TAG, "Failed to update topic subscriptions", error);
                String dialogTitle = getString(R.string.error);
                String dialogMessage = getString(R.string.fcm_topic_subscription_update_error);
                Dialogs.dialogForTitleMessage(dialogTitle, dialogMessage, activity).show();

                // We need to refresh the status in case subscribing to the chosen topic failed, so that the button appear in correct state
                boolean subscribedToRoute = CloudMessagingHelper.isSubscribedToRoute(activity, route);
                updatePushSubscriptionButtonAppearance((TextView)clickedView, subscribedToRoute);
            }
        });
    }

    private void scaleView(View view, long waitMillis, float startScale, float endScale) {
        // Animate the vertical size of a view
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, startScale, endScale, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setInterpolator(sharedInterpolator);
        anim.setFillAfter(true);
        anim.setStartOffset(waitMillis);
        anim.setDuration(1000L);
        view.startAnimation(anim);
    }

    private void shiftView(View view, long waitMillis, float yFromValue, float yToValue) {
        // Animate the vertical position of a view
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, yFromValue, Animation.ABSOLUTE, yToValue);
        anim.setInterpolator(sharedInterpolator);
        anim.setFillAfter(true);
        anim.setStartOffset(waitMillis);
        anim.setDuration(1000L);
        view.startAnimation(anim);
    }

    /**
     * Hides any earlier dialog first so only one is referenced; the dialog is indeterminate and
     * not cancelable, so it stays until hideProgressDialog or onStop dismisses it.
     */
    private void showProgressDialog(@NonNull Context context, boolean subscribing) {
        hideProgressDialog();

        String title = getString(subscribing ? R.string.fcm_topic_subscribing_title : R.string.fcm_topic_unsubscribing_title);
        String message = getString(subscribing ? R.string.fcm_topic_subscribing_message : R.string.fcm_topic_unsubscribing_message);
        this.progressDialog = ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * Same guard as in onStop: the dialog is dismissed and cleared only while the activity still
     * exists.
     */
    private void hideProgressDialog() {
        Activity activity = getActivity();
        if (this.progressDialog != null && this.progressDialog.isShowing() && activity != null && !activity.isDestroyed()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

}
