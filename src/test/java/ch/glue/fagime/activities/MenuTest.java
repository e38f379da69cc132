package ch.glue.fagime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.adapter.MenuAdapter;
import ch.glue.fagime.fragment.ImpressumFragment;
import ch.glue.fagime.model.MenuItem;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.MenuCache;

/**
 * The more menu (job 13): the menu from the menu endpoint as the menu task reads, caches and lists
 * it; the imprint; the how-to screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private TransitBackend backend;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    @Test
    public void theMenuIsReadCachedAndListed() {
        String json = new HttpHelper("https://transit-backend.example/webplattform/mobile/geo/menu")
                .doGet(Collections.singletonMap("menuversion", "6"));
        List<MenuItem> menu = JsonHelper.readMenu(json);
        assertEquals("Start", menu.get(0).getTitle());
        assertEquals("/infos", menu.get(1).getLink());
        MenuItem help = menu.get(menu.size() - 1);
        assertTrue(help.hasSubItems());
        assertEquals("/impressum", help.getSubItems().get(1).getLink());

        // Offline, the cached menu is the one shown; an equal fresh menu replaces nothing
        assertTrue(MenuCache.get(activity).isEmpty());
        MenuCache.set(activity, (ArrayList<MenuItem>) menu);
        assertEquals(menu, MenuCache.get(activity));

        ListView list = new ListView(activity);
        MenuAdapter top = new MenuAdapter(activity, R.layout.menu_list, menu);
        View start = top.getView(0, null, list);
        assertEquals("Start", ((TextView) start.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.icon).getVisibility());
        MenuAdapter sub = new MenuAdapter(activity, R.layout.menu_list, help.getSubItems(), true);
        View imprint = sub.getView(1, null, list);
        assertEquals("Impressum", ((TextView) imprint.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, imprint.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void theImprintShowsTheAppVersion() throws Exception {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ImpressumFragment.newInstance()).commitNow();
        WebView page = activity.findViewById(R.id.webview_impressum);
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(html.contains("Version 1.0"));
        assertFalse(html.contains("xx.xx.xx"));
    }

    @Test
    public void theHowToStandsOverTheMainScreenOrInTheMoreTab() {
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
