/*
 * Checks the traveler list and traveler screen as the ticket screen starts them. The list is
 * started with the logged-in user and the stored fellows as extras. Each add, edit or remove opens
 * SwissPassFellowActivity through startActivityForResult, and the test builds that screen from the
 * recorded intent and hands its result code and intent back to the list. After each step it checks
 * both the list adapter's rows and the fellows the helper stores. Applying requires at least one
 * ticked traveler. The second test checks the fellow screen's field checks for required and
 * invalid input, and what happens without a logged-in user.
 */
package ch.glue.fagime.activities.swisspass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ch.glue.fagime.R;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.util.swisspass.SwissPassHelper;

/**
 * The logged-in user's fellow travelers, added, edited and removed through the traveler
 * list and the traveler screen, as the ticket screen starts them; a traveler missing a required
 * field is refused.
 */
public class SwissPassTravelersTest extends SwissPassAppTestBase {

    /**
     * Set by fellowScreen and read by returnResult, so each returnResult must follow the
     * fellowScreen call for the same screen.
     */
    private ShadowActivity.IntentForResult fellowRequest;

    /** The traveler screen the list started. */
    private SwissPassFellowActivity fellowScreen(Activity list) {
        // Takes the next recorded start-for-result from the list; calling this when nothing was
        // started would fail on the null request.
        fellowRequest = shadowOf(list).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SwissPassFellowActivity.class, fellowRequest.intent).setup().get();
    }

    /** The traveler screen's result, handed back to the list. */
    private void returnResult(Activity list, SwissPassFellowActivity fellow) {
        // The traveler screen must already be finishing; its result is forwarded with the
        // request's original intent so the list matches it to its request.
        assertTrue(fellow.isFinishing());
        shadowOf(list).receiveResult(fellowRequest.intent, shadowOf(fellow).getResultCode(), shadowOf(fellow).getResultIntent());
    }

    private static void type(SwissPassFellowActivity fellow, String firstName, String lastName, String dateOfBirth) {
        ((TextView) fellow.findViewById(R.id.spm_first_name_edit_text)).setText(firstName);
        ((TextView) fellow.findViewById(R.id.spm_last_name_edit_text)).setText(lastName);
        ((TextView) fellow.findViewById(R.id.spm_date_of_birth_text_view)).setText(dateOfBirth);
        // The save or add click does the work, so the result or toast is checked right after this
        // helper returns.
        fellow.findViewById(R.id.spm_save_or_add_button).performClick();
    }

    @Test
    public void fellowsAreAddedEditedAndRemoved() throws Exception {
        account("anna@example.com", false);
        signIn("anna@example.com");
        Traveler user = SwissPassHelper.getSwissPassUser(app);
        // The user is ticked before the list starts; the apply step later unticks and reticks this
        // row.
        user.setChecked(true);
        // as the ticket screen starts it
        Intent intent = new Intent(app, SwissPassTravelerListActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("fellows", SwissPassHelper.getFellows(app));
        SwissPassTravelerListActivity list = Robolectric.buildActivity(SwissPassTravelerListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.traveler_list);
        ListAdapter adapter = rows.getAdapter();
        // Two rows with the user alone; after one fellow is added the count is four and that
        // fellow's row is at position 3.
        assertEquals(2, adapter.getCount());

        list.findViewById(R.id.spa_add_fellow_button).performClick();
        SwissPassFellowActivity fellow = fellowScreen(list);
        // The padded first name and the short date are expected back normalized: " Ben " saves as
        // "Ben Muster" and "5.3.2012" as "05.03.2012".
        type(fellow, " Ben ", "Muster", "5.3.2012");
        returnResult(list, fellow);
        assertEquals(4, adapter.getCount());
        Traveler ben = SwissPassHelper.getFellows(app).get(0);
        assertEquals("Ben Muster", ben.getFullName());
        assertEquals("05.03.2012", ben.getDateOfBirth());
        View row = adapter.getView(3, null, rows);
        // The second line is the birth date, two spaces, and the fare in parentheses, here (1/1)
        // for a full-price fellow.
        assertEquals("05.03.2012  (1/1)", ((TextView) row.findViewById(R.id.traveler_line2)).getText().toString());

        // edited: half price
        row.findViewById(R.id.edit_traveler_button).performClick();
        fellow = fellowScreen(list);
        assertEquals("Ben", ((TextView) fellow.findViewById(R.id.spm_first_name_edit_text)).getText().toString());
        fellow.findViewById(R.id.spm_half_price_radio_button).performClick();
        fellow.findViewById(R.id.spm_save_or_add_button).performClick();
        returnResult(list, fellow);
        // Editing replaces the fellow instead of adding one: there is still one stored fellow,
        // with the same uuid, now marked reduced.
        assertEquals(1, SwissPassHelper.getFellows(app).size());
        assertTrue(SwissPassHelper.getFellows(app).get(0).isReduced());
        assertEquals(ben.getUuid(), SwissPassHelper.getFellows(app).get(0).getUuid());
        // Half price changes the row's fare from (1/1) to (1/2).
        assertEquals("05.03.2012  (1/2)", ((TextView) adapter.getView(3, null, rows).findViewById(R.id.traveler_line2)).getText().toString());

        // removed
        adapter.getView(3, null, rows).findViewById(R.id.edit_traveler_button).performClick();
        fellow = fellowScreen(list);
        fellow.findViewById(R.id.spm_remove_or_cancel_button).performClick();
        returnResult(list, fellow);
        // Removing the only fellow brings the list back to two rows and empties the stored
        // fellows.
        assertEquals(2, adapter.getCount());
        assertTrue(SwissPassHelper.getFellows(app).isEmpty());

        // nobody ticked: refused; the user ticked: applied
        adapter.getView(1, null, rows).findViewById(R.id.traveler_checkbox).performClick();
        list.findViewById(R.id.spa_apply_button).performClick();
        assertEquals(app.getString(R.string.spm_please_select_at_least_one_traveler), shownDialogMessage());
        // A refused apply keeps the list open.
        assertFalse(list.isFinishing());
        adapter.getView(1, null, rows).findViewById(R.id.traveler_checkbox).performClick();
        list.findViewById(R.id.spa_apply_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result intent's "user" extra carries the ticked user, matched by uuid.
        Traveler applied = (Traveler) shadowOf(list).getResultIntent().getSerializableExtra("user");
        assertEquals(user.getUuid(), applied.getUuid());
        assertTrue(applied.isChecked());
    }

    @Test
    public void aTravelerMissingARequiredFieldIsRefused() {
        // as the ticket screen starts it when a traveler is needed
        Intent intent = new Intent(app, SwissPassFellowActivity.class).putExtra("travelerNeeded", true);
        SwissPassFellowActivity fellow = Robolectric.buildActivity(SwissPassFellowActivity.class, intent).setup().get();
        // A first name of one space counts as empty.
        type(fellow, " ", "Muster", "05.03.2012");
        assertEquals(app.getString(R.string.spm_fellow_first_name_empty), ShadowToast.getTextOfLatestToast());
        type(fellow, "Ben", "", "05.03.2012");
        assertEquals(app.getString(R.string.spm_fellow_last_name_empty), ShadowToast.getTextOfLatestToast());
        type(fellow, "Ben", "Muster", "");
        assertEquals(app.getString(R.string.spm_fellow_date_of_birth_empty), ShadowToast.getTextOfLatestToast());
        // An impossible date is refused: February 2000 has no 31st.
        type(fellow, "Ben", "Muster", "31.02.2000");
        assertEquals(app.getString(R.string.spm_fellow_date_of_birth_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(fellow.isFinishing());
        // 29.02.2000 is accepted because 2000 is a leap year, divisible by 400.
        type(fellow, "Ben", "Muster", "29.02.2000");
        // With travelerNeeded set, the screen adds the traveler through RESULT_ADD_FELLOW even
        // though no user is logged in.
        assertEquals(SwissPassFellowActivity.RESULT_ADD_FELLOW, shadowOf(fellow).getResultCode());

        // without a logged-in user and not needed for a ticket: nobody is added
        SwissPassFellowActivity plain = Robolectric.buildActivity(SwissPassFellowActivity.class,
                new Intent(app, SwissPassFellowActivity.class)).setup().get();
        // Without travelerNeeded and without a logged-in user, saving shows the not-logged-in
        // toast.
        type(plain, "Ben", "Muster", "05.03.2012");
        assertEquals(app.getString(R.string.spm_not_logged_in_error), ShadowToast.getTextOfLatestToast());
        // RESULT_CANCELED is also the result code an activity has before anything sets one, so
        // this checks that no add result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
    }
}
