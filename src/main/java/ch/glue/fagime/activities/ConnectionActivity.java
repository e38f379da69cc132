/*
 * Shows one routing result as a vertical timeline: message panels at the top, one row per segment
 * that is not a change stop, a closing arrival row, and an attribute legend. onCreate reads the
 * result from the intent, builds every view through updateContentView and registers
 * mUpdatePositionRunnable in runnableList. onResume posts every runnable in that list and onPause
 * removes them, and each runnable reposts itself every second to move a position marker along the
 * timeline. Tapping a non-walk segment expands its sub-stops and adds a per-segment
 * DotOnRoutePositionRunnable to the same list. The shared mapFragment is shown or removed on
 * demand, and the map button's top margin follows scrolling.
 */
package ch.glue.fagime.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.TicketSelectionActivity;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.fragment.MapFragment;
import ch.glue.fagime.model.Attribute;
import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Segment;
import ch.glue.fagime.model.SubSegment;
import ch.glue.fagime.model.Vehicle;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.util.AnimationHelper;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.LineHeight;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.view.VerticalLineView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionActivity extends BaseActivity {

    private static final String TAG = "ConnectionActivity";
    /**
     * Gap in dp between the bottom of the message container and the map button;
     * updateMapButtonLocation converts it to pixels.
     */
    private static final int MAP_BUTTON_OFFSET = 5;

    /**
     * Fade time in milliseconds for the buy button, also reused as the delay before fading it back
     * in and before scrolling to the first active sub-stop.
     */
    private static final long BUY_BUTTON_FADE_DURATION = 400;
    /**
     * Set once in onCreate from the "rr" extra; every other method reads it without a null check.
     */
    private RoutingResult rr;

    private final Handler mHandler = new Handler();
    /**
     * Height of the first row's circle, measured on the first updatePosition call that finds a
     * laid-out line.
     */
    private int pCircleHeight;

    /**
     * Height of the first row's line above the circle; 0 means not measured yet, and
     * updatePosition retries on each tick until layout gives a height.
     */
    private int pLineHeight;

    private FragmentManager fm;
    private MapFragment mapFragment;
    private View mCloseView;
    /**
     * Number of currently expanded segments; the position marker is shown again only when a close
     * brings it back to 0.
     */
    private int count;
    private LayoutInflater mInflater;
    /**
     * Maps each shown segment to its row view so updatePosition can add row heights; change-stop
     * segments get no entry.
     */
    private Map<Segment, View> segmentMap;
    private Typeface mTypeface;
    /**
     * Moves the timeline marker and reposts itself every 1000 ms, even after a failure, so the
     * loop stops only when onPause removes it from the handler.
     */
    private Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updatePosition();
            } catch (Exception e) {
                Logger.e(TAG, "Update Position failed!", e);
            }
            mHandler.postDelayed(mUpdatePositionRunnable, 1000);
        }
    };
    /**
     * Runnables that onResume posts and onPause cancels; expand and close listeners add and remove
     * the per-segment dot runnables here so they also pause with the activity.
     */
    private List<Runnable> runnableList;
    private View vPosition;
    private int vPositionHeight;
    private Button buyTicketButton;
    private ViewGroup messageContainer;
    private ImageView mapButton;
    private ScrollView scrollview;

    /**
     * Order matters: views and the map fragment must exist before updateContentView builds rows,
     * and the marker runnable is registered last so onResume can start it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        segmentMap = new HashMap<>();
        runnableList = new ArrayList<>();
        fm = getSupportFragmentManager();
        mInflater = LayoutInflater.from(this);
        // Symbol font used for attribute symbols in the segment rows and in the legend.
        mTypeface = Typeface.createFromAsset(getAssets(), "SBBPictoKubus.ttf");

        vPosition = findViewById(R.id.v_position);
        messageContainer = (ViewGroup)findViewById(R.id.connection_activity_message_container);
        mapButton = (ImageView)findViewById(R.id.connection_activity_map_button);
        scrollview = (ScrollView)findViewById(R.id.connection_activity_scroll_view);
        // The scroll listener and the layout listener both recompute the map button margin, so it
        // follows scrolling and also changes in message height.
        scrollview.getViewTreeObserver().addOnScrollChangedListener(onScrollListener);
        scrollview.getViewTreeObserver().addOnGlobalLayoutListener(onLayoutListener);

        buyTicketButton = (Button)findViewById(R.id.connection_activity_ticket_button);
        // Fails with an exception if the intent carries no extras or no "rr" entry.
        rr = (RoutingResult) getIntent().getExtras().getSerializable("rr");

        SharedPreferences sp = Helper.getPreferences(this);
        boolean tpDisabled = sp.getBoolean("glue.fag.ticketing.disabled", false);

        // Hides the buy button when ticketing is switched off in preferences or no ticket is
        // offered; setAttributeLegend runs the same test to show an explanatory link instead.
        if (tpDisabled || rr.getTickets() == null || rr.getTickets().isEmpty()) {
            buyTicketButton.setVisibility(View.GONE);
        }

        // Created once and reused, so showMap and hideMap add and remove the same instance.
        mapFragment = MapFragment.newInstance(rr);

        // Builds the header "<from> <suffix>": the grey span is set while the text is only the
        // suffix, and the two inserts at index 0 shift it right. For from "Bern" and suffix "to",
        // the result is "Bern to" with bold over 0..4 and grey over 5..7.
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.connection_nach));
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fg_grey_text)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.insert(0, " ");
        builder.insert(0, rr.getFromName());
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, rr.getFromName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView)findViewById(R.id.from)).setText(builder);
        ((TextView)findViewById(R.id.to)).setText(rr.getToName());

        updateContentView(rr);

        runnableList.add(mUpdatePositionRunnable);
    }

    /**
     * Places the map button just below the visible bottom of the message container: its height
     * minus the scroll offset, never below 0, plus the offset. With a 200 px container, a scroll
     * of 150 gives 50 px plus the offset, and a scroll of 300 gives 0 plus the offset.
     */
    private void updateMapButtonLocation () {
        final int messageContainerBottomY = Math.max(messageContainer.getHeight() - scrollview.getScrollY(), 0);
        final int margin = messageContainerBottomY + GraphicsHelper.toPxRounded(this, MAP_BUTTON_OFFSET);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mapButton.getLayoutParams();

        // Only applies a changed margin; setLayoutParams triggers a new layout and fires the
        // global layout listener again, so this check stops repeated relayouts.
        if (margin != mlp.topMargin) {
            mlp.topMargin = margin;
            mapButton.setLayoutParams(mlp);
            mapFragment.setMapButtonTopMargin(margin);
        }
    }

    /**
     * Both listeners are used in onCreate, so these fields must be initialised before it runs,
     * which holds because field initialisers run at construction.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollListener = () -> updateMapButtonLocation();

    private ViewTreeObserver.OnGlobalLayoutListener onLayoutListener = () -> updateMapButtonLocation();

    @Override
    protected void onResume() {
        super.onResume();
        // The first run happens 1500 ms after resuming; each runnable then reposts itself every
        // 1000 ms from its own run method.
        for (Runnable r : runnableList) {
            mHandler.postDelayed(r, 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callbacks breaks each loop, because the runnables only repost from
        // inside run.
        for (Runnable r : runnableList) {
            mHandler.removeCallbacks(r);
        }
    }

    public void goBack(View view) {
        // Sets the inherited backPressed flag before closing the screen.
        backPressed = true;
        finish();
    }

    public void showMap(View view) {
        // Fades the buy button out and puts the shared map fragment into the map container.
        AnimationHelper.fadeOutView(buyTicketButton, BUY_BUTTON_FADE_DURATION, true);
        fm.beginTransaction().replace(R.id.connection_activity_map_container, mapFragment).commit();
    }

    public void hideMap(View view) {
        // Fades the buy button back in only when tickets exist, waiting one fade duration first;
        // the map fragment is removed only if the container holds one.
        if (rr.getTickets() != null && !rr.getTickets().isEmpty()) {
            view.postDelayed(() -> AnimationHelper.fadeInView(buyTicketButton, BUY_BUTTON_FADE_DURATION), BUY_BUTTON_FADE_DURATION);
        }

        Fragment f = fm.findFragmentById(R.id.connection_activity_map_container);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Reached only through the buy button, which onCreate hides when the ticket list is null or
     * empty. With exactly one ticket it goes straight to the option screen with that price and the
     * departure station key; otherwise it passes the whole list and both station keys to the
     * selection screen.
     */
    public void onBuyTicket(View view) {
        Logger.d(TAG, "onBuyTicket");

        if (rr.getTickets().size() == 1) {
            PriceInfo priceInfo = rr.getTickets().get(0);

            Bundle b = new Bundle();
            b.putSerializable("priceinfo", priceInfo);
            b.putString("hid", rr.getFrom().getKey());
            b.putString("stationname", rr.getFromName());
            b.putSerializable("startdate", rr.getVehicleDeparture());

            Intent i = new Intent(this, TicketTypeOptionActivity.class);
            i.putExtras(b);
            startActivity(i);

        } else {
            Bundle b = new Bundle();
            b.putSerializable("priceinfos", rr.getTickets());
            b.putString("fromhid", rr.getFrom().getKey());
            b.putString("tohid", rr.getTo().getKey());
            b.putString("stationname", rr.getFromName());
            b.putString("stationnameend", rr.getToName());
            b.putSerializable("startdate", rr.getVehicleDeparture());

            Intent i = new Intent(this, TicketSelectionActivity.class);
            i.putExtras(b);
            startActivity(i);
        }
    }

    /**
     * Moves the marker along the main timeline. Until the first row's line has a height, layout is
     * not done, so the method returns and tries again on the next tick.
     */
    private void updatePosition() {
        if (pLineHeight == 0) {
            pLineHeight = findViewById(R.id.pLine).getHeight();

            if (pLineHeight == 0) return;

            pCircleHeight = findViewById(R.id.pCircle).getHeight();
            vPositionHeight = vPosition.getHeight();

            vPosition.setVisibility(View.VISIBLE);
        }

        // The baseline centres the marker on the first circle. For example, a 20 px line, a 16 px
        // circle and a 10 px marker give 20 + 8 - 5 = 23 px.
        float top = (float)pLineHeight + ((float)pCircleHeight / 2f) - ((float)vPositionHeight / 2f);
        Date now = new Date();

        // Before the real departure the marker stays at the first circle. After it, the heights of
        // rows already arrived are added, and the first segment not yet arrived becomes the active
        // one.
        if (now.after(rr.getRealDeparture())) {
            Segment segmentActivePosition = null;

            for (Segment s : rr.getSegments()) {
                if (now.before(s.getRealArrival())) {
                    segmentActivePosition = s;
                    break;
                }

                // Segments without a row (change stops) add 0 here.
                top += getViewHeightFromMap(s);
            }

            // When every segment has arrived, the marker rests at the sum of all row heights, at
            // the end of the timeline.
            if (segmentActivePosition == null) {
                ViewHelper.setY(vPosition, top);
                return;
            }

            Date realArrival = segmentActivePosition.getRealArrival();
            Date realDeparture = segmentActivePosition.getRealDeparture();
            long totalTime = realArrival.getTime() - realDeparture.getTime();
            long currentTime = now.getTime() - realDeparture.getTime();
            int viewHeight = getViewHeightFromMap(segmentActivePosition);

            // Linear interpolation inside the active row using long arithmetic. A segment from
            // 10:00 to 10:10 with now at 10:04 in a 100 px row gives 240000 * 100 / 600000 = 40
            // px. A zero duration leaves the marker at the row's start.
            float relativeTop = 0;
            if (currentTime > 0 && totalTime != 0) {
                relativeTop = currentTime * viewHeight / totalTime;
            }

            float topFinal = relativeTop + top;
            ViewHelper.setY(vPosition, topFinal);
        } else {
            ViewHelper.setY(vPosition, top);
        }
    }

    /**
     * Returns 0 for segments that have no row view in segmentMap.
     */
    private int getViewHeightFromMap(Segment segmentActivePosition) {
        View v = segmentMap.get(segmentActivePosition);
        if (v != null) {
            return v.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Runs from the per-segment runnable while a segment is expanded. It treats every sub-stop row
     * as having the height of the first subConnRow found in subView and starts from that row's
     * vertical centre.
     */
    private void updateDotOnRoutePosition(Segment segment, View subView) {
        View vSubPosition = subView.findViewById(R.id.vs_position);
        View subConnRow = subView.findViewById(R.id.subConnRow);

        if (!vSubPosition.isShown()) {
            vSubPosition.setVisibility(View.VISIBLE);
        }

        int subViewHeight = subConnRow.getHeight();
        float top = ((float)subViewHeight / 2f) - ((float)vSubPosition.getHeight() / 2f);

        Date now = new Date();
        // After the segment's first departure it adds one row height per sub-segment already
        // arrived and then interpolates inside the first one still running. With 60 px rows and
        // the second sub-segment halfway, the offset is the centre plus 60 + 30 px.
        if (now.after(segment.getFirst().getRealDeparture())) {
            Iterator<SubSegment> subSegmentIterator = segment.getSubSegments().iterator();
            SubSegment lastSegment = null;

            while (subSegmentIterator.hasNext()) {
                SubSegment subSegment = subSegmentIterator.next();
                if (now.before(subSegment.getRealArrival())) {
                    lastSegment = subSegment;
                    break;
                }

                top += subViewHeight;
            }

            // All sub-segments have arrived, so the dot stays at the last summed position.
            if (lastSegment == null) {
                ViewHelper.setY(vSubPosition, top);
                return;
            }

            Date realArrival = lastSegment.getRealArrival();
            Date realDeparture = lastSegment.getRealDeparture();
            long totalTime = realArrival.getTime() - realDeparture.getTime();
            long currentTime = now.getTime() - realDeparture.getTime();

            float relativeTop = 0;
            // Long division truncates; the fraction is computed before the value is converted to
            // float.
            if (currentTime > 0) {
                relativeTop = ((currentTime * subViewHeight) / totalTime);
            }

            float topFinal = top + relativeTop;
            ViewHelper.setY(vSubPosition, topFinal);
        } else {
            ViewHelper.setY(vSubPosition, top);
        }
    }

    /**
     * Builds all static content in the order messages, segment rows, end row, legend. The local
     * messageContainer refers to the same view as the field.
     */
    private void updateContentView(RoutingResult rr) {
        ViewGroup messageContainer = (ViewGroup)findViewById(R.id.connection_activity_message_container);
        addMessages(messageContainer, rr);

        ViewGroup rootView = (ViewGroup)findViewById(R.id.connection_activity_connection_rows_container);
        List<Attribute> attributes = new ArrayList<Attribute>();

        {
            // Stays true through leading walk segments, so the first non-walk route gets the
            // "first" prefix and later routes get the normal one.
            boolean firstVisible = true;
            for (Segment s : rr.getSegments()) {
                Route route = s.getRoute();
                // Change stops get no row and no segmentMap entry, and their attributes are not
                // collected.
                if(route.isChangeStop()) {
                    continue;
                }

                View v = mInflater.inflate(R.layout.connection_row, rootView, false);
                setValues(v, s, firstVisible);

                // The first row's line above the circle is made INVISIBLE rather than GONE, so it
                // keeps its height, which updatePosition reads as pLineHeight.
                if (s == rr.getFirst()) {
                    v.findViewById(R.id.pLine).setVisibility(View.INVISIBLE);
                }

                // Attributes from all shown segments are collected for the legend, including
                // duplicates.
                attributes.addAll(s.getAttributes());
                if (!route.isWalkRoute()) {
                    firstVisible = false;
                }

                segmentMap.put(s, v);
                rootView.addView(v);
            }
        }

        {
            View vEnd = mInflater.inflate(R.layout.connection_row_end, rootView, false);
            ((TextView) vEnd.findViewById(R.id.time)).setText(rr.getArrivalString());

            // Shows a delay only when the real arrival is more than 30000 ms after the planned
            // one. For example, 45 s late shows a delay string, while 20 s late leaves the field
            // blank.
            if (rr.getRealArrival() != null) {
                long delay = (rr.getRealArrival().getTime() - rr.getArrival().getTime());
                if (delay > 30000L) {
                    ((TextView) vEnd.findViewById(R.id.a_delay_conn)).setText(DateUtil.getDelayString(delay));
                } else {
                    ((TextView) vEnd.findViewById(R.id.a_delay_conn)).setText("");
                }
            }

            ((TextView) vEnd.findViewById(R.id.station)).setText(rr.getToName());
            rootView.addView(vEnd);
        }

        rootView = (ViewGroup)findViewById(R.id.connection_activity_attribute_legend);
        setAttributeLegend(attributes, rootView);
    }

    /**
     * Inserts each message at the next index, so messages appear in list order ahead of any
     * children the container already has. Returns the number added.
     */
    private int addMessages(ViewGroup parent, RoutingResult rr) {
        int count = 0;

        for (Message message : rr.getMessages()) {
            final View v = mInflater.inflate(R.layout.message_list_red_s, parent, false);

            TextView titleView = (TextView)v.findViewById(R.id.title);
            titleView.setText(message.getTitle());

            String description = message.getShortText();
            // An empty short text or the literal text "null" counts as no description.
            if (TextUtils.isEmpty(description) || "null".equalsIgnoreCase(description)) {
                description = "";
            }

            String infoMessage = message.getInfoMessage();
            // A usable info message is appended after a blank line, so a message with only an info
            // text begins with two line breaks.
            if (!TextUtils.isEmpty(infoMessage) && !"null".equalsIgnoreCase(infoMessage)) {
                description += "\n\n" + infoMessage;
            }

            final TextView textView = (TextView)v.findViewById(R.id.text);
            textView.setText(description);

            View containerView = v.findViewById(R.id.title_container);
            // Tapping the title toggles the body text and flips the selected state of the title
            // container.
            containerView.setOnClickListener(view -> {
                textView.setVisibility(textView.isShown() ? View.GONE : View.VISIBLE);
                view.setSelected(!view.isSelected());
            });

            // count++ supplies the insert position and then advances it, giving indices 0, 1, 2,
            // and so on.
            parent.addView(v, count++);
        }

        return count;
    }

    /**
     * Fills one segment row. Non-walk routes can be expanded to show sub-stops with a live dot,
     * while walk routes get a dashed line and only move the map. isFirstShown selects the route
     * name prefix.
     */
    private void setValues(final View view, final Segment segment, boolean isFirstShown) {
        final Route route = segment.getRoute();

        ((TextView) view.findViewById(R.id.time)).setText(segment.getDepartureString());

        // Any positive departure delay is shown here, unlike the 30 s threshold used for the end
        // row and the sub-stop rows.
        if (segment.getRealDeparture() != null) {
            long diff = segment.getRealDeparture().getTime() - segment.getDeparture().getTime();
            if (diff > 0) {
                ((TextView) view.findViewById(R.id.a_delay_conn)).setText(DateUtil.getDelayString(diff));
            } else {
                ((TextView) view.findViewById(R.id.a_delay_conn)).setText("");
            }
        }

        ((TextView) view.findViewById(R.id.station)).setText(segment.getFromName());
        final ViewGroup attributeContainer = (ViewGroup)view.findViewById(R.id.attribute_container);

        // Each attribute becomes a small label: its symbol in the symbol font if it has one,
        // otherwise its plain attribute text.
        for(Attribute att : segment.getAttributes()) {
            TextView attributeView = (TextView)mInflater.inflate(R.layout.attribute_view, attributeContainer, false);
            if (att.getSym() != null) {
                attributeView.setText(att.getSym());
                attributeView.setTypeface(mTypeface);
            } else {
                attributeView.setText(att.getAttr());
            }
            attributeContainer.addView(attributeView);
        }

        final View mainView = view.findViewById(R.id.mainView);
        final View subView = view.findViewById(R.id.subView);

        ((ImageView) subView.findViewById(R.id.vehicle_s)).setImageResource(Vehicle.drawable_grey(route.getVehicleId()));

        final View navDown = mainView.findViewById(R.id.nav_down);
        final ViewGroup plv = (ViewGroup) mainView.findViewById(R.id.plv);
        final View sLine = mainView.findViewById(R.id.sLine);

        ImageView vehicle = (ImageView) mainView.findViewById(R.id.vehicle);
        vehicle.setImageResource(Vehicle.drawable_grey(route.getVehicleId()));

        // Only non-walk routes get a route name, platform, head sign, an expand and close
        // behaviour, and the dotted line below the circle.
        if(!route.isWalkRoute()) {
            int routeHeader = isFirstShown ? R.string.connection_route_prefix_first : R.string.connection_route_prefix;
            String name = route.getName();
            name = getString(routeHeader) + " " + name;
            ((TextView) view.findViewById(R.id.route)).setText(name);

            TextView perron = (TextView) view.findViewById(R.id.perron);

            String perronText = segment.getFromRail();
            if (!TextUtils.isEmpty(perronText)) {
                perron.setText(getString(R.string.connection_perron, perronText));
                perron.setVisibility(View.VISIBLE);
            } else {
                perron.setText("");
                perron.setVisibility(View.GONE);
            }

            final String headSign = segment.getHeadSign();
            final TextView headSignView = (TextView)mainView.findViewById(R.id.head_sign);
            if(headSign != null && !headSign.isEmpty()){
                headSignView.setText(getString(R.string.connection_head_sign_prefix) + " " + headSign);
                headSignView.setVisibility(View.VISIBLE);
            } else {
                headSignView.setVisibility(View.GONE);
            }

            final ScrollView sv = (ScrollView) subView.findViewById(R.id.scroll_view);
            final ViewGroup subContainer = (ViewGroup) subView.findViewById(R.id.subsegements);
            final View closeView = subView.findViewById(R.id.close);

            // One runnable per row is created here and reused on every expand of this segment, so
            // add and remove in runnableList always refer to the same object.
            final DotOnRoutePositionRunnable runnable = new DotOnRoutePositionRunnable(segment, subView);

            // The map moves to the segment on every tap, but a row that is already open is not
            // expanded again, so sub-rows are never inflated twice.
            mainView.setOnClickListener(clickedView -> {
                mapFragment.navigateToSegment(segment);

                if (subView.isShown()) return;

                // count is raised before closing the previously open row, whose close listener
                // lowers it again. Opening A gives 1; opening B while A is open gives 2 and then
                // 1, so count stays 1 with one row open.
                count++;

                if (mCloseView != null) {
                    mCloseView.performClick();
                }

                // Remembers this row's close view so the next expand or walk-row tap can collapse
                // it first, keeping at most one row open.
                mCloseView = closeView;

                navDown.setVisibility(View.GONE);
                plv.setVisibility(View.GONE);
                attributeContainer.setVisibility(View.GONE);
                vehicle.setVisibility(View.GONE);
                perron.setVisibility(View.GONE);
                headSignView.setVisibility(View.GONE);
                // The main marker is hidden while a segment is expanded; the close listener shows
                // it again once count returns to 0.
                vPosition.setVisibility(View.GONE);
                view.findViewById(R.id.information_container).setMinimumHeight(0);
                sLine.setVisibility(View.VISIBLE);

                subView.setVisibility(View.VISIBLE);
                inflateSubContainer(sv, subContainer, segment);

                // Starts the dot after 1 s and registers the runnable so onPause and onResume also
                // stop and restart it.
                mHandler.postDelayed(runnable, 1000);
                runnableList.add(runnable);
            });

            // Reverses the expand: it drops the sub-rows, restores the minimum height, and shows
            // the platform and head sign only if they hold text.
            closeView.setOnClickListener(clickedView -> {
                count--;
                mCloseView = null;

                subView.setVisibility(View.GONE);
                sLine.setVisibility(View.GONE);

                subContainer.removeAllViews();

                int minimumWalkWayInformationHeightDimenResourceId = route.isWalkRoute() ? R.dimen.min_height_walk_way_information : R.dimen.min_height_non_walk_way_information;
                view.findViewById(R.id.information_container).setMinimumHeight(getResources().getDimensionPixelSize(minimumWalkWayInformationHeightDimenResourceId));

                if (perron.length() != 0) {
                    perron.setVisibility(View.VISIBLE);
                }

                if (headSignView.length() != 0) {
                    headSignView.setVisibility(View.VISIBLE);
                }

                navDown.setVisibility(View.VISIBLE);
                plv.setVisibility(View.VISIBLE);
                vehicle.setVisibility(View.VISIBLE);
                attributeContainer.setVisibility(View.VISIBLE);
                // Cancels the pending dot update and unregisters it, ending this segment's loop.
                mHandler.removeCallbacks(runnable);
                runnableList.remove(runnable);

                if (count == 0) {
                    // Shows the marker 500 ms later, only when no segment remains expanded.
                    mHandler.postDelayed(() -> vPosition.setVisibility(View.VISIBLE), 500);
                }
            });

            // Lets the inner sub-stop list scroll by keeping the outer scroll view from taking the
            // gesture between touch-down and touch-up. Returning false leaves normal handling to
            // the inner view.
            sv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    return false;
                }
            });

            // Dots below the circle are the active count minus one, clamped to 1..3. For example,
            // 5 active gives 3, 3 gives 2, and 0 or 1 gives 1.
            int activeCount = segment.getActiveCount();
            activeCount = Math.max((activeCount - 1), 1);
            activeCount = Math.min(activeCount, 3);

            VerticalLineView v = (VerticalLineView) plv.findViewById(R.id.line_below_circle);
            v.setDotCount(activeCount);
        } else {
            int minimumWalkWayInformationHeightDimenResourceId = R.dimen.min_height_walk_way_information;
            view.findViewById(R.id.information_container).setMinimumHeight(getResources().getDimensionPixelSize(minimumWalkWayInformationHeightDimenResourceId));

            ((TextView) view.findViewById(R.id.route)).setText(getString(R.string.connection_foot_way));
            navDown.setVisibility(View.GONE);

            // Walk rows do not expand; a tap only collapses any open row and moves the map to this
            // segment.
            mainView.setOnClickListener(clickedView -> {
                if (mCloseView != null) {
                    mCloseView.performClick();
                    mCloseView = null;
                }

                mapFragment.navigateToSegment(segment);
            });

            // Swaps the row's line area for a dashed line layout.
            plv.removeAllViews();
            mInflater.inflate(R.layout.dashed_vertical_line, plv, true);
        }
    }

    /**
     * Adds one departure row per sub-segment and an extra arrival row after the last active and
     * the last sub-segment. After the last active one, the next sub-segment's departure row is
     * skipped and the flag resets. With S1..S4 and S2 last active, the rows are S1 dep, S2 dep, S2
     * arr, S4 dep, S4 arr.
     */
    private void inflateSubContainer(final ScrollView scrollView, final ViewGroup subContainer, final Segment segment) {
        boolean ended = false;

        for (final SubSegment subSegment : segment.getSubSegments()) {
            if (!ended) {
                final View v = inflateSubConnectionRow(subContainer, subSegment, false);

                if (segment.isFirstActive(subSegment)) {
                    // Scrolling is delayed because the row's top is only valid after layout; the
                    // list scrolls to the first active sub-stop.
                    scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, v.getTop()), BUY_BUTTON_FADE_DURATION);
                }
            } else {
                ended = false;
            }

            if (segment.isLastActive(subSegment) || segment.isLast(subSegment)) {
                inflateSubConnectionRow(subContainer, subSegment, true);
                ended = segment.isLastActive(subSegment);
            }
        }
    }

    /**
     * Adds the row to the container before filling it and returns it so the caller can scroll to
     * it. When last is true the row shows arrival time and destination; otherwise it shows
     * departure time and origin.
     */
    private View inflateSubConnectionRow(final ViewGroup subContainer, final SubSegment subSegment, boolean last) {
        final View viewMain = mInflater.inflate(R.layout.sub_connection_row, subContainer, false);
        subContainer.addView(viewMain);

        boolean isActive = subSegment.isActive();

        TextView timeTextView = (TextView) viewMain.findViewById(R.id.time);
        if (last) {
            setText(timeTextView, subSegment.getArrivalString(), isActive);

            if (subSegment.getRealArrival() != null) {
                long diff = (subSegment.getRealArrival().getTime() - subSegment.getArrival().getTime());
                // Delays of 30 s or less show as empty text; the delay field is left untouched
                // when no real time exists.
                if (diff > 30000L) {
                    setDelayText((TextView) viewMain.findViewById(R.id.a_delay_conn), DateUtil.getDelayString(diff), isActive);
                } else {
                    setDelayText((TextView) viewMain.findViewById(R.id.a_delay_conn), "", isActive);
                }
            }
        } else {
            setText(timeTextView, subSegment.getDepartureString(), isActive);

            if (subSegment.getRealDeparture() != null) {
                long diff = (subSegment.getRealDeparture().getTime() - subSegment.getDeparture().getTime());
                if (diff > 30000L) {
                    setDelayText((TextView) viewMain.findViewById(R.id.a_delay_conn), DateUtil.getDelayString(diff), isActive);
                } else {
                    setDelayText((TextView) viewMain.findViewById(R.id.a_delay_conn), "", isActive);
                }
            }
        }

        TextView stationTextView = (TextView) viewMain.findViewById(R.id.station);

        if (last) {
            setText(stationTextView, subSegment.getToName(), isActive);
        } else {
            setText(stationTextView, subSegment.getFromName(), isActive);
        }

        // Active sub-stops get a solid circle; inactive rows keep the layout's default image.
        if (isActive) {
            ((ImageView)viewMain.findViewById(R.id.circle)).setImageResource(R.drawable.circle_solid_black);
        }

        return viewMain;
    }

    /**
     * Active rows are drawn in the darker colour and bold; inactive rows keep the freshly inflated
     * style.
     */
    private void setText(TextView timeTextView, String name, boolean isActive) {
        timeTextView.setText(name);

        if (isActive) {
            timeTextView.setTextColor(getResources().getColor(R.color.fg_black_2));
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Only makes active delays bold; the delay colour is left as the layout defines it.
     */
    private void setDelayText(TextView timeTextView, String name, boolean isActive) {
        timeTextView.setText(name);

        if (isActive) {
            timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Keeps one expanded segment's sub-stop dot current. Like the main marker loop it reposts
     * every 1000 ms even after a failure, and it stops only when the close listener or onPause
     * removes it.
     */
    private class DotOnRoutePositionRunnable implements Runnable {

        private Segment segment;
        private View subView;

        public DotOnRoutePositionRunnable(Segment segment, View subView) {
            this.segment = segment;
            this.subView = subView;
        }

        @Override
        public void run() {
            try {
                updateDotOnRoutePosition(segment, subView);
            } catch (Exception e) {
                Logger.e(TAG, "Cannot update position of dot on route", e);
            }

            mHandler.postDelayed(this, 1000);
        }
    }

    /**
     * When ticketing is off or no ticket is offered, adds a tappable note before the legend rows.
     * With ticketing disabled it opens the download address from preferences; otherwise it opens a
     * fixed web page. The link text must occur inside the note text, because its index places the
     * colour span.
     */
    private void setAttributeLegend(List<Attribute> attributes, ViewGroup attributeLegend) {
        SharedPreferences sp = Helper.getPreferences(this);
        boolean tpDisabled = sp.getBoolean("glue.fag.ticketing.disabled", false);

        if (tpDisabled || rr.getTickets() == null || rr.getTickets().isEmpty()) {
            String text;
            String link;
            String uri;
            if (tpDisabled) {
                uri = sp.getString("glue.fag.downloadurl", null);
                text = getString(R.string.ticketing_low_version_message) + "\n";
                link = getString(R.string.ticketing_low_version_message_link);
            } else {
                uri = "http://www.tariff-network.example/";
                text = getString(R.string.ticket_requirements);
                link = getString(R.string.ticket_requirements_link);
            }

            final int textColor = getResources().getColor(R.color.fg_link_color);

            SpannableStringBuilder spanString;

            ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);

            int index = text.indexOf(link);
            spanString = new SpannableStringBuilder(text);
            spanString.setSpan(fcs, index, index + link.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView textView = new TextView(this);
            textView.setText(spanString);

            textView.setOnClickListener(clickedView -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(uri));
                    startActivity(i);
                });

             attributeLegend.addView(textView);
        }

        // One legend row per collected attribute in sorted order, keeping duplicates; symbols get
        // a fixed line height span and the symbol font.
        for (Attribute attr : getSortedAttributes(attributes)) {
            View attributeLegendRow = mInflater.inflate(R.layout.attribute_legend_row, attributeLegend, false);

            TextView attrView = (TextView)attributeLegendRow.findViewById(R.id.attr);

            if (attr.getSym() != null) {
                /* Custom line height for the symbol text */
                String s = attr.getSym();
                Spannable spannable = new SpannableString(s);
                spannable.setSpan(new LineHeight(15),0,s.length(), 0);

                attrView.setText(spannable);
                attrView.setTypeface(mTypeface);
            } else {
                attrView.setText(attr.getAttr());
            }

            ((TextView)attributeLegendRow.findViewById(R.id.text)).setText(attr.getText());

            attributeLegend.addView(attributeLegendRow);
        }

        // Requests a redraw of the legend after the rows have been added.
        attributeLegend.invalidate();
    }

    /**
     * Sorts a copy, so the caller's list is unchanged, and a null list yields an empty one. The
     * key is the symbol, or the attribute text when there is no symbol. Non-empty keys come first
     * in string order; items with empty keys follow, ordered by their text, with empty text last.
     * Keys "B", "A" and "" sort as A, B, then the empty one.
     */
    private List<Attribute> getSortedAttributes (List<Attribute> attributes) {
        List<Attribute> sortedAttributes = attributes != null ? new ArrayList<Attribute>(attributes) : new ArrayList<Attribute>(0);

        Comparator<Attribute> comparator = (lhs, rhs) -> {
                String lhsSym = lhs.getSym();
                String rhsSym = rhs.getSym();

                if (lhsSym == null) {
                    lhsSym = lhs.getAttr();
                }

                if (rhsSym == null) {
                    rhsSym = rhs.getAttr();
                }

                boolean lhsSymIsEmpty = TextUtils.isEmpty(lhsSym);
                boolean rhsSymIsEmpty = TextUtils.isEmpty(rhsSym);

                if (lhsSymIsEmpty) {
                    if (rhsSymIsEmpty) {
                        String lhsText = lhs.getText();
                        String rhsText = rhs.getText();

                        boolean lhsTextIsEmpty = TextUtils.isEmpty(lhsText);
                        boolean rhsTextIsEmpty = TextUtils.isEmpty(rhsText);

                        if (lhsTextIsEmpty) {
                            if (rhsTextIsEmpty) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else {
                            if (rhsTextIsEmpty) {
                                return -1;
                            } else {
                                return lhsText.compareTo(rhsText);
                            }
                        }
                    } else {
                        return 1;
                    }
                } else {
                    if (rhsSymIsEmpty) {
                        return -1;
                    } else {
                        return lhsSym.compareTo(rhsSym);
                    }
                }
            };

        // Collections.sort is stable, so attributes with equal keys, such as repeats from several
        // segments, keep their collected order.
        Collections.sort(sortedAttributes, comparator);
        return sortedAttributes;
    }
}
