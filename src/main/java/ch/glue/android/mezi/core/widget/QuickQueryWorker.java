package ch.glue.android.mezi.core.widget;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs the quick queries one after another on background threads
 */
public class QuickQueryWorker {
    private static final int INTERVAL = 30000;
    private boolean isRunning;
    private int index;
    private List<QuickQuery> quickQueries;
    private Context context;
    private int[] appWidgetIds;
    private int runningThreads;
    /**
     * The callback is held weakly; once it is collected, queries still run but nothing is
     * reported.
     */
    private WeakReference<Callback> callbackRef;


    QuickQueryWorker(List<QuickQuery> quickQueries, Context context, int[] appWidgetIds, Callback callback) {
        this.quickQueries = quickQueries;
        this.context = context;
        this.appWidgetIds = appWidgetIds;
        callbackRef = callback != null ? new WeakReference<>(callback) : null;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * The loop calls fetchData exactly once. Each finished thread starts the next query, so
     * queries run one at a time. For an empty list, fetchData reports completion at once.
     */
    public void start() {
        isRunning = true;
        for (int i = 0; i <= quickQueries.size(); i++) {
            if (i >= 1) {
                break;
            }
            fetchData();
        }
    }

    private void fetchData() {
        if (index < quickQueries.size()) {
            QuickQuery quickQuery = quickQueries.get(index++);
            // Fresh queries without a network error are skipped by recursing at once, one stack
            // frame per skipped query.
            if (System.currentTimeMillis() - quickQuery.queryTime < INTERVAL && !quickQuery.networkError) {
                fetchData();
            } else {
                startQueryThread(quickQuery);
            }
        } else {
            if (runningThreads <= 0) {
                isRunning = false;
                Callback callback = callbackRef != null ? callbackRef.get() : null;
                if (callback != null) callback.onAllRequestsDone(context, quickQueries, appWidgetIds);
            }
        }

    }

    private void startQueryThread(QuickQuery quickQuery) {
        runningThreads++;
        new Thread(new QuickQueryRunnable(quickQuery, context) {
            @Override
            protected void finished(QuickQuery quickquery) {
                // Both callbacks run on the query's background thread, not the main thread.
                Callback callback = callbackRef != null ? callbackRef.get() : null;
                if (callback != null) callback.onRequestDone(context, quickquery, appWidgetIds);
                // Decremented before fetchData so the final call sees zero and reports completion.
                runningThreads--;
                fetchData();
            }
        }, "QuickQueryWorker").start();
    }


    public interface Callback {
        /**
         * Callback method for when a single task is done by the thread.
         *
         * @param context
         * @param quickquery
         * @param appIds
         */
        void onRequestDone(Context context, QuickQuery quickquery, int[] appIds);

        /**
         * Callback method for when all the queries are done.
         *
         * @param context        the context for UI application.
         * @param quickQueries   list of quickQueries objects
         * @param appWidgetIds
         */
        void onAllRequestsDone(Context context, List<QuickQuery> quickQueries, int[] appWidgetIds);
    }
}
