/*
 * Tests NewsTask and NewsActivity against a TransitBackend started for each test. newsStarted runs
 * the task for a bare activity and returns the intent it started. newsOfAStart replays a launcher
 * start, from the splash into MainActivity, with AsyncTask work held in a PausedExecutorService,
 * so that background work and main-looper callbacks can be alternated until none remains. Shown
 * news is recorded in the app's preferences under last_displayed_news, so a second run in the same
 * test finds nothing to show.
 */
package ch.glue.fagime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.model.News;
import ch.glue.fagime.task.NewsTask;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;

/**
 * News: the start from the launcher (the splash) has NewsTask ask for the news current now
 * and NewsActivity shows it; a news item is shown once, and news for later app versions only to them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private TransitBackend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // A bare Activity serves as NewsTask's context, and what the task starts is read back
        // through this activity's shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    /** Runs the task and answers the screen it started, or null. */
    private Intent newsStarted() throws Exception {
        // get() blocks until the background part ends; the idle then runs the main-thread part,
        // after which any started screen is recorded.
        new NewsTask(activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void theCurrentNewsIsShownOnce() throws Exception {
        Intent started = newsStarted();
        // A null intent, meaning no news was started, fails here with a NullPointerException.
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        assertEquals("Neu: Verkehrsinfo", ((TextView) news.findViewById(R.id.news_title)).getText().toString());
        // The WebView content is read and decoded in the same way as in MenuTest.
        String html = new String(Base64.decode(shadowOf((WebView) news.findViewById(R.id.news_text))
                .getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(html.contains("die Verkehrsinfo, mit Meldungen zu jeder Linie"));
        news.onClose(null);
        assertTrue(news.isFinishing());

        // Recorded as shown: nothing newer is current
        assertEquals(2, Helper.getPreferences(activity).getInt("last_displayed_news", 0));
        assertNull(newsStarted());
    }

    /** The app started from the launcher; answers the news screen that its start opened, or null. */
    private static Intent newsOfAStart() throws Exception {
        // AsyncTasks from here on run only when runAll is called, which lets the loop below
        // interleave them with the looper.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the manifest, so the test follows whatever
        // activity the launcher starts.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The splash must have started MainActivity and finished; the next recorded intent is the
        // one for MainActivity.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // MainActivity is built from the splash's intent, as the system would start it.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Idling delivers results that may queue more background tasks, and runAll runs them; the
        // loop ends after a pass that runs none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        // Drains the recorded intents and returns the first one for NewsActivity, skipping any
        // other screen, such as the how-to.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (NewsActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void theLauncherStartShowsTheCurrentNewsAndTheNextStartNone() throws Exception {
        // A start that opens no news fails here with a NullPointerException.
        News news = (News) newsOfAStart().getSerializableExtra("news");
        assertEquals("Neu: Verkehrsinfo", news.getTitle());
        // The second full start shares the preferences written by the first, so no news opens.
        assertNull(newsOfAStart());
    }

    @Test
    public void newsForALaterVersionReachesOnlyThatVersion() throws Exception {
        // Changing versionName on the package info the PackageManager returns makes the app report
        // a later version, and the news shown is the one for that version.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.1.0-beta";
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, newsStarted()).setup().get();
        assertEquals("Neu: Check-in", ((TextView) news.findViewById(R.id.news_title)).getText().toString());
    }
}
