/*
 * Shows NBA standings for the East and West conferences in two side-by-side tables whose vertical
 * scroll positions are kept in step. A refresh is a task handed to the Scheduler: it posts the
 * progress indicator, fetches and parses both conference feeds into the two lists, then posts
 * mUpdateResults to the UI thread, which rebuilds both tables or reports the error. The first
 * table holds rank and team name and the second the numeric columns, so every row is written once
 * into each table to keep them aligned. The error flag and retry counter are shared between the
 * scheduled task and the UI-thread runnables.
 */
package es.eldera.acb.nba;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.MainTabs;
import es.eldera.acb.R;
import es.eldera.acb.nba.rss.StandingsFeed;
import es.eldera.acb.nba.rss.StandingsItem;
import es.eldera.acb.scroll.IScrollListener;
import es.eldera.acb.scroll.ObservableScrollView;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Scheduler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NbaStandingsActivity extends Activity implements IScrollListener {

	/**
	 * Mirrored by onScrollChanged, so scrolling either view scrolls the other to the same offset.
	 */
	ObservableScrollView oScrollViewOne, oScrollViewTwo;

    /**
     * Menu id for the manual refresh handled in onOptionsItemSelected.
     */
    public static final int UPDATE_ID = Menu.FIRST + 0;

	LinkedList<String []> standings = new LinkedList<String[]>();
	
	/**
	 * Replaced wholesale by getStandings; fillTable also compares these references by identity to
	 * choose the header title.
	 */
	List<StandingsItem> nbaWestStandings = new ArrayList<StandingsItem>();
	List<StandingsItem> nbaEastStandings = new ArrayList<StandingsItem>();

	final Handler mHandler = new Handler();

	/**
	 * The shown code sets only 0 (both feeds loaded) or -1 (either feed failed to fetch or parse);
	 * mUpdateResults also treats values above 0 as an invalid format.
	 */
	private int errorsupdating = 0;
	/**
	 * Counts automatic retries after a failed fetch; reset whenever a menu item is selected.
	 */
	private int numerrors = 0;

	final Runnable mUpdateResults = new Runnable() {
		public void run() {

			// On failure a retry is scheduled 2 seconds later while numerrors is below 5, so from
			// 0 the retries happen at counts 0 to 4, five in all, and the toast still shows each
			// time.
			if (errorsupdating==-1 ) {
				Toast.makeText( NbaStandingsActivity.this, R.string.pagenotavailable, Toast.LENGTH_LONG ).show();
				if (numerrors < 5){
					updateStandings(2);
					numerrors++;
				}
			} else {
				if (errorsupdating>0){
					Toast.makeText( NbaStandingsActivity.this, R.string.invalidformat, Toast.LENGTH_LONG ).show();
				} else {
					try {
						
						// Both tables are cleared first so a refresh replaces rows instead of
						// appending duplicates; East is filled before West, so East appears on
						// top.
						TableLayout tl = (TableLayout) findViewById(R.id.statisticstable);
						tl.removeAllViews();

						TableLayout tl2 = (TableLayout) findViewById(R.id.statisticstable2);
						tl2.removeAllViews();
						
						fillTable(nbaEastStandings);					
						fillTable(nbaWestStandings);					
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The empty placeholder is hidden once a result arrives, even if it is the invalid
				// format case.
				if (findViewById(android.R.id.empty)!=null)
					findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
			// Reached on every branch, so the progress indicator always stops after an attempt.
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();

		}
	};
	
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			// The title-bar spinner belongs to the grandparent activity, two levels up the
			// nesting.
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};

	/**
	 * Delay is in seconds; 0 runs the fetch as soon as the Scheduler allows.
	 */
	private void updateStandings(long delay) {
		try {
			Scheduler.getScheduler().schedule(new Runnable(){
				public void run() {	
					// Order matters: the progress indicator is posted first, getStandings blocks
					// this task, and only then are the results posted to the UI thread through
					// mHandler.
					mHandler.post(progressTitleBarStart);
					getStandings();
					mHandler.post(mUpdateResults);
				}}, delay, TimeUnit.SECONDS);
		} catch (Exception e){ 
			e.printStackTrace();
		}	
	}

	private void getStandings() {
		// Reset before each fetch so a failure from an earlier attempt does not carry over.
		errorsupdating = 0;

		try{
			// Each conference is fetched in its own try, so a West failure does not stop the East
			// fetch; a failed conference keeps its previous list.
			String west = JVNbaFeeder.getStandings(true);
			StandingsFeed feed = JVNbaFeeder.parseStandingsFeed(west);
			nbaWestStandings = feed.getItems();
		} catch (Exception e) {
			errorsupdating = -1;
		}
		
		try{
			String east = JVNbaFeeder.getStandings(false);
			StandingsFeed feed = JVNbaFeeder.parseStandingsFeed(east);
			nbaEastStandings = feed.getItems();
		} catch (Exception e) {
			errorsupdating = -1;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.nba_standings_layout);
		try {

			oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
			oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);

			oScrollViewOne.setScrollViewListener(this);
			oScrollViewTwo.setScrollViewListener(this);

			// First load starts with no delay; the tables stay empty until mUpdateResults runs.
			updateStandings(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, UPDATE_ID, 1, R.string.menu_update);
		return result;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The shared toolbar menu is rebuilt for this activity each time it returns to the
        // foreground.
        MainTabs.tb.recreateToolbarMenu(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection clears the retry counter, giving a manual refresh a fresh budget of
		// five retries.
		numerrors = 0;
		switch (item.getItemId()) {
		case UPDATE_ID:
			GAStats.getTracker(NbaStandingsActivity.this).trackEvent("Menu","Actualizar","NbaClasificacion",0);
			updateStandings(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Writes a header row followed by every team row into the name table, then the same rows into
	 * the stats table, so row N matches in both.
	 */
	private void fillTable(final List<StandingsItem> nbaStandings) throws Exception{
		TableLayout table;
		StandingsItem item;
		
		table = (TableLayout) findViewById(R.id.statisticstable);		
		
		// Identity comparison works because mUpdateResults passes the fields themselves; any other
		// list with the same contents would be labelled WEST.
		if(nbaStandings==nbaEastStandings){
			item = new StandingsItem("EAST");
		} else{
			item = new StandingsItem("WEST");
		}
		fillRow(table, item, true, true);
		
		for (StandingsItem i : nbaStandings) {			
			fillRow(table, i, false, true);
        }
        
        //Segunda Tabla//
        table = (TableLayout) findViewById(R.id.statisticstable2);
        fillRow(table, item, true, false);
		
		for (StandingsItem i : nbaStandings) {			
			fillRow(table, i, false, false);
        }
	}
	
	/**
	 * isTeam true marks the conference header row and isTableOne picks which layout and which
	 * cells to fill; the finished row is appended to the given table.
	 */
	private void fillRow(TableLayout table, final StandingsItem item, boolean isTeam, boolean isTableOne) throws Exception{
		TextView tv;
		TableRow tr;
		
		if(isTableOne){
			tr = (TableRow)getLayoutInflater().inflate(R.layout.statistics_player_name_row,null);			
		} else{
			tr = (TableRow)getLayoutInflater().inflate(R.layout.nba_standings_row,null);
		}
        tr.setBackgroundColor(getResources().getColor(R.color.dark_gray_traslucent));
        
        // Only data rows open the team page on the web and toast the item description when
        // present; header rows get no listener.
        if(!isTeam){
        	tr.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v) {
    				try{
    						
    					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.espn.go.com/nba/clubhouse?teamId="+item.getTeamId())));
    					if(item.getDescription()!=null){
							Toast.makeText( NbaStandingsActivity.this, item.getDescription(), Toast.LENGTH_LONG ).show();
						}
    					
    				 }catch(Exception e){
    					 e.printStackTrace();
    				 }			
    			}});    
                }
        
        
        if(isTableOne){
	        //Nombre del equipo
	        tv = (TextView)tr.findViewById(R.id.playertext);
	        tv.setTextColor(Color.WHITE);
	        if(isTeam){
	        	// The header item's title, EAST or WEST, only selects which string resource is
	        	// shown.
	        	if(item.getTitle().equals("WEST")){
	        		tv.setText(R.string.west);	
	        	} else{
	        		tv.setText(R.string.east);	
	        	}
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        	tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        	tv.setPadding(10, 0, 5, 0);
	        } else{
	        	tv.setOnClickListener(new View.OnClickListener(){
	    			public void onClick(View v) {
	    				try{
	    						
	    					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.espn.go.com/nba/clubhouse?teamId="+item.getTeamId())));
	    					if(item.getDescription()!=null){
								Toast.makeText( NbaStandingsActivity.this, item.getDescription(), Toast.LENGTH_LONG ).show();
							}
	    					
	    				 }catch(Exception e){
	    					 e.printStackTrace();
	    				 }			
	    			}});    	      		        
	        	
		        String dorsalStr = item.getRank();
		        // A non-numeric rank throws here; the exception leaves fillTable and is caught in
		        // mUpdateResults, so the remaining rows are not drawn.
		        int rank = Integer.parseInt(item.getRank());
				// Ranks below 10 are padded so they line up with two-digit ranks. For example, 3
				// becomes "&nbsp;&nbsp;3.".
				if(rank<10){
					dorsalStr = "&nbsp;&nbsp;"+rank;
				} 
				// Ranks 1 to 8 get one colour scheme and 9 upward another; for example rank 8
				// shows in light gray and rank 9 in brown.
				if(rank<9){
					tv.setTextColor(getResources().getColor(R.color.light_gray));
					tv.setText(Html.fromHtml("<font color='#DAEAFA'>"+dorsalStr+".</font>&nbsp;&nbsp;"+item.getTeamLocation()+" "+item.getTeamName()));
				}else{
					tv.setTextColor(getResources().getColor(R.color.brown));
					tv.setText(Html.fromHtml("<font color='#ffd394'>"+dorsalStr+".</font>&nbsp;&nbsp;"+item.getTeamLocation()+" "+item.getTeamName()));
				}
				tv.setPadding(2, 0, 5, 0);
	        }
			// Applied to both header and team name cells.
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			
			} else{
	        tv = (TextView)tr.findViewById(R.id.winstext);
	        tv.setTextColor(getResources().getColor(R.color.green));
	        // Header rows leave the stat cells empty and only paint them, keeping the header
	        // height and colour aligned with the name table.
	        if(isTeam){
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        	tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        } else{
	        	tv.setText(item.getWins());			        	
	        }
	        tv.setPadding(5, 0, 5, 0);

	        tv = (TextView)tr.findViewById(R.id.losetext);
	        tv.setTextColor(getResources().getColor(R.color.deep_red));
	        if(isTeam){
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        } else{
	        	tv.setText(item.getLosses());	 
	        }
	        tv.setPadding(5, 0, 5, 0);

	        tv = (TextView)tr.findViewById(R.id.totaltext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getGamesPlayed());
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.pcttext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getWinPercent());	
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.gbtext);
	        if(isTeam){
	        	tv.setText(" ");
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        	tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getGamesBehind());
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        
	        tv = (TextView)tr.findViewById(R.id.hometext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	// Records are shown as wins-losses, for example 20 home wins and 5 home losses
	        	// give "20-5".
	        	tv.setText(item.getHomeWins()+"-"+item.getHomeLosses());
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.roadtext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getRoadWins()+"-"+item.getRoadLosses());
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.divtext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getDivisionWins()+"-"+item.getDivisionLosses());
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.conftext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        } else{
	        	tv.setText(item.getConferenceWins()+"-"+item.getConferenceLosses());			        	
	        }
	        tv.setPadding(5, 0, 5, 0);

	        // One decimal place with the device locale's separator, for example 104.56 becomes
	        // "104.6".
	        NumberFormat formatter= new DecimalFormat("#0.0");
	        
	        double avgPF = 0.0;
			// An unparseable or null average leaves 0.0, so the cell shows "0.0" instead of
			// aborting the row.
			try {
				avgPF = Double.parseDouble(item.getAvgPointsFor());
			} catch (Exception e) {
				e.printStackTrace();
			}
	        tv = (TextView)tr.findViewById(R.id.pftext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        } else{
	        	tv.setText(formatter.format(avgPF));			        	
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        
	        double avgPA = 0.0;
			try {
				avgPA = Double.parseDouble(item.getAvgPointsAgainst());
			} catch (Exception e) {
				e.printStackTrace();
			}
	        tv = (TextView)tr.findViewById(R.id.patext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        } else{
	        	tv.setText(formatter.format(avgPA));			        	
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.difftext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	// Point differential from the two parsed averages, for example 108.2 and 101.5
	        	// give "6.7"; a failed parse of either skews this value.
	        	tv.setText(formatter.format(avgPF-avgPA));	
	        }
	        tv.setPadding(5, 0, 5, 0);
	        
	        tv = (TextView)tr.findViewById(R.id.strktext);
	        if(isTeam){
	        	tv.setTextColor(Color.WHITE);
	        	tv.setBackgroundColor(getResources().getColor(R.color.light_blue));
	        }else{
	        	tv.setText(item.getStreak());
	        }
	        tv.setPadding(5, 0, 5, 0);
		}
		// The row is added only after all cells are set, whichever table and row type it is.
		table.addView(tr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

	}

	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// The view that did not move is scrolled to match, keeping rows of both tables side by
		// side.
		if (scrollView == oScrollViewOne)
			oScrollViewTwo.scrollTo(x, y);
		else if (scrollView == oScrollViewTwo)
			oScrollViewOne.scrollTo(x, y);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to the grandparent activity so it closes the whole tab host rather
			// than just this inner activity.
			return getParent().getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
