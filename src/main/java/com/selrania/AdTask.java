/*
 * Runs one ad request off the main thread and hands its result to an AdController on the UI
 * thread. The constructor stores the controller, context, track id and type, and setSubId and
 * setTokens must be called before execute so doInBackground can pass them into an AdRequest. The
 * JSON reply travels through the results field, not the return value. onPostExecute passes that
 * field to the controller, then picks a callback by comparing type with several decoded values.
 */
package com.selrania;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class AdTask extends AsyncTask<String, Void, String> {

  private String subId, type;
  private Context context;
  private List<NameValuePair> tokens;
  private JSONObject results;
  private AdController adController;
  private String trackId;

  public AdTask(AdController ac, Context context, String trackId,
                String type) {
    super();
    this.context = context;
    this.adController = ac;
    this.trackId = trackId;
    this.type = type;
    AdLog.d(
      "",
      AdDefines.decode("") + type);

  }

  @Override
  protected String doInBackground(String... params) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(AdEncryption
      .decode(""));
    NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();
    // Without an active network no request is made, so results stays null and onPostExecute still
    // hands null to the controller.
    if (network_info != null) {
      AdRequest adRequest = new AdRequest(context, trackId, type);
      adRequest.setSubId(subId);
      adRequest.setTokens(tokens);
      results = adRequest.makeLBRequest();
    }
    // The return value is unused; onPostExecute reads the results field instead.
    return null;
  }

  @Override
  protected void onPostExecute(String x) {
    if (adController != null) {
      adController.setResults(results);
      if (type.equals(AdDefines.decode("")) || type.equals(AdEncryption.decode(""))
        || type.equals(AdDefines.decode("")) || type.equals(AdEncryption.decode(""))) {
        adController.adInitialized();
      } else if (type.equals(AdDefines.decode("")) || type.equals(AdEncryption.decode(""))) {
        adController.reEngagementInitialized();
      }
    }
  }

  @Override
  protected void onCancelled() {
    AdLog.d("", AdEncryption.decode(""));
    super.onCancelled();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  public void setSubId(String sub) {
    this.subId = sub;
  }

  public void setTokens(List<NameValuePair> lst) {
    this.tokens = lst;
  }

}
