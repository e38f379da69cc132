/*
 * Polls the connection state endpoint until it reports a usable connection, then posts a sticky
 * CONNECTED notification. checkIfConnected posts the polling runnable to a Handler, and each run
 * subscribes to getState. A non-OK reply or a non-API error posts the same runnable again five
 * seconds later, and removeCallbacks cancels a run that is still waiting. There is no retry limit.
 */
package ch.quaberen.mobile.android.sdk.connection.network;

import android.os.Handler;

import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InternetState;

import org.greenrobot.eventbus.EventBus;

public class CaptivePortalChecker {

    private static final String LOG_TAG = "CaptivePortalChecker";
    /**
     * The Handler is created without a Looper argument, so the checker must be built on a thread
     * that has a Looper, and every run happens on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable runnable;

    public CaptivePortalChecker(ConnectionStateService connectionStateService) {
        runnable = new Runnable() {
            @Override
            public void run() {
                connectionStateService.getState().subscribe(stateResponse -> {
                            Logger.d("State Response: "+stateResponse.getConnection());
                            if (stateResponse.getConnection().equals("OK")) {
                                connected();
                            } else {
                                // Inside the anonymous class, this is the runnable itself, so the
                                // same task is posted again.
                                retry(this);
                            }
                        },
                        error -> {
                            if(error instanceof APIException){
                                Logger.d("APIError: "+((APIException) error).getAPIError().getErrorMessage());
                                // An APIException ends polling as connected instead of retrying,
                                // unlike other errors.
                                connected();
                            } else {
                                Logger.d("Error: " + error.getMessage());
                                retry(this);
                            }
                        });
            }
        };
    }

    final void retry(Runnable runnable) {
        Logger.d("retry");
        handler.postDelayed(runnable, 5000);
    }

    final void connected() {
        Logger.d("connected");
        EventBus.getDefault().postSticky(new InternetStateChangedNotification(InternetState.CONNECTED));
    }

    public void checkIfConnected() {
        handler.post(runnable);
    }

    public void removeCallbacks() {
        handler.removeCallbacks(runnable);
    }
}
