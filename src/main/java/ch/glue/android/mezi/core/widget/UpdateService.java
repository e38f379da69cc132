package ch.glue.android.mezi.core.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.HomeAddress;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The favorites widgets' update, enqueued by FavoritesWidget with the ids of the widgets to update:
 * a QuickQuery for each saved favorite, in the favorites' order, refreshed one after another by
 * QuickQueryWorker, stored in FavoritesWidget's quick-queries file, and shown in each widget as
 * its current entry. A favorite whose query was stored before keeps its last results, so the
 * worker skips it while they are fresh.
 */
public class UpdateService extends JobIntentService implements QuickQueryWorker.Callback {

    private static final String TAG = UpdateService.class.getSimpleName();
    private static final int JOB_ID = 1055;
    /**
     * How long one update may take at most; the work ends then even if a query has not answered.
     */
    private static final long MAX_UPDATE_MINUTES = 2;

    private CountDownLatch allDone;
    /**
     * The queries of the update under way.
     */
    private List<QuickQuery> updating;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        List<QuickQuery> quickQueries = quickQueriesOfFavorites(this);
        FavoritesWidget.writeQuickQueries(this, quickQueries);
        if (quickQueries.isEmpty()) {
            for (int appWidgetId : appWidgetIds) {
                FavoritesWidget.updateAppWidgetViews(this, appWidgetId, null, false);
            }
            return;
        }
        for (int appWidgetId : appWidgetIds) {
            FavoritesWidget.updateAppWidgetViews(this, appWidgetId, currentQuickQuery(this, quickQueries, appWidgetId), true);
        }
        // The worker reports from its threads; the work ends when all queries are done.
        allDone = new CountDownLatch(1);
        updating = quickQueries;
        new QuickQueryWorker(quickQueries, this, appWidgetIds, this).start();
        try {
            if (!allDone.await(MAX_UPDATE_MINUTES, TimeUnit.MINUTES)) {
                Logger.w(TAG, "Widget update not done in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onRequestDone(Context context, QuickQuery quickquery, int[] appIds) {
        for (int appWidgetId : appIds) {
            // Only the widgets that show this entry now are redrawn.
            if (quickquery.equals(currentQuickQuery(context, updating, appWidgetId))) {
                FavoritesWidget.updateAppWidgetViews(context, appWidgetId, quickquery, false);
            }
        }
    }

    @Override
    public void onAllRequestsDone(Context context, List<QuickQuery> quickQueries, int[] appWidgetIds) {
        FavoritesWidget.writeQuickQueries(context, quickQueries);
        for (int appWidgetId : appWidgetIds) {
            FavoritesWidget.updateAppWidgetViews(context, appWidgetId, currentQuickQuery(context, quickQueries, appWidgetId), false);
        }
        if (allDone != null) {
            allDone.countDown();
        }
    }

    /**
     * The entry the widget shows: its stored index, within the list.
     */
    private static QuickQuery currentQuickQuery(Context context, List<QuickQuery> quickQueries, int appWidgetId) {
        int index = FavoritesWidget.getPrefs(context).getInt(FavoritesWidget.SP_CURRENT_QUICKQUERY + appWidgetId, 0);
        return quickQueries.get(Math.max(0, Math.min(index, quickQueries.size() - 1)));
    }

    /**
     * One QuickQuery per saved favorite, the stored one where it equals the new one.
     */
    private static List<QuickQuery> quickQueriesOfFavorites(Context context) {
        List<QuickQuery> stored;
        try {
            stored = FavoritesWidget.readQuickQueries(context);
        } catch (Exception e) {
            stored = new ArrayList<>(0);
        }
        List<QuickQuery> quickQueries = new ArrayList<>();
        for (IFavorite favorite : FavoriteHelper.getAllSavedFavorites(context)) {
            QuickQuery quickQuery = quickQueryOf(favorite);
            if (quickQuery != null) {
                int index = stored.indexOf(quickQuery);
                if (index >= 0) {
                    // A former "no routes" is cleared before the query runs again.
                    stored.get(index).noRouteError = false;
                }
                quickQueries.add(index >= 0 ? stored.get(index) : quickQuery);
            }
        }
        return quickQueries;
    }

    private static QuickQuery quickQueryOf(IFavorite favorite) {
        if (favorite instanceof Query) {
            return QuickQuery.getInstance((Query) favorite);
        } else if (favorite instanceof Station) {
            return QuickQuery.getInstance((Station) favorite);
        } else if (favorite instanceof ClosestStation) {
            return QuickQuery.getInstance((ClosestStation) favorite);
        } else if (favorite instanceof HomeAddress) {
            return QuickQuery.getInstance((HomeAddress) favorite);
        } else if (favorite instanceof GeoPoint) {
            return QuickQuery.getInstance((GeoPoint) favorite);
        } else if (favorite instanceof Address) {
            return QuickQuery.getInstance((Address) favorite);
        }
        return null;
    }
}
