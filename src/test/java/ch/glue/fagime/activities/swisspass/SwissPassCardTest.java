/*
 * Drives SwissPassMenuActivity under Robolectric through card activation. The test signs in an
 * account, clicks activate, builds the SDK's terms activity from the intent the menu started,
 * reports its page as loaded, then accepts the terms or leaves with back. After acceptance it
 * reads the card fragment's two-page ViewPager and checks that the daily WorkManager job with the
 * tag is enqueued. Logout must then clear the activation and cancel that job. The refusal test
 * first declines the terms, then accepts them for an account created with false, and checks the
 * error dialog's title and message.
 */
package ch.glue.fagime.activities.swisspass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.sbb.spc.SwissPassMobileAGBActivity;
import ch.sbb.spc.SwissPassMobileFragment;

/**
 * From the app's side: the mobile card activated from the SwissPass menu, its front and
 * back shown there, its daily update scheduled, and dropped with the logout; refused activations.
 */
public class SwissPassCardTest extends SwissPassAppTestBase {

    /**
     * Each call builds a new activity through its whole lifecycle with setup(); the first test
     * opens a second one this way to see the card shown on a fresh screen.
     */
    private SwissPassMenuActivity open() {
        return Robolectric.buildActivity(SwissPassMenuActivity.class,
                new Intent(app, SwissPassMenuActivity.class)).setup().get();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden; an id missing from
     * the layout makes findViewById return null and this throws.
     */
    private static boolean shown(SwissPassMenuActivity menu, int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The menu's activation; the SDK's terms page is read and accepted, or left with back. */
    private AlertDialog activate(SwissPassMenuActivity menu, boolean acceptTerms) {
        menu.findViewById(R.id.spa_activate_button).performClick();
        // The latest dialog right after the click is taken as the progress dialog and captured
        // before the terms step, so the wait below watches this particular dialog close.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The terms activity is not run by itself: awaitStarted yields the intent the menu
        // launched, and the activity is built from it by hand.
        SwissPassMobileAGBActivity terms = Robolectric.buildActivity(SwissPassMobileAGBActivity.class,
                awaitStarted(SwissPassMobileAGBActivity.class)).setup().get();
        WebView page = terms.findViewById(R.id.agb_webview);
        // The page load is reported by hand, since the shadow WebView loads nothing and never
        // calls its client itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        if (acceptTerms) {
            terms.findViewById(R.id.next_button).performClick();
        } else {
            terms.onBackPressed();
        }
        // Returning only after the progress dialog has closed means the activation result has
        // reached the menu before the caller asserts on it.
        await(() -> !progress.isShowing());
        return progress;
    }

    private static String text(View view, int id) {
        CharSequence text = ((TextView) view.findViewById(id)).getText();
        // Empty text maps to null, so a blank field fails assertEquals against a string and passes
        // assertNull; the cast throws if the id is not a TextView.
        return text.length() == 0 ? null : text.toString();
    }

    private List<WorkInfo> dailyJobs() throws Exception {
        // get() blocks on the future; with no work under this tag the list is empty and the later
        // get(0) would throw.
        return WorkManager.getInstance(app).getWorkInfosByTag("swisspass_daily_job").get();
    }

    @Test
    public void theMenuActivatesShowsAndDropsTheCard() throws Exception {
        account("anna@example.com", true);
        signIn("anna@example.com");
        SwissPassMenuActivity menu = open();
        assertTrue(shown(menu, R.id.spm_activation_menu_item_views));

        activate(menu, true);
        assertTrue(SwissPassHelper.isSwissPassMobileActivated());
        assertTrue(shown(menu, R.id.spm_outer_fragment_container));
        assertFalse(shown(menu, R.id.spm_activation_menu_item_views));
        assertNull(shownDialogMessage());
        SwissPassMobileFragment card = (SwissPassMobileFragment) menu.getSupportFragmentManager()
                .findFragmentById(R.id.spm_inner_fragment_container);
        ViewPager pager = card.getView().findViewById(R.id.swisspassmobile_viewPager);
        // Both the adapter's two pages and two attached children are awaited, because getChildAt
        // below reads the attached views: child 0 carries the names, child 1 the number.
        await(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        assertEquals("Muster", text(pager.getChildAt(0), R.id.lastname));
        assertEquals("Anna", text(pager.getChildAt(0), R.id.firstname));
        assertEquals("S12345678", await(() -> text(pager.getChildAt(1), R.id.sNumber)));
        // Only the first job under the tag is checked, and it must already be enqueued once
        // activation has finished.
        assertEquals(WorkInfo.State.ENQUEUED, dailyJobs().get(0).getState());

        // the menu opened again shows the card at once
        SwissPassMenuActivity again = open();
        // A fresh menu finds the card fragment in its inner container right after setup, without
        // another activation.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.spm_inner_fragment_container) instanceof SwissPassMobileFragment);

        // the logout deactivates the card first: gone from the device, no more updates
        menu.findViewById(R.id.spa_logout_button).performClick();
        // Logout finishes asynchronously; the login views reappearing is the signal that it is
        // done.
        await(() -> shown(menu, R.id.spm_login_views));
        assertFalse(SwissPassHelper.isSwissPassMobileActivated());
        assertFalse(shown(menu, R.id.spm_outer_fragment_container));
        // The cancelled job is still returned by the tag query, so its state is checked rather
        // than an empty list.
        assertEquals(WorkInfo.State.CANCELLED, dailyJobs().get(0).getState());
    }

    @Test
    public void refusedActivations() throws Exception {
        account("anna@example.com", false);
        signIn("anna@example.com");
        SwissPassMenuActivity menu = open();

        // terms declined: no dialog, activation still offered
        activate(menu, false);
        // Declining the terms is not an error: no dialog message is shown and the activation views
        // stay visible.
        assertNull(shownDialogMessage());
        assertTrue(shown(menu, R.id.spm_activation_menu_item_views));

        // no card on the account: the SDK's message under the menu's title
        activate(menu, true);
        // The error dialog is now the latest dialog, after the progress dialog captured inside
        // activate.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.spm_activation_error_title), shadowOf(error).getTitle().toString());
        // The expected message is a newline followed by the string resource, so the menu's text
        // must keep that leading line break.
        assertEquals("\n" + app.getString(R.string.error_spm_register_404), shadowOf(error).getMessage().toString());
        assertFalse(SwissPassHelper.isSwissPassMobileActivated());
        assertFalse(shown(menu, R.id.spm_outer_fragment_container));
    }
}
