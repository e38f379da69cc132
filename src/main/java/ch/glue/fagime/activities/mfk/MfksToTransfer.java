/*
 * Lists the user's MfkMobile tickets that can still be sent and those already in transfer, filling
 * two lists first from intent extras and then from polled server info. Both lists belong to the
 * activity and are handed to MfkMobileTicketAdapter, so every refresh clears and refills them in
 * place and then notifies the adapter. A Handler reposts a MfkTransferInfoTask every five seconds
 * while the activity is resumed: the first run after onCreate waits one delay, and later resumes
 * fetch at once. Tapping a sendable ticket opens TransferAnMfk through this activity's own
 * listener method, while the adapter also gets transferListener, which opens
 * CancelTransferActivity.
 */
package ch.glue.fagime.activities.mfk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.DividerItemDecoration;
import ch.glue.fagime.adapter.MfkMobileTicketAdapter;
import ch.glue.fagime.adapter.holder.MfkMobileViewHolder;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.task.mfk.MfkTransferInfoTask;
import ch.glue.fagime.util.UserHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the MfkMobile tickets that can be transferred and those in transfer.
 */
public class MfksToTransfer extends BaseActivity implements MfkMobileViewHolder.MfkMobileListener, MfkTransferInfoTask.MfkTransferInfoCallback {

    /**
     * Extra keys read in onCreate; SendReceiveMfkActivity, TransferAnMfk and
     * CancelTransferActivity put Serializable lists under them, and IN_TRANSFER is only put when
     * that list is non-null.
     */
    public static final String TO_BE_TRANSFERRED = "toBeTransferred";
    public static final String IN_TRANSFER = "inTransfer";

    private Bundle bundle;
    /**
     * These list instances are given to the adapter in setupRecycleView and are never reassigned;
     * onMfkTransferInfoReceived clears and refills them in place before notifying the adapter.
     */
    private List<MfkMobile> ticketsList;
    private List<MfkMobile> ticketsInTransferList;

    private RecyclerView ticketRecyclerView;
    private MfkMobileTicketAdapter ticketAdapter;
    private TextView noTicketAvailableTextView;

    /**
     * Delay between polls in milliseconds, 5 * 1000 = 5000.
     */
    private static final int REFRESH_DELAY = 5 * 1000; // 5s
    private Handler handler;
    private Runnable runnable;

    //delay the first refresh after onCreate
    private boolean onCreateWasJustCalled = false;

    //polling only reposts itself while the activity is resumed
    private boolean resumed = false;

    //attach this listener to trigger cancel transfer screen
    private MfkMobileViewHolder.MfkMobileListener transferListener = new MfkMobileViewHolder.MfkMobileListener() {
        @Override
        public void onMfkMobileClicked(MfkMobile mfkMobile) {
            //trigger cancel transfer screen
            Intent nextActivityIntent = new Intent(MfksToTransfer.this, CancelTransferActivity.class);
            // The clicked ticket travels as a Serializable extra under
            // CancelTransferActivity.MFK_MOBILE, which that activity reads to show the receiver id
            // and to poll for this transfer's status.
            nextActivityIntent.putExtra(CancelTransferActivity.MFK_MOBILE, mfkMobile);
            startActivity(nextActivityIntent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mfks_to_transfer);

        noTicketAvailableTextView = (TextView) findViewById(R.id.nothing_to_send_tv);

        bundle = getIntent().getExtras();
        ticketsList = new ArrayList<>();
        ticketsInTransferList = new ArrayList<>();

        if (bundle != null && bundle.getSerializable(TO_BE_TRANSFERRED) != null) {
            // Raw cast: the extra's elements are taken to be MfkMobile; if the extra is missing
            // the list stays empty and updateView shows the no-ticket text.
            ticketsList.addAll((List) bundle.getSerializable(TO_BE_TRANSFERRED));
        }

        if (bundle != null && bundle.getSerializable(IN_TRANSFER) != null) {
            ticketsInTransferList.addAll((List) bundle.getSerializable(IN_TRANSFER));
        }

        updateView();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // repeat every 5s
                new MfkTransferInfoTask(MfksToTransfer.this, UserHelper.getCurrentUser(MfksToTransfer.this), MfksToTransfer.this).execute();
            }
        };
        // onResume reads this flag so the first poll after creation waits REFRESH_DELAY instead of
        // running at once.
        onCreateWasJustCalled = true;

        // Must run after both lists exist, because it passes them to the adapter.
        setupRecycleView();
        // Of the four tab views, only tab_more is marked selected.
        findViewById(R.id.tab_map).setSelected(false);
        findViewById(R.id.tab_tickets).setSelected(false);
        findViewById(R.id.tab_more).setSelected(true);
        findViewById(R.id.tab_start).setSelected(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // start handler as activity become visible

        if (onCreateWasJustCalled) {
            // First resume after onCreate: poll after 5000 ms. Any later resume, such as coming
            // back from TransferAnMfk, polls at once with delay 0.
            handler.postDelayed(runnable, REFRESH_DELAY);
            onCreateWasJustCalled = false;
        } else {
            handler.postDelayed(runnable, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops onMfkTransferInfoReceived from reposting when a task started
        // earlier finishes after the pause.
        resumed = false;

        // stop handler when activity not visible
        handler.removeCallbacks(runnable);
    }


    private void setupRecycleView() {
        ticketRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_mfkmobile);
        ticketRecyclerView.setHasFixedSize(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        ticketRecyclerView.setLayoutManager(mLayoutManager);
        ticketRecyclerView.addItemDecoration(
                new DividerItemDecoration(this, null));

        // pass the transfer listener here to ticket adapter
        ticketAdapter = new MfkMobileTicketAdapter(ticketsList, this, ticketsInTransferList, transferListener);
        ticketRecyclerView.setAdapter(ticketAdapter);
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onMfkMobileClicked(MfkMobile mfkMobile) {
        Intent nextActivityIntent = new Intent(this, TransferAnMfk.class);
        nextActivityIntent.putExtra(TransferAnMfk.MFK_MOBILE, mfkMobile);
        startActivity(nextActivityIntent);
    }

    @Override
    public void onMfkTransferInfoReceived(MfkInfo mfkInfo) {

        if (mfkInfo != null) {
            // A non-null result replaces both lists wholesale; a null list in the result leaves
            // that list empty rather than keeping the old entries.
            ticketsList.clear();
            ticketsInTransferList.clear();
            if (mfkInfo.getMfksForSending() != null) {
                ticketsList.addAll(mfkInfo.getMfksForSending());
            }
            if (mfkInfo.getMfksInTransfer() != null) {
                ticketsInTransferList.addAll(mfkInfo.getMfksInTransfer());
            }
            // A full data-set notification is used because both lists may have changed
            // arbitrarily.
            ticketAdapter.notifyDataSetChanged();
            updateView();
        }
        // Reposted even after a null result, so polling runs while the activity is resumed.
        if (resumed) {
            // Removing first keeps a single run queued, for example when onResume already posted
            // one while this task was still running.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, REFRESH_DELAY); // check again after delay
        }
    }

    /**
     * Updates view based on mfk ticket info loaded.
     */
    private void updateView() {
        // Only the sendable list decides the text, so a state with tickets only in transfer still
        // shows the no-ticket message.
        if (ticketsList.isEmpty()) {
            noTicketAvailableTextView.setText(getString(R.string.ticket_mfk_no_transfer_mfk_available));
        } else {
            noTicketAvailableTextView.setText(getString(R.string.ticket_mfk_transfer_chose_mfk));
        }
    }
}
