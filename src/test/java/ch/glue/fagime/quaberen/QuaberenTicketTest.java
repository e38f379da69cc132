/*
 * Checks in near Bern through the test support, opens QuaberenShowTicketActivity with that track
 * as its extra, and reads its ticket text, code image and validity colour. A click on the code
 * must start QuaberenQrCodeActivity with the ticket's barcode. That activity is then built from
 * the captured intent, and it must finish once the GPS provider is switched off.
 */
package ch.glue.fagime.quaberen;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.quaberen.QuaberenQrCodeActivity;
import ch.glue.fagime.activities.quaberen.QuaberenShowTicketActivity;
import ch.quaberen.mobile.android.sdk.track.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static ch.glue.fagime.quaberen.QuaberenAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control ticket of the running trip, checked against the server's clock, and its code
 * full screen, which closes once the location services are off.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenTicketTest {

    private final QuaberenAppSupport support = new QuaberenAppSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
        support.registerProfile();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void controlTicketAndItsCodeFullScreen() throws Exception {
        // The returned track holds the control ticket whose codes the screens below must show.
        Track track = support.checkInAt(46.9489, 7.4392);

        // as QuaberenActivity.onShowTicket starts it
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentTrack", track);
        // The track goes in as a Serializable extra, the only input the ticket screen is given.
        Intent intent = new Intent(support.app, QuaberenShowTicketActivity.class).putExtras(bundle);
        QuaberenShowTicketActivity ticket = Robolectric.buildActivity(QuaberenShowTicketActivity.class, intent).setup().get();
        String data = ((TextView) ticket.findViewById(R.id.quaberen_ticket_data_text_view)).getText().toString();
        // The text is passed as the message so that a failed check prints it; the fixed parts
        // surround the ticket's own code, read back from the track.
        assertTrue(data, data.contains("Check-in ticket 2. class\nBern\nLibero, all zones\n" + track.getControlTicket().getFqCode()));
        assertTrue(data, data.endsWith("2. Klasse, Vollpreis 1/1"));
        ImageView code = ticket.findViewById(R.id.nova_code_image_view);
        // A width above zero shows that a bitmap was rendered; the cast fails if the view holds
        // another kind of drawable.
        assertTrue(((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() > 0);

        // the server's clock confirms the device's: the valid ticket turns green
        int green = ticket.getResources().getColor(R.color.ticket_green);
        // The background turns this green only once the server's time has arrived and agrees, so
        // the test waits for it.
        waitFor("server time", () -> ((ColorDrawable) ticket.findViewById(R.id.code_container).getBackground()).getColor() == green);
        assertTrue(((TextView) ticket.findViewById(R.id.ticket_validity)).getText().toString().startsWith("Valid since"));

        code.performClick();
        Intent qrIntent = shadowOf(ticket).getNextStartedActivity();
        assertEquals(QuaberenQrCodeActivity.class.getName(), qrIntent.getComponent().getClassName());
        // The full-screen activity gets the barcode as Base64 text, the same string the track's
        // ticket holds.
        assertEquals(track.getControlTicket().getBarcodeBase64(), qrIntent.getStringExtra(QuaberenQrCodeActivity.ARG_QR_CODE));
        // Built from the captured intent, so it runs with exactly the extra the ticket screen
        // sent.
        QuaberenQrCodeActivity qrCode = Robolectric.buildActivity(QuaberenQrCodeActivity.class, qrIntent).setup().get();
        ImageView fullScreen = qrCode.findViewById(R.id.quaberen_qr_code_image_view);
        assertTrue(((BitmapDrawable) fullScreen.getDrawable()).getBitmap().getWidth() > 0);

        // without location services the code may not be shown
        LocationManager locationManager = (LocationManager) support.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Advances the main looper's clock by a second so that work delayed on it runs before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(qrCode.isFinishing());
    }
}
