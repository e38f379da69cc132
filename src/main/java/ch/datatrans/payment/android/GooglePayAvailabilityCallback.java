/*
 * Adapts the completion of a Task carrying a Boolean into a call on the checker's static
 * dispatchAvailabilityResult. The checker and listener are kept from construction so that the
 * result is routed back to both.
 */
package ch.datatrans.payment.android;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GooglePayAvailabilityCallback implements OnCompleteListener<Boolean> {

    final GooglePayAvailabilityChecker checker;
    final GooglePayAvailabilityListener listener;

    GooglePayAvailabilityCallback(GooglePayAvailabilityChecker checker, GooglePayAvailabilityListener listener) {
        this.checker = checker;
        this.listener = listener;
    }

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        GooglePayAvailabilityChecker.dispatchAvailabilityResult(checker, task, listener);
    }

}
