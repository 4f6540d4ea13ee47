// Stand-in for the ad service's logger.
package com.selrania;

import android.util.Log;

public final class AdLog {

    private AdLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
