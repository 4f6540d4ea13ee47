/*
 * Shows a match summary in two tabs, statistics and play-by-play, each run as its own activity and
 * given the game from the launching intent. No toolbar is embedded here: progress and menu
 * requests go to the static toolbar kept by FibaMobileSummaryTabs, so that screen must have set it
 * first.
 */
package es.eldera.acb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import es.eldera.acb.utils.Game;

public class SummaryWebTabs extends StatsBase {

	private TabHost mTabHost;
	private Game game;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);
 
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");

		updatePageMatchInfo(0);
		
		Intent intent = new Intent(this, StatisticsBeta.class);
		intent.putExtra("es.eldera.acb.game", game);
		Intent intentPlay = new Intent(this, PlayByPlayBeta.class);
		intentPlay.putExtra("es.eldera.acb.game", game);
		setupTab(getResources().getText(R.string.statistics).toString(), intent);
		setupTab(getResources().getText(R.string.playbyplay).toString(), intentPlay);
		
		// The saved index is reapplied only after both tabs are added, so it refers to an existing
		// tab.
		if(savedInstanceState != null)
            mTabHost.setCurrentTab(savedInstanceState.getInt("currentTab"));
	} 
 
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// If this fails, the bundle lacks the key and a later getInt returns 0, so the first
    		// tab is shown.
    		outState.putInt("currentTab", mTabHost.getCurrentTab());
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
 
	/**
	 * The title serves both as the tab's tag and as the text of the indicator view built by
	 * createTabView.
	 */
	private void setupTab(String tag, Intent intent) {
	    View tabview = createTabView(mTabHost.getContext(), tag);
	    TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
	    mTabHost.addTab(setContent);
	}
 
	@Override
	public void hideProgressBar() {
		FibaMobileSummaryTabs.tb.hideProgressBar();
	}

	@Override
	public void showProgressBar() {
		FibaMobileSummaryTabs.tb.showProgressBar();
	}

	@Override
	public void recreateToolbarMenu(Activity curActivity) {
		FibaMobileSummaryTabs.tb.recreateToolbarMenu(curActivity);
	}
	
	@Override
	public Game getGame() {
		return game;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Forward the change to the activity shown in the current tab
    	android.app.Activity currentActivity = this.getLocalActivityManager().getCurrentActivity();
    	currentActivity.onConfigurationChanged(newConfig);
    }
}
