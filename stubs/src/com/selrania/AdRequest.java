// Stand-in for the ad service's request: no ad server is asked, and the answer holds no ad.
package com.selrania;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

public class AdRequest {

    public AdRequest(Context context, String trackId, String type) {
    }

    public void setSubId(String subId) {
    }

    public void setTokens(List<NameValuePair> tokens) {
    }

    public JSONObject makeLBRequest() {
        return new JSONObject();
    }
}
