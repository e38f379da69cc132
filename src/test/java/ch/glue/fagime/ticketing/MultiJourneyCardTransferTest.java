/*
 * Exercises sending a multi-journey card between two registered users through the real screens.
 * TicketingSupport runs the backend and creates the users, their phone registrations and the
 * purchase. The helpers chain screens by reading the intent each screen starts and building the
 * next activity from it. The work is asynchronous, so steps poll with TicketingSupport.waitFor
 * until a view or dialog reaches the expected state. answer switches the current user to the
 * receiver and back. The tests check both the screens and the backend's ticket lists per email.
 */
package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Payments;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.mfk.CancelTransferActivity;
import ch.glue.fagime.activities.mfk.MfksToTransfer;
import ch.glue.fagime.activities.mfk.SendReceiveMfkActivity;
import ch.glue.fagime.activities.mfk.TransferAnMfk;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.mfk.MfkTransferLoadReceivableTicketsTask;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;

/**
 * Sending a multi-journey card: the cards to send, one sent to the Plus ID of another
 * user, who is asked (push message) to accept or decline it; the sender cancels a transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiJourneyCardTransferTest {

    /**
     * The phone numbers double as Plus IDs: the sender's number is shown as her Plus ID, and
     * transfers are addressed to the receiver's.
     */
    private static final String ANNA = "+41791234567", BEN = "+41797654321";

    private final TicketingSupport support = new TicketingSupport();
    private User anna, ben;
    private MobileTicket card;

    @Before
    public void setUp() throws Exception {
        support.start();
        ben = support.user();
        support.registerPhone(ben, BEN);
        anna = support.user();
        support.registerPhone(anna, ANNA);
        card = support.buy(anna, support.offer(TicketingSupport.FRIBOURG, "Multi-journey card, 6"), "2-0");
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The user's Plus ID (SendReceiveMfkActivity) and, continuing, the cards to send (MfksToTransfer). */
    private MfksToTransfer cardsToSend() {
        SendReceiveMfkActivity plusId = Robolectric.buildActivity(SendReceiveMfkActivity.class).setup().get();
        // The continue button turning enabled is the sign that the Plus ID has loaded.
        TicketingSupport.waitFor("the Plus ID", () -> plusId.findViewById(R.id.mfk_continue).isEnabled());
        assertEquals("Your Plus ID: " + ANNA, ((TextView) plusId.findViewById(R.id.your_plus_id)).getText().toString());
        plusId.findViewById(R.id.mfk_continue).performClick();
        // getNextStartedActivity removes the intent from the queue, so each started screen is read
        // only once.
        Intent next = shadowOf(plusId).getNextStartedActivity();
        assertEquals(MfksToTransfer.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MfksToTransfer.class, next).setup().get();
    }

    /** Taps a row of the list and opens the screen it starts. */
    private static <T extends android.app.Activity> T tapRow(android.app.Activity screen, int position, Class<T> next) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_mfkmobile);
        // Without measure and layout no view holders exist in a test without a window, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(next, started).setup().get();
    }

    private TransferAnMfk sendTo(String plusId) throws Exception {
        TransferAnMfk transfer = tapRow(cardsToSend(), 0, TransferAnMfk.class);
        ((EditText) transfer.findViewById(R.id.plus_id_et)).setText(plusId);
        // Calls the transfer handler directly; the null stands for the clicked view.
        transfer.onTransfer(null);
        return transfer;
    }

    /** The screen a transfer started once the backend answered (the cards being sent). */
    private static Intent started(TransferAnMfk transfer) {
        // Polls with peek, which leaves the intent queued, then takes it with get once it is
        // there.
        TicketingSupport.waitFor("the transfer", () -> shadowOf(transfer).peekNextStartedActivity() != null);
        return shadowOf(transfer).getNextStartedActivity();
    }

    private MfkMobile receivable() {
        List<MfkInfo> infos = new ArrayList<>();
        // Loads the receiver's receivable cards, and waitFor ends at the first answer. The result
        // is null when that answer lists no card, which the tests use to tell whether a transfer
        // is still pending.
        new MfkTransferLoadReceivableTicketsTask(infos::add, ben, support.activity).execute();
        TicketingSupport.waitFor("receivable cards", () -> !infos.isEmpty());
        return infos.get(0).getMfksForReceiving().isEmpty() ? null : infos.get(0).getMfksForReceiving().get(0);
    }

    @Test
    public void aCardSentToAPlusIdMovesOnceAccepted() throws Exception {
        Intent inTransfer = started(sendTo(BEN));
        assertEquals(MfksToTransfer.class.getName(), inTransfer.getComponent().getClassName());
        // The started screen carries the cards now in transfer as a serialized list, and the first
        // one names the receiver.
        List<?> sent = (List<?>) inTransfer.getSerializableExtra(MfksToTransfer.IN_TRANSFER);
        assertEquals(BEN, ((MfkMobile) sent.get(0)).getReceiverId());

        // the receiver is told (push message) on the screen in front, and accepts: the card is now his
        answer(card, AlertDialog.BUTTON_POSITIVE);
        // Acceptance is seen in the ticket cache the app writes: first not null, then holding the
        // sent card's id.
        TicketingSupport.waitFor("acceptance", () -> TicketCacheHelper.getSavedValidTickets(support.app) != null);
        assertEquals(card.getUniqueId(), TicketCacheHelper.getSavedValidTickets(support.app).get(0).getUniqueId());
        assertEquals(1, Payments.tickets(support.backend, ben.getEmail()).size());
        assertTrue(Payments.tickets(support.backend, anna.getEmail()).isEmpty());
    }

    /** The receiver's screen in front gets the push message of a card sent and answers its question. */
    private void answer(MobileTicket card, int button) {
        // Makes the receiver current so the screen acts for him; the sender is made current again
        // afterwards so later steps act for her.
        UserHelper.setCurrentUser(support.app, ben);
        BaseActivity front = Robolectric.buildActivity(MfksToTransfer.class).setup().get();
        // Given the card's unique id as a string, the screen looks up sent cards and asks its
        // question in a dialog.
        front.searchSentMfks(String.valueOf(card.getUniqueId()));
        TicketingSupport.waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The tests pass BUTTON_POSITIVE to accept and BUTTON_NEGATIVE to decline.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        UserHelper.setCurrentUser(support.app, anna);
    }

    @Test
    public void aTransferCancelledOrDeclinedReturnsTheCard() throws Exception {
        // to nobody's Plus ID: refused with the backend's message
        sendTo("+41790000000");
        TicketingSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No other user has this Plus ID.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // declined by the receiver: the card can be sent again
        ShadowAlertDialog.reset();
        started(sendTo(BEN));
        assertNotNull(receivable());
        answer(card, AlertDialog.BUTTON_NEGATIVE);
        // Each poll starts a new load task, until the declined card no longer shows as receivable.
        TicketingSupport.waitFor("the decline", () -> receivable() == null);

        // cancelled by the sender on the screen of the card being sent
        MfksToTransfer sending = Robolectric.buildActivity(MfksToTransfer.class, started(sendTo(BEN))).setup().get();
        CancelTransferActivity cancel = tapRow(sending, 1, CancelTransferActivity.class);
        cancel.cancelTransfer(null);
        // The cancel screen finishing signals that the backend answered; the intent it started
        // then lists the card as sendable again.
        TicketingSupport.waitFor("the cancel", () -> cancel.isFinishing());
        Intent back = shadowOf(cancel).getNextStartedActivity();
        List<?> sendable = (List<?>) back.getSerializableExtra(MfksToTransfer.TO_BE_TRANSFERRED);
        assertEquals(card.getUniqueId(), ((MfkMobile) sendable.get(0)).getId());
        assertEquals(null, receivable());
        // The card stayed in the sender's backend tickets throughout, as a single entry.
        assertEquals(1, Payments.tickets(support.backend, anna.getEmail()).size());
    }

    /** The cards to send refreshed once the number is no longer registered (an error answer): none to send, no crash. */
    @Test
    public void aRefreshForAnUnregisteredNumberShowsNoCardToSend() throws Exception {
        MfksToTransfer screen = cardsToSend();
        TextView hint = screen.findViewById(R.id.nothing_to_send_tv);
        assertEquals(screen.getString(R.string.ticket_mfk_transfer_chose_mfk), hint.getText().toString());

        List<MobileResponse> answers = new ArrayList<>();
        new SmsRegisterTask(anna, support.app, answers::add, SmsRegisterTask.Operation.UNREGISTER).execute(ANNA).get();
        // idleFor runs the tasks scheduled within five seconds of looper time, not a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the first refresh is due
        String none = screen.getString(R.string.ticket_mfk_no_transfer_mfk_available);
        // The hint changing its text shows that the error answer was handled and the list shown
        // empty.
        TicketingSupport.waitFor("the refresh", () -> none.equals(hint.getText().toString()));
    }
}
