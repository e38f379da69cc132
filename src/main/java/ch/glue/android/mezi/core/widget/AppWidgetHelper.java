package ch.glue.android.mezi.core.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widgets of a provider class: their ids, and the broadcast that updates them all.
 */
public final class AppWidgetHelper {

    private AppWidgetHelper() {
    }

    public static int[] getAllAppWidgetIds(Context context, Class<? extends AppWidgetProvider> provider) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
    }

    /**
     * Asks the provider to update each of its widgets, e.g. after the favorites changed.
     */
    public static void broadcastAppWidgetUpdateIntent(Context context, Class<? extends AppWidgetProvider> provider) {
        Intent intent = new Intent(context, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getAllAppWidgetIds(context, provider));
        context.sendBroadcast(intent);
    }
}
