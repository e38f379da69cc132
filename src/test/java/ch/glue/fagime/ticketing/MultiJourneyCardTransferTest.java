package ch.glue.fagime.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import backend.Payments;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.mfk.CancelTransferActivity;
import ch.glue.fagime.activities.mfk.MfksToTransfer;
import ch.glue.fagime.activities.mfk.TransferAnMfk;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.task.mfk.MfkTransferAcceptTask;
import ch.glue.fagime.task.mfk.MfkTransferDeclineTask;
import ch.glue.fagime.task.mfk.MfkTransferInfoTask;
import ch.glue.fagime.task.mfk.MfkTransferLoadReceivableTicketsTask;
import ch.glue.fagime.util.UserHelper;

/**
 * Sending a multi-journey card (job 27): the cards to send, one sent to the Plus ID of another
 * user, who sees it to receive and accepts or declines it; the sender cancels a transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiJourneyCardTransferTest {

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

    /** The cards to send, as SendReceiveMfkActivity hands them on: MfksToTransfer. */
    private MfksToTransfer cardsToSend() throws Exception {
        List<MfkInfo> infos = new ArrayList<>();
        new MfkTransferInfoTask(infos::add, anna, support.activity).execute().get();
        TicketingSupport.waitFor("info", () -> !infos.isEmpty());
        assertEquals(ANNA, infos.get(0).getPlusId());
        Intent intent = new Intent(support.app, MfksToTransfer.class)
                .putExtra(MfksToTransfer.TO_BE_TRANSFERRED, (Serializable) infos.get(0).getMfksForSending())
                .putExtra(MfksToTransfer.IN_TRANSFER, (Serializable) infos.get(0).getMfksInTransfer());
        return Robolectric.buildActivity(MfksToTransfer.class, intent).setup().get();
    }

    /** Taps a row of the list and opens the screen it starts. */
    private static <T extends android.app.Activity> T tapRow(android.app.Activity screen, int position, Class<T> next) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_mfkmobile);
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
        transfer.onTransfer(null);
        return transfer;
    }

    private MfkMobile receivable() throws Exception {
        List<MfkInfo> infos = new ArrayList<>();
        new MfkTransferLoadReceivableTicketsTask(infos::add, ben, support.activity).execute().get();
        TicketingSupport.waitFor("receivable cards", () -> !infos.isEmpty());
        return infos.get(0).getMfksForReceiving().isEmpty() ? null : infos.get(0).getMfksForReceiving().get(0);
    }

    @Test
    public void aCardSentToAPlusIdMovesOnceAccepted() throws Exception {
        TransferAnMfk transfer = sendTo(BEN);
        TicketingSupport.waitFor("the transfer", () -> shadowOf(transfer).peekNextStartedActivity() != null);
        Intent inTransfer = shadowOf(transfer).getNextStartedActivity();
        assertEquals(MfksToTransfer.class.getName(), inTransfer.getComponent().getClassName());
        List<?> sent = (List<?>) inTransfer.getSerializableExtra(MfksToTransfer.IN_TRANSFER);
        assertEquals(BEN, ((MfkMobile) sent.get(0)).getReceiverId());

        // the receiver sees the card to receive and accepts it: it is now his
        MfkMobile offered = receivable();
        assertEquals(card.getUniqueId(), offered.getId());
        UserHelper.setCurrentUser(support.app, ben);
        List<UsersMobileTickets> accepted = new ArrayList<>();
        new MfkTransferAcceptTask(accepted::add, ben, support.activity, offered.getTransferId()).execute().get();
        TicketingSupport.waitFor("acceptance", () -> !accepted.isEmpty());
        assertEquals(card.getUniqueId(), accepted.get(0).getTicket().getUniqueId());
        assertEquals(1, Payments.tickets(support.backend, ben.getEmail()).size());
        assertTrue(Payments.tickets(support.backend, anna.getEmail()).isEmpty());
    }

    @Test
    public void aTransferCancelledOrDeclinedReturnsTheCard() throws Exception {
        // to nobody's Plus ID: refused with the backend's message
        sendTo("+41790000000");
        TicketingSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No other user has this Plus ID.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // declined by the receiver: the card can be sent again
        sendTo(BEN);
        MfkMobile offered = receivable();
        assertNotNull(offered);
        List<String> declined = new ArrayList<>();
        new MfkTransferDeclineTask(declined::add, ben, support.activity, offered.getTransferId()).execute().get();
        TicketingSupport.waitFor("decline", () -> !declined.isEmpty());
        assertEquals(null, receivable());

        // cancelled by the sender on the screen of the card being sent
        TransferAnMfk transfer = sendTo(BEN);
        TicketingSupport.waitFor("the transfer", () -> shadowOf(transfer).peekNextStartedActivity() != null);
        MfksToTransfer sending = Robolectric.buildActivity(MfksToTransfer.class,
                shadowOf(transfer).getNextStartedActivity()).setup().get();
        CancelTransferActivity cancel = tapRow(sending, 1, CancelTransferActivity.class);
        cancel.cancelTransfer(null);
        TicketingSupport.waitFor("the cancel", () -> cancel.isFinishing());
        Intent back = shadowOf(cancel).getNextStartedActivity();
        List<?> sendable = (List<?>) back.getSerializableExtra(MfksToTransfer.TO_BE_TRANSFERRED);
        assertEquals(card.getUniqueId(), ((MfkMobile) sendable.get(0)).getId());
        assertEquals(null, receivable());
        assertEquals(1, Payments.tickets(support.backend, anna.getEmail()).size());
    }
}
