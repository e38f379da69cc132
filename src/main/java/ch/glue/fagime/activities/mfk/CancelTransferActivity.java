package ch.glue.fagime.activities.mfk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.task.mfk.MfkTransferCancelTask;
import ch.glue.fagime.task.mfk.MfkTransferInfoTask;
import ch.glue.fagime.util.UserHelper;

import java.io.Serializable;

/**
 * Activity of sending a deletion request to server to cancel transfer.
 */
public class CancelTransferActivity extends BaseActivity implements MfkTransferCancelTask.MfkTransferCancelCallback, MfkTransferInfoTask.MfkTransferInfoCallback {

    private TextView receiverPlusIdTv;
    private MfkMobile mfkMobile;
    private static final int REFRESH_DELAY = 5 * 1000; // 5s
    private Handler handler;
    private Runnable runnable;
    private ProgressBar pb;

    //sender cancelled the transfer himself?
    private boolean transferCancelledBySender = false;

    /**
     * Intent extra key. The value must be a Serializable MfkMobile, which MfksToTransfer puts here
     * when a ticket in transfer is clicked.
     */
    public static final String MFK_MOBILE = "mfk_mobile";

    //delay the first refresh after onCreate
    private boolean onCreateWasJustCalled = false;

    //polling only reposts itself while the activity is resumed
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cancel_transfer);
        receiverPlusIdTv = (TextView) findViewById(R.id.receiver_id_tv);


        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so the bundle and the entry are
        // both checked. Without them, mfkMobile stays null and the receiver text stays empty.
        if (bundle != null && bundle.getSerializable(MFK_MOBILE) != null) {
            mfkMobile = (MfkMobile) bundle.getSerializable(MFK_MOBILE);
            receiverPlusIdTv.setText(mfkMobile.getReceiverId());
        }

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // repeat every 5s
                new MfkTransferInfoTask(CancelTransferActivity.this, UserHelper.getCurrentUser(CancelTransferActivity.this), CancelTransferActivity.this).execute();
            }
        };
        // Tells the first onResume to wait a full REFRESH_DELAY (5000 ms) before polling. Later
        // resumes poll at once because the transfer may have changed while the screen was hidden.
        onCreateWasJustCalled = true;

        pb = (ProgressBar) findViewById(R.id.progressBar);
    }


    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // start handler as activity become visible
        handler.removeCallbacks(runnable);

        if (onCreateWasJustCalled) {
            handler.postDelayed(runnable, REFRESH_DELAY);
            onCreateWasJustCalled = false;
        } else {
            handler.postDelayed(runnable, 0);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // stop polling while the activity is not visible; onResume starts it again
        handler.removeCallbacks(runnable);
    }

    public void goBack(View view) {
        finish();
    }

    public void cancelTransfer(View view) {
        // Set before the request so that a later poll can credit the cancellation to the sender
        // rather than the receiver. onMfkTransferInfoReceived clears it after showing that toast.
        transferCancelledBySender = true;
        new MfkTransferCancelTask(this, UserHelper.getCurrentUser(this), this, mfkMobile.getTransferId()).execute();
    }

    @Override
    public void onMfkTransferCancelled(MfkInfo mfkInfo) {

        pb.setVisibility(View.GONE);
        if (mfkInfo == null) {
            // Present dialog that service is currently not available
            new AlertDialog.Builder(CancelTransferActivity.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                    .setMessage(getResources().getString(R.string.no_network))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CancelTransferActivity.this.finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (mfkInfo.getErrorMessage() != null) {
            new AlertDialog.Builder(CancelTransferActivity.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                    .setMessage(mfkInfo.getErrorMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CancelTransferActivity.this.finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            // goto mfk to transfer screen
            Intent nextActivityIntent = new Intent(this, MfksToTransfer.class);
            // The in-transfer list is added only when non-null. Without the IN_TRANSFER extra,
            // MfksToTransfer starts with an empty in-transfer list.
            nextActivityIntent.putExtra(MfksToTransfer.TO_BE_TRANSFERRED, (Serializable) mfkInfo.getMfksForSending());
            if (mfkInfo.getMfksInTransfer() != null) {
                nextActivityIntent.putExtra(MfksToTransfer.IN_TRANSFER, (Serializable) mfkInfo.getMfksInTransfer());
            }
            startActivity(nextActivityIntent);

            // Finished so that back does not return to this screen for a transfer that no longer
            // exists.
            finish();
        }
    }

    @Override
    public void onMfkTransferInfoReceived(MfkInfo mfkInfo) {

        if (mfkInfo != null) {
            // if ticket is still in transfer, check again after 5 seconds
            // Check if current ticket is in the transfer list
            boolean foundTransferedTicket = false;
            if (mfkInfo.getMfksInTransfer() != null && !mfkInfo.getMfksInTransfer().isEmpty()) {
                for (MfkMobile currentInTransferMkfMobile : mfkInfo.getMfksInTransfer()) {
                    // Matches with equals here, while the sendable check below compares ids. The
                    // loop does not break, but scheduleRefresh keeps a single refresh pending.
                    if (currentInTransferMkfMobile.equals(mfkMobile)) {
                        foundTransferedTicket = true;
                        scheduleRefresh();
                    }
                }
            }
            // The ticket is no longer in transfer, so it was either accepted or cancelled. If the
            // sendable list is null or empty, no toast is shown, but the screen still finishes.
            if (!foundTransferedTicket) {
                if (mfkInfo.getMfksForSending() != null && !mfkInfo.getMfksForSending().isEmpty()) {
                    // if transaction is no longer in transfer, check again if it is back to send, that could indicate that receiver has cancelled
                    boolean transferCancelled = false;
                    for (MfkMobile currentToSendMobile : mfkInfo.getMfksForSending()) {
                        // Compares long values, so two different Long objects with the same id
                        // still match. Both ids must be non-null.
                        if (currentToSendMobile.getId().longValue() == mfkMobile.getId().longValue()) {
                            // ticket is back to send = the transfer has been cancelled
                            transferCancelled = true;
                        }
                    }
                    if (transferCancelled) {
                        if (transferCancelledBySender) {
                            Toast.makeText(this, R.string.ticket_mfk_transfer_by_sender_cancelled, Toast.LENGTH_LONG).show();
                            transferCancelledBySender = false;
                        } else {
                            Toast.makeText(this, R.string.ticket_mfk_transfer_by_receiver_cancelled, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.ticket_mfk_transfer_by_receiver_accepted, Toast.LENGTH_LONG).show();
                    }
                }
                // transaction is no longer in transfer, go back
                finish();
            }
        } else {
            // A null result means the request failed. Polling continues instead of leaving the
            // screen.
            scheduleRefresh(); // check again after delay
        }
    }

    private void scheduleRefresh() {
        // at most one refresh pending, and none once the screen is paused or finished
        handler.removeCallbacks(runnable);
        if (resumed) {
            handler.postDelayed(runnable, REFRESH_DELAY);
        }
    }
}
