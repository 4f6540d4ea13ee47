// Stand-in for the ad service's controller behind AdTask: it shows no ads.
package com.selrania;

import org.json.JSONObject;

public class AdController {

    private JSONObject results;

    public void setResults(JSONObject results) {
        this.results = results;
    }

    public void adInitialized() {
    }

    public void reEngagementInitialized() {
    }
}
