package es.eldera.acb;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its values are the default preferences that the screens read: home,
 * transparency, statistics and quality.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
