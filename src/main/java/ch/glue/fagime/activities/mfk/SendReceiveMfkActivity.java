/*
 * Shows the user's plus id and, once MfkInfo is known, lets them continue to MfksToTransfer. AGB
 * acceptance comes first: if it is missing, onCreate starts AgbAcceptActivity for a result and
 * onActivityResult finishes this screen unless it returns RESULT_OK. The MfkInfo comes either from
 * the MFK_INFO extra or from a MfkTransferInfoTask, started in onCreate or in onResume when none
 * is stored and the AGB is accepted. setMfkInfo stores it and enables the continue button, which
 * stays disabled until then. A null or error result shows a dialog that closes the activity on OK,
 * or a toast if the window is already gone.
 */
package ch.glue.fagime.activities.mfk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.activities.ticketing.AgbAcceptActivity;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.mfk.MfkTransferInfoTask;
import ch.glue.fagime.util.UserHelper;

import java.io.Serializable;

/**
 * Activity shows the mfk status
 */
public class SendReceiveMfkActivity extends BaseActivity implements MfkTransferInfoTask.MfkTransferInfoCallback {
    /**
     * Optional extra holding a ready MfkInfo; without it the info is fetched from the server.
     */
    public static final String MFK_INFO = "mfk_info";
    /**
     * Request code for AgbAcceptActivity, matched in onActivityResult.
     */
    private static final int AGB_REQUEST_CODE = 77;
    private MfkInfo mfkInfo;
    private TextView plusIdTextView;
    private Button continueButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_recieve_mfk);

        plusIdTextView = (TextView) findViewById(R.id.your_plus_id);
        continueButton = (Button) findViewById(R.id.mfk_continue);
        // Stays disabled until setMfkInfo runs, so the continue action cannot be used before
        // mfkInfo is set.
        continueButton.setEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.mfk_info_progress);

        if (!UserHelper.getCurrentUser(this).isAgbAccepted()) {
            Intent intent = new Intent(this, AgbAcceptActivity.class);
            intent.putExtra("goback", true);
            startActivityForResult(intent, AGB_REQUEST_CODE);
        } else {

            Bundle bundle = getIntent().getExtras();
            // Stays null when there are no extras or no MFK_INFO entry; both cases fall through to
            // a fetch.
            Serializable mfkInfo = null;
            if (bundle != null) {
                mfkInfo = bundle.getSerializable(MFK_INFO);
            }
            if (mfkInfo != null) {
                setMfkInfo((MfkInfo) mfkInfo);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays visible until onMfkTransferInfoReceived hides it.
                new MfkTransferInfoTask(this, UserHelper.getCurrentUser(this), this).execute();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // load the info once the user has accepted the agb
        User user = UserHelper.getCurrentUser(this);
        // onResume runs after onCreate and again after returning from AgbAcceptActivity; it starts
        // a fetch whenever no info is stored yet and the AGB is now accepted, which is how info
        // loads after acceptance.
        if (mfkInfo == null && user.isAgbAccepted()) {
            progressBar.setVisibility(View.VISIBLE);
            new MfkTransferInfoTask(this, UserHelper.getCurrentUser(this), this).execute();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We can get AgbAcceptActivity result only, so just proceed data from it
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out, closes this screen; on
        // RESULT_OK onResume loads the info.
        if (requestCode == AGB_REQUEST_CODE && resultCode != RESULT_OK) {
            finish();
        }
    }

    private void setMfkInfo(MfkInfo mfkInfo) {
        this.mfkInfo = mfkInfo;
        // Example: for a label "ID:" and plus id 42 the text is "ID: 42", indexOf(':') is 2, so
        // the bold span covers indices 2 to 6, ": 42"; the label is expected to contain a colon.
        String text = getString(R.string.ticket_mfk_your_plus_id) + " " + mfkInfo.getPlusId();
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(':'), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        plusIdTextView.setText(sb, TextView.BufferType.SPANNABLE);
        continueButton.setEnabled(true);
    }


    public void goBack(View view) {
        finish();
    }

    public void onMfkBack(View view) {
        goBack(view);
    }

    public void onMfkContinue(View view) {
        Intent nextActivityIntent = new Intent(this, MfksToTransfer.class);
        // The sendable list may be null; MfksToTransfer then finds no extra and shows an empty
        // list.
        nextActivityIntent.putExtra(MfksToTransfer.TO_BE_TRANSFERRED, (Serializable) mfkInfo.getMfksForSending());
        if (mfkInfo.getMfksInTransfer() != null) {
            nextActivityIntent.putExtra(MfksToTransfer.IN_TRANSFER, (Serializable) mfkInfo.getMfksInTransfer());
        }
        // This activity is not finished, so going back from MfksToTransfer returns here.
        startActivity(nextActivityIntent);
    }

    @Override
    public void onMfkTransferInfoReceived(MfkInfo mfkInfo) {

        // Hidden on every outcome, before the result is checked.
        progressBar.setVisibility(View.GONE);
        if (mfkInfo == null) {
            // show() throws BadTokenException when the activity window is already gone; the
            // fallback toast does not finish the activity.
            try {
                // Present dialog that service is currently not available
                new AlertDialog.Builder(SendReceiveMfkActivity.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                        .setMessage(getResources().getString(R.string.no_network))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SendReceiveMfkActivity.this.finish();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            } catch (WindowManager.BadTokenException e) {
                // the activity window is already gone, fall back to a toast
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } else if (mfkInfo.getErrorMessage() != null) {
            try {
                //show dialog and then finish the activity
                new AlertDialog.Builder(SendReceiveMfkActivity.this, R.style.AlertDialogTheme).setTitle(R.string.error)
                        .setMessage(mfkInfo.getErrorMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SendReceiveMfkActivity.this.finish();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            } catch (WindowManager.BadTokenException e) {
                // the activity window is already gone, fall back to a toast
                Toast.makeText(this, mfkInfo.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // A successful result without an error message stores the info and enables continue.
            setMfkInfo(mfkInfo);
        }
    }
}
