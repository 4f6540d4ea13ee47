/*
 * Builds a tab screen for one game, with an embedded toolbar activity on top and tabs for
 * statistics and JV Mobile when the game has the matching link, followed by a Web summary tab and
 * a Twitter tab. The stored "currActivityJV" preference decides which of the first two tabs comes
 * first and whether Web opens selected. The options menu writes that preference from the tab now
 * showing, and the change applies on the next launch. The ad configuration is shared with MainTabs
 * through its static field and is told of pause and configuration changes.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;

/**
 * Hosts the statistics, mobile and Twitter tabs for one game, passed as a serialized Game under
 * "es.eldera.acb.game". The extra must be present, because its fields are read without a null
 * check.
 */
public class FibaMobileSummaryTabs extends TabActivity implements IMessageCodes {

	private TabHost mTabHost;
	private AdServerConfig ad = null;
	/**
	 * Static so other classes can reach the embedded toolbar; it is set from the local activity
	 * manager after the toolbar activity starts.
	 */
	public static ToolbarActivity tb = null;

	Game game;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tabs_layout);

		// ToolbarActivity
		Window w = getLocalActivityManager().startActivity("ToolbarStats",
				new Intent(this, ToolbarActivity.class));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout view = (LinearLayout) findViewById(R.id.menu_toolbar);
		// Places the toolbar activity's window inside the menu_toolbar container of this layout.
		view.addView(w.getDecorView(), params);

		tb = (ToolbarActivity) getLocalActivityManager()
				.getActivity("ToolbarStats");

		// Ad
		ad = MainTabs.ad;
		// Reuses the ad config held by MainTabs, rebinding it to this activity, or creates one and
		// stores it there for later screens.
		if (ad == null) {
			ad = new AdServerConfig(this);
			MainTabs.ad = ad;			
		} else {
			ad.changeActivity(this);
		}

		// Tabs
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");	

		// JV3
		Intent jv3Intent = null;		
		// An intent is built only for a non-empty link; tabs whose intent stays null are skipped
		// below.
		if(game.jv3_game_link!=null && !game.jv3_game_link.isEmpty()){
			jv3Intent = new Intent(this,JV3Activity.class);	
			jv3Intent.putExtra("es.eldera.acb.game", game.jv3_game_link);			
		}	

		// Mobile
		Intent mobileIntent = null;		
		if(game.mobile_game_link!=null && !game.mobile_game_link.isEmpty()){
			mobileIntent = new Intent(this,JVMobileActivity.class);	
			mobileIntent.putExtra("es.eldera.acb.game", game.mobile_game_link);			
		}		

		// Web summary
		Intent summaryIntent = new Intent(this,SummaryWebTabs.class);
		summaryIntent.putExtra("es.eldera.acb.game", game);

		// Determine JV active activity
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Any stored value other than JV3, including Web and Mobile, puts JV Mobile first.
		if(prefs.getString("currActivityJV", "JV3").equals("JV3")){
			// Setup tabs
			if (jv3Intent != null) {
				setupTab(getResources().getText(R.string.statistics).toString(),jv3Intent);
			}
			if (mobileIntent != null) {
				setupTab("JV Mobile", mobileIntent);
			}

		}else{
			if (mobileIntent != null) {
				setupTab("JV Mobile", mobileIntent);
			}		
			if (jv3Intent != null) {
				setupTab(getResources().getText(R.string.statistics).toString(),jv3Intent);
			}
		}

		// Box score and play-by-play, beside the live game's pages
		setupTab("Web", summaryIntent);
		// "Web" keeps the order above and opens on this tab.
		if (prefs.getString("currActivityJV", "JV3").equals("Web"))
			mTabHost.setCurrentTabByTag("Web");

		// Twitter
		Intent twitterIntent ;
		// With a fotoclick link the Twitter tab becomes TwitterTabs and receives the game;
		// otherwise it is a plain TwitterActivity with no extras.
		if (game.fotoclick_link != null && !game.fotoclick_link.equals("")) {
			twitterIntent = new Intent(this, TwitterTabs.class);
			twitterIntent.putExtra("es.eldera.acb.game", game);
		} else {
			twitterIntent = new Intent(this, TwitterActivity.class);
		}
		setupTab("Twitter", twitterIntent);

		// Set current tab
		if (savedInstanceState != null) {
			// A saved tab index restores the last tab and overrides the Web selection made above.
			mTabHost.setCurrentTab(savedInstanceState.getInt("currentTab"));
		}		

		AdServerConfig.interstitialAd(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
			// Stores the tab index that onCreate reads back.
			outState.putInt("currentTab", mTabHost.getCurrentTab());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag doubles as the indicator text and as the key used by setCurrentTabByTag.
	 */
	private void setupTab(final String tag, final Intent intent){
		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(setContent);		
	}
	
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_view, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the analytics tracker only when the screen was opened by a VIEW intent.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
			GAStats.getTracker(this).stop();
		}		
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

		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		// Forwards the change to the embedded activity of the current tab.
		currentActivity.onConfigurationChanged(newConfig);
	}	

	// Menu
	public static final int DEFAULT_JV_ID = Menu.FIRST+8;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		boolean cRet = super.onCreateOptionsMenu(menu);
		// Adds the Default entry at order 1 alongside whatever the superclass menu holds.
		menu.add(0, DEFAULT_JV_ID, 1, "Default");
		return cRet;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean success = false;
		try {
			switch (item.getItemId()) {			

			// Menu default
			case DEFAULT_JV_ID:
				Activity currentActivity = getLocalActivityManager().getCurrentActivity();
				String currActivity = "JV3";
				// Maps the showing tab to the preference value: Web for the summary, Mobile for JV
				// Mobile, and JV3 for anything else, including Twitter.
				if(currentActivity instanceof SummaryWebTabs)
					currActivity = "Web";
				else if(currentActivity instanceof JVMobileActivity)
					currActivity = "Mobile";

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("currActivityJV", currActivity);
				editor.commit();

				Toast.makeText(FibaMobileSummaryTabs.this, R.string.restart_changes, Toast.LENGTH_LONG).show();

				success = true;
				break;				
			}
		} catch (Exception e) {
		}

		// Unhandled items, or any exception while saving, fall through to the superclass.
		return success ? success : super.onOptionsItemSelected(item);

	}


}
