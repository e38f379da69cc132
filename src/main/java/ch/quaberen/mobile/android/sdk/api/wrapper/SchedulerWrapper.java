package ch.quaberen.mobile.android.sdk.api.wrapper;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands out the two schedulers the services use: network and database work runs on the IO
 * scheduler, results are delivered on the Android main thread.
 */
public class SchedulerWrapper {

    public Scheduler getIOScheduler() {
        return Schedulers.io();
    }

    public Scheduler getMainScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
