/*
 * Asks the backend for the server time, optionally tied to a ticket, and reports either the parsed
 * SystemTimeResponse or an error to a SystemTimeCallback. The short constructor leaves the ticket
 * fields null, so the request carries no parameters. The long one stores the ticket data that
 * doInBackground sends when a ticket id is set. A failure, or a body without a "response" object,
 * ends as null and thus as onSystemTimeError.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.SystemTimeResponse;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemTimeTask extends AsyncTask<String, Void, SystemTimeResponse> {
  private static final String TAG = SystemTimeTask.class.getSimpleName();
  private final HttpHelper httpHelper;
  private final Context context;
  private final SystemTimeCallback callback;
  private int validCounts;
  private String email = null;
  private String ticketId = null;
  private String installationId = null;

  public SystemTimeTask(Context context, SystemTimeCallback callback, String email,
                        String ticketId, String installationId, int validCounts) {
    this(context, callback);
    this.email = email;
    this.ticketId = ticketId;
    this.installationId = installationId;
    this.validCounts = validCounts;
  }

  public SystemTimeTask(Context context, SystemTimeCallback callback) {
    httpHelper = new HttpHelper("https://transit.example/webplattform/mobile/geo/ticket/systemtime");
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {

  }

  @Override protected SystemTimeResponse doInBackground(String... params) {
    try {
      Map<String, String> paramMap = new HashMap<>();
      // The ticket id alone decides whether all four ticket parameters are sent together.
      if (ticketId != null) {
        paramMap.put("ticketId", ticketId);
        paramMap.put("email", email);
        paramMap.put("validCount", "" + validCounts);
        paramMap.put("installationId", installationId);
      }

      String responseString = httpHelper.doGet(paramMap);

      Logger.d(TAG, "Response: " + responseString);

      // A null or malformed body fails here and is caught below, giving a null result.
      JSONObject jsonObject = new JSONObject(responseString);
      if (jsonObject.has("response")) {
        JSONObject responseObj = jsonObject.getJSONObject("response");
        return JsonHelper.readSystemTime(responseObj);
      }
    } catch (Exception e) {
      Logger.e(TAG, "", e);
    }
    return null;
  }

  @Override protected void onPostExecute(SystemTimeResponse response) {
    if (response == null) {
      callback.onSystemTimeError();
    } else {
      callback.onSystemTimeReceived(response);
    }
  }

  public interface SystemTimeCallback {
    void onSystemTimeReceived(@NonNull SystemTimeResponse systemTime);

    void onSystemTimeError();
  }
}
