/*
 * Shows the league standings for one round in two tables that scroll together: position and team
 * in one, and games played, won, lost, points for and points against in the other. updateStandings
 * schedules a job on the shared Scheduler. The job shows the progress bar, calls getStandings to
 * fetch and parse the page into standings, then posts mUpdateResults to the main thread.
 * mUpdateResults reads errorsupdating to choose between a retry, an error toast or redrawing both
 * tables. currentRound is written on the worker thread and read on the main thread. It starts from
 * an intent extra or from the virtual round text, and changes through the menu, swipes, buttons
 * and the week dialog.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.scroll.IScrollListener;
import es.eldera.acb.scroll.ObservableScrollView;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.Scheduler;
import es.eldera.acb.utils.TabGroupActivity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandingsActivity extends Activity implements GestureDetector.OnGestureListener, IScrollListener {
	
	/**
	 * Non-greedy, so each match captures one bare "<td>" cell; a cell with attributes or a line
	 * break inside is not matched.
	 */
	private static final Pattern linePatternStandings = Pattern.compile("<td>(.*?)</td>");
	/**
	 * The round number is appended, so round 12 requests "...&round=12".
	 */
	private static final String STANDINGS_URL = "http://ws.acb.com/mobile?action=getPlacings&season=current&competition=LACB&round=";

	/**
	 * Used by onFling: the swipe must cover more than 120 pixels horizontally and move faster than
	 * 200 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Update sits in group 0 with order 1; previous and next sit in group 1 with order 0.
	 */
	public static final int UPDATE_ID = Menu.FIRST;
	public static final int PREV_ID = Menu.FIRST + 1;
	public static final int NEXT_ID = Menu.FIRST + 2;
	
	/**
	 * Zero means no round is known yet; onResume then works one out.
	 */
	public int currentRound;

	ObservableScrollView oScrollViewOne;
	ObservableScrollView oScrollViewTwo;

	/**
	 * Each entry holds seven cells in page order, which fillRow reads as position, team name HTML,
	 * played, won, lost, points for and points against.
	 */
	LinkedList<String[]> standings = new LinkedList<String[]>();
	
    private GestureDetector gestureScanner;
    final Handler mHandler = new Handler();
    /**
     * -1 means the request threw, above 0 means parsing failed, and 0 means success.
     */
    private int errorsupdating = 0;
    /**
     * Counts retries after consecutive request failures, up to five; a successful parse or any
     * menu action resets it.
     */
    private int numerrors = 0;
    /** The round whose request threw last, which the retry asks for again. */
    private int failedRound = 0;
    
    /**
     * On a request failure the failed round is requested again after 2 seconds, while numerrors is
     * below 5. After five failed retries only the toast remains until a menu action resets the
     * count.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	if (errorsupdating == -1) {
        		Toast.makeText(StandingsActivity.this, R.string.pagenotavailable,
        				Toast.LENGTH_LONG).show();
        		if (numerrors < 5) {
        			updateStandings(2, failedRound);
        			numerrors++;
        		}
        	} else if (errorsupdating > 0) {
        		Toast.makeText(StandingsActivity.this, R.string.invalidformat,
        				Toast.LENGTH_LONG).show();
        		if (findViewById(android.R.id.empty) != null) {
        			findViewById(android.R.id.empty).setVisibility(android.view.View.GONE);
        		}
        	} else {
        		try {
        			// Both tables are emptied before fillTable, or the new rows would be appended
        			// below the previous round's rows.
        			TextView wnum = (TextView)findViewById(R.id.jornada);
        			wnum.setText(getString(R.string.week_num) + " " + currentRound);
        			TableLayout t=(TableLayout)findViewById(R.id.statisticstable);
        			t.removeAllViews();
        			t=(TableLayout)findViewById(R.id.statisticstable2);
        			t.removeAllViews();
        			fillTable();
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        	// The title-bar progress belongs to the activity three parents up; it is hidden after
        	// every branch.
        	getParent().getParent().getParent().setProgressBarIndeterminateVisibility(false);
    		MainTabs.tb.hideProgressBar();
        }
    };
    
    final Runnable progressTitleBarStart = new Runnable() {
        public void run() {
        	getParent().getParent().getParent().setProgressBarIndeterminateVisibility(true);
        	MainTabs.tb.showProgressBar();
        }
    };
    
    /**
     * d is a delay in seconds. For example, updateStandings(2, 7) fetches round 7 two seconds
     * later on the Scheduler thread.
     */
    private void updateStandings(long d,final int round) {
        try {
        	Scheduler.getScheduler().schedule(new Runnable() {
		        public void run() {
		        	mHandler.post(progressTitleBarStart);
		        	getStandings(round);
		            mHandler.post(mUpdateResults);
		        }
		    },d,TimeUnit.SECONDS);
        } catch (Exception e) {
        	e.printStackTrace();
        }    	
    }
    
    private void getStandings(int round) {
    	String page;
    	// Reset first so that an earlier failure isn't reported for this fetch.
    	errorsupdating = 0;
    	try {
    		HttpHelper httpHelper = new HttpHelper();	
    		page=httpHelper.performGet(STANDINGS_URL + round,null,null,"UTF-8");
    		// A null page returns with errorsupdating at 0, so mUpdateResults redraws the tables
    		// from the standings already held.
    		if (page == null) {
    			// Si no hay página disponible salgo y me espero
    			return;
    		}
    	}
    	catch (Exception e) {
    		errorsupdating = -1;
    		// Kept so that mUpdateResults retries this round, not currentRound.
    		failedRound = round;
    		return;
    	}
	    
	    try {
			Matcher matcher = linePatternStandings.matcher(page); 
		    int i = 0;
		    String[] team = new String[7];
		    
		    // Cells are grouped seven to a row. For example, 18 matches give two rows, and the
		    // last four cells are dropped.
		    standings.clear();
		    while (matcher.find())
		    {
		    	team[i] = matcher.group(1);
		    	i++;
		    	if (i == 7) {
		    		standings.add(team);
		    		team = new String[7];
		    		i = 0;
		    	}
		    }
		    numerrors = 0;
		    // An empty page for a round above 2 steps back one round after 1 second. If round 35
		    // is empty, 34 is fetched, and so on down to round 2. This job still posts
		    // mUpdateResults, which redraws the empty table under the unchanged currentRound.
		    if (standings.size() == 0 && round > 2) {
		    	// Estoy en una jornada no jugada y ningun game confirmado
			    updateStandings(1,round-1);
			    return;
		    }
		    // Set only after a successful parse, so the header shows the round whose data is on
		    // screen.
		    currentRound = round;
	    } catch(Exception e) {
	    	// Any exception while parsing counts as an invalid format.
	    	errorsupdating++;
	    }
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.standings_layout);
        // The activity is its own gesture listener, so onFling decides what a swipe does.
        this.gestureScanner = new GestureDetector(this);
        
        // Routes touches on the layout to the gesture detector, so swiping across the standings
        // changes the round.
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		return gestureScanner.onTouchEvent(event);
        	}
        };
        
        try {
        	oScrollViewOne = (ObservableScrollView)findViewById(R.id.statisticsscroll);
        	oScrollViewTwo = (ObservableScrollView)findViewById(R.id.statisticsscroll2);
        	// Both scroll views report to onScrollChanged, which copies each one's position to the
        	// other.
        	oScrollViewOne.setScrollViewListener(this);
        	oScrollViewTwo.setScrollViewListener(this);
        	
        	findViewById(R.id.standings_layout).
        		setOnTouchListener(gestureListener);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Without the extra, currentRound stays 0 and onResume works out the round.
        if (getIntent().hasExtra("es.eldera.acb.currentRound"))
        	currentRound = getIntent().getIntExtra("es.eldera.acb.currentRound", 1);
  
	    Button twitterBtn = (Button) findViewById(R.id.standingsPlayersBtn);

        View.OnTouchListener nextListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	boolean handled = false;
            	// Acts only on ACTION_UP, so one touch opens the players' standings once. The
            	// parent must be a TabGroupActivity for the cast to work.
            	if (event.getAction() == MotionEvent.ACTION_UP) {
            		Intent standPlayers = new Intent(getParent(), StandingsPlayersActivity.class);
            		((TabGroupActivity)getParent()).startChildActivity("StandingsPlayersActivity", standPlayers);
            		handled = true;
            	}
            	return handled;
            }
        };
        
        twitterBtn.setText(R.string.players);
        twitterBtn.setOnTouchListener(nextListener);		
    }
   
    protected void onResume() {
    	super.onResume();
    	GAStats.getTracker(this).trackPageView("/Standings");
    	// Busco la jornada actual en la JV para saber que jornada pedir
    	if (currentRound == 0)
    	{
    		String jornada = null;
    		// Looks for the virtual-round activity by its label in the grandparent tabs' activity
    		// manager and reuses the round text it already holds.
    		JornadaVirtualBeta jv = (JornadaVirtualBeta)((AcbTabs)getParent().getParent()).getLocalActivityManager().getActivity(getResources().getText(R.string.jv).toString());
    		if (jv != null && jv.jornada != null)
    			jornada = jv.jornada;
    		else {
    			try {
    				// Otherwise the round text is fetched through JVFeeder; if that throws,
    				// jornada stays null and round 1 is used.
    				jornada = JVFeeder.getJornada();
    			} catch(Exception e) {
        			e.printStackTrace();
    			}
    		}
    		if (jornada != null) {
    			try {
    				// Parses the text after the last slash, so "a/15" gives 15. Text with no slash
    				// is parsed whole, because lastIndexOf returns -1.
    				int pos = jornada.lastIndexOf("/");
            		currentRound = Integer.parseInt(jornada.substring(pos+1));
    			} catch(NumberFormatException e) {
        			e.printStackTrace();
        			currentRound = 1;
    			}
    		} else
    			currentRound = 1;
    	}
		// Runs on every resume, so coming back to this tab reloads the current round.
		updateStandings(0,currentRound);
		MainTabs.tb.recreateToolbarMenu(this);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, UPDATE_ID, 1, R.string.menu_update);
        menu.add(1, PREV_ID, 0, R.string.menu_prev);
        menu.add(1, NEXT_ID, 0, R.string.menu_next);
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	// Any menu choice gives the network retries a fresh count.
    	numerrors = 0;
    	
    	switch (item.getItemId()) {
        case UPDATE_ID:
        	GAStats.getTracker(this).trackEvent("Menu", "Actualizar", "Clasificacion", 0);
    		updateStandings(0,currentRound);
    		break;
        case PREV_ID:
        	prev_round();
        	break;
        case NEXT_ID:
        	next_round();
        	break;
        default:
			result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

	/**
	 * These public overloads that take a View have the signature that Android's onClick layout
	 * attribute calls.
	 */
	public void prev_round(View v) {
		prev_round();	
	}

	public void next_round(View v) {
		next_round();
	}

	private void prev_round() {
		// Round 1 is the floor; pressing previous there still reloads round 1.
		if (currentRound != 1)
			currentRound--;
		updateStandings(0,currentRound);
	}
	
	private void next_round() {
		// There is no upper limit. A round with no data makes getStandings step back, so 34 → 35
		// ends on 34 again.
		currentRound++;
		updateStandings(0,currentRound);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean stop = false;
    	try {
    	     // A right-to-left swipe moves to the next round and a left-to-right swipe to the
    	     // previous one. Any exception is swallowed, and the fling is reported as unhandled.
    	     if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    	          next_round();
    	          stop = true;
    	     } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    	    	  prev_round();
    	    	  stop = true;
    	     }
    	} catch (Exception e) {
    		// nothing
    	}
		return stop;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		return;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Touches that reach the activity itself also go to the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event){ 
        return this.gestureScanner.onTouchEvent(event);
	} 

	public void onLongPress(MotionEvent e) {
		return;
	}
	
	/**
	 * Both tables are filled from the same list in the same order, so row n of each describes the
	 * same team.
	 */
	private void fillTable() throws Exception
	{
		TableLayout table=(TableLayout)findViewById(R.id.statisticstable);
		Iterator<String[]> iterator = standings.listIterator();
		
		while(iterator.hasNext())
			fillRow(table, iterator.next(), true);
      
		table=(TableLayout)findViewById(R.id.statisticstable2);
		iterator = standings.listIterator();		
		while(iterator.hasNext())
			fillRow(table, iterator.next(), false);
	}
	
	private void fillRow(TableLayout table, String[] team, boolean one) throws Exception 
	{
	    if (one) {
			TableRow tr=(TableRow)getLayoutInflater().inflate(R.layout.standings_team_name_row, null);
	        TextView tvPos=(TextView)tr.findViewById(R.id.postext);
	        int pos = Integer.parseInt(team[0]);
            // Positions below 10 get two leading spaces to line up with two-digit ones: 7 becomes
            // "  7." and 12 becomes "12.".
            String strPos = "" + pos;
	        if (pos < 10)
            	strPos = "  " + pos;
	        tvPos.setText(strPos + ".");
	        tvPos.setPadding(5, 0, 5, 0);
	        TextView tvTeam=(TextView)tr.findViewById(R.id.teamtext);
	        // The team cell is parsed as HTML, so markup and entities in the name are rendered.
	        tvTeam.setText(Html.fromHtml(team[1]));
	        tvTeam.setPadding(5, 0, 5, 0);
	        // Colour bands: positions 1–8 are light gray, 9–16 are brown, and anything above 16 is
	        // red.
	        if (pos <= 8) {
	        	tvPos.setTextColor(getResources().getColor(R.color.light_gray));
	        	tvTeam.setTextColor(getResources().getColor(R.color.light_gray));
	        } else if (pos <= 16){
	        	tvPos.setTextColor(getResources().getColor(R.color.brown));
	        	tvTeam.setTextColor(getResources().getColor(R.color.brown));
	        } else {
	        	tvPos.setTextColor(getResources().getColor(R.color.red));
	        	tvTeam.setTextColor(getResources().getColor(R.color.red));
	        }
            table.addView(tr,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    } else {
            // This row holds only cells 2 to 6; the position and the name are in the first table.
            TableRow tr=(TableRow)getLayoutInflater().inflate(R.layout.standings_row, null);
            TextView tvPlayedtext=(TextView)tr.findViewById(R.id.playedtext);
            tvPlayedtext.setText(team[2]);
            tvPlayedtext.setPadding(5, 0, 5, 0);
            TextView tvWintext=(TextView)tr.findViewById(R.id.wintext);
            tvWintext.setText(team[3]);
            tvWintext.setPadding(5, 0, 5, 0);
            tvWintext.setTextColor(getResources().getColor(R.color.green));
            TextView tvLosstext=(TextView)tr.findViewById(R.id.losstext);
            tvLosstext.setText(team[4]);
            tvLosstext.setPadding(5, 0, 5, 0);
            tvLosstext.setTextColor(getResources().getColor(R.color.deep_red));
            TextView tvPointsftext=(TextView)tr.findViewById(R.id.pointsftext);
            tvPointsftext.setText(team[5]);
            tvPointsftext.setPadding(5, 0, 5, 0);
            TextView tvPointsctext=(TextView)tr.findViewById(R.id.pointsctext);
            tvPointsctext.setText(team[6]);
            tvPointsctext.setPadding(5, 0, 5, 0);
            table.addView(tr,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    }
	}


	public void select_week(View v) {
		// Si no hay jornada actual no saco nada
		if (currentRound == 0)
			return;
		// The list index is zero-based, so round 5 preselects item 4.
		int jornadaInt = currentRound - 1;
        new AlertDialog.Builder(getParent().getParent().getParent())
    		.setTitle(R.string.select_week_title)
            .setSingleChoiceItems(R.array.entries_list_select_week, jornadaInt, 
				new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	int num = which+1;
		            	// The list's last two items change the season, which these standings of the
		            	// current season don't offer: they are not rounds 48 and 49.
		            	if (num > 47) {
		            		dialog.dismiss();
		            		return;
		            	}
		            	try {
		    	        	GAStats.getTracker(StandingsActivity.this).trackEvent("Menu", "select_week", "" + num, 0);
		    	    		// currentRound changes only if this fetch parses; until then the
		    	    		// header keeps the old round.
		    	    		updateStandings(0,num);
		            		dialog.dismiss();
		            	} catch (Exception e) {
							e.printStackTrace();
		            	}
		            }
            	}
        )
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
    	}
        )
        .show();
	}

	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Copying the scroll position both ways keeps the rows of the two tables aligned whichever
		// one the user drags.
		if (scrollView == oScrollViewOne)
			oScrollViewTwo.scrollTo(x, y);
		else if (scrollView == oScrollViewTwo)
			oScrollViewOne.scrollTo(x, y);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is handed to the activity three levels up, so it acts on the whole screen rather
	    // than on this child.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	return getParent().getParent().getParent().onKeyDown(keyCode, event);
	    else
	    	return super.onKeyDown(keyCode, event);
	}

}
