// Stand-in for the Google Analytics tracker (an analytics service). It sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void stop() {
    }

    /**
     * Dropped here; the real tracker stores each hit until dispatch sends it.
     */
    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String page) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public boolean dispatch() {
        return false;
    }
}
