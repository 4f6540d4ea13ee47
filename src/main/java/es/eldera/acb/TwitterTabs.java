/*
 * Shows two tabs, one for the local team and one for the away team of the Game passed in the
 * "es.eldera.acb.game" extra, and each tab runs TwitterActivity. Both intents carry the same game,
 * so only the action, local or visit, tells the child which team to show. The team names hold
 * HTML, and Html.fromHtml turns them into styled label text.
 */
package es.eldera.acb;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TabHost;

import es.eldera.acb.utils.Game;

/**
 * The Twitter timelines of a game's two teams, started by SummaryTabs and FibaMobileSummaryTabs
 * with the game.
 */
public class TwitterTabs extends TabActivity {

	public TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		// Without this extra the game is null, and reading game.local fails.
		Game game = (Game) getIntent().getSerializableExtra("es.eldera.acb.game");
		setupTab(Html.fromHtml(game.local), "es.eldera.acb.twitter.local", game);
		setupTab(Html.fromHtml(game.away), "es.eldera.acb.twitter.visit", game);
	}

	private void setupTab(final CharSequence tag, final String action, final Game game) {
		Intent intent = new Intent(this, TwitterActivity.class).setAction(action).putExtra("es.eldera.acb.game", game);
		mTabHost.addTab(mTabHost.newTabSpec(tag.toString())
				.setIndicator(MediaTabs.createTabView(mTabHost.getContext(), tag)).setContent(intent));
	}
}
