/*
 * Sends a request to transfer one MfkMobile ticket to the receiver whose plus id the user types
 * in. The ticket comes from the MFK_MOBILE extra that MfksToTransfer sets. onTransfer starts
 * MfkTransferStartTask with the typed text and the ticket id. onMfkTransferStarted then hides the
 * progress bar and either shows an error dialog that closes the screen on OK, or opens
 * MfksToTransfer with the returned lists.
 */
package ch.glue.fagime.activities.mfk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.task.mfk.MfkTransferStartTask;
import ch.glue.fagime.util.UserHelper;

import java.io.Serializable;

/**
 * Activity of sending a transfer request to server.
 */
public class TransferAnMfk extends BaseActivity implements MfkTransferStartTask.MfkTransferStartCallback {
    private static final String TAG = "TransferAnMfk";
    /**
     * Key under which MfksToTransfer.onMfkMobileClicked puts the chosen ticket.
     */
    public static final String MFK_MOBILE = "mfk_mobile";

    private Bundle bundle;
    private EditText plusIdET;
    private MfkMobile mfkMobile;
    private ProgressBar pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_an_mfk);
        plusIdET = (EditText) findViewById(R.id.plus_id_et);
        bundle = getIntent().getExtras();

        if (bundle != null) {
            mfkMobile = (MfkMobile) bundle.getSerializable(MFK_MOBILE);
            // A missing ticket or title shows an empty title; otherwise the title is rendered as
            // HTML.
            String title = mfkMobile != null ? mfkMobile.getTitle() : null;
            ((TextView) findViewById(R.id.title)).setText(title != null ? Html.fromHtml(title) : "");
        }

        pb = (ProgressBar) findViewById(R.id.progressBar);
    }


    public void goBack(View view) {
        // backPressed is inherited from BaseActivity and is set before finishing.
        backPressed = true;
        finish();
    }

    public void onTransfer(View view) {
        pb.setVisibility(View.VISIBLE);
        // The plus id is sent exactly as typed, with no trimming or empty check here, and
        // mfkMobile must be non-null at this point.
        new MfkTransferStartTask(this,
                UserHelper.getCurrentUser(this),
                this,
                plusIdET.getText().toString(),
                mfkMobile.getId()).execute();
    }

    @Override
    public void onMfkTransferStarted(MfkInfo mfkInfo) {

        pb.setVisibility(View.GONE);
        // A null result is reported with the no_network text.
        if (mfkInfo == null) {
            // Present dialog that service is currently not available
            new AlertDialog.Builder(TransferAnMfk.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                    .setMessage(getResources().getString(R.string.no_network))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TransferAnMfk.this.finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (mfkInfo.getErrorMessage() != null) {
            //show dialog and then finish the activity
            new AlertDialog.Builder(TransferAnMfk.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                    .setMessage(mfkInfo.getErrorMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TransferAnMfk.this.finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {

            // Transfer started goto MfksToTransfer screen
            Intent nextActivityIntent = new Intent(this, MfksToTransfer.class);
            // The sendable list may be null; MfksToTransfer then shows an empty list.
            nextActivityIntent.putExtra(MfksToTransfer.TO_BE_TRANSFERRED, (Serializable) mfkInfo.getMfksForSending());
            if (mfkInfo.getMfksInTransfer() != null) {
                nextActivityIntent.putExtra(MfksToTransfer.IN_TRANSFER, (Serializable) mfkInfo.getMfksInTransfer());
            }
            // Unlike CancelTransferActivity, this activity is not finished after starting
            // MfksToTransfer.
            startActivity(nextActivityIntent);

        }
    }
}
