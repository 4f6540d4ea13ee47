/*
 * Shows one selected day's NBA games in a list and keeps it refreshed. A repeating task on the
 * shared Scheduler, started in onResume and cancelled in onPause, calls getJVGames off the UI
 * thread. That method fetches and parses the feed for jornada into gamesJVNew and returns a code;
 * mHandlerJV gets the code on the UI thread and swaps the list into gamesJV, shows a toast or
 * schedules a retry. AdapterJV draws each row from gamesJV, while swipes, menu items and a date
 * picker move jornada, clear the list, reset numErrors and fetch again. Taps and long presses open
 * an alarm screen, web pages or a share chooser built from the game's JSON.
 */
package es.eldera.acb.nba;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import es.eldera.acb.GameAlarmActivity;
import es.eldera.acb.MainTabs;
import es.eldera.acb.R;
import es.eldera.acb.alarms.AlarmController;
import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.DateUtils;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.Scheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a tab inside NbaTabs under MainTabs: getParent() is cast to NbaTabs, and
 * getParent().getParent() supplies the progress spinner and the back key handling.
 */
public class NbaJornadaVirtual extends ListActivity implements IMessageCodes, AdapterView.OnItemLongClickListener, GestureDetector.OnGestureListener {

	/**
	 * Menu item ids; the update item sits in group 0 and the two day-change items in group 1.
	 */
	public static final int UPDATE_ID = Menu.FIRST;
	public static final int PREVWEEK_ID = Menu.FIRST + 1;
	public static final int NEXTWEEK_ID = Menu.FIRST + 2;
	public static final int STANDINGS_ID = Menu.FIRST + 3;
	public static final String GAME_FINISHED = "finalizado";
	private GoogleAnalyticsTracker tracker;
	/**
	 * Id passed to showDialog; onCreateDialog builds the date picker for it.
	 */
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Request code for GameAlarmActivity; onActivityResult redraws the list when it returns so the
	 * alarm icon follows any change.
	 */
	static final int RESULT_GAME_ALARM = 1;	
	
	/**
	 * Day whose games are shown; every change is also copied as milliseconds into the parent
	 * NbaTabs' nbaCurrentWeek and written to the R.id.jornada label.
	 */
	public Calendar jornada;
	private GestureDetector gestureScanner;

	/**
	 * A fling counts as a swipe only when its horizontal travel exceeds 120 and its horizontal
	 * speed exceeds 200, in the pixel and pixels-per-second units MotionEvent and GestureDetector
	 * report.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Gap between the end of one periodic fetch and the start of the next, because
	 * scheduleWithFixedDelay is used.
	 */
	private int refreshPeriodSeconds = 15;
	/**
	 * List the adapter draws; it is only reassigned on the UI thread, by mHandlerJV or by a day
	 * change.
	 */
	LinkedList<JSONObject> gamesJV = new LinkedList<JSONObject>();
	/**
	 * Built by getJVGames on a Scheduler thread and handed to gamesJV when mHandlerJV gets
	 * UPDATE_TICKER or PAGE_NOT_MODIFIED.
	 */
	LinkedList<JSONObject> gamesJVNew = null;
	/**
	 * Handle of the periodic fetch, so onResume starts at most one and onPause can stop it.
	 */
	ScheduledFuture<?> taskActiveGamesJV = null;	
	
	/**
	 * Posted through mHandlerJV before each fetch so the spinner is shown on the UI thread;
	 * handleMessage hides it again once the result arrives.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};
	
	final Runnable updateJornadaNumber = new Runnable() {
		public void run() {
			TextView wnum = (TextView)findViewById(R.id.jornada);
			wnum.setText(DateUtils.formatDate(jornada));
		}
	};
	/**
	 * Clears the empty-view text and tells the user the day has no games, naming the formatted
	 * date, or an empty string if jornada is null.
	 */
	final Runnable jornadaNotAvailable = new Runnable() {
		public void run() {
			String textJornada = "";
			if (jornada != null) {
				textJornada = DateUtils.formatDate (jornada);
			}
			((TextView)findViewById(android.R.id.empty)).setText("");
			Toast.makeText(NbaJornadaVirtual.this, getString(R.string.week_num_notavailable, textJornada), Toast.LENGTH_LONG).show();
		}
	};	
	
    /**
     * Every message's what is the error code returned by getJVGames. 0 swaps in the list built off
     * the UI thread (6, an empty feed, swaps in an empty list), 2 retries only while numErrors is
     * 10 or less, 3 always retries after 5 seconds, and 1 matches nothing but still hides the
     * progress bar below.
     */
    final Handler mHandlerJV = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
		        // Both codes mean gamesJVNew holds a finished list, possibly empty, so it becomes
		        // the shown list.
		        case UPDATE_TICKER:
		        case PAGE_NOT_MODIFIED:
		        	gamesJV = gamesJVNew;
		        	adapterJV.notifyDataSetChanged();            	
					break;
		        // Only redraws; gamesJV stays the same list.
		        case UPDATE_TICKER_DATA:
					adapterJV.notifyDataSetChanged();
					break;
		        case PAGE_DATA_NOT_AVAILABLE:
		        	if (numErrors <= 10) {
			        	Toast.makeText(NbaJornadaVirtual.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
			        	updatePageGames (5);
		        	}
		        	break;
		        case PAGE_GAMES_NOT_AVAILABLE:
		        	Toast.makeText(NbaJornadaVirtual.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
		        	updatePageGames (5);
		        	break;
		        // Format and unexpected errors only warn; the periodic task tries again on its
		        // next run.
		        case DATA_INVALID_FORMAT:
		        	Toast.makeText(NbaJornadaVirtual.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
		        	break;
		        case UNEXPECTED_ERROR:
		        	Toast.makeText(NbaJornadaVirtual.this, R.string.unexpectederror, Toast.LENGTH_LONG).show();
		        	break;		        	
            }
			// Reached for every message, matched or not, so each fetch's spinner is turned off.
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();
        }
    };
	/**
	 * Consecutive failed fetches; getJVGames stops requesting once it passes 5, and a success, a
	 * day change or a manual update sets it back to 0.
	 */
	private int numErrors = 0;
	/**
	 * Feed timestamp pattern with the Z matched as a literal, so the GMT time zone has to be set
	 * before parsing, as both users of this field do.
	 */
	SimpleDateFormat espnDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);	
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list_layout);
		// Touches from the activity and from the list both go through this detector, which calls
		// back onFling to change day.
		gestureScanner = new GestureDetector(this);
    	
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        // Returning the detector's result lets the list still scroll and take taps when no
		        // fling is recognised.
		        return gestureScanner.onTouchEvent(event);
		    }
		};
    	
		adapterJV = new AdapterJV(this);
        setListAdapter(adapterJV);
        getListView().setOnItemLongClickListener(this);
        getListView().setOnTouchListener(gestureListener);
		tracker = GAStats.getTracker(this);

		jornada = Calendar.getInstance();
		// A start day from the launching intent wins; 0, a negative value or a missing extra keeps
		// the current time.
		long jornadaLong = getIntent().getLongExtra("es.eldera.acb.nbaCurrentWeek", 0);
		if (jornadaLong > 0) {
			jornada.setTimeInMillis(jornadaLong);
		}
		((NbaTabs)getParent()).nbaCurrentWeek = jornada.getTimeInMillis();
		
		// Posted rather than run directly, so the label is written after onCreate returns.
		mHandlerJV.post(updateJornadaNumber);
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	tracker.trackPageView("/NbaJornadaVirtual");
    	// isDone is true for a completed or cancelled task, so such a task is replaced rather than
    	// kept.
    	if (taskActiveGamesJV == null || taskActiveGamesJV.isDone()) {
    		// First run is immediate; each run does the network work on the Scheduler thread and
    		// passes only the result code to the UI thread through mHandlerJV.
    		taskActiveGamesJV = Scheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
        		public void run() {
                	mHandlerJV.post (progressTitleBarStart)    ;        	
    	            mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVGames()));
    			}
    	    }, 0, refreshPeriodSeconds, TimeUnit.SECONDS);
    	}
    	// Redraws rows so alarm icons changed elsewhere show on return.
    	adapterJV.notifyDataSetChanged();
    	MainTabs.tb.recreateToolbarMenu(this);
    }
    
    /**
     * One-shot fetch after delay seconds, used for manual refresh, day changes and retries; it
     * runs beside the periodic task and does not reset that task's timing.
     */
    private void updatePageGames (long delay) {
    	try {
    		Scheduler.getScheduler().schedule(new Runnable() {
        		public void run() {
                	mHandlerJV.post (progressTitleBarStart)    ;        	
    	            mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVGames()));
    			}
    	    }, delay, TimeUnit.SECONDS);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if (taskActiveGamesJV != null) {
    		if (!taskActiveGamesJV.isDone()) {
    			// cancel(false) does not interrupt a fetch already running, so its result can
    			// still reach mHandlerJV after the pause.
    			taskActiveGamesJV.cancel(false);
    			taskActiveGamesJV = null;
    		}
    	}
    	// Sends the page views and events the tracker has queued.
    	tracker.dispatch();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, UPDATE_ID, 1, R.string.menu_getscores);
		menu.add(1, PREVWEEK_ID, 0, R.string.menu_prevweek);
		menu.add(1, NEXTWEEK_ID, 0, R.string.menu_nextweek);
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
	        case UPDATE_ID:
	        	tracker.trackEvent("Menu_NBA", "Actualizar", "marcadores", 0);
	        	handled = true;
	        	// Clearing the error count lets getJVGames request again after it stopped at more
	        	// than 5 failures.
	        	numErrors = 0;
	        	updatePageGames (0);
				break;
	        case PREVWEEK_ID:
	        	handled = true;
	    		prev_week();
				break;
	        case NEXTWEEK_ID:
	        	handled = true;
	    		next_week();
	        	break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

    /**
     * Public overload taking a View, the shape of a layout click handler, doing the same as the
     * private method.
     */
    public void prev_week (View v) {
    	prev_week();
    }	
	
	/**
	 * Moves jornada back with DateUtils.minusDay and reloads; an exception is printed and leaves
	 * the steps done before it in place.
	 */
	private void prev_week() {
		try {
			if (jornada != null) {
		        jornada = DateUtils.minusDay(jornada);
		        ((NbaTabs)getParent()).nbaCurrentWeek = jornada.getTimeInMillis();
		        TextView wnum = (TextView)findViewById(R.id.jornada);
		        wnum.setText(DateUtils.formatDate(jornada));
		        tracker.trackEvent("Menu_NBA", "prev_week", jornada.toString(), 0);
		        // The old day's games go with its date, even if the new day fails to load.
		        gamesJV = new LinkedList<JSONObject>();
		        adapterJV.notifyDataSetChanged();
		        // Without this reset, a day reached after 6 failures would not be requested at
		        // all.
		        numErrors = 0;
				updatePageGames(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void next_week (View v) {
    	next_week();
    }	
    
	/**
	 * Same steps as prev_week, moving forward with DateUtils.addDay.
	 */
	private void next_week() {
		try {
			if (jornada != null) {
		        jornada = DateUtils.addDay(jornada);
		        ((NbaTabs)getParent()).nbaCurrentWeek = jornada.getTimeInMillis();
		        TextView wnum = (TextView)findViewById(R.id.jornada);
		        wnum.setText(DateUtils.formatDate(jornada));
		        tracker.trackEvent("Menu_NBA", "next_week", jornada.toString(), 0);
		        // The old day's games go with its date, even if the new day fails to load.
		        gamesJV = new LinkedList<JSONObject>();
		        adapterJV.notifyDataSetChanged();
		        numErrors = 0;
				updatePageGames(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Opens the date picker only once jornada exists, since building the dialog reads its fields.
     */
    public void calendar (View v) {
    	if (jornada != null) {
    		showDialog (DATE_DIALOG_ID);
    	}
    }	    
    
    /**
     * Returns null for any other id or if building the picker throws; the picker is attached to
     * getParent() because this activity sits inside tabs.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
			try {
				return new DatePickerDialog(getParent(), new DatePickerDialog.OnDateSetListener() {
				    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
					        // The picker's month is zero-based like Calendar.MONTH, so it is set
					        // unchanged; the Calendar is changed in place and keeps its time of
					        // day.
					        jornada.set(Calendar.YEAR, year);
					        jornada.set(Calendar.MONTH, monthOfYear);
					        jornada.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					        ((NbaTabs)getParent()).nbaCurrentWeek = jornada.getTimeInMillis();
					        TextView wnum = (TextView)findViewById(R.id.jornada);
					        wnum.setText(DateUtils.formatDate(jornada));
					        tracker.trackEvent("Menu_NBA", "select_week", jornada.toString(), 0);
					        gamesJV = new LinkedList<JSONObject>();
					        adapterJV.notifyDataSetChanged();
					        numErrors = 0;
							updatePageGames(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
				    }
				}, jornada.get(Calendar.YEAR), jornada.get(Calendar.MONTH), jornada.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
        return null;
	}    
    
    public void select_week (View v) {
    	if (jornada != null) {
    		showDialog (DATE_DIALOG_ID);
    	}
    }
    
	/**
	 * Does blocking network and parsing work, so it is called only from Scheduler tasks; it leaves
	 * the new list in gamesJVNew and returns an IMessageCodes value for mHandlerJV to act on.
	 */
	public int getJVGames() {
		String datosJornada;
		// Stays UPDATE_TICKER on success and also when the request is skipped, so the handler
		// swaps in whatever list was built.
		int errorCode = UPDATE_TICKER;
		JSONArray games;
		try {
			// After more than 5 failures no request is made: an empty list is shown with the
			// not-available toast, and numErrors stays as it is, so later runs keep skipping until
			// something resets it.
			if (numErrors > 5) {
				gamesJVNew = new LinkedList<JSONObject>();
				mHandlerJV.post(jornadaNotAvailable);				
			} else {
				datosJornada = JVNbaFeeder.getDatosJornada(jornada);
				games = JVNbaFeeder.parseFeed(datosJornada);
				if (games.length() != 0) {
					gamesJVNew = new LinkedList<JSONObject>();
					for (int i=0; i<games.length(); i++) {
						JSONObject game = games.getJSONObject(i);
				        // A game missing any part of this status path throws and fails the whole
				        // fetch as DATA_INVALID_FORMAT.
				        String status =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getString("id");
				        // Games with status 2 or 22 go to the front and the rest keep feed order
				        // at the back; addFirst reverses the front group, so feed statuses 1, 2,
				        // 3, 22 end up ordered 22, 2, 1, 3.
				        if ("2".equalsIgnoreCase(status) || "22".equalsIgnoreCase(status)) {
				        	gamesJVNew.addFirst(game);
				        } else {
					        gamesJVNew.add(game);
				        }
					}
					numErrors = 0;
				} else {
					// A day with no games shows none, not the day shown before.
					gamesJVNew = new LinkedList<JSONObject>();
					mHandlerJV.post(jornadaNotAvailable);
					errorCode = PAGE_NOT_MODIFIED;
				}	        				
			}
		} catch (JVException e) {
			// Feed errors keep the code they carry, so the handler can choose between a retry and
			// a message.
			numErrors ++;
			e.printStackTrace();
			errorCode = e.getErrorCode();
		} catch (Exception e) {
			numErrors ++;
			e.printStackTrace();
			// Any other failure, including a JSON lookup that throws, is reported as a format
			// error.
			errorCode = DATA_INVALID_FORMAT;
		}
		return errorCode;
	}
    
	/**
	 * A tap on a scheduled game (status 1) opens GameAlarmActivity with a Game built from the day,
	 * id, team names and start time; any other status opens the game's mobile gamecast page and
	 * counts one interstitial ad.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			JSONObject game = gamesJV.get(position);
	        String gameStatus =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getString("id");
	        JSONArray teams =  game.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
			// Competitor 1 is taken as the home team and competitor 0 as the visitor, here and in
			// every other reader of the game JSON in this class.
			JSONObject teamLocal = teams.getJSONObject(1).getJSONObject("team");
			JSONObject teamVisit = teams.getJSONObject(0).getJSONObject("team");
			if ("1".equals(gameStatus)) {
	    		tracker.trackEvent("Partido_NBA", "Alarm", teamLocal.getString("name")+"-"+teamVisit.getString("name"), 0);
	    		Intent intent = new Intent(this, GameAlarmActivity.class);
	    		String date = game.getString("date");
	    		Game gameData = new Game(DateUtils.formatDate(jornada), game.getString("id"), teamLocal.getString("location")+" "+teamLocal.getString("name"), teamVisit.getString("location")+" "+teamVisit.getString("name"), date);
	    		intent.putExtra("es.eldera.acb.game", gameData);	    		
				// Started for a result so onActivityResult redraws the alarm icon.
				startActivityForResult(intent, RESULT_GAME_ALARM);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId="+game.getString("id"))));
	    		tracker.trackEvent("Partido_NBA", "Gamecast", teamLocal.getString("name")+"-"+teamVisit.getString("name"), 0);
	    		AdServerConfig.interstitialAdSumaUno(MainTabs.tb.getParent());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RESULT_GAME_ALARM:
				adapterJV.notifyDataSetChanged();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}	
	
	/**
	 * Returns true even when reading the game fails, so the long press is consumed and no tap
	 * follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			JSONObject game = gamesJV.get(position);
	        String gameStatus =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getString("id");
	        JSONArray teams =  game.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
	        // Read before any dialog; a game without links.mobile throws here and no menu appears.
	        JSONObject links = game.getJSONObject("links").getJSONObject("mobile");
			JSONObject teamLocal = teams.getJSONObject(1).getJSONObject("team");
			JSONObject teamVisit = teams.getJSONObject(0).getJSONObject("team");
			
			// Unfinished games get gamecast, preview or statistics, alarm and share; a finished
			// game (status 3) gets the items of nba_game_dialog_items, with a recap link where the
			// alarm would be.
			if (!"3".equals(gameStatus)) {
		        final String[] itemsAux;
				// Only the second label depends on status; both labels run the same
				// boxscore-or-gamecast action below.
				if ("1".equals(gameStatus)) {
		        	itemsAux = new String[]{getString(R.string.menu_gamecast), getString(R.string.menu_preview), getString(R.string.menu_alarm), getString(R.string.menu_share)};
		        } else {
		        	itemsAux = new String[]{getString(R.string.menu_gamecast), getString(R.string.statistics), getString(R.string.menu_alarm), getString(R.string.menu_share)};
		        }
		        
		        // Built on getParent() so the dialog belongs to the tab host's window.
		        new AlertDialog.Builder(getParent())
	            .setTitle(R.string.menu_video_press)
	            .setItems(itemsAux, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	try {
		                	switch (which) {
		            			case 0:
		        		    		tracker.trackEvent("Menu_NBA", "Ver", "Gamecast", 0);
		        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId="+game.getString("id"))));
		        					break;
		            			case 1:
			        		    	tracker.trackEvent("Menu_NBA", "Ver", "previa/estadisticas", 0);
			        					// Falls back to the gamecast page when the feed gives no
			        					// boxscore link.
			        					JSONObject bs = links.optJSONObject("boxscore");		            				
			        					if (bs != null) {
				        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bs.getString("href"))));
			        					} else {
				        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId="+game.getString("id"))));
			        					}
			        					break;
		            			case 2:
		        				    tracker.trackEvent("Partido", "Alarm", teamLocal.getString("name")+"-"+teamVisit.getString("name"), 0);
		        				    Intent intent = new Intent(NbaJornadaVirtual.this, GameAlarmActivity.class);
		    						String date = game.getString("date");
		    			    		Game gameData = new Game(DateUtils.formatDate(jornada), game.getString("id"), teamLocal.getString("location")+" "+teamLocal.getString("name"), teamVisit.getString("location")+" "+teamVisit.getString("name"), date);
		    			    		intent.putExtra("es.eldera.acb.game", gameData);		        				    
		    						startActivityForResult(intent, RESULT_GAME_ALARM);		        							        					
		    						break;  
		        				case 3:
		        					tracker.trackEvent("Menu_NBA", "Share", "game", 0);
		        					share (game);
			        		        break;
		            			default:
		        					dialog.dismiss();
			        		        break;
		                	}
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                }
	            })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.dismiss();
		            }})
		        .show();
			} else {
		        String[] dlgItems = getResources().getStringArray(R.array.nba_game_dialog_items);
		        new AlertDialog.Builder(getParent())
	            .setTitle(R.string.menu_video_press)
	            .setItems(dlgItems, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	try {
		                	switch (which) {
		            			case 0:
		        					tracker.trackEvent("Menu_NBA", "Ver", "Gamecast", 0);
		        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId="+game.getString("id"))));
		        					break;
		            			case 1:
		        					tracker.trackEvent("Menu_NBA", "Web", "estadisticas web", 0);
		        					JSONObject bs = links.optJSONObject("boxscore");		            				
		        					if (bs != null) {
			        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bs.getString("href"))));
		        					} else {
	        							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId="+game.getString("id"))));
		        					}
		        					break;
		            			case 2:
		        					tracker.trackEvent("Menu_NBA", "Ver", "cronica", 0);
		        					JSONObject re = links.optJSONObject("recap");
		        					// When the feed has no recap link the user gets a toast
		        					// instead of a page.
		        					if (re == null) {
			        					Toast.makeText(NbaJornadaVirtual.this, R.string.article_not_published, Toast.LENGTH_LONG).show();		        						
		        					} else {
			        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(re.getString("href"))));
		        					}
		        					break;  
		        				case 3:
		        					tracker.trackEvent("Menu_NBA", "Share", "game", 0);
		        					share (game);
			        		        break;
		            			default:
		        					dialog.dismiss();
			        		        break;
		                	}
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                }
	            })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.dismiss();
		            }})
		        .show();
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }		
        return true;
	}
	
	/**
	 * Subject is "NBA JV: " plus home and visitor names passed through Html.fromHtml; the body
	 * comes from dameMensajeCompartir.
	 */
	private void share (JSONObject game) {
		try {
			JSONArray teams =  game.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
			JSONObject teamLocal = teams.getJSONObject(1).getJSONObject("team");
			JSONObject teamVisit = teams.getJSONObject(0).getJSONObject("team");
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "NBA JV: "+Html.fromHtml(teamLocal.getString("location")+" "+teamLocal.getString("name")+" - "+teamVisit.getString("location")+" "+teamVisit.getString("name")+"\n\n"));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, dameMensajeCompartir (game));
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	/**
	 * Builds a status line followed by the teams: a live game in period 3 at 5:12 with scores 88
	 * and 90 gives the period and minute labels with 3 and 5:12, then home and visitor each with
	 * its score on its own line. On failure it returns whatever text was built, possibly empty.
	 */
	public String dameMensajeCompartir (JSONObject game) {
		String message = "";
		try {
	        String gameStatus =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getString("id");
			JSONObject gameStatusJson =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status");
			JSONArray teams =  game.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
			JSONObject teamLocal = teams.getJSONObject(1).getJSONObject("team");
			String scoreLocal = teams.getJSONObject(1).getString("score");
			JSONObject teamVisit = teams.getJSONObject(0).getJSONObject("team");
			String scoreVisit = teams.getJSONObject(0).getString("score");
			JSONObject gameTime =  game.getJSONArray("competitions").getJSONObject(0);
			// No locale or time zone is given, so day names and times use the device defaults, and
			// the GMT start time shows in local time: 01:30 Z appears as 02:30 on a device one
			// hour ahead of GMT.
			SimpleDateFormat fmt = new SimpleDateFormat("E. HH:mm");
			SimpleDateFormat fmtYear = new SimpleDateFormat("dd/MM/yy");
			
	        if ("2".equals(gameStatus) || "22".equals(gameStatus)) {//periodo - hora
	        	message += getString(R.string.period) + " " + gameTime.getString("period") + "   "+getString(R.string.minute)+" "+ gameTime.getString("clock") + "\n\n";
		    }  else if ("3".equals(gameStatus)) {//finalizado
		    	message += getString(R.string.finished)+"\n\n";
		    } else {
		        // A start time that fails to parse just leaves the time line out.
		        if ("1".equals(gameStatus)) {//info, hora, TV
			        try {
			        	String dateStr = gameTime.getString("date");
			        	espnDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			        	Date date = espnDate.parse(dateStr);
		        	    
		        	    String strDate = fmt.format(date);	        	
		        	    String strYear = fmtYear.format(date);
		        	    message += strDate + "  " + strYear;
			        	
			        	message += "\n\n";
			        } catch (Exception e) {
			        }
		        } else {
		        	message += gameStatusJson.getString("shortDetail")+"\n\n";
		        }			
		    }
	        // Scheduled games list both teams on one line with no score; other games give each
	        // team with its score.
	        if (!"1".equals(gameStatus)) {
	        	message += Html.fromHtml(teamLocal.getString("location")+" "+teamLocal.getString("name"))+":  "+scoreLocal+"\n";				
	        	message += Html.fromHtml(teamVisit.getString("location")+" "+teamVisit.getString("name"))+":  "+scoreVisit;
	        } else {
	        	message += Html.fromHtml(teamLocal.getString("location")+" "+teamLocal.getString("name"))+" - ";				
	        	message += Html.fromHtml(teamVisit.getString("location")+" "+teamVisit.getString("name"))+"\n\n";	        	
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Activity-level touches go to the same detector as the list, so a fling anywhere changes day.
	 */
	public boolean onTouchEvent(MotionEvent me) {
	    return gestureScanner.onTouchEvent(me);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	/**
	 * A leftward fling of 150 at speed 300 passes both limits and shows the next day, a rightward
	 * one the previous day; anything else, or any exception, returns false so the event is not
	 * consumed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Left swipe
				next_week();
				return true;
			}
			if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Right swipe
				prev_week();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handed to the grandparent activity, so it acts on the tab host rather than on
	    // this tab alone.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	        return getParent().getParent().onKeyDown (keyCode, event);	    
	    else
	    	return super.onKeyDown(keyCode, event);
	}
	
	AdapterJV adapterJV;	
	/**
	 * Reads gamesJV from the activity on each call, so every reassignment of gamesJV is followed
	 * by notifyDataSetChanged to redraw.
	 */
	private class AdapterJV extends BaseAdapter {

	    private LayoutInflater mInflater;

	    /**
	     * Same day-time and date patterns as dameMensajeCompartir, in the device's locale and time
	     * zone.
	     */
	    SimpleDateFormat fmt = new SimpleDateFormat("E. HH:mm");
	    SimpleDateFormat fmtYear = new SimpleDateFormat("dd/MM/yy");
	    
	    public AdapterJV(Context context) {
	        mInflater = LayoutInflater.from(context);
	 	}
	    
	    public int getCount() {
	        return gamesJV.size();
	    }
	
	    /**
	     * Returns the position, not the game; the click handlers here read gamesJV.get(position)
	     * instead.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	       
		/**
		 * All JSON is read before the view is touched, so a game missing a required field goes
		 * straight to the catch.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        try {
				ViewHolder holder = null;
				JSONObject game = gamesJV.get(position);
		        String gameStatus =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status").getString("id");
		        JSONObject gameStatusJson =  game.getJSONArray("competitions").getJSONObject(0).getJSONObject("status");
		        JSONArray teams =  game.getJSONArray("competitions").getJSONObject(0).getJSONArray("competitors");
				JSONObject teamLocal = teams.getJSONObject(1).getJSONObject("team"); //home
				String scoreLocal = teams.getJSONObject(1).getString("score");
				JSONObject teamVisit = teams.getJSONObject(0).getJSONObject("team");//vis
				String scoreVisit = teams.getJSONObject(0).getString("score");
				JSONObject gameTime =  game.getJSONArray("competitions").getJSONObject(0);
				
				// Only views tagged with a ViewHolder are reused; the blank fallback View from the
				// catch has no tag and is replaced by a freshly inflated row.
				if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
	            	holder = (ViewHolder) convertView.getTag();
	            } else {
					convertView = mInflater.inflate(R.layout.game_item, null);
		            holder = new ViewHolder();
		            holder.tvGameTime = (TextView)convertView.findViewById(R.id.gametimetext);
		            holder.tvLocal = (TextView)convertView.findViewById(R.id.localteamtext);
		            holder.tsLocalWins = (TextView)convertView.findViewById(R.id.localwins);
		            holder.tsLocalScore = (TextSwitcher)convertView.findViewById(R.id.localscoretext);
		            holder.tvAway = (TextView)convertView.findViewById(R.id.awayteamtext);
		            holder.tsAwayWins = (TextView)convertView.findViewById(R.id.awaywins);
		            holder.tsAwayScore = (TextSwitcher)convertView.findViewById(R.id.awayscoretext);
		            convertView.setTag(holder);
	            }				
				
				// The alarm icon is set on every bind because a recycled row carries the previous
				// game's icon state.
				if (AlarmController.checkAlarm(NbaJornadaVirtual.this, game.getString("id"))) {
					convertView.findViewById(R.id.gameAlarm).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.gameAlarm).setVisibility(View.INVISIBLE);
				}

				// Set visible on every bind because finished games hide it.
				holder.tvGameTime.setVisibility(View.VISIBLE);
				
			    // Live games get brown time and scores, with blue Period and Minute labels built
			    // as HTML.
			    if ("2".equals(gameStatus) || "22".equals(gameStatus)) {//periodo - hora
			    	holder.tvGameTime.setTextColor(getResources().getColor(R.color.brown));
			    	String text = "<font color='#458BB8'>" + getString(R.string.period) + "</font>&nbsp;" + gameTime.getString("period") +
			    			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
			    			"<font color='#458BB8'>" + getString(R.string.minute) + "</font>&nbsp;"+ gameTime.getString("clock")
			    			;
			    	holder.tvGameTime.setText(Html.fromHtml(text));
			    	((TextView)holder.tsLocalScore.getCurrentView()).setTextColor(getResources().getColor(R.color.brown));
			    	((TextView)holder.tsAwayScore.getCurrentView()).setTextColor(getResources().getColor(R.color.brown));
			    	((TextView)holder.tsLocalScore.getNextView()).setTextColor(getResources().getColor(R.color.brown));
			    	((TextView)holder.tsAwayScore.getNextView()).setTextColor(getResources().getColor(R.color.brown));
			    } else {
				    holder.tvGameTime.setTextColor(getResources().getColorStateList(R.drawable.textview_selector));				    	

				    if ("3".equals(gameStatus)) {//finalizado
				    	holder.tvGameTime.setText(getString(R.string.finished));
				    	// The text is set but the view is gone, so finished rows show no time
				    	// line.
				    	holder.tvGameTime.setVisibility(View.GONE);
				    } else {
				        if ("1".equals(gameStatus)) {//info, hora, TV
					        try {
					        	String dateStr = gameTime.getString("date");
					        	espnDate.setTimeZone(TimeZone.getTimeZone("GMT"));
					        	Date date = espnDate.parse(dateStr);
				        	    
				        	    String strDate = fmt.format(date);
				        	    // Collapses a doubled dot when the locale's short day name already
				        	    // ends with one, since the pattern adds its own.
				        	    strDate = strDate.replace("..", ".");
				        	    String strYear = fmtYear.format(date);
				        	    holder.tvGameTime.setText(strDate + "     " + strYear);
					        } catch (Exception e) {
				        	    holder.tvGameTime.setText(" ");
					        }					    	
				        } else {
					    	holder.tvGameTime.setText(gameStatusJson.getString("shortDetail"));
				        }					    
				    }				  
				    
			    	((TextView)holder.tsLocalScore.getCurrentView()).setTextColor(getResources().getColorStateList(R.drawable.textview_selector));	
			    	((TextView)holder.tsAwayScore.getCurrentView()).setTextColor(getResources().getColorStateList(R.drawable.textview_selector));	
			    	((TextView)holder.tsLocalScore.getNextView()).setTextColor(getResources().getColorStateList(R.drawable.textview_selector));	
			    	((TextView)holder.tsAwayScore.getNextView()).setTextColor(getResources().getColorStateList(R.drawable.textview_selector));						    	
			    }
			    holder.tvLocal.setText(teamLocal.getString("location")+" "+teamLocal.getString("name"));
			    holder.tvAway.setText(teamVisit.getString("location")+" "+teamVisit.getString("name"));
			    // Scheduled games show each team's record summary instead of scores; optString
			    // gives an empty string when the summary is missing.
			    if (!"1".equals(gameStatus)) {
				    holder.tsAwayScore.setVisibility(View.VISIBLE);
				    holder.tsLocalScore.setVisibility(View.VISIBLE);
					holder.tsLocalWins.setVisibility(View.GONE);	
					holder.tsAwayWins.setVisibility(View.GONE);	
			    } else {
					holder.tsAwayScore.setVisibility(View.GONE);
					holder.tsLocalScore.setVisibility(View.GONE);
					holder.tsLocalWins.setVisibility(View.VISIBLE);	
					holder.tsAwayWins.setVisibility(View.VISIBLE);	
					 JSONObject recordLocal = teamLocal.getJSONObject("record");
					 JSONObject recordVisit = teamVisit.getJSONObject("record");
					holder.tsLocalWins.setText(recordLocal.optString("summary"));	
					holder.tsAwayWins.setText(recordVisit.optString("summary"));	

			    }				
			    // setCurrentText changes the text without animation; live games then also call
			    // setText, which loads the same score into the other child and switches to it with
			    // the switcher's animation.
			    if ("1".equals(gameStatus)) {
				    holder.tsLocalScore.setCurrentText("");
				    holder.tsAwayScore.setCurrentText("");
			    } else if ("3".equals(gameStatus)) {
				    holder.tsLocalScore.setCurrentText(scoreLocal);	
				    holder.tsAwayScore.setCurrentText(scoreVisit);	
				} else {
				    holder.tsLocalScore.setCurrentText(scoreLocal);
				    holder.tsLocalScore.setText(scoreLocal);
				    holder.tsAwayScore.setCurrentText(scoreVisit);	
				    holder.tsAwayScore.setText(scoreVisit);	
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A game that can't be read gives an empty row rather than none.
				if (convertView == null)
					convertView = new View(NbaJornadaVirtual.this);
			}
				
	        return convertView;
	    }
	}
	
	/**
	 * Holds one row's child views in its tag so getView skips findViewById when the row is reused.
	 */
	static class ViewHolder {
		TextView tvGameTime;
		TextView tvLocal;
        TextView tvAway;
        TextView tsLocalWins;
        TextView tsAwayWins;
        /**
         * A TextSwitcher holds two TextViews, so getView colours both the current and the next one
         * to keep whichever is shown right after a switch.
         */
        TextSwitcher tsLocalScore;
        TextSwitcher tsAwayScore;
    }	

}
