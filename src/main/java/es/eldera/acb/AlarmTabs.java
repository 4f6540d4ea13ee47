/*
 * Shows one game as three tabs: an alarm screen and the rosters of the local and away teams.
 * onCreate embeds a ToolbarActivity in the menu_toolbar layout and publishes it through the static
 * tb field. It reuses MainTabs.ad, or creates one and stores it back so later screens share it.
 * The Game from the intent goes to all three child intents, and the two team intents differ only
 * by action. onPause and onConfigurationChanged forward to the ad object, and onDestroy restarts
 * MainTabs when this activity is the task root.
 */
package es.eldera.acb;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.Game;

public class AlarmTabs extends TabActivity {

	public static final int BACK_ID = Menu.FIRST+1;
	
	private TabHost mTabHost;
	private AdServerConfig ad = null;
	/**
	 * Static, so each new AlarmTabs replaces the instance that other code reaches through this
	 * field.
	 */
	public static ToolbarActivity tb = null;
	
	Game game;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.tabs_layout);
		
		// The toolbar runs as a child activity, and only its decor view is placed into this
		// layout.
		Window w = getLocalActivityManager().startActivity("ToolbarAlarm", new Intent(this,ToolbarActivity.class));
        
        LinearLayout.LayoutParams cont = new LinearLayout.LayoutParams
        								(LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.FILL_PARENT);
        
        LinearLayout toolbar;
        toolbar = (LinearLayout) findViewById(R.id.menu_toolbar);
        toolbar.addView(w.getDecorView(), cont);
        // Fetching by the same id returns the instance started above, so it can be cast and kept.
        tb = (ToolbarActivity) getLocalActivityManager().getActivity("ToolbarAlarm");
		
		// --- Handle AD
		ad = MainTabs.ad;
		// Storing the new instance back into MainTabs lets every screen that follows reuse the
		// same ad object.
		if (ad==null) {
			ad = new AdServerConfig(this);
			MainTabs.ad = ad;
		} else {
			ad.changeActivity(this);
		}
		
		
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		
		// The extra must be present, because game.local and game.away are read below and a null
		// game throws there.
		Game game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");
		
		Intent intentAlarm = new Intent(this, GameAlarmActivity.class);
		intentAlarm.putExtra("es.eldera.acb.game", game);
		Intent intentTeamLocal = new Intent(this, TeamPlayersActivity.class);
		intentTeamLocal.putExtra("es.eldera.acb.game", game);
		intentTeamLocal.setAction("es.eldera.acb.team.local");
		Intent intentTeamVisit = new Intent(this, TeamPlayersActivity.class);
		intentTeamVisit.putExtra("es.eldera.acb.game", game);
		intentTeamVisit.setAction("es.eldera.acb.team.visit");

		setupTab("Alarma", intentAlarm);
		setupTab(game.local, intentTeamLocal);
		setupTab(game.away, intentTeamVisit);
		
		// The default of 0 opens the "Alarma" tab.
		mTabHost.setCurrentTab(getIntent().getIntExtra("es.eldera.acb.alarmCurrentTab", 0));
		
		setWallAppImage();
		
		tb.recreateToolbarMenu(this);
		// Runs after the tabs and toolbar exist, so any interstitial appears over a complete
		// screen.
		AdServerConfig.interstitialAd(this);
	}

	private void setupTab(final String tag, final Intent activity) {
		// Team names may hold HTML, so the label shows the rendered text while the raw string
		// stays as the tab tag.
		View tabview = createTabView(mTabHost.getContext(), Html.fromHtml(tag).toString());

		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(activity);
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
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// ad was assigned in onCreate, so it is non-null by the time this runs.
		ad.onPause();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ad.onConfigurationChanged();
	}
	
	
	@Override
	protected void onDestroy() {
		try {
			// When nothing lies below this activity in the task, MainTabs is started so the app
			// stays open; CLEAR_TOP with SINGLE_TOP reuses an existing MainTabs instead of
			// stacking a new one.
			if (isTaskRoot()) {
				Intent i = new Intent(this, MainTabs.class);
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		
	}
	
	
	// ----------------------
	// Option Menu
	// ----------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, BACK_ID, 0, R.string.menu_back);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		switch (item.getItemId()) {
		
        	case BACK_ID:
        		finish();
                return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	private void setWallAppImage() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The stored value is a file path; when it is unset, the else branch clears any
	    // background.
	    String uriWallpaperApp = prefs.getString("wallpaperApp", null);

	    View linearLayoutMain = (View) findViewById(R.id.relative);
		
	    if (uriWallpaperApp != null) {
	        BitmapDrawable bd = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(uriWallpaperApp));
	        
			bd.setGravity(Gravity.DISPLAY_CLIP_HORIZONTAL | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.CENTER);
			// The stored transparency is parsed as an int for setAlpha on the 0–255 scale, so the
			// default "75" gives about 29% opacity, and a non-numeric value throws
			// NumberFormatException.
			String trans = prefs.getString("transparency", "75");
			bd.setAlpha(new Integer(trans).intValue());
			linearLayoutMain.setBackgroundDrawable(bd);
	
	    } else {
	        
	    	linearLayoutMain.setBackgroundDrawable(null);
	    }
	}

}
