/*
 * Launches MainActivity with the package's launcher intent, against a TransitBackend started for
 * each test and reached through the HttpHelper property. launch() builds, sets up and idles the
 * activity. The tests then read the selected tab, the favorites views and the intents that
 * ShadowActivity records for the screens the tabs start. setUp also resets QueryCache's per-tab
 * routing results, because these static values would otherwise carry over between tests.
 */
package ch.glue.fagime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.QueryCache;

/**
 * The start and the tabs: MainActivity launched as the launcher intent starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started anew in setUp and stopped in tearDown.
     */
    private TransitBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // The app's static caches outlive the screens of earlier tests.
        for (TabId tab : TabId.values()) {
            // Setting null clears each tab's cached routing results; values() covers every TabId.
            QueryCache.setRoutingResults(tab, null);
        }
    }

    @After
    public void tearDown() {
        // Cleared so that no later test sends requests to this stopped server.
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    private static ActivityController<MainActivity> launch() {
        // MainActivity receives the same launcher intent as on a real start, but it is built from
        // MainActivity.class rather than from the component the intent names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Idling runs work posted during start-up before the test inspects the screen and the
        // screens it started.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void theStartTabShowsTheFavoritesWithTheTabBar() {
        MainActivity main = launch().get();

        assertEquals(TabId.START, main.getSelectedTab());
        assertTrue(main.findViewById(R.id.tab_start).isSelected());
        View favorites = main.findViewById(R.id.favorites_container);
        assertEquals(View.VISIBLE, favorites.getVisibility());
        // Only the text is searched, through the recursive texts helper, so where the
        // closest-station entry sits in the container does not matter.
        assertTrue(texts(favorites).contains(main.getString(R.string.closest_station)));
        // The first start opens the how-to once.
        ShadowActivity shadow = shadowOf(main);
        // getNextStartedActivity removes the intent it returns from the recorded queue.
        assertEquals(HowToActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The second launch shares the stored preferences of the first, so it must not open the
        // how-to; another screen, or none at all, passes.
        MainActivity again = launch().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || !HowToActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void eachTabOpensItsScreenAndStartAndMapSwitchInPlace() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        ShadowActivity shadow = shadowOf(main);
        // Each call removes one recorded intent, so the empty loop drains the queue and the
        // assertNull below sees only what the tab clicks start.
        while (shadow.getNextStartedActivity() != null) {
            // the start's own screens (how-to, news)
        }

        // MAP and START switch views inside MainActivity: the favorites hide and show again, and
        // no activity is started.
        main.findViewById(R.id.tab_map).performClick();
        assertEquals(TabId.MAP, main.getSelectedTab());
        assertEquals(View.GONE, main.findViewById(R.id.favorites_swipe_refresh_layout).getVisibility());
        main.findViewById(R.id.tab_start).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_swipe_refresh_layout).getVisibility());
        assertNull(shadow.getNextStartedActivity());

        // TICKETS, QUABEREN and MORE each start their own activity, and each intent is taken off
        // the queue as it is checked.
        main.findViewById(R.id.tab_tickets).performClick();
        assertEquals(TicketingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tab_quaberen).performClick();
        assertEquals(QuaberenActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tab_more).performClick();
        Intent more = shadow.getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), more.getComponent().getClassName());

        // MAP chosen on the MORE screen: that screen closes, and the main screen shows the map.
        controller.pause().stop();
        // MainActivity is paused and stopped as if sent behind the menu screen, and the recorded
        // MORE intent is reused, so MenuActivity gets exactly what MainActivity sent.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, more).setup().get();
        menu.findViewById(R.id.tab_map).performClick();
        assertTrue(menu.isFinishing());
        // The map only shows once MainActivity is restarted and resumed, as it comes back when the
        // menu screen finishes.
        controller.restart().start().resume();
        assertEquals(View.GONE, main.findViewById(R.id.favorites_swipe_refresh_layout).getVisibility());
        assertTrue(main.findViewById(R.id.tab_map).isSelected());
        // Back to the START tab, the app-wide tab that the next tests find.
        main.findViewById(R.id.tab_start).performClick();
    }

    /**
     * Depth-first, one line per TextView, hidden views included.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.append(texts(group.getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
