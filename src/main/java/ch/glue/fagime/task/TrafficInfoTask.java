/*
 * Loads the current traffic information without request parameters and passes the result to a
 * weakly held Callback on the UI thread. Parsing is left to JsonHelper.readTrafficInfo. A null
 * result is only logged, and the callback is still called with null.
 */
package ch.glue.fagime.task;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.TrafficInfo;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TrafficInfoTask extends AsyncTask<Void, Void, TrafficInfo> {

  private static final String TAG = TrafficInfoTask.class.getSimpleName();

  /**
   * Held weakly so the task does not keep its owner in memory; if the callback was collected, the
   * result is dropped.
   */
  private final WeakReference<Callback> callbackWeakReference;

  public TrafficInfoTask(@Nullable Callback callback) {
    callbackWeakReference = new WeakReference<>(callback);
  }

  @Override
  protected TrafficInfo doInBackground(Void... params) {
    Logger.d(TAG, "doInBackground()");
    HttpHelper httpHelper =  new HttpHelper("https://transit.example/api/mobile/v2/trafficinfo");
    String json = httpHelper.doGet(new HashMap<String, String>());
    return JsonHelper.readTrafficInfo(json);
  }

  @Override
  protected void onPostExecute(TrafficInfo trafficInfo) {
    Logger.d(TAG, "onPostExecute()");
    if (trafficInfo == null) {
      Logger.d(TAG, "No traffic info received from backend");
    }

    Callback callback = callbackWeakReference.get();
    if (callback != null) {
      callback.onTrafficInfoReceived(trafficInfo);
    }
  }

  public interface Callback {
    void onTrafficInfoReceived(@Nullable TrafficInfo trafficInfo);
  }

}
