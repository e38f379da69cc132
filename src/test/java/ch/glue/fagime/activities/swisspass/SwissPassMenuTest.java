/*
 * Checks SwissPassMenuActivity's login and logout. The login button leads to a browser step that
 * the test answers with a form body. After success the stored user's name, birth date, uuid, email
 * and token state must match the account, and the account and activation views replace the login
 * views. A wrong password must leave a shown error and stay logged out. A null answer must show
 * nothing and also stay logged out.
 */
package ch.glue.fagime.activities.swisspass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.swisspass.SwissPassServer;
import ch.glue.fagime.R;
import ch.glue.fagime.model.swisspass.TravelerEx;
import ch.glue.fagime.util.swisspass.SwissPassHelper;

/**
 * The SwissPass menu from the More menu's entry: log in through the browser step, the
 * user's name and account state, log out; a refused or cancelled login.
 */
public class SwissPassMenuTest extends SwissPassAppTestBase {

    /**
     * Builds a new activity through setup() from a plain intent with no extras.
     */
    private SwissPassMenuActivity open() {
        // as the More menu starts it
        return Robolectric.buildActivity(SwissPassMenuActivity.class,
                new Intent(app, SwissPassMenuActivity.class)).setup().get();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(SwissPassMenuActivity menu, int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loginShowsTheUserAndLogoutEndsIt() throws Exception {
        SwissPassServer.Account anna = account("anna@example.com", true);
        SwissPassMenuActivity menu = open();
        assertTrue(shown(menu, R.id.spm_login_views));
        assertFalse(shown(menu, R.id.spm_logout_menu_item_views));

        menu.findViewById(R.id.spa_login_button).performClick();
        // The form body carries the account's address and the PASSWORD constant, the pair this
        // test expects to be accepted.
        browserSignIn("username=anna@example.com&password=" + PASSWORD);
        // The login views disappearing is what marks the asynchronous login as done before the
        // user is read.
        await(() -> !shown(menu, R.id.spm_login_views));
        // The cast fails if the helper returns a Traveler that is not a TravelerEx.
        TravelerEx user = (TravelerEx) SwissPassHelper.getSwissPassUser(app);
        assertEquals("Anna Muster", user.getFullName());
        assertEquals("17.05.1990", user.getDateOfBirth());
        // The user's uuid must equal the tkid the account was created with.
        assertEquals(anna.tkid, user.getUuid());
        assertEquals("anna@example.com", user.getEmail());
        assertEquals(SwissPassHelper.TokenValidity.VALID, SwissPassHelper.getLastKnownTokenValidityState());
        // logged in, card not activated: account items and activation offered, no card shown
        assertTrue(shown(menu, R.id.spm_user_info_menu_item_views));
        assertTrue(shown(menu, R.id.spm_activation_menu_item_views));
        assertFalse(shown(menu, R.id.spm_outer_fragment_container));
        assertNull(shownDialogMessage());

        menu.findViewById(R.id.spa_logout_button).performClick();
        // Logout also completes asynchronously, so the login views reappearing is awaited before
        // the state is checked.
        await(() -> shown(menu, R.id.spm_login_views));
        assertFalse(SwissPassHelper.isSwissPassUserLoggedIn(app));
        assertFalse(shown(menu, R.id.spm_logout_menu_item_views));
        assertNull(shownDialogMessage());
    }

    @Test
    public void refusedLoginShowsTheErrorAndCancelledOneNone() throws Exception {
        account("anna@example.com", false);
        SwissPassMenuActivity menu = open();

        menu.findViewById(R.id.spa_login_button).performClick();
        // The progress dialog is captured right after the click so the wait below can tell when
        // the login attempt has ended.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        browserSignIn("username=anna@example.com&password=wrong");
        await(() -> !progress.isShowing());
        // The refusal text is expected after a leading newline.
        assertEquals("\nDer Zugriff wurde verweigert.", shownDialogMessage());
        assertTrue(shown(menu, R.id.spm_login_views));
        assertFalse(SwissPassHelper.isSwissPassUserLoggedIn(app));
        // Dismissed so the next check for a shown dialog does not find this old error.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the user leaves the browser: the menu takes it as no error and stays logged out
        menu.findViewById(R.id.spa_login_button).performClick();
        AlertDialog progressAgain = ShadowAlertDialog.getLatestAlertDialog();
        // A null body ends the browser step without any credentials.
        browserSignIn(null);
        await(() -> !progressAgain.isShowing());
        assertNull(shownDialogMessage());
        assertTrue(shown(menu, R.id.spm_login_views));
    }
}
