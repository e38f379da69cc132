/*
 * Runs the update check task for different installed versions and checks the dialog it shows and
 * the preferences it writes. The check helper rewrites the version name Robolectric reports for
 * the app package, runs the task to completion, and drains the main looper so the dialog and the
 * preference writes on that thread are done. Shown dialogs are counted across checks within one
 * test, which is how a single notice per version is checked.
 */
package ch.glue.fagime.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.TransitBackend;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;

/**
 * Update check: the stand-in releases 1.1 for android and sells tickets from 1.0 on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTaskTest {

    private TransitBackend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    private void check(String appVersion) throws Exception {
        // The package info is changed in place, so the task reads the new version name on its next
        // run.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = appVersion;
        new UpdateCheckTask(activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionIsToldOfOnceAndAnEqualOneNot() throws Exception {
        check("1.1");
        // An installed version equal to the released one shows nothing.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        check("1.0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        SharedPreferences preferences = Helper.getPreferences(activity);
        assertEquals("https://www.transit.example/app", preferences.getString("glue.fag.downloadurl", null));
        // The default passed is true, so reading false proves the key was written as false.
        assertFalse(preferences.getBoolean("glue.fag.ticketing.disabled", true));

        // Told once per version
        check("1.0");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aVersionBelowTheTicketingMinimumCannotSellTickets() throws Exception {
        check("0.9.5");
        // The default passed here is false, so reading true proves the flag was written.
        assertTrue(Helper.getPreferences(activity).getBoolean("glue.fag.ticketing.disabled", false));
        check("1.0.1");
        assertFalse(Helper.getPreferences(activity).getBoolean("glue.fag.ticketing.disabled", true));

        // Without an answer nothing changes
        backend.stop();
        // With the backend stopped the request fails, and the false flag written for the previous
        // version remains although this version is lower.
        check("0.9");
        assertFalse(Helper.getPreferences(activity).getBoolean("glue.fag.ticketing.disabled", true));
    }
}
