/*
 * Asks the backend for the newest app version and the minimum version allowed to use ticketing. It
 * stores the outcome in shared preferences and offers an update dialog once per new version.
 * doInBackground fills the package-private fields from the JSON reply and reports success.
 * onPostExecute reads them on the UI thread, so they hold values only when success is true.
 * Exceptions in either phase are logged and otherwise ignored.
 */
package ch.glue.fagime.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import ch.glue.fagime.R;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.Version;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<String, Void, Boolean> {
  public static final String TAG = UpdateCheckTask.class.getSimpleName();
  Version currentVersion;
  Version ticketMinVersion;
  String downloadURL;
  String marketDownloadURL;
  private final HttpHelper hh;
  private Context context;

  public UpdateCheckTask(Context context) {
    this.context = context;
    hh = new HttpHelper("https://transit.example/webplattform/mobile/geo/udpateInfo");
  }

  @Override protected void onPreExecute() {

  }

  @Override protected void onPostExecute(Boolean success) {
    try {
      Version myVersion = new Version(Helper.getAppVersionName(context));

      //Updateinformationen verarbeiten
      if (success) {
        // On failure nothing is stored, so the previous download URL and ticketing flag stay in
        // effect.
        SharedPreferences sharedPreferences = Helper.getPreferences(context);

        //Download Adresse übernehmen
        sharedPreferences.edit().putString("glue.fag.downloadurl", downloadURL).apply();

        //Mindestversion für Ticketing übernehmen
        if (ticketMinVersion.compareTo(myVersion) > 0) {
          Logger.i(TAG, "DISABLE TICKETING");
          sharedPreferences.edit().putBoolean("glue.fag.ticketing.disabled", true).apply();
        } else {
          Logger.i(TAG, "ENABLE TICKETING");
          sharedPreferences.edit().putBoolean("glue.fag.ticketing.disabled", false).apply();
        }

        //Wenn eine neuere Version verfügbar ist
        if (currentVersion.compareTo(myVersion) > 0) {
          //Ob der Dialog für diese Version schon angezeigt wurde
          boolean alreadyDisplayed =
              sharedPreferences.getBoolean("glue.fag.update.check." + currentVersion.get(), false);
          //Noch nicht angezeigt wurde
          if (!alreadyDisplayed) {
            //Flag Speichern
            sharedPreferences.edit().putBoolean("glue.fag.update.check." +
                                                currentVersion.get(), true).apply();
            //Dialog anzeigen
            new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(context.getString(R.string.update_check_title))
                .setMessage(context.getString(R.string.update_check_message))
                .setNeutralButton(context.getString(R.string.update_check_cancel),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        //nichts unternehmen
                      }
                    })
                .setPositiveButton(context.getString(R.string.update_check_show),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                        // The store link is opened only when Play Services report success and a
                        // market URL was supplied; every other case falls through to the web
                        // download URL.
                        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                          //Google Play App installiert
                          if (marketDownloadURL != null) {
                            //Google Play starten
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(marketDownloadURL));
                            context.startActivity(browserIntent);
                            return;
                          }
                        }
                        //Download im Webbrowser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(downloadURL));
                        context.startActivity(browserIntent);
                      }
                    }).show();
          }
        }
      }
    } catch (Exception e) {
      Logger.e(TAG, "", e);
    }
  }

  @Override protected Boolean doInBackground(String... params) {
    try {
      Map<String, String> paramMap = new HashMap<>();
      paramMap.put("plattform", "android");
      String response = hh.doGet(paramMap);

      JSONObject responseJson = new JSONObject(response);
      Logger.d(TAG, "UpdateInfo:" + responseJson);
      currentVersion = new Version(responseJson.getString("currentVersion"));
      ticketMinVersion = new Version(responseJson.getString("ticketingMinVersion"));
      // currentVersion, ticketingMinVersion and the download URL are required, because getString
      // throws when one is missing, and a null or malformed body throws too. Any of these ends in
      // false. Only the market URL is optional and becomes null when absent.
      downloadURL = responseJson.getString("donwloadUrl");
      marketDownloadURL = responseJson.optString("marketDownloadUrl", null);
      return true;
    }

    //Fehler
    catch (Exception e) {
      Logger.e(TAG, "", e);
      return false;
    }
  }
}
