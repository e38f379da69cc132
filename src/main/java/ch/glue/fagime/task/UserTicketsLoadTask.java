/*
 * Loads all mobile tickets of a user from the backend and passes the parsed UsersMobileTickets to
 * the callback on the UI thread. The value passed on any exception is null. The parameter map is
 * created in the constructor and filled in doInBackground with the user's email and registration
 * id plus device identifiers. These are the same identity fields the registration request sends.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;

public class UserTicketsLoadTask extends AsyncTask<String, Void, UsersMobileTickets> {
  protected static final String TAG = UserTicketsLoadTask.class.getSimpleName();
  private Context context;
  private UserTicketLoadCallback tlc;
  private User user;
  private HttpHelper httpHelper;
  /**
   * Kept on the instance and filled once, which matches AsyncTask's rule that an instance executes
   * only once.
   */
  private HashMap<String, String> paramMap;

  public UserTicketsLoadTask(Context context, UserTicketLoadCallback tlc, User user) {
    this.context = context;
    paramMap = new HashMap<>();
    this.tlc = tlc;
    this.user = user;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected void onPostExecute(UsersMobileTickets usersMobileTickets) {
    tlc.onTicketsLoaded(usersMobileTickets);
  }

  @Override
  protected UsersMobileTickets doInBackground(String... params) {
    paramMap.put("email", user.getEmail());
    paramMap.put("installationId", user.getRegistrationId());
    paramMap.put("id", Device.AndroidId(context));
    paramMap.put("deviceType", Device.Model());
    paramMap.put("version", Device.OsVersion());

    httpHelper =
        new HttpHelper("https://transit.example/webplattform/mobile/geo/ticket/tickets/listall");
    try {
      // Exceptions from the request or from parsing yield null, which the callback receives as is.
      String responseString = httpHelper.doGet(paramMap);
      return JsonHelper.parseUsersMobileTicket(responseString);
    } catch (Exception e) {
      Logger.e(TAG, "Error retrieving user's tickets", e);
      return null;
    }
  }

  public interface UserTicketLoadCallback {
    void onTicketsLoaded(UsersMobileTickets usersMobileTickets);
  }
}
