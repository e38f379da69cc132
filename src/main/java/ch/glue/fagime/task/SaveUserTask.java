/*
 * Sends the user's profile to the backend as a JSON POST while a progress dialog is shown, then
 * reports the raw server reply to a SaveUserCallback. onPreExecute opens the dialog only when a
 * context is present. doInBackground builds and posts the payload, and onPostExecute closes the
 * dialog before invoking the callback. Any exception while building or posting becomes a null
 * result.
 */
package ch.glue.fagime.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;

import org.json.JSONObject;

/**
 * Speichert die Benutzerdaten im Webservice über eine REST Call.
 */
public class SaveUserTask extends AsyncTask<Object, Void, String> {
  private static final String TAG = SaveUserTask.class.getSimpleName();
  private Context context;
  private User user;
  private ProgressDialog progressDialog;
  private SaveUserCallback callback;

  public SaveUserTask(Context ctx, User user, SaveUserCallback callback) {
    this.context = ctx;
    this.user = user;
    this.callback = callback;
  }

  protected void onPreExecute() {
    super.onPreExecute();
    //Progressbar starten
    if (context != null) {
      String title = context.getString(R.string.saving_user_title);
      String message = context.getString(R.string.saving_user_message);
      // ProgressDialog.show already displays the indeterminate dialog; the reference is kept so
      // onPostExecute can dismiss it.
      progressDialog = ProgressDialog.show(context, title, message, true);
      progressDialog.show();
    }
  }

  @Override
  protected String doInBackground(Object... params) {
    //Versenden
    JSONObject saveUserPayload = new JSONObject();
    try {
      saveUserPayload.put("email", user.getEmail());
      saveUserPayload.put("installationId", user.getRegistrationId());
      saveUserPayload.put("receiptEmail", user.getReceiptEmail());
      // sendReceipt is written as a JSON boolean; the other fields are strings.
      saveUserPayload.put("sendReceipt", user.isReceiptActive());
      HttpHelper saveHttpHelper =
          new HttpHelper("https://transit.example/webplattform/mobile/geo/ticket/saveprofile");
      //Senden mit Rückgabe
      return saveHttpHelper.doPost(saveUserPayload.toString());
    }
    //Fehler
    catch (Exception e) {
      Logger.e(TAG, "Error saving user data", e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    // dismiss can throw IllegalArgumentException once the dialog's window is gone; it is swallowed
    // so the callback still runs.
    try {
      //Progressbar stoppen
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (IllegalArgumentException ignore) {
    }
    //Callback auslösen mit Resultat (Ergebnis kann null sein)
    callback.onUserSaved(result);
  }

  /**
   * Callback Interface für senden der Userdaten
   */
  public interface SaveUserCallback {
    void onUserSaved(String result);
  }

}
