/*
 * Runs the receipt-confirmation job that CustomFirebaseMessagingService schedules. It takes the
 * message ID from the job tag, asks CloudMessaging to confirm it asynchronously, and reports the
 * job finished, without rescheduling, whether the confirmation succeeds or fails.
 */
package ch.glue.fagime.fcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class ReceiptConfirmationService extends JobService {
    private static final String TAG = ReceiptConfirmationService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters job) {
        String messageId = job.getTag();
        CloudMessaging.getInstance(this).confirmMessageReceiptAsync(Long.MIN_VALUE, messageId,
                new AsyncCallback<String>() {
            @Override
            public void onSuccess(long callId, String confirmedMessageId) {
                jobFinished(job, false);
            }

            @Override
            public void onError(long callId, Throwable exception) {
                Log.e(TAG, "Error confirming message with ID " + messageId, exception);
                jobFinished(job, false);
            }
        });
        // Returning true keeps the job open until one of the callbacks calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        String messageId = job.getTag();
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }
}
