/*
 * Tests MenuActivity, ImpressumFragment and HowToActivity under Robolectric, each test with its
 * own TransitBackend and a bare FragmentActivity used as context and fragment host. The menu test
 * loads the menu over HTTP, waiting with DisruptionsTest.await. It then stops the server and
 * builds a second MenuActivity, which shows that MenuCache supplies the same ten entries. The
 * imprint test decodes the Base64 data that the WebView last loaded and checks that the version
 * was filled in.
 */
package ch.glue.fagime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.fragment.ImpressumFragment;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.MenuCache;

/**
 * The more menu: MenuActivity with the menu from the menu endpoint, cached for offline
 * use; the imprint; the how-to screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private TransitBackend backend;
    /**
     * A plain FragmentActivity: a context for intents and a host for the imprint fragment, without
     * starting any app screen.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // Built after the backend property is set, like every screen in these tests.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    @Test
    public void theMoreTabListsTheMenuOpensItsEntriesAndKeepsItOffline() throws Exception {
        Intent intent = new Intent(activity, MenuActivity.class);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        ListView list = menu.findViewById(R.id.listView);
        DisruptionsTest.await(() -> list.getAdapter().getCount() > 0);
        // MenuCache must already hold the entries here, because the offline part below relies on
        // them.
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(MenuCache.get(menu).isEmpty());

        // "Help" opens its sub-menu, and from it the imprint and the how-to screen
        int help = list.getAdapter().getCount() - 1;
        // Help is the last entry, so its position follows from the count: 9 for ten entries.
        list.performItemClick(list.getAdapter().getView(help, null, list), help, help);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hilfe", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        ListView sub = menu.findViewById(R.id.listView);
        // In the help sub-menu, position 1 opens the imprint as a fragment and position 0 opens
        // the how-to as an activity.
        sub.performItemClick(sub.getAdapter().getView(1, null, sub), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(menu.findViewById(R.id.webview_impressum));
        sub.performItemClick(sub.getAdapter().getView(0, null, sub), 0, 0);
        assertEquals(HowToActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Offline, the menu comes from the cache
        backend.stop();
        // The same intent is reused; with the server stopped, the ten entries can only come from
        // the cache, and they are there right after setup with no wait.
        MenuActivity offline = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        assertEquals(10, ((ListView) offline.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void theImprintShowsTheAppVersion() throws Exception {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ImpressumFragment.newInstance()).commitNow();
        WebView page = activity.findViewById(R.id.webview_impressum);
        // The shadow keeps the last loadData call; its data is Base64, so it is decoded as UTF-8
        // before it is searched.
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(html.contains("Version 1.0"));
        // The text xx.xx.xx must not remain in the page.
        assertFalse(html.contains("xx.xx.xx"));
    }

    @Test
    public void theHowToStandsOverTheMainScreenOrInTheMoreTab() {
        // With isMain true the how-to hides the tab bar and onClose finishes it; without the extra
        // the tab bar stays visible.
        Intent fromMain = new Intent(activity, HowToActivity.class).putExtra("isMain", true);
        HowToActivity overMain = Robolectric.buildActivity(HowToActivity.class, fromMain).setup().get();
        assertEquals(View.GONE, overMain.findViewById(R.id.tab_bar).getVisibility());
        overMain.onClose(null);
        assertTrue(overMain.isFinishing());

        HowToActivity fromMenu = Robolectric.buildActivity(HowToActivity.class,
                new Intent(activity, HowToActivity.class)).setup().get();
        assertEquals(View.VISIBLE, fromMenu.findViewById(R.id.tab_bar).getVisibility());
    }
}
