/*
 * The test buys a ticket through the support and passes it to ShowTicketActivity as the
 * "mobileTicket" extra. It checks the HTML loaded into the WebView, the validity text, the code
 * container's colour and the timer. It then clicks the QR image and builds NovaQrCodeActivity from
 * the Intent that click started. The colour is polled because it changes only after the server
 * time has been fetched.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.NovaQrCodeActivity;
import ch.glue.fagime.activities.ticketing.ShowTicketActivity;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.User;

/**
 * Showing a ticket: its HTML, its QR code (full size on its own screen), the running clock
 * and its validity, shown as valid once the server's clock agrees with the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTicketTest {

    private final TicketingSupport support = new TicketingSupport();

    @Before
    public void setUp() throws Exception {
        support.start();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void aValidTicketShowsItsCodeClockAndValidity() throws Exception {
        User user = support.user();
        MobileTicket ticket = support.buy(user, support.offer(TicketingSupport.FRIBOURG, "Single ticket"), "2-0");
        ActivityController<ShowTicketActivity> controller = Robolectric.buildActivity(ShowTicketActivity.class,
                new Intent().putExtra("mobileTicket", ticket)).setup();
        ShowTicketActivity screen = controller.get();

        WebView html = screen.findViewById(R.id.ticket_view);
        // The WebView's last loaded data is Base64 encoded, so it is decoded and read as UTF-8
        // before the ticket title is searched for.
        String page = new String(Base64.decode(shadowOf(html).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page.contains("Single ticket, 2nd class, Fribourg/Freiburg"));
        // The other code view stays GONE while the QR image is in use.
        assertEquals(View.GONE, screen.findViewById(R.id.ticket_code_view).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.ticket_validity)).getText().toString().startsWith("Valid since"));

        // the server's clock agrees: green; the clock runs
        View code = screen.findViewById(R.id.code_container);
        int green = ContextCompat.getColor(screen, R.color.ticket_green);
        // The cast expects the container's background to be a ColorDrawable, and the loop polls
        // until its colour equals ticket_green.
        TicketingSupport.waitFor("the server's clock", () -> ((ColorDrawable) code.getBackground()).getColor() == green);
        // The timer reads as three pairs of two digits, for example 00:00:05.
        assertTrue(((TextView) screen.findViewById(R.id.ticket_timer)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // the QR code, full size
        ImageView qrCode = screen.findViewById(R.id.nova_code_image_view);
        assertNotNull(qrCode.getDrawable());
        qrCode.performClick();
        // The full-size screen is started for a result, so its Intent is taken from the for-result
        // queue.
        Intent full = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NovaQrCodeActivity.class.getName(), full.getComponent().getClassName());
        NovaQrCodeActivity qr = Robolectric.buildActivity(NovaQrCodeActivity.class, full).setup().get();
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code_image_view)).getDrawable());
        // The activity's lifecycle is ended before support.stop runs in tearDown.
        controller.pause().stop().destroy();
    }
}
