/*
 * Registers the user and this device with the ticketing backend in the background, then hands the
 * parsed outcome to a callback on the UI thread. doInBackground builds the query from the User and
 * device identifiers and sends it with HttpHelper.doGet. It wraps the raw body in a
 * RegisterResponse, which onPostExecute forwards to RegisterCallback. The forwarded value is null
 * when the body could not be parsed as JSON.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask extends AsyncTask<String, Void, RegisterUserTask.RegisterResponse> {

  private static final String TAG = RegisterUserTask.class.getSimpleName();
  private final Context context;
  private final RegisterCallback callback;
  private final HttpHelper httpHelper;
  private final User user;


  public RegisterUserTask(User user, Context context, RegisterCallback callback) {
    httpHelper = new HttpHelper("https://transit.example/webplattform/mobile/geo/ticket/register");
    this.user = user;
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected void onPreExecute() {

  }

  @Override protected RegisterResponse doInBackground(String... params) {
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("email", user.getEmail());
    // The user's registration id is sent under the key "installationId".
    paramMap.put("installationId", user.getRegistrationId());
    paramMap.put("id", Device.AndroidId(context));
    paramMap.put("deviceType", Device.Model());
    paramMap.put("version", Device.OsVersion());

    //Registrieren
    try {
      String responseString = httpHelper.doGet(paramMap);
      Logger.d(TAG, "Response: " + responseString);
      // A null body does not throw here, because the RegisterResponse constructor turns it into
      // the NO_SERVER_RESPONSE error; only malformed JSON reaches the catch and yields a null
      // result.
      return new RegisterResponse(responseString);
    } catch (JSONException e) {
      Logger.e(TAG, "", e);
      e.printStackTrace();
    }
    return null;
  }

  @Override protected void onPostExecute(RegisterResponse response) {
    callback.onRegisterCompleted(response);
  }

  public interface RegisterCallback {
    void onRegisterCompleted(RegisterResponse response);
  }

  public class RegisterResponse {
    private String installationId;
    private String email;
    private String errorMessage;
    private String errorCode;

    /**
     * Reads either a "response" object with installationId and email, or an "error" object with
     * message and code; the success branch wins if both are present. Absent fields stay null, so
     * callers test the getters for null. Example: {"error":{"code":"X"}} leaves errorMessage,
     * email and installationId null and sets errorCode to "X".
     */
    public RegisterResponse(String responseString) throws JSONException {
      if (responseString != null) {
        JSONObject json = new JSONObject(responseString);
        if (json.has("response")) {
          JSONObject responseObj = json.getJSONObject("response");
          if (responseObj.has("installationId")) {
            installationId = responseObj.getString("installationId");
          }
          if (responseObj.has("email")) {
            email = responseObj.getString("email");
          }
        } else if (json.has("error")) {
          JSONObject errorObj = json.getJSONObject("error");
          if (errorObj.has("message")) {
            errorMessage = errorObj.getString("message");
          }
          if (errorObj.has("code")) {
            errorCode = errorObj.getString("code");
          }
        }
      } else {
        errorMessage = "Keine Antwort vom Server";
        errorCode = "NO_SERVER_RESPONSE";
      }
    }

    public String getInstallationId() {
      return installationId;
    }

    public String getEmail() {
      return email;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public String getErrorCode() {
      return errorCode;
    }

  }
}
