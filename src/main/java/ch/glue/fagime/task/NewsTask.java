/*
 * Fetches the current news item and, when one arrives, records its id and opens the news screen
 * with it. The constructor reads everything the request needs from the activity up front: the last
 * shown news id, the device id and a normalised app version. This means the background request
 * never touches the activity. onPostExecute then reaches the activity only through a weak
 * reference and does nothing when it is gone or no news was parsed. The id stored there becomes
 * lastNewsItem on the next run.
 */
package ch.glue.fagime.task;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import ch.glue.fagime.activities.NewsActivity;
import ch.glue.fagime.model.News;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NewsTask extends AsyncTask<String, Void, News> {
    private static final String TAG = NewsTask.class.getSimpleName();
    /**
     * Held weakly so a pending task does not keep a finished activity in memory.
     */
    private WeakReference<Activity> activityWeakReference;
    private HttpHelper httpHelper;
    private String lastNewsId;
    private String deviceId;
    private String appVersionName;
    private String newsVersion;

    public NewsTask(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        httpHelper = new HttpHelper("https://backend.transit.example/webplattform/mobile/geo/news/current");
        SharedPreferences preferences = Helper.getPreferences(activity);
        final int lastNewsIdDefaultValue = 1;
        // The stored id is an int but the request sends strings; without a stored value the
        // default 1 is sent as "1".
        lastNewsId = String.valueOf(preferences.getInt("last_displayed_news", lastNewsIdDefaultValue));
        deviceId = Device.AndroidId(activity);
        appVersionName = Helper.getAppVersionName(activity);
        int major = 0;
        int minor = 0;
        int third = 0;
        // Attempt to parse app version name into its components to derive news version:
        if (appVersionName != null) {
            // Requires three dot-separated numeric groups at the start and allows any suffix, so
            // "2.15.3-beta" matches with groups 2, 15 and 3.
            final String fullVersionRegex = "^(\\d{1,3})\\.(\\d{1,2})\\.(\\d{1,2}).*$";
            Pattern pattern = Pattern.compile(fullVersionRegex);
            Matcher matcher = pattern.matcher(appVersionName);
            if (matcher.matches()) {
                try {
                    major = Integer.parseInt(matcher.group(1));
                    minor = Integer.parseInt(matcher.group(2));
                    third = Integer.parseInt(matcher.group(3));
                }
                catch (NumberFormatException e) {
                    major = 0;
                    minor = 0;
                    third = 0;
                }
            }
        }
        // The version name is rewritten in normalised form; a null name or one that does not match
        // ends up as "0.0.0".
        appVersionName = major + "." + minor + "." + third;
        Logger.d(TAG, "appVersionName = " + appVersionName);
        // Packs the three parts into one decimal number: 2.15.3 gives 2*10000 + 15*100 + 3 =
        // 21503, and 0.0.0 gives "0".
        newsVersion = Integer.toString(major * 10000 + minor * 100 + third);
        Logger.d(TAG, "newsVersion = " + newsVersion);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected News doInBackground(String... params) {
        Map<String, String> formParams = new HashMap<>();
        formParams.put("app", "fagime");
        formParams.put("deviceId", deviceId);
        formParams.put("language", "de");
        formParams.put("mfk", "1");
        formParams.put("platform", "android");
        formParams.put("tickets", "1");
        formParams.put("lastNewsItem", lastNewsId);
        formParams.put("versionString", appVersionName);
        formParams.put("version", newsVersion);
        String result = httpHelper.doGet(formParams);
        if (result != null) {
            return JsonHelper.readNews(result);
        }
        return null;
    }

    @Override
    protected void onPostExecute(News news) {
        if (news == null) return;
        Activity activity = activityWeakReference.get();
        if (activity == null) return;
        SharedPreferences preferences = Helper.getPreferences(activity);
        // The id is saved before the news screen starts, so the next NewsTask reports this item as
        // the last one shown.
        preferences.edit().putInt("last_displayed_news", news.getId()).apply();

        Bundle arguments = new Bundle();
        arguments.putSerializable("news", news);
        activity.startActivity(new Intent(activity, NewsActivity.class).putExtras(arguments));
    }
}
