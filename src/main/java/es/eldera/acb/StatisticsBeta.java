/*
 * Shows live box-score statistics for one basketball game as a child of a StatsBase activity, in
 * two side-by-side tables (names on the left, numbers on the right) whose scroll views move
 * together. onResume starts a poll on the parent's scheduler every 20 seconds; each run calls
 * getJVStatistics off the UI thread, which fetches the game data, updates the version, match info,
 * plays and code list held by the parent, and returns a message code. mHandlerJV receives that
 * code on the UI thread and rebuilds both tables from the parent's match info through fillTable
 * and fillRow. The view mode ("Resumida" or "Ampliada") comes from preferences and orientation,
 * and the menu or a rotation can switch it and redraw. Long-pressing a row offers sharing, which
 * builds a text summary and an image drawn from an off-screen share layout.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.scroll.IScrollListener;
import es.eldera.acb.scroll.ObservableScrollView;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.Scheduler;
import es.eldera.acb.utils.StatsPlays;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMessageCodes to use the message codes shared with the fetch code, and
 * IScrollListener so both scroll views report to onScrollChanged.
 */
public class StatisticsBeta extends Activity implements IMessageCodes, IScrollListener {

	/**
	 * Menu item ids, given to Menu.add in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected; each value must stay distinct.
	 */
	public static final int GOBACK_ID = 1;
	public static final int UPDATE_ID = 2;

	/**
	 * These ids select the web, article and video links and switch between the resumed and
	 * extended view.
	 */
	public static final int WEB_STATISTICS_ID = 3;
	public static final int WEB_ARTICLE_ID = 4;
	public static final int WEB_VIDEO_ID=5;
	public static final int RESUMED_STATISTICS_ID=6;
	public static final int EXTENDED_STATISTICS_ID=7;
	
	/**
	 * Holds "Resumida" or "Ampliada" and decides both the activity layout and which row layout
	 * fillRow inflates; it is null until onCreate sets it, and every use compares it with equals.
	 */
	String typeStatistics=null;
		
	/**
	 * Handle of the repeating 20-second fetch; it is cancelled in onPause or once the game is
	 * finished, and the update menu item only reschedules when it is null or done.
	 */
	ScheduledFuture<?> dataHandlerStatistics=null;
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread; msg.what is the code returned by getJVStatistics or the 0 sent after a layout
	 * switch.
	 */
	final Handler mHandlerJV = new Handler() {
		
		public void handleMessage(Message msg) {
			
			// Only UPDATE_TICKER redraws; the three error codes show a toast, and any other code,
			// such as PAGE_NOT_MODIFIED, goes straight to hiding the progress indicator.
			switch (msg.what) {
				case UPDATE_TICKER: {
					
					try {
						// fillTable only appends rows, so both tables are emptied first; without
						// this every 20-second update would add another copy of all rows.
						TableLayout tl=(TableLayout)findViewById(R.id.statisticstable);
						tl.removeAllViews();

						TableLayout tl2=(TableLayout)findViewById(R.id.statisticstable2);
						tl2.removeAllViews();
							
						/* Que juegan y minuto de partido */		
						TextView minuto=(TextView)findViewById(R.id.playertext);
						
						// substring(3) keeps the text from the fourth character on; a shorter
						// value throws, and the catch below then also skips both team tables.
						if (minuto!=null && parent.getMatchInfo().has("lastPlayTime")) {
							minuto.setTypeface(null,Typeface.NORMAL);
							minuto.setPadding(10, 0, 5, 0);
							String s="<b>Min:</b>&nbsp;&nbsp;<font color='#458BB8'>"+parent.getMatchInfo().getString("lastPlayTime").substring(3)+"</font>";
							minuto.setText(Html.fromHtml(s));
						}

						// Local team first, then visitor, both into the same two tables, so the
						// local header and players sit above the visitor's.
						JSONObject aux=parent.getMatchInfo().getJSONObject("local_team");
						fillTable(aux,null);
						
						aux=parent.getMatchInfo().getJSONObject("visitor_team");
						fillTable(aux,null);
						
					} catch (Exception e) {
						// Missing keys or a null match info end the redraw here with the tables
						// left empty or partly filled; the error is only printed.
						e.printStackTrace();
					}

				}
				break;
				
				case PAGE_GAMES_NOT_AVAILABLE: {
					Toast.makeText(StatisticsBeta.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				} 
				break;
				
				case DATA_INVALID_FORMAT: {
					Toast.makeText(StatisticsBeta.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
				}
				break;
				
				case UNEXPECTED_ERROR: {
					Toast.makeText(StatisticsBeta.this, R.string.unexpectederror, Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			// Runs for every code, errors included, so the indicator shown by
			// progressTitleBarStart is always hidden again.
			parent.setProgressBarIndeterminateVisibility(false);
        	parent.hideProgressBar();
			
			// The android.R.id.empty placeholder is hidden as soon as any response arrives, even
			// an error or a not-modified code.
			TextView emptyView=(TextView)findViewById(android.R.id.empty);
			emptyView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * One scroll view holds the name table and the other the stats table; both must be looked up
	 * again and re-registered after each setContentView, since the old ones are no longer on
	 * screen.
	 */
	ObservableScrollView oScrollViewOne;
	ObservableScrollView oScrollViewTwo;
	/**
	 * Read from the intent in onCreate; its status, links and ids drive the polling stop, the menu
	 * and the web URLs.
	 */
	Game game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// "Resumida" is used when the preference has never been set.
		typeStatistics= mPrefs.getString("statistics", "Resumida");
				
		// Landscape always forces the extended view, whatever the preference says.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			typeStatistics="Ampliada";		
		
		// Any value other than exactly "Resumida" gets the expanded layout.
		if (typeStatistics.equals("Resumida") ) {
			setContentView(R.layout.statistics_resumed_layout);
		} else
			setContentView(R.layout.statistics_expanded_layout);
		
		// Both ids exist in both layouts, so the same lookup serves either view mode.
		oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
        oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);

        oScrollViewOne.setScrollViewListener(this);
        oScrollViewTwo.setScrollViewListener(this);
        
        /* obtenemos el game */
		game=(Game)getIntent().getSerializableExtra("es.eldera.acb.game");
		// The activity must run inside a StatsBase parent; that parent holds the shared version,
		// match info, plays, code list and scheduler used everywhere below.
		parent=(StatsBase)getParent();
		
	}
	
	@Override
	protected void onResume() {
    	super.onResume();  	
    	
		// Counts a page view on every resume, not just the first creation.
		GAStats.getTracker(this).trackPageView("/Statistics");
    		        	
    	// Initial delay 0 fetches at once, then waits 20 seconds after each run ends; the runnable
    	// runs on the scheduler thread, so it only talks to the UI through mHandlerJV.
    	dataHandlerStatistics=parent.getScheduler().scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// The progress runnable and the result message go to the same handler queue, so
				// the indicator is shown before the result hides it again.
				mHandlerJV.post(progressTitleBarStart);
				mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVStatistics())); 
			}
		}, 0, 20, TimeUnit.SECONDS);
    	
		// Lets the parent rebuild its toolbar menu for this child each time it returns to the
		// front.
		parent.recreateToolbarMenu(this);
	}
	
	/**
	 * Posted to mHandlerJV because it touches views and the poll runs off the UI thread.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		@Override
		public void run() {
			StatisticsBeta.this.getParent().setProgressBarIndeterminateVisibility(true);
			parent.showProgressBar();
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
				
		GAStats.getTracker(this).dispatch();
				
	    // cancel(false) lets a fetch already in progress finish, so its message may still be
	    // handled after the pause.
	    if (dataHandlerStatistics!=null && !dataHandlerStatistics.isDone())
	    	dataHandlerStatistics.cancel(false);
	}

	/**
	 * Set in onCreate from getParent(); shared state lives here instead of in this activity, so a
	 * recreated child finds the data still loaded.
	 */
	private StatsBase parent;
	
	/**
	 * Runs on the scheduler thread and returns a message code for mHandlerJV instead of touching
	 * views; UPDATE_TICKER means the parent's match info was refreshed.
	 */
	public int getJVStatistics() {
		
		int error=UPDATE_TICKER;
		try {
			// Until the parent has both a version and match info, nothing is fetched and
			// PAGE_NOT_MODIFIED is returned, so the handler only hides the progress indicator.
			if ((parent.getVersion()==null) || (parent.getMatchInfo()==null)) {
				return PAGE_NOT_MODIFIED; // se tiene que obtener la version primero
			}

			// The request carries the last known version; the new version is stored only when the
			// response includes one, so the next request uses the newest seen.
			String datos=StatsPlays.getDatosJornada(game, parent.getVersion());
				
			/* Extraemos la version */

			String versionAux=StatsPlays.extractVersion(datos);
			if (versionAux!=null)
				parent.setVersion(versionAux);

			/* Extraemos lista de jugadas */
			
			ArrayList<String> listajugadas=StatsPlays.extractPlaysIdsOrdered(datos);

			/* Extraemos matchInfo */
			
			JSONObject infoAux=StatsPlays.extractMatchInfo(datos);

			/* Al ser una actualizacion desde cero limpiamos */
			
			if (infoAux!=null && !listajugadas.isEmpty()) {
				// A response with match info and at least one play id is treated as a full
				// snapshot: plays, match info and code list are replaced; otherwise new plays are
				// merged into what is already there.
				parent.getPlays().clear();
				parent.setMatchInfo(infoAux);
				parent.setCodeList(new JSONArray());
			}
			
			/* Extraemos jugadas nuevas */
			
			Hashtable<String,JSONObject> playsAux = StatsPlays.extractPlays(datos);
			
			// Called before the new plays are merged into the parent's table, so it receives the
			// existing plays and the new ones separately; its returned list replaces the ordered
			// ids used for the code list.
			listajugadas=StatsPlays.populateStats(parent.getMatchInfo(), parent.getPlays(), listajugadas, playsAux);
			
			// Merging after populateStats keeps the plays table in step with the stats that were
			// just added to match info.
			parent.getPlays().putAll(playsAux);

			/* codelist */
			
			JSONArray codeListAux=StatsPlays.extractCodeList(datos);
			// The ordered play ids are appended to the parent's code list only when the response
			// contains a code list.
			if (codeListAux!=null) {
				StatsPlays.addToCodeList(parent.getCodeList(), listajugadas);
			}
			
			/* Si el partido ha finalizado no se deberian buscar mas. */
			
			if (game.status.equals(JornadaVirtualBeta.GAME_FINISHED)) {
				// Cancellation is submitted as a separate scheduler task, so this run still
				// returns its code and the final stats are drawn before polling stops.
				parent.getScheduler().submit(new Runnable() {
					public void run() {
						if (dataHandlerStatistics!=null && !dataHandlerStatistics.isDone())
					    	dataHandlerStatistics.cancel(false);
					}
				});
			}
		}
		catch (JVException e) {
        	e.printStackTrace();
        	// A JVException carries its own message code, which is passed on to the handler
        	// unchanged.
        	error=e.getErrorCode();
		}
	    catch (Exception e) {
	    	e.printStackTrace();
        	// Any other failure, including JSON parse errors, is reported to the user as an
        	// invalid format.
        	error=DATA_INVALID_FORMAT;
	    }

		return error;
	}
	
	/**
	 * With a null layout it fills the activity's two tables; with a share view it fills the tables
	 * inside that view. The team header, then on-court players, then the bench go into the name
	 * table, and the same sequence into the stats table, so row n on the left always matches row n
	 * on the right.
	 */
	@SuppressWarnings("deprecation")
	private void fillTable(JSONObject team,View layout) throws Exception {
		
		TableLayout table=(TableLayout)findViewById(R.id.statisticstable);
		if (layout!=null)
			table=(TableLayout)layout.findViewById(R.id.statisticstable);
	
		fillRow(table,null,team,true,true,false);
		
		// Keys of "players" are the player numbers; each value is the player's stats object.
		JSONObject playerList=team.getJSONObject("players");
		ArrayList<String> players_playing=new ArrayList<String>();
		ArrayList<String> players_bank=new ArrayList<String>();
		Iterator<?> iterator=playerList.keys();
		while (iterator.hasNext()) {
			String dorsal=(String)iterator.next();
			JSONObject oAux=playerList.getJSONObject(dorsal);
			// A missing "pista" flag counts as false, so that player is listed with the bench.
			if (oAux.optBoolean("pista"))
				players_playing.add(dorsal);
			else
				players_bank.add(dorsal);
		}

		// On-court players come before the bench in both passes.
		for (String dorsal:players_playing) {
			JSONObject playerInfo=playerList.getJSONObject(dorsal);
			fillRow(table, dorsal, playerInfo, false, true,false);
		}
		
		for (String dorsal:players_bank) {
			JSONObject playerInfo=playerList.getJSONObject(dorsal);
			fillRow(table, dorsal, playerInfo, false, true,false);
		}
		
		// The second pass repeats the same order into the stats table.
		table=(TableLayout)findViewById(R.id.statisticstable2);

		// In a share image the column headers of the stats table are left-aligned to match the
		// left-aligned cells written with isShare.
		if (layout!=null) {
			table=(TableLayout)layout.findViewById(R.id.statisticstable2);

			((TextView)table.findViewById(R.id.rbtext)).setGravity(Gravity.LEFT);			
			((TextView)table.findViewById(R.id.astext)).setGravity(Gravity.LEFT);
		
			((TextView)table.findViewById(R.id.fptext)).setGravity(Gravity.LEFT);
			((TextView)table.findViewById(R.id.valtext)).setGravity(Gravity.LEFT);
		}

		// isShare is true only for share images, which makes fillRow use the resumed row layout
		// even in extended mode.
		fillRow(table,null,team,true,false,layout!=null);
		for (String dorsal:players_playing) {
			JSONObject playerInfo=playerList.getJSONObject(dorsal);
			fillRow(table, dorsal, playerInfo, false, false,(layout!=null));
		}
			
		for (String dorsal:players_bank) {
			JSONObject playerInfo=playerList.getJSONObject(dorsal);
			fillRow(table, dorsal, playerInfo, false, false,(layout!=null));
		}
		
	}
	
	/**
	 * Inflates one row and appends it to the table; isTableOne picks the name row, otherwise a
	 * resumed or expanded stats row. The parameters are final because the click listeners capture
	 * them.
	 */
	private void fillRow(TableLayout table, final String dorsal, final JSONObject obj, final boolean isTeam, boolean isTableOne, final boolean isShare) throws Exception {

		TableRow tr=null;
		// Name rows use the same layout in both view modes.
		if (isTableOne) {
			tr = (TableRow)getLayoutInflater().inflate(R.layout.statistics_player_name_row, null);
		}
		else {
			// Share images always get the resumed row, so their column count never depends on the
			// on-screen mode.
			if (typeStatistics.equals("Resumida") || isShare )
				tr = (TableRow)getLayoutInflater().inflate(R.layout.statistics_resumed_row, null);
			else			
				tr = (TableRow)getLayoutInflater().inflate(R.layout.statistics_expanded_row, null);
		}
		
		// Each row gets this listener, so both the name and the stats half of a line can open the
		// share dialog.
		tr.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				
				try {
					// The index chosen here reaches share as which: for a team row 0 is local, 1
					// visitor, 2 whole game; for a player row 0 is the player, 1 the whole game, 2
					// the player's web page.
					String itemsAux[] = new String[3];
	
					if (isTeam) {
						itemsAux[0]=Html.fromHtml(parent.getMatchInfo().getJSONObject("local_team").getString("medium_name")).toString();
						itemsAux[1]=Html.fromHtml(parent.getMatchInfo().getJSONObject("visitor_team").getString("medium_name")).toString();
						itemsAux[2]=getString(R.string.menu_game);
					}
					else {
						if (obj.isNull("dorsal"))
							itemsAux[0]=Html.fromHtml(obj.getString("name")).toString();
						else
							itemsAux[0]=Html.fromHtml(obj.getString("dorsal")+".&nbsp;&nbsp;"+obj.getString("name")).toString();
						itemsAux[1]=getString(R.string.menu_game);
						itemsAux[2]=getString(R.string.menu_getwebstatisticsplayer);
					}
					
					// The dialog is built on the parent activity's context.
					new AlertDialog.Builder(StatisticsBeta.this.getParent())
					.setTitle(R.string.menu_share_stats)
					.setItems(itemsAux, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
				    	    try {
				    	    	// Only the third item of a player row opens a URL; every other
				    	    	// choice, including team row index 2, goes to share.
				    	    	if (which==2 && !isTeam) {
				    	    		GAStats.getTracker(StatisticsBeta.this).trackEvent("Menu", "Web", "estadisticas web Jugador", 0);
				    	    		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(obj.getString("url"))));
				    	    	}
				    	    	else {
				    	    		GAStats.getTracker(StatisticsBeta.this).trackEvent("Menu", "Share Stats", "team-player", 0);
				    	    		// Errors from share or the URL are printed and the dialog is
				    	    		// still closed when no exception escapes.
				    	    		share(obj,isTeam,which);
				    	    	}
				    	    	dialog.dismiss();
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }
						}
			    	})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int whichButton) {
			    	        /* User clicked Cancel */
			    	    	dialog.dismiss();
			    	    }
			    	})
					.show();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Consumed, so the row's click does not also open the player screen.
				return true;
			}
		});
		
		// Only player rows open the player screen, which receives the whole player object as a
		// JSON string.
		if (!isTeam) {
	        tr.setOnClickListener(new View.OnClickListener() {
	        	
	        	public void onClick(View v) {
	        		try {
						Intent myIntent = new Intent(StatisticsBeta.this,PlayerInfoActivity.class);
						myIntent.putExtra("es.eldera.acb.playerInfo",obj.toString());
						startActivity(myIntent);
	        		}
	        		catch (Exception e) {
	        			e.printStackTrace();
	        		}
				}
			});
		}

		// Default translucent background; team rows override it with light blue below.
		tr.setBackgroundColor(getResources().getColor(R.color.dark_gray_traslucent));
		
		if (isTableOne) {
			TextView tvPlayer = (TextView)tr.findViewById(R.id.playertext);
			tvPlayer.setTextColor(Color.WHITE);

			// Team rows show the medium name as a blue header spanning the row.
			if (isTeam) {
				tvPlayer.setText(Html.fromHtml(obj.getString("medium_name")));
				tvPlayer.setBackgroundColor(getResources().getColor(R.color.light_blue));
				tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
				tvPlayer.setPadding(10, 0, 5, 0);
			} else {
				// A one-digit dorsal gets two leading non-breaking spaces so it lines up with
				// two-digit ones, e.g. "7" becomes "&nbsp;&nbsp;7.".
				String aux_dorsal=dorsal;
				if (aux_dorsal.length()==1)
					aux_dorsal="&nbsp;&nbsp;"+aux_dorsal;
				// On-court players have their name in light blue, the bench keeps the white set
				// above; the number colour differs too.
				if (obj.optBoolean("pista")) {
					tvPlayer.setText(Html.fromHtml("<font color='#195d96'>"+aux_dorsal+".</font>&nbsp;&nbsp;"+obj.getString("name")));
					tvPlayer.setTextColor(getResources().getColor(R.color.light_blue));
				}
				else
					tvPlayer.setText(Html.fromHtml("<font color='#717171'>"+aux_dorsal+".</font>&nbsp;&nbsp;"+obj.getString("name")));
				
				tvPlayer.setPadding(2, 0, 5, 0);
			}
			tvPlayer.setTypeface(tvPlayer.getTypeface(),Typeface.BOLD);
		} else {
			// Each counter is written first and may be blanked below, so a zero never shows as "0"
			// for a player.
			TextView tvPoints = (TextView)tr.findViewById(R.id.ptstext);
			tvPoints.setText(""+obj.optInt("pt"));
			
			if (isTeam) {
				tvPoints.setTextColor(Color.WHITE);
				tvPoints.setBackgroundColor(getResources().getColor(R.color.light_blue));
				tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
			} else if (obj.optInt("pt")==0) {
				tvPoints.setText(" ");
			} else if (obj.optInt("pt")<10) {
				tvPoints.setTextColor(getResources().getColor(R.color.light_gray));
			} else
				tvPoints.setTextColor(Color.GREEN);

			// Left gravity is only applied to share rows, matching the header alignment set in
			// fillTable.
			if (isShare)
				tvPoints.setGravity(Gravity.LEFT);
			
			tvPoints.setPadding(5, 0, 5, 0);
			
			TextView tvRebounds = (TextView)tr.findViewById(R.id.rbtext);
			tvRebounds.setText(""+obj.optInt("rb"));
			
			if (isTeam) {
				tvRebounds.setTextColor(Color.WHITE);
				tvRebounds.setBackgroundColor(getResources().getColor(R.color.light_blue));
			} else if (obj.optInt("rb")==0) {
				tvRebounds.setText(" ");
			} else if (obj.optInt("rb")<10) {
				tvRebounds.setTextColor(getResources().getColor(R.color.light_gray));
			} else
				tvRebounds.setTextColor(Color.GREEN);

			if (isShare)
				tvRebounds.setGravity(Gravity.LEFT);
			
			tvRebounds.setPadding(5, 0, 5, 0);
			
			TextView tvAs = (TextView)tr.findViewById(R.id.astext);
			tvAs.setText(""+obj.optInt("as"));
			
			if (isTeam) {
				tvAs.setTextColor(Color.WHITE);
				tvAs.setBackgroundColor(getResources().getColor(R.color.light_blue));
			} else if (obj.optInt("as")==0) {
				tvAs.setText(" ");
			} else if (obj.optInt("as")<10) {
				tvAs.setTextColor(getResources().getColor(R.color.light_gray));
			} else
				tvAs.setTextColor(Color.GREEN);

			if (isShare)
				tvAs.setGravity(Gravity.LEFT);
			
			tvAs.setPadding(5, 0, 5, 0);
			
			// These columns exist only in the extended row; share rows and the resumed view skip
			// the whole block.
			if (!typeStatistics.equals("Resumida") && !isShare) {
				
				TextView tvTime = (TextView)tr.findViewById(R.id.timetext);
				
				if (isTeam) {
					tvTime.setText(" ");
					tvTime.setBackgroundColor(getResources().getColor(R.color.light_blue));
					tr.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else {
					String segs;
					// Playing time is total seconds shown as m:ss, e.g. 754 gives "12:34" and 605
					// gives "10:5" padded to "10:05"; zero is left blank.
					int tot=obj.optInt("player_time_tot");
					if (tot!=0) {
						segs=""+tot%60;
						if (segs.length()==1)
							segs="0"+segs;
						tvTime.setText((tot/60)+":"+segs);
					} else {
						tvTime.setText(" ");
					}
				}
					
				tvTime.setPadding(5, 0, 5, 0);
				
				TextView tv2p = (TextView)tr.findViewById(R.id.twotext);
				// Made/tried cells are written only when either number is non-zero, e.g. 3 of 5
				// shows "3/5".
				int tot=obj.optInt("2p")+obj.optInt("2p_try");
				if (tot!=0)
					tv2p.setText(obj.optInt("2p")+"/"+obj.optInt("2p_try"));
				
				if (isTeam) {
					tv2p.setTextColor(Color.WHITE);
					tv2p.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else
					tv2p.setTextColor(Color.WHITE);

				tv2p.setPadding(5, 0, 5, 0);

				TextView tv3p = (TextView)tr.findViewById(R.id.threetext);
				tot=obj.optInt("3p")+obj.optInt("3p_try");
				if (tot!=0 )
					tv3p.setText(obj.optInt("3p")+"/"+obj.optInt("3p_try"));
				
				if (isTeam) {
					tv3p.setTextColor(Color.WHITE);
					tv3p.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else
					tv3p.setTextColor(Color.WHITE);

				tv3p.setPadding(5, 0, 5, 0);
				
				TextView tv1p = (TextView)tr.findViewById(R.id.onetext);
				tot=obj.optInt("1p")+obj.optInt("1p_try");
				if (tot!=0 )
					tv1p.setText(obj.optInt("1p")+"/"+obj.optInt("1p_try"));					
				
				if (isTeam) {
					tv1p.setTextColor(Color.WHITE);
					tv1p.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else
					tv1p.setTextColor(Color.WHITE);
				
				tv1p.setPadding(5, 0, 5, 0); 
				
				TextView tvrbdo = (TextView)tr.findViewById(R.id.rbdotext);
				// Rebounds are shown as defensive plus offensive, e.g. "6+2".
				tot=obj.optInt("reb_def")+obj.optInt("reb_of");
				if (tot!=0)
					tvrbdo.setText(obj.optInt("reb_def")+"+"+obj.optInt("reb_of"));
				
				if (isTeam) {
					tvrbdo.setTextColor(Color.WHITE);
					tvrbdo.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else
					tvrbdo.setTextColor(Color.WHITE);
				
				tvrbdo.setPadding(5, 0, 5, 0);
				
				TextView tvRec = (TextView)tr.findViewById(R.id.rectext);
				tvRec.setText(""+obj.optInt("rec"));
				
				if (isTeam) {
					tvRec.setTextColor(Color.WHITE);
					tvRec.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("rec")==0) {
					tvRec.setText(" ");
				} else if (obj.optInt("rec")<10) {
					tvRec.setTextColor(getResources().getColor(R.color.light_gray));
				} else
					tvRec.setTextColor(Color.GREEN);
					
				tvRec.setPadding(5, 0, 5, 0);
				
				TextView tvPer = (TextView)tr.findViewById(R.id.pertext);
				tvPer.setText(""+obj.optInt("per"));

				if (isTeam) {
					tvPer.setTextColor(Color.WHITE);
					tvPer.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("per")==0) {
					tvPer.setText(" ");
				} else if (obj.optInt("per")==5) {
					tvPer.setTextColor(Color.RED);
				} else
					tvPer.setTextColor(getResources().getColor(R.color.deep_red));
				
				tvPer.setPadding(5, 0, 5, 0);
				
				TextView tvCt = (TextView)tr.findViewById(R.id.cttext);
				tvCt.setText(""+obj.optInt("ct"));

				if (isTeam) {
					tvCt.setTextColor(Color.WHITE);
					tvCt.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("ct")==0) {
					tvCt.setText(" ");
				} else if (obj.optInt("ct")<10) {
					tvCt.setTextColor(getResources().getColor(R.color.light_gray));
				} else
					tvCt.setTextColor(Color.GREEN);
				
				tvCt.setPadding(5, 0, 5, 0);
				
				TextView tvTapFav = (TextView)tr.findViewById(R.id.tapfavtext);
				tvTapFav.setText(""+obj.optInt("tap_fav"));

				if (isTeam) {
					tvTapFav.setTextColor(Color.WHITE);
					tvTapFav.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("tap_fav")==0) {
					tvTapFav.setText(" ");
				} else if (obj.optInt("tap_fav")<10) {
					tvTapFav.setTextColor(getResources().getColor(R.color.light_gray));
				} else
					tvTapFav.setTextColor(Color.GREEN);
				
				tvTapFav.setPadding(5, 0, 5, 0);
				
				TextView tvTapRec = (TextView)tr.findViewById(R.id.tapcontext);
				tvTapRec.setText(""+obj.optInt("tap_rec"));

				if (isTeam) {
					tvTapRec.setTextColor(Color.WHITE);
					tvTapRec.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("tap_rec")==0) {
					tvTapRec.setText(" ");
				} else if (obj.optInt("tap_rec")==5) {
					// Mirrors the fouls rule: 5 shows red, other non-zero values deep red, zero
					// blank.
					tvTapRec.setTextColor(Color.RED);
				} else
					tvTapRec.setTextColor(getResources().getColor(R.color.deep_red));
				
				tvTapRec.setPadding(5, 0, 5, 0);
				
				TextView tvMates = (TextView)tr.findViewById(R.id.matestext);
				tvMates.setText(""+obj.optInt("mates"));

				if (isTeam) {
					tvMates.setTextColor(Color.WHITE);
					tvMates.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("mates")==0) {
					tvMates.setText(" ");
				} else if (obj.optInt("mates")<10) {
					tvMates.setTextColor(getResources().getColor(R.color.light_gray));
				} else
					tvMates.setTextColor(Color.GREEN);
				
				tvMates.setPadding(5, 0, 5, 0);
			
				TextView tvFpRec = (TextView)tr.findViewById(R.id.fpretext);
				tvFpRec.setText(""+obj.optInt("f_re"));
			
				if (isTeam) {
					tvFpRec.setTextColor(Color.WHITE);
					tvFpRec.setBackgroundColor(getResources().getColor(R.color.light_blue));
				} else if (obj.optInt("f_re")==0) {
					tvFpRec.setText(" ");
				} else if (obj.optInt("f_re")<10) {
					tvFpRec.setTextColor(getResources().getColor(R.color.light_gray));
				} else
					tvFpRec.setTextColor(Color.GREEN);
				
				tvFpRec.setPadding(5, 0, 5, 0);
			}
				
			// Fouls: zero blank, exactly 5 red, 1 to 4 deep red; team rows white on blue.
			TextView tvFouls = (TextView)tr.findViewById(R.id.fptext);
			tvFouls.setText(""+obj.optInt("fp"));

			if (isTeam) {
				tvFouls.setTextColor(Color.WHITE);
				tvFouls.setBackgroundColor(getResources().getColor(R.color.light_blue));
			} else if (obj.optInt("fp")==0) {
				tvFouls.setText(" ");
			} else if (obj.optInt("fp")==5) {
				tvFouls.setTextColor(Color.RED);
			} else
				tvFouls.setTextColor(getResources().getColor(R.color.deep_red));

			if (isShare)
				tvFouls.setGravity(Gravity.LEFT);

			tvFouls.setPadding(5, 0, 5, 0);
			
			TextView tvVal = (TextView)tr.findViewById(R.id.valtext);
			tvVal.setText(""+obj.optInt("val"));

			// Rating is the only cell that shows zero (in brown); negatives are red, e.g. -3, then
			// 1 to 9 gray and 10 or more green.
			if (isTeam) {
				tvVal.setTextColor(Color.WHITE);
				tvVal.setBackgroundColor(getResources().getColor(R.color.light_blue));
			} else if (obj.optInt("val")==0) {
				tvVal.setTextColor(getResources().getColor(R.color.brown));
			} else if (obj.optInt("val")<0) {
				tvVal.setTextColor(Color.RED);
			} else if (obj.optInt("val")<10) {
				tvVal.setTextColor(getResources().getColor(R.color.light_gray));
			} else
				tvVal.setTextColor(Color.GREEN);
			
			if (isShare)
				tvVal.setGravity(Gravity.LEFT);

			
			tvVal.setPadding(5, 0, 10, 0);
		}
		
		// The row fills the table's width and height parameters.
		table.addView(tr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		
	}

	/**
	 * The group is 0 for all items; the order values 0 to 6 fix their position.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result=super.onCreateOptionsMenu(menu);

		// A finished game offers article and video; a game still running offers a manual update
		// instead.
		if (game.status.equals(JornadaVirtualBeta.GAME_FINISHED)) {
			menu.add(0, WEB_ARTICLE_ID, 0, R.string.menu_article);
			menu.add(0, WEB_VIDEO_ID, 1, R.string.menu_video);
		}
		else
			menu.add(0, UPDATE_ID, 2, R.string.menu_getstatistics);

		// These items appear for every game status.
		menu.add(0, WEB_STATISTICS_ID, 3, R.string.menu_getwebstatistics);
		menu.add(0, RESUMED_STATISTICS_ID, 4, R.string.menu_statistics_resumed);
		menu.add(0, EXTENDED_STATISTICS_ID, 5, R.string.menu_statistics_extended);
		menu.add(0, GOBACK_ID, 6, R.string.menu_goback);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			switch (item.getItemId()) {
			case GOBACK_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Volver", "jornadavirtual", 0);
				finish();
				return true;
			case UPDATE_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Actualizar", "estadisticas", 0);
				// Asks the parent to refresh its match info, then restarts the poll only when it
				// is not already running.
				parent.updatePageMatchInfo(0L);
				// && binds tighter than ||, so this reads: no handle, or a handle whose task is
				// done.
				if (dataHandlerStatistics==null || dataHandlerStatistics!=null && dataHandlerStatistics.isDone()) {
					dataHandlerStatistics=parent.getScheduler().scheduleWithFixedDelay(new Runnable() {
						public void run() {
							mHandlerJV.post(progressTitleBarStart);
							mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVStatistics())); 
						}
					}, 0, 20, TimeUnit.SECONDS);
				}
				return true;
			case WEB_STATISTICS_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Web", "estadisticas web", 0);
				// The default address is built from the round and game id; a finished game with a
				// stats link uses that link.
				String gameStringStats="http://jornadavirtual.acb.com/"+game.jornada+"/"+game.idGame;
				if (game.status.equals(JornadaVirtualBeta.GAME_FINISHED) && game.stats_link!=null)
					gameStringStats=game.stats_link;
				
				startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(gameStringStats)));
				return true;
			case WEB_ARTICLE_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Ver", "cronica", 0);
				// A null link gives a toast instead of opening a browser.
				if (game.article_link==null) {
					Toast.makeText(this, R.string.article_not_published, Toast.LENGTH_LONG).show();
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(game.article_link)));
				}
			return true;
			case WEB_VIDEO_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Ver", "video", 0);
				// The video screen receives the whole Game object, not just the link.
				if (game.video_link==null) {
					Toast.makeText(this, R.string.video_not_published, Toast.LENGTH_LONG).show();
				} else {
					Intent myIntent = new Intent(this,VideoPressActivity.class);
					myIntent.putExtra("es.eldera.acb.game", game);
				    startActivity(myIntent);
				}
				return true;	
			case RESUMED_STATISTICS_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Resumida", "estadisticas", 0);			
				// Switching view mode repeats the onCreate steps: new layout, new mode, fresh
				// scroll views and listeners.
				setContentView(R.layout.statistics_resumed_layout);
				typeStatistics="Resumida";
				oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
		        oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);
		        oScrollViewOne.setScrollViewListener(this);
		        oScrollViewTwo.setScrollViewListener(this);
		        
		        // Sends code 0 through the handler's switch on the new layout; tables are refilled
		        // only if 0 equals UPDATE_TICKER, while progress and the empty view are reset in
		        // any case.
		        mHandlerJV.sendMessage(Message.obtain(mHandlerJV, 0)); 
				return true;
			case EXTENDED_STATISTICS_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Ampliada", "estadisticas", 0);			

				setContentView(R.layout.statistics_expanded_layout);
				typeStatistics="Ampliada";

				oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
		        oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);
		        oScrollViewOne.setScrollViewListener(this);
		        oScrollViewTwo.setScrollViewListener(this);

		        mHandlerJV.sendMessage(Message.obtain(mHandlerJV, 0)); 

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,int oldx, int oldy) {
		// scrollTo only reports a change when the position differs, so mirroring the other view
		// does not bounce back and forth.
		if (scrollView == oScrollViewOne) {
	        oScrollViewTwo.scrollTo(x, y);
		} else if (scrollView==oScrollViewTwo) {
	        oScrollViewOne.scrollTo(x, y);
		}
	}
	
	/**
	 * When called for a rotation it adjusts the view mode without recreating the activity and
	 * redraws through the handler.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  
	  try {
	  
		  int orientation = newConfig.orientation;
		  
		  // Landscape always moves a resumed view to extended.
		  if (orientation==Configuration.ORIENTATION_LANDSCAPE && typeStatistics.equals("Resumida")) {
			  setContentView(R.layout.statistics_expanded_layout);
			  typeStatistics="Ampliada";
			  oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
			  oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);
	
			  oScrollViewOne.setScrollViewListener(this);
			  oScrollViewTwo.setScrollViewListener(this);
			  
		      mHandlerJV.sendMessage(Message.obtain(mHandlerJV, 0)); 

		  }
		  else if (orientation==Configuration.ORIENTATION_PORTRAIT && typeStatistics.equals("Ampliada")) {
			  // Back in portrait the view returns to resumed only if the preference is "Resumida";
			  // with "Ampliada" stored it stays extended.
			  SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			  if (mPrefs.getString("statistics", "Resumida").equals("Resumida")) {
				  setContentView(R.layout.statistics_resumed_layout);
				  typeStatistics="Resumida";
				  oScrollViewOne = (ObservableScrollView) findViewById(R.id.statisticsscroll);
				  oScrollViewTwo = (ObservableScrollView) findViewById(R.id.statisticsscroll2);
		
				  oScrollViewOne.setScrollViewListener(this);
				  oScrollViewTwo.setScrollViewListener(this);

		    	  mHandlerJV.sendMessage(Message.obtain(mHandlerJV, 0)); 
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }

	}
		
	/**
	 * Draws the view at its current size; a view with zero width or height makes createBitmap
	 * throw.
	 */
	public Bitmap screenShot(View view) {
	    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Measures and lays out the view at exactly its current size before drawing, which an inflated
	 * view never attached to a window needs; the size comes from the earlier layout() call in the
	 * image builders.
	 */
	Bitmap getViewBitmap(View v) {
		   int width=v.getWidth();
		   int height=v.getHeight();
		   int widthSpec=View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		   int heightSpec=View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		   
		   // EXACTLY specs force the measured size to equal the size given by that earlier
		   // layout() call.
		   v.measure(widthSpec, heightSpec);
		   v.layout(0,0,v.getMeasuredWidth(),v.getMeasuredHeight());
		   Bitmap b = Bitmap.createBitmap(width, height,
		     Bitmap.Config.ARGB_8888);
		   Canvas c = new Canvas(b);
		   v.draw(c);
		   return b;
	}

	/**
	 * Builds the share text and image and opens a chooser; which follows the dialog order, so the
	 * whole game is team index 2 or player index 1.
	 */
	private void share(JSONObject obj, boolean isTeam, int which) {
		try {
			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			
			JSONObject local_team=parent.getMatchInfo().getJSONObject("local_team");
			JSONObject visitor_team=parent.getMatchInfo().getJSONObject("visitor_team");

			// The first line is the score, e.g. "Local 80 - 75 Visitor. Min: ..." when a last play
			// time exists; it also becomes the subject and title.
			String text="";
			text+=Html.fromHtml(local_team.getString("name"))+" "+ local_team.optInt("pt")+" - ";
			text+=visitor_team.optInt("pt")+" "+Html.fromHtml(visitor_team.getString("name"));
			if (parent.getMatchInfo().isNull("lastPlayTime")==false)
				text+=". "+getString(R.string.mintext)+": "+parent.getMatchInfo().getString("lastPlayTime").substring(3);
			
			String textGameScore=text;
			text+="\n\n";
			// Whole-game share: both teams' summaries, in the current view mode, plus an image of
			// both tables.
			if ((isTeam && which==2) || (!isTeam && which==1)) {
				if (typeStatistics.equals("Resumida")) {					
					text+=dameResumTextStatsTeam(local_team);
					text+="\n";
					text+=dameResumTextStatsTeam(visitor_team);
				}
				else {
					text+=dameAmpliTextStatsTeam(local_team);
					text+="\n";
					text+=dameAmpliTextStatsTeam(visitor_team);
				}
				
				// When the image is saved, the intent type becomes image/jpeg with the file as
				// stream; if that fails the share stays text/plain.
				createImageStats(sharingIntent,-1);	
					
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"ACB JV Stats: "+textGameScore+"\n\n");
				sharingIntent.putExtra(Intent.EXTRA_TITLE,"ACB JV Stats: "+textGameScore);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
	
			    startActivity(Intent.createChooser(sharingIntent,getString(R.string.share_title_dialog)));
			} else if (isTeam) {
				
				// A team share uses the local team for index 0 and the visitor otherwise, in both
				// text and image.
				if (which!=0) {
					local_team=visitor_team;
				}
				
				if (typeStatistics.equals("Resumida"))
					text+=dameResumTextStatsTeam(local_team);
				else
					text+=dameAmpliTextStatsTeam(local_team);
					
				createImageStats(sharingIntent,which);	
					
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"ACB JV Stats: "+textGameScore+"\n\n");
				sharingIntent.putExtra(Intent.EXTRA_TITLE,"ACB JV Stats: "+textGameScore);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
	
			    startActivity(Intent.createChooser(sharingIntent,getString(R.string.share_title_dialog)));
			}
			else {

				// A player share uses the player card image and the player's name as subject
				// instead of the score.
				if (typeStatistics.equals("Resumida"))
					text+=dameResumTextStatsPlayer(obj);
				else
					text+=dameAmpliTextStatsPlayer(obj);
				
				// The player image is a card with the photo and season averages.
				createPlayerImageStats(sharingIntent,obj);	
				
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"ACB JV Stats: "+Html.fromHtml(obj.getString("name"))+"\n\n");
				sharingIntent.putExtra(Intent.EXTRA_TITLE,"ACB JV Stats: "+Html.fromHtml(obj.getString("name")));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
	
			    startActivity(Intent.createChooser(sharingIntent,getString(R.string.share_title_dialog)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders the share layout off screen and attaches it to the intent; which is -1 for both
	 * teams, 0 for local and any other value for visitor.
	 */
	@SuppressWarnings("deprecation")
	private void createImageStats(Intent sharingIntent,int which) {
		try {
			View iv=(View)getLayoutInflater().inflate(R.layout.statistics_resumed_share_layout, null);
			// The view is at least 500x900, or the display size when larger in either direction.
			int width=500;
			int height=900;
			try  {
				Display dm=getWindowManager().getDefaultDisplay();
				if (dm.getWidth()>width)
					width=dm.getWidth();
				if (dm.getHeight()>height)
					height=dm.getHeight();

				// The view is given a size before it is filled, since getViewBitmap uses that
				// size; if reading the display fails the fixed 500x900 is used.
				iv.layout(0,0,width,height);
			} catch (Exception e) {
				iv.layout(0,0,500,900);
			}
			
			TextView minuto=(TextView)iv.findViewById(R.id.playertext);
	
			if (minuto!=null && parent.getMatchInfo().has("lastPlayTime")) {
				minuto.setTypeface(null,Typeface.NORMAL);
				minuto.setPadding(10, 0, 5, 0);
				String s="<b>@ACBJV</b> <b>Min:</b><font color='#458BB8'>"+parent.getMatchInfo().getString("lastPlayTime").substring(3)+"</font>";
				minuto.setText(Html.fromHtml(s));
			}
	
			// fillTable with a layout fills the tables of this view, leaving the activity's tables
			// untouched.
			if (which==-1) {
				fillTable(parent.getMatchInfo().getJSONObject("local_team"),iv);
				fillTable(parent.getMatchInfo().getJSONObject("visitor_team"),iv);					
			}
			else if (which==0) 
				fillTable(parent.getMatchInfo().getJSONObject("local_team"),iv);
			else 
				fillTable(parent.getMatchInfo().getJSONObject("visitor_team"),iv);
													
			Bitmap bitmap=getViewBitmap(iv);
			// A timestamped file name makes each share write a new file; the returned string is
			// used as a file path.
			String imageUri=ImageUtils.saveBitmap(this, "share_stats_"+System.currentTimeMillis()+".jpg", bitmap);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a 400x300 player card with photo, profile and season averages, and attaches it like
	 * createImageStats.
	 */
	private void createPlayerImageStats(Intent sharingIntent,JSONObject playerInfo) {
		try {
			View iv=(View)getLayoutInflater().inflate(R.layout.player_info_layout, null);

			// Fixed size; unlike the team image it does not grow with the display.
			int width=400;
			int height=300;
			try  {
				iv.layout(0,0,width,height);
			} catch (Exception e) {
				iv.layout(0,0,400,300);
			}

			try {
				ImageView image = (ImageView) iv.findViewById(R.id.playerImage);
				final String urlPlayerImage = playerInfo.getString("image_medium");
				// This method runs from the dialog click on the UI thread, so the image is fetched
				// on a scheduler thread and the card waits for it.
				Bitmap bitmap=Scheduler.getScheduler().submit(new Callable<Bitmap>() {
					public Bitmap call() throws Exception {
						return ImageUtils.fetchBitmap(urlPlayerImage);
					}
				}).get();
				// Reached only when the fetch succeeded; any failure in it is printed and the card
				// is built without a photo.
				image.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView txt=(TextView)iv.findViewById(R.id.name);
	    	// A null number shows the long name alone, otherwise "number. name".
	    	if (playerInfo.isNull("dorsal"))
	    		txt.setText(Html.fromHtml(playerInfo.getString("long_name")));
	    	else
	    		txt.setText(playerInfo.getString("dorsal")+". "+Html.fromHtml(playerInfo.getString("long_name")));

	    	TextView txt1=(TextView)iv.findViewById(R.id.role);
	    	txt1.setText(playerPosition(playerInfo.getString("role")));

	    	txt=(TextView)iv.findViewById(R.id.height);
	    	String heightStr=playerInfo.optString("height");
	    	// A comma in the height means metres, otherwise centimetres, e.g. "2,05" gives "2,05
	    	// m" and "205" gives "205 cm".
	    	if (heightStr!=null && heightStr.indexOf(",")!=-1)
	    		txt.setText(playerInfo.getString("height")+" m");
	    	else
	    		txt.setText(playerInfo.getString("height")+" cm");

	    	TextView txt2=(TextView)iv.findViewById(R.id.nationality);
	    	txt2.setText(playerInfo.getString("nationality"));

	    	TextView txt3=(TextView)iv.findViewById(R.id.birthday);
	    	txt3.setText(playerInfo.getString("birthday"));

	    	TextView txt4=(TextView)iv.findViewById(R.id.minutes);
	    	txt4.setGravity(Gravity.LEFT);
	    	txt4.setText(playerInfo.getString("season_avg_minutes"));

	    	TextView txt5=(TextView)iv.findViewById(R.id.pt);
	    	txt5.setGravity(Gravity.LEFT);
	    	txt5.setText(playerInfo.getString("season_avg_points"));

	    	TextView txt6=(TextView)iv.findViewById(R.id.rb);
	    	txt6.setGravity(Gravity.LEFT);
	    	txt6.setText(playerInfo.getString("season_avg_rebounds"));

	    	TextView txt7=(TextView)iv.findViewById(R.id.as);
	    	txt7.setGravity(Gravity.LEFT);
	    	txt7.setText(playerInfo.getString("season_avg_assistances"));

	    	TextView txt8=(TextView)iv.findViewById(R.id.val);
	    	txt8.setGravity(Gravity.LEFT);
	    	txt8.setText(playerInfo.getString("season_avg_rating"));	
	    	
	    	((TextView)iv.findViewById(R.id.mintext)).setGravity(Gravity.LEFT);
	    	((TextView)iv.findViewById(R.id.ptstext)).setGravity(Gravity.LEFT);
	    	((TextView)iv.findViewById(R.id.rbtext)).setGravity(Gravity.LEFT);
			((TextView)iv.findViewById(R.id.astext)).setGravity(Gravity.LEFT);
			((TextView)iv.findViewById(R.id.valtext)).setGravity(Gravity.LEFT);

			Bitmap bitmap=getViewBitmap(iv);
			String imageUri=ImageUtils.saveBitmap(this, "share_stats_"+System.currentTimeMillis()+".jpg", bitmap);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Maps P, E, B and A to position strings; every other code, including unknown ones, falls
     * through to power forward.
     */
    private CharSequence playerPosition(String s) {
    	
    	return (s.equals("P"))?getString(R.string.center):
    			(s.equals("E"))?getString(R.string.guard):
    				(s.equals("B"))?getString(R.string.playmaker):
    					(s.equals("A"))?getString(R.string.forward):getString(R.string.powerforward);
    }	
    
    /**
     * Extended team summary: every stat is listed, zeros included, in fixed order with lowercased
     * labels from string resources, separated by commas, ending with rating.
     */
    private String dameAmpliTextStatsTeam(JSONObject team) throws JSONException {
    	String text="";
		text+=Html.fromHtml(team.getString("name"))+": ";
		text+=team.optInt("pt")+" "+getString(R.string.ptstext).toLowerCase()+", ";
		text+=team.optInt("2p")+"/"+team.optInt("2p_try")+" "+getString(R.string.twotext).toLowerCase()+", ";
		text+=team.optInt("3p")+"/"+team.optInt("3p_try")+" "+getString(R.string.threetext).toLowerCase()+", ";
			
		text+=team.optInt("1p")+"/"+team.optInt("1p_try")+" "+getString(R.string.onetext).toLowerCase()+", ";
		text+=team.optInt("rb")+" "+getString(R.string.rbtext).toLowerCase()+", ";
		text+=team.optInt("reb_def")+"+"+team.optInt("reb_of")+" "+getString(R.string.rbdotext).toLowerCase()+", ";

		text+=team.optInt("as")+" "+getString(R.string.astext).toLowerCase()+", ";
		text+=team.optInt("rec")+" "+getString(R.string.rectext).toLowerCase()+", ";
		text+=team.optInt("per")+" "+getString(R.string.pertext).toLowerCase()+", ";
		text+=team.optInt("ct")+" "+getString(R.string.cttext).toLowerCase()+", ";
		text+=team.optInt("tap_fav")+" "+getString(R.string.tapfavtext).toLowerCase()+", ";
		text+=team.optInt("tap_rec")+" "+getString(R.string.tapcontext).toLowerCase()+", ";
		text+=team.optInt("mates")+" "+getString(R.string.matestext).toLowerCase()+", ";
		text+=team.optInt("fp")+" "+getString(R.string.fptext).toLowerCase()+", ";
		text+=team.optInt("f_re")+" "+getString(R.string.fpretext).toLowerCase()+", ";
		text+=team.optInt("val")+" "+getString(R.string.valtext).toLowerCase();

		return text;
    }
    
    /**
     * Extended player summary: minutes, points and rating always appear; other stats only when
     * non-zero.
     */
    private String dameAmpliTextStatsPlayer(JSONObject player) throws JSONException {
    	
    	String text="";
		if (player.isNull("dorsal"))
			text+=Html.fromHtml(player.getString("name")).toString();
		else			
			text+=Html.fromHtml(player.getString("dorsal")+".&nbsp;"+player.getString("name")).toString();
		text+=": ";

		String segs;
		// Minutes use the same m:ss format as the table, except zero gives "0".
		int tot=player.optInt("player_time_tot");
		if (tot!=0) {
			segs=""+tot%60;
			if (segs.length()==1)
				segs="0"+segs;
			text+=(tot/60)+":"+segs;
		}
		else 
			text+="0";

		text+=" "+getString(R.string.mintext).toLowerCase()+", ";
		text+=player.optInt("pt")+" "+getString(R.string.ptstext).toLowerCase()+", ";
		
		// A shot type is listed when either made or tried is non-zero, e.g. 0 of 2 still shows
		// "0/2".
		if (player.optInt("2p")!=0 || player.optInt("2p_try")!=0)
			text+=player.optInt("2p")+"/"+player.optInt("2p_try")+" "+getString(R.string.twotext).toLowerCase()+", ";
		
		if (player.optInt("3p")!=0 || player.optInt("3p_try")!=0)
			text+=player.optInt("3p")+"/"+player.optInt("3p_try")+" "+getString(R.string.threetext).toLowerCase()+", ";
			
		if (player.optInt("1p")!=0 || player.optInt("1p_try")!=0)
			text+=player.optInt("1p")+"/"+player.optInt("1p_try")+" "+getString(R.string.onetext).toLowerCase()+", ";
		
		// The defensive and offensive split is only added together with a non-zero rebound total.
		if (player.optInt("rb")!=0) {
			text+=player.optInt("rb")+" "+getString(R.string.rbtext).toLowerCase()+", ";
			text+=player.optInt("reb_def")+"+"+player.optInt("reb_of")+" "+getString(R.string.rbdotext).toLowerCase()+", ";
		}

		if (player.optInt("as")!=0)
			text+=player.optInt("as")+" "+getString(R.string.astext).toLowerCase()+", ";
		
		if (player.optInt("rec")!=0)
			text+=player.optInt("rec")+" "+getString(R.string.rectext).toLowerCase()+", ";
		
		if (player.optInt("per")!=0)
			text+=player.optInt("per")+" "+getString(R.string.pertext).toLowerCase()+", ";
		
		if (player.optInt("ct")!=0)
			text+=player.optInt("ct")+" "+getString(R.string.cttext).toLowerCase()+", ";
		
		if (player.optInt("tap_fav")!=0)
			text+=player.optInt("tap_fav")+" "+getString(R.string.tapfavtext).toLowerCase()+", ";
		
		if (player.optInt("tap_rec")!=0)
			text+=player.optInt("tap_rec")+" "+getString(R.string.tapcontext).toLowerCase()+", ";
		
		if (player.optInt("mates")!=0)
			text+=player.optInt("mates")+" "+getString(R.string.matestext).toLowerCase()+", ";
				
		if (player.optInt("fp")!=0)
			text+=player.optInt("fp")+" "+getString(R.string.fptext).toLowerCase()+", ";
		
		if (player.optInt("f_re")!=0)
			text+=player.optInt("f_re")+" "+getString(R.string.fpretext).toLowerCase()+", ";
				
		// Rating always ends the text without a trailing comma.
		text+=player.optInt("val")+" "+getString(R.string.valtext).toLowerCase();

		return text;
    }
    
    /**
     * Resumed team summary: points, rebounds, assists, fouls and rating, zeros included.
     */
    private String dameResumTextStatsTeam(JSONObject team) throws JSONException {
    	String text="";
		text+=Html.fromHtml(team.getString("name"))+": ";
		text+=team.optInt("pt")+" "+getString(R.string.ptstext).toLowerCase()+", ";
		text+=team.optInt("rb")+" "+getString(R.string.rbtext).toLowerCase()+", ";
		text+=team.optInt("as")+" "+getString(R.string.astext).toLowerCase()+", ";
		text+=team.optInt("fp")+" "+getString(R.string.fptext).toLowerCase()+", ";
		text+=team.optInt("val")+" "+getString(R.string.valtext).toLowerCase();
		
		return text;
    }
    
    /**
     * Resumed player summary: the same five stats as the team version, prefixed by "number. name"
     * when a number exists.
     */
    private String dameResumTextStatsPlayer(JSONObject player) throws JSONException {
    	String text="";
		if (player.isNull("dorsal"))
			text+=Html.fromHtml(player.getString("name")).toString();
		else			
			text+=Html.fromHtml(player.getString("dorsal")+".&nbsp;"+player.getString("name")).toString();
		text+=": ";

		text+=player.optInt("pt")+" "+getString(R.string.ptstext).toLowerCase()+", ";
		text+=player.optInt("rb")+" "+getString(R.string.rbtext).toLowerCase()+", ";
		text+=player.optInt("as")+" "+getString(R.string.astext).toLowerCase()+", ";
		text+=player.optInt("fp")+" "+getString(R.string.fptext).toLowerCase()+", ";
		text+=player.optInt("val")+" "+getString(R.string.valtext).toLowerCase();

		return text;
    }
    
}
