package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task um die Tickets für einen Ankunftsort zu erhalten
 */
public class TicketForStationTask extends AsyncTask<String, Void, List<PriceInfo>> {
  public static final String TAG = TicketForStationTask.class.getSimpleName();
  private final HttpHelper hh;
  private PriceInfoCallback callback;

  public TicketForStationTask(Context context, PriceInfoCallback callback) {
    this.callback = callback;
    hh = new HttpHelper("https://transit.example/webplattform/mobile/geo/ticket/ticketForStation");
  }

  @Override protected void onPreExecute() {

  }

  @Override protected List<PriceInfo> doInBackground(String... params) {
    // params[0] is the station id, a stop UUID or multi-facility node. It is sent as "hid".
    String hid = params[0];
    Map<String, String> paramMap = new HashMap<>();
    paramMap.put("hid", hid);
    // Requests multi-facility results, as RoutingTask does.
    paramMap.put("mfk", "true");
    try {
      String jsonResponse = hh.doGet(paramMap);
      return JsonHelper.parsePriceInfos(jsonResponse);
    } catch (Exception e) {
      // Any failure is logged and returns null.
      Logger.e(TAG, "Error retrieving tickets for station", e);
      return null;
    }
  }

  @Override protected void onPostExecute(List<PriceInfo> priceInfoList) {
    //Callback auslösen
    if (priceInfoList != null) {
      // On null the callback is not invoked at all. The caller only ever hears about successful
      // lookups.
      callback.onPriceInfosFound(priceInfoList);
    }
  }

  /**
   * Callback Interface nach erhalten der Tickets für einen Ankunftsort (HaltestellenUUID oder
   * Multi-Facility)
   */
  public interface PriceInfoCallback {
    void onPriceInfosFound(List<PriceInfo> priceInfos);
  }
}
