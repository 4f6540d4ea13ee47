/*
 * Shows a match summary as tabs for statistics, play-by-play and a social feed, each run as its
 * own activity, under an embedded toolbar activity. The first two tabs get the game from the
 * launching intent. onCreate embeds the toolbar first, so the static tb is set before any tab is
 * added, and the progress and menu methods just forward to it. The ad configuration is shared
 * through MainTabs.ad, and the selected tab index survives recreation through the saved state.
 */
package es.eldera.acb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;

import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;

public class SummaryTabs extends StatsBase {

	/**
	 * Static, so it holds the toolbar of the most recently created instance of this screen.
	 */
	public static ToolbarActivity tb = null;

	private TabHost mTabHost;
	
	Game game;
	
	private AdServerConfig ad = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView or the framework throws; these
		// add an indeterminate progress indicator and remove the title bar.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabs_layout);
		
		// The toolbar runs as a child activity: its window's decor view goes into the menu_toolbar
		// container, then the running instance is fetched by the same "ToolbarStats" id to fill
		// tb.
		Window w = this.getLocalActivityManager().startActivity("ToolbarStats", new Intent(this, ToolbarActivity.class));
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.FILL_PARENT);
	    LinearLayout view = (LinearLayout)findViewById(R.id.menu_toolbar);
	    view.addView(w.getDecorView(), params);
	    tb = (ToolbarActivity)this.getLocalActivityManager().getActivity("ToolbarStats");
		
	    // One ad configuration is shared with MainTabs: it is created here only if none exists
	    // yet, otherwise it is rebound to this activity.
	    ad = MainTabs.ad;
	    if(ad == null) {
	    	ad = new AdServerConfig(this);
	    	MainTabs.ad = ad;
	    }
	    else {
	    	ad.changeActivity(this);
	    }
	    
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		
		game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");

		updatePageMatchInfo(0);
		
		Intent intent = new Intent(this, StatisticsBeta.class);
		intent.putExtra("es.eldera.acb.game", game);
		Intent intentPlay = new Intent(this, PlayByPlayBeta.class);
		intentPlay.putExtra("es.eldera.acb.game", game);
		Intent intentTwitter = null;
		// With no link, the third tab shows the plain feed activity and gets no game; with a link
		// it opens the tabbed variant, which does get the game.
		if(game.fotoclick_link == null || game.fotoclick_link.equals("")) {
			intentTwitter = new Intent(this, TwitterActivity.class);
		}
		else {
			intentTwitter = new Intent(this, TwitterTabs.class);
			intentTwitter.putExtra("es.eldera.acb.game", game);
		}
		setupTab(getResources().getText(R.string.statistics).toString(), intent);
		setupTab(getResources().getText(R.string.playbyplay).toString(), intentPlay);
		setupTab("Twitter", intentTwitter);
		// Runs after all three tabs are added, so the saved index points at an existing tab.
		if(savedInstanceState != null)
            mTabHost.setCurrentTab(savedInstanceState.getInt("currentTab"));
		
		AdServerConfig.interstitialAd(this);
	} 

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		outState.putInt("currentTab", mTabHost.getCurrentTab());
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
 
	private void setupTab(String tag, Intent intent) {
	    View tabview = createTabView(mTabHost.getContext(), tag);
	    TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
	    mTabHost.addTab(setContent);
	}
 
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The tracker is stopped only when the screen was opened with a view action.
    	if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {
    		GAStats.getTracker(this).stop();
    	}
    	shutdownNow();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	ad.onPause();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	ad.onConfigurationChanged();
    	// Forward the change to the activity shown in the current tab
    	android.app.Activity currentActivity = this.getLocalActivityManager().getCurrentActivity();
    	currentActivity.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void hideProgressBar() {
		tb.hideProgressBar();
	}

	@Override
	public void showProgressBar() {
		tb.showProgressBar();
	}

	@Override
	public void recreateToolbarMenu(Activity curActivity) {
		tb.recreateToolbarMenu(curActivity);
	}
	
	@Override
	public Game getGame() {
		return game;
	}
}
