package es.eldera.acb.utils;

import android.app.Activity;

/**
 * The app's ad session, shared through MainTabs.ad and bound to the screen in front. The ad
 * service is a stand-in here, so no ad is shown: the session only follows the screens and counts
 * the actions that would earn an interstitial.
 */
public class AdServerConfig {

	/** Actions between two interstitials. */
	private static final int ACTIONS_PER_INTERSTITIAL = 5;

	private static int actions;

	private Activity activity;

	public AdServerConfig(Activity activity) {
		this.activity = activity;
	}

	public void changeActivity(Activity activity) {
		this.activity = activity;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		activity = null;
	}

	public void onConfigurationChanged() {
	}

	public static void interstitialAd(Activity activity) {
	}

	/** Counts one action; every ACTIONS_PER_INTERSTITIAL-th asks for an interstitial. */
	public static void interstitialAdSumaUno(Activity activity) {
		if (++actions % ACTIONS_PER_INTERSTITIAL == 0) {
			interstitialAd(activity);
		}
	}
}
