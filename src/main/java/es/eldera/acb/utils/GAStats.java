/*
 * Keeps one analytics tracker for the whole process, created on first request. Right after it
 * starts, session details are recorded on it: the app version, the build ID and the device's
 * language-country pair.
 */
package es.eldera.acb.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Locale;

public final class GAStats {

    private static GoogleAnalyticsTracker tracker;

    private GAStats()
    {
    }

    public static synchronized GoogleAnalyticsTracker getTracker(Context context) // Get a tracker
    {
        // The field is set before getSessionInfo runs, so the getTracker calls inside it return
        // this instance instead of creating another.
        if (tracker == null)
        {
            // Get a tracker instance
            tracker = GoogleAnalyticsTracker.getInstance();
            // Start the new tracker with the tracker id
            tracker.start("UA-XXXXXXXX-X", context);
            // Get session information
            getSessionInfo(context);
        }
        return tracker;
    }

    private static String getAppVersion(Context appContext)
    {
        final PackageManager pm = appContext.getPackageManager();
        // Stays "unknown" if the package manager cannot find this package.
        String version = "unknown";
        try
        {
            version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return version;
    }

    public static void getSessionInfo(Context appContext)
    {
        Locale locale = Locale.getDefault();
        
        getTracker(appContext).setCustomVar(1,
        		"App Version", 
        		getAppVersion(appContext), 
        		1);
        
        getTracker(appContext).setCustomVar(2,
        		"OS Version", 
        		Build.ID, 
        		1);
        
        // For a Spanish locale in Spain the label is "es-ES"; a locale without a country gives
        // "es-".
        getTracker(appContext).trackEvent("JornadaVirtual", "Language", locale.getLanguage() + "-" + locale.getCountry(), 0);
    }
}
