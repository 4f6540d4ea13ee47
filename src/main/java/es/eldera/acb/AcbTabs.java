/*
 * Builds a three-tab screen whose tabs host the JornadaVirtualBeta, news and standings activities.
 * onCreate copies the current week and round extras from the launching intent onto the child
 * intents. The "home" preference sets the tab order, so the acbCurrentTab index picks a different
 * screen depending on that preference. onActivityResult passes results on to the embedded activity
 * registered as "Jornada".
 */
package es.eldera.acb;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

public class AcbTabs extends TabActivity {

	public TabHost mTabHost;
	public long nbaCurrentWeek=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Intent jv = new Intent(this, JornadaVirtualBeta.class);
		Intent news = new Intent(this, NewsTabGroupActivity.class);
		Intent standings = new Intent(this, StandingsTabGroupActivity.class);

		// Each extra is copied only when present; the week travels as a String and the round as an
		// int defaulting to 0.
		if (getIntent().hasExtra("es.eldera.acb.currentWeek")) {
			jv.putExtra("es.eldera.acb.currentWeek", getIntent()
					.getStringExtra("es.eldera.acb.currentWeek"));
		}
		if (getIntent().hasExtra("es.eldera.acb.currentRound")) {
			standings.putExtra("es.eldera.acb.currentRound", getIntent()
					.getIntExtra("es.eldera.acb.currentRound", 0));
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing preference reads as "", which falls to the else branch, so the jv tab comes
		// first by default.
		if (prefs.getString("home", "").equals("News")) {
			setupTab(getResources().getText(R.string.news).toString(), news);
			setupTab(getResources().getText(R.string.jv).toString(), jv);
			setupTab(getResources().getText(R.string.menu_standings).toString(),
					standings);
		} else {
			setupTab(getResources().getText(R.string.jv).toString(), jv);
			setupTab(getResources().getText(R.string.news).toString(), news);
			setupTab(getResources().getText(R.string.menu_standings).toString(),
					standings);
		}
		// Blocking descendant focus stops the inflated indicator views from taking focus away from
		// the tab widget.
		mTabHost.getTabWidget().setDescendantFocusability(
				ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// The index counts tabs in the order added above, and 0 selects the first one.
		mTabHost.setCurrentTab(getIntent().getIntExtra("es.eldera.acb.acbCurrentTab", 0));
	}

	private void setupTab(final String tag, final Intent activity) {
		View tabview = createTabView(mTabHost.getContext(), tag);

		// The label text doubles as the tab tag, which TabHost also uses as the id of the embedded
		// activity.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(
				tabview).setContent(activity);
		mTabHost.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_view,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// The lookup uses the id "Jornada"; if no embedded activity has that id, nothing is
			// forwarded, and a failed cast is caught below.
			JornadaVirtualBeta jv = (JornadaVirtualBeta) getLocalActivityManager()
					.getActivity("Jornada");

			if (jv != null)
				jv.onActivityResult(requestCode, resultCode, data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
