package es.eldera.acb.nba;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import es.eldera.acb.MediaTabs;
import es.eldera.acb.R;

/**
 * The NBA tab of MainTabs: the day's games, the news and the standings. nbaCurrentWeek is the
 * day shown (ms), kept up to date by NbaJornadaVirtual and saved by MainTabs.
 */
public class NbaTabs extends TabActivity {

	public TabHost mTabHost;
	public long nbaCurrentWeek = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Intent jv = new Intent(this, NbaJornadaVirtual.class);
		if (getIntent().hasExtra("es.eldera.acb.nbaCurrentWeek")) {
			jv.putExtra("es.eldera.acb.nbaCurrentWeek", getIntent().getLongExtra("es.eldera.acb.nbaCurrentWeek", 0));
		}
		setupTab(getText(R.string.jv), jv);
		setupTab(getText(R.string.news), new Intent(this, NbaNewsTabGroupActivity.class));
		setupTab(getText(R.string.menu_standings), new Intent(this, NbaStandingsActivity.class));
		mTabHost.setCurrentTab(getIntent().getIntExtra("es.eldera.acb.nbaCurrentTab", 0));
	}

	private void setupTab(final CharSequence tag, final Intent activity) {
		mTabHost.addTab(mTabHost.newTabSpec(tag.toString())
				.setIndicator(MediaTabs.createTabView(mTabHost.getContext(), tag)).setContent(activity));
	}
}
