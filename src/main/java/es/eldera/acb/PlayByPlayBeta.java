/*
 * Shows a live, newest-first list of a game's plays and refreshes it by polling every 20 seconds
 * while the screen is visible. onResume schedules a task on the host's scheduler. The task runs
 * getJVStatistics off the UI thread and sends the resulting code to mHandlerJV, which parses the
 * payload on the UI thread into the host's match info, play map and code list, then tells
 * EfficientAdapter to redraw. The adapter walks the code list backwards and hands each play to
 * renderPlay, which fills a recycled row. All play data lives in the host StatsBase, and the poll
 * is cancelled on pause or once the game is finished.
 */
package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.StatsPlays;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must run as a child of a StatsBase host; it also handles long presses on its own list rows to
 * offer sharing a play.
 */
public class PlayByPlayBeta  extends ListActivity implements IMessageCodes, AdapterView.OnItemLongClickListener {
	/**
	 * Handle of the running poll. It is null until the first onResume, cancelled in onPause and
	 * after a finished game is fetched, and rescheduled from the update menu only when null or
	 * done.
	 */
	ScheduledFuture<?> dataHandlerPlays = null;
	final Handler mHandler = new Handler();
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; msg.what carries
	 * the code returned by getJVStatistics.
	 */
	final Handler mHandlerJV = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TICKER:
				try {
					// Reads datosJornada, which the poll task wrote just before sending this
					// message, so parsing happens only after a fetch has completed.
					ArrayList<String> ids = StatsPlays.extractPlaysIdsOrdered(datosJornada);
					JSONObject playsJson = StatsPlays.extractMatchInfo(datosJornada);
					
					// Solo se reinician las jugadas si llega información del partido y alguna jugada.
					if (playsJson != null && !ids.isEmpty()) {
						// The reset swaps in a new empty code list array, so anything still
						// holding the old array no longer sees appended codes.
						parent.getPlays().clear();
						parent.setMatchInfo(playsJson);
						parent.setCodeList(new JSONArray());
					}
					Hashtable<String, JSONObject> playsNew = StatsPlays.extractPlays(datosJornada);
					// populateStats sees the play map before the new plays are merged below, and
					// the ids it returns are the ones appended to the code list.
					ids = StatsPlays.populateStats(parent.getMatchInfo(), parent.getPlays(), ids, playsNew);
					JSONArray order = StatsPlays.extractCodeList(datosJornada);
					// The payload's code list is only tested for presence; the appended ids come
					// from populateStats, and the new plays are merged whether or not a code list
					// arrived.
					if(order != null) {
						StatsPlays.addToCodeList(parent.getCodeList(), ids);
					}

					parent.getPlays().putAll(playsNew);
					
					efficientAdapter.notifyDataSetChanged();
				} 
				catch (Exception e) {
					Toast.makeText(PlayByPlayBeta.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
				}
				break;

			case PAGE_GAMES_NOT_AVAILABLE:
				Toast.makeText(PlayByPlayBeta.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				break;
			case DATA_INVALID_FORMAT:
				Toast.makeText(PlayByPlayBeta.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
				break;
			case UNEXPECTED_ERROR:
				Toast.makeText(PlayByPlayBeta.this, R.string.unexpectederror, Toast.LENGTH_LONG).show();
				break;
			// Any other code leaves the list as it is.
			default:
				break;
			}
			
			// Runs after every message, so each poll's progress indicator is turned off whatever
			// the outcome.
			PlayByPlayBeta.this.parent.setProgressBarIndeterminateVisibility(false);
			PlayByPlayBeta.this.parent.hideProgressBar();
		}
	};
	/**
	 * Raw payload of the last fetch, written on the scheduler thread by getJVStatistics and parsed
	 * on the UI thread by mHandlerJV.
	 */
	String datosJornada;
	
	/**
	 * Caches a row's views in the row's tag so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TableLayout table;
		TableRow tr;
		TextView tvPlay;
		TextView tvScore;
		TextView tvTime;
	}
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	public static final int GOBACK_ID=1;
	public static final int UPDATE_ID=2;
	
	/**
	 * Game passed in the launching intent; its status decides whether polling stops and whether
	 * the update item is offered.
	 */
	Game game;
	/**
	 * Posted to mHandlerJV at the start of each poll so the indicator turns on from the UI thread;
	 * mHandlerJV turns it off once the result message is handled.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		@Override
		public void run() {
			PlayByPlayBeta.this.getParent().setProgressBarIndeterminateVisibility(true);
			PlayByPlayBeta.this.parent.showProgressBar();
		}
	};
	
	EfficientAdapter efficientAdapter; 
	/**
	 * The hosting StatsBase, which owns the shared match info, play map, code list, data version
	 * and scheduler.
	 */
	private StatsBase parent;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.plays_layout);
        
        efficientAdapter = new EfficientAdapter(this);

         
        setListAdapter(efficientAdapter);
        
        getListView().setOnItemLongClickListener(this);

        Intent intent = getIntent();
        game = (Game)intent.getSerializableExtra("es.eldera.acb.game");
        
        // Hosting this activity in any other activity type throws a ClassCastException here.
        parent = (StatsBase)getParent();
    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    GAStats.getTracker(this).trackPageView("/PlayByPlay");
	    
        // Runs at once and then 20 seconds after each run ends. Each onResume schedules a new
        // task, which onPause cancels.
        dataHandlerPlays = parent.getScheduler().scheduleWithFixedDelay
        (new Runnable() {
				@Override
				public void run() {
					mHandlerJV.post(progressTitleBarStart);
					// getJVStatistics is evaluated here, on the scheduler thread, before the
					// message is built, so the fetch stays off the UI thread.
					mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVStatistics()));
				}
			}, 
			0L, 20L, TimeUnit.SECONDS);
        
        // Rebuilds the host's toolbar menu for this activity each time it becomes visible.
        parent.recreateToolbarMenu(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    GAStats.getTracker(this).dispatch();
	    
	    // cancel(false) does not interrupt a fetch already in progress, so its message can still
	    // reach mHandlerJV after the pause.
	    if (dataHandlerPlays != null && !dataHandlerPlays.isDone()) {
	    	dataHandlerPlays.cancel(false);
        }
	}
	
	/**
	 * Returns a code for mHandlerJV. It gives UPDATE_TICKER after a fetch and PAGE_NOT_MODIFIED
	 * when the host has no version or match info yet. A JVException yields its own error code, and
	 * any other failure yields DATA_INVALID_FORMAT.
	 */
	public int getJVStatistics() {
		int result = UPDATE_TICKER;
		
		try {
        	if(parent.getVersion() != null && parent.getMatchInfo() != null) {
				// The current version is sent with the game, and a version found in the reply
				// replaces it for the next poll.
				datosJornada = StatsPlays.getDatosJornada(game, parent.getVersion());
				
				String version = StatsPlays.extractVersion(datosJornada);
				if (version != null) {
					parent.setVersion(version);
				}
				
				// Once the game is finished, the poll cancels itself through a separate scheduler
				// task, so this run still returns and its data is still shown.
				if (game.status.equals(JornadaVirtualBeta.GAME_FINISHED)) {
					parent.getScheduler().submit(new Runnable() {
						@Override
						public void run() {
							if (dataHandlerPlays != null && !dataHandlerPlays.isDone()) {
								dataHandlerPlays.cancel(false);
				            }
						}
					});
				}
        	}
        	else {
        		return PAGE_NOT_MODIFIED;
        	}
			
        } catch (JVException e2) {
			e2.printStackTrace();
			return e2.getErrorCode();
		}
        catch (Exception e2) {
			e2.printStackTrace();
			return DATA_INVALID_FORMAT;
		}
		
		return result;
	}

	
	/**
	 * Fills one recycled row for a play. Time, gravity and score are reset first because the same
	 * views are reused for other plays. Returns the row, or null for a blank play, and the caller
	 * ignores the result. JSON lookup failures propagate as exceptions.
	 */
	TableRow renderPlay(TableLayout table, TableRow tr, TextView tvPlay, TextView tvScore, TextView tvTime, JSONObject play) throws Exception {
		tvTime.setText("");
		tvPlay.setGravity(Gravity.LEFT);
		tvScore.setText("");
		
		String player = "";
		String dorsal = play.getString("dorsal");
		
		// A dorsal of two spaces renders an empty row, without the previous play's text and
		// background, and returns null.
		if (dorsal.equals("  ")) {
			tvPlay.setText("");
			tr.setBackgroundResource(0);
			tr = null;
		}
		else {
			// The acting team's object is picked from the match info by the key
			// StatsPlays.teamAction returns; it supplies the team name and the players keyed by
			// dorsal.
			JSONObject team = parent.getMatchInfo().getJSONObject(StatsPlays.teamAction(play));
			// An EQ dorsal names the team and an empty one leaves the player blank. Any other
			// dorsal must exist under players, or getJSONObject throws.
			if(dorsal.equals("EQ")) {
				player= team.getString("medium_name");
			}
			else if(!dorsal.equals("")){
				player = team.getJSONObject("players").getJSONObject(dorsal).getString("name");
			}
	
			String teamStr = play.getString("team");
			String time = play.getString("calculated_time");
			String score = play.optString("score");
			
			// Underlines the acting team's side of the score. For score 12-10 and team L this
			// gives <u>12</u> - 10; any other team value gives 12 - <u>10</u>. A score without a
			// hyphen has no second part, so aux[1] throws.
			if(!score.equals("") && !"".equals(teamStr)) {
				String aux[] = score.split("-");
				
				if("L".equals(teamStr)) {
					score = "<u>"+aux[0].trim()+"</u> - " + aux[1];
				} else {
					score = aux[0] + " - <u>"+aux[1].trim()+"</u>";
				}
			}

			// Each type pairs a label string with the player. Local plays (team L) use the default
			// colour, and others are wrapped in a light blue font. Types 1 to 4 and 9 add green
			// points text and show the underlined score. Types 10 to 13 add yellow text, 16 adds
			// green, and 14, 15, 17, 18 and 20 add red. An unlisted type keeps whatever play text
			// the recycled row held.
			switch(play.getInt("type")) {
			case 1:
				if("L".equals(teamStr)) {
					tvPlay.setText(Html.fromHtml(getString(R.string.p1) + " " + player +" - " + "<font color='#00ff00'>" +  play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
				} else {
					tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p1) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" +  play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
				}
				tvScore.setText(Html.fromHtml(score));
				break;
				
			case 2: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p2) + " " + player  +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p2) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			}
			tvScore.setText(Html.fromHtml(score));
			break;}
			case 3: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p3) + " " + player  +" - " + "<font color='#00ff00'>" +play.optString("playerData")+ " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p3) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			}
			tvScore.setText(Html.fromHtml(score));
			break;}
			case 4: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p4) + " " + player  +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p4) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			}
			tvScore.setText(Html.fromHtml(score));
			break;}
			case 5: {
			if("L".equals(teamStr)) {
				// A Spanned is concatenated into a String here, so any markup in the player name
				// is dropped and the text is plain.
				tvPlay.setText(getString(R.string.p5) + " " + Html.fromHtml(player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p5) + " " + player + "</font>"));
			}
			break;}
			case 6: {
			if("L".equals(teamStr)) {
				tvPlay.setText(getString(R.string.p6) + " " + Html.fromHtml(player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p6) + " " + player + "</font>"));
			}
			break;}
			case 7: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p7) + " " + player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p7) + " " + player + "</font>"));
			}
			break;}
			case 8: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p8) + " " + player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p8) + " " + player + "</font>"));
			}
			break;}
			case 9: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p9) + " " + player  +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p9) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.ptstext).toLowerCase() + "</font>"));
			}
			tvScore.setText(Html.fromHtml(score));
			break;}
			case 10: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p10) + " " + player  +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rbtext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p10) + " " + player + "</font>" +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rbtext).toLowerCase() + "</font>"));
			}
			break;}
			case 11: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p11) + " " + player  +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.tapfavtext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p11) + " " + player + "</font>" +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.tapfavtext).toLowerCase() + "</font>"));
			}
			break;}
			case 12: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p12) + " " + player  +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rectext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p12) + " " + player + "</font>" +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rectext).toLowerCase() + "</font>"));
			}
			break;}
			case 13: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p13) + " " + player  +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rbtext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p13) + " " + player + "</font>" +" - " + "<font color='#ffff00'>" + play.optString("playerData") + " " + getString(R.string.rbtext).toLowerCase() + "</font>"));
			}
			break;}
			case 14: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p14) + " " + player  +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.tapcontext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p14) + " " + player + "</font>" +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.tapcontext).toLowerCase() + "</font>"));
			}
			break;}
			case 15: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p15) + " " + player  +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.pertext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p15) + " " + player + "</font>" +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.pertext).toLowerCase() + "</font>"));
			}
			break;}
			case 16: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p16) + " " + player  +" - " + "<font color='#00ff00'>" +play.optString("playerData")+ " " + getString(R.string.astext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p16) + " " + player + "</font>" +" - " + "<font color='#00ff00'>" + play.optString("playerData") + " " + getString(R.string.astext).toLowerCase() + "</font>"));
			}
			break;}
			case 17: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p17) + " " + player  +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p17) + " " + player + "</font>" +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			}
			break;}
			case 18: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p18) + " " + player  +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p18) + " " + player + "</font>" +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			}
			break;}
			case 19: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p19) + " " + player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p19) + " " + player + "</font>"));
			}
			break;}
			case 20: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p20) + " " + player  +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p20) + " " + player + "</font>" +" - " + "<font color='#D04836'>" + play.optString("playerData") + " " + getString(R.string.fptext).toLowerCase() + "</font>"));
			}
			break;}	
			case 21: {
				// substring(3) drops the first three characters of calculated_time; a shorter
				// value throws.
				tvTime.setText("["+time.substring(3)+"]");
				if("L".equals(teamStr)) {
					tvPlay.setText(Html.fromHtml(getString(R.string.p21) + " " + player));
				} else {
					tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p21) + " " + player + "</font>"));
				}
				break;}
			case 22: {
				tvTime.setText("["+time.substring(3)+"]");
			if("L".equals(teamStr)) {
				// This type names the team instead of a player.
				tvPlay.setText(Html.fromHtml(getString(R.string.p22) + " " + team.getString("medium_name")));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p22) + " " + team.getString("medium_name") + "</font>"));
			}
			break;}
			case 23:
				// Centred heading row showing the characters at indexes 3 and 4 of the time; types
				// 25 and 27 below are also centred.
				tvPlay.setText(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.p23) + " " + time.substring(3, 5) + "</font>"));
				tvPlay.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case 24: {
				tvTime.setText("["+time.substring(3)+"]");
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p24) + " " + player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p24) + " " + player + "</font>"));
			}
			break;}
			case 25: {
			
				// Shows the single time character at index 1 and the raw score, not the underlined
				// one, so neither side is highlighted.
				tvPlay.setText(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.p25) + " " + time.substring(1,2)+ "</font>"));
				tvScore.setText(play.optString("score"));
				tvPlay.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			}
			case 26: {
			if("L".equals(teamStr)) {
				tvPlay.setText(Html.fromHtml(getString(R.string.p26) + " " + player));
			} else {
				tvPlay.setText(Html.fromHtml("<font color='#DAEAFA'>" + getString(R.string.p26) + " " + player + "</font>"));
			}
			break;}
			case 27:
				// Shows the time from index 3 in brackets, inside the heading text instead of the
				// time column.
				tvPlay.setText(Html.fromHtml("<font color='#ffffff'>" +getString(R.string.p27)+" ["+time.substring(3)+"]" + "</font>"));
				tvPlay.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			default:
				break;
			}
			
			// Las filas de periodo y tiempo muerto llevan fondo oscuro
			if(play.getInt("type")==23 || play.getInt("type")==25 || play.getInt("type")==27) {
				tr.setBackgroundResource(R.color.dark_gray);
			} else {
				// Clearing the background here stops a recycled heading row's grey from staying on
				// a normal play.
				tr.setBackgroundResource(0);
			}
		}
				
		// Null only for the blank-dorsal case; the table argument is not used.
		return tr;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// The update item is only added while the game is unfinished; the back item is always
		// added.
		if(!game.status.equals(JornadaVirtualBeta.GAME_FINISHED)) {
			menu.add(0, UPDATE_ID, 2, R.string.menu_getplays);
		}
		menu.add(0, GOBACK_ID, 3, R.string.menu_goback);
		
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
				GAStats.getTracker(this).trackEvent("Menu", "Actualizar", "jugadas", 0);
				// Asks the host to refresh match info with a zero argument. It then restarts the
				// poll only when none is scheduled, since a cancelled task counts as done.
				parent.updatePageMatchInfo(0L);
				
		        if (dataHandlerPlays == null || dataHandlerPlays.isDone()) {
			        dataHandlerPlays = parent.getScheduler().scheduleWithFixedDelay
			        (new Runnable() {
							@Override
							public void run() {
								mHandlerJV.post(progressTitleBarStart);
								mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVStatistics()));
							}
						}, 
						0L, 20L, TimeUnit.SECONDS);
		        }
				
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, final View convertView, final int position, long id) {
		boolean resultado = false;
		
		 try {
			 	final String[] itemsAux = new String[1];
				itemsAux[0] = getString(R.string.menu_share);
				
				// The dialog is built on the host activity, in which this activity is embedded;
				// its single item, at index 0, is share.
				new AlertDialog.Builder(getParent())
					.setTitle(R.string.menu_video_press)
					.setItems(itemsAux, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	                          try {
	                        	  switch (which) {
		                          case 0:
		                        	  share(convertView, position);
		                        	  break;
		                          }

	                        	  dialog.dismiss();
	                          } catch (Exception e) {
	                        	  e.printStackTrace();
	                          }
	                      }
	                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	dialog.dismiss();
	                      }
	                }).show();
				
				// True consumes the long press, so no ordinary click follows; it stays false only
				// if building the dialog threw.
				resultado = true;
		 	}
			catch(Exception e) {
				e.printStackTrace();
			}
		 
		return resultado;
	}
	
	private void share(View convertView, int position){
	    try {
			TextView tvTime = (TextView) convertView.findViewById(R.id.timetext);
			TextView tvPlay = (TextView) convertView.findViewById(R.id.playtext);
			TextView tvScore = (TextView) convertView.findViewById(R.id.scorestext);
			
			// The shared text is read back from the row's views, so it matches what renderPlay
			// drew, with colours and underline dropped by toString.
			String time = tvTime.getText().toString().trim();
			String playTxt = tvPlay.getText().toString().trim();
			String score = tvScore.getText().toString().trim();
			
			JSONObject local_team = parent.getMatchInfo().getJSONObject("local_team");
			JSONObject visitor_team = parent.getMatchInfo().getJSONObject("visitor_team");
			
			
			String text = "";
			// With no score shown, the team names are joined by a hyphen; otherwise the score sits
			// between them. Names pass through Html.fromHtml, so entities in them are decoded.
			if(score.equals("")) {
				text = Html.fromHtml(local_team.getString("name")) + " - " + Html.fromHtml(visitor_team.getString("name"));
			}
			else {
				text = Html.fromHtml(local_team.getString("name")) + " " + score + " " + Html.fromHtml(visitor_team.getString("name"));
			}

		    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		    sharingIntent.setType("text/plain");
		    
			// Same reversal as getView: position 0 of a 5-code list maps to index 4.
			int pos = parent.getCodeList().length() - position - 1;
	        JSONObject play = parent.getPlays().get(parent.getCodeList().getString(pos));
	        
	        String dorsal = play.getString("dorsal");
	        
	        // Only plays tied to a player dorsal get a photo; blank, team and empty dorsals are
	        // shared as text only.
	        if (!(dorsal.equals("  ") || dorsal.equals("EQ") || dorsal.equals(""))) {
				JSONObject team = parent.getMatchInfo().getJSONObject(StatsPlays.teamAction(play));
				JSONObject player = team.getJSONObject("players").getJSONObject(dorsal);
				
				// If fetching or saving the image fails, the intent keeps the text/plain type and
				// is shared without an attachment.
				try {
					Bitmap bitmap = ImageUtils.fetchBitmap(player.getString("image_medium"));
					// A millisecond timestamp gives each saved image its own file name.
					String fileName = "share_play_"+System.currentTimeMillis()+".jpg";
					String path = ImageUtils.saveBitmap(this, fileName, bitmap);
					sharingIntent.setType("image/jpeg");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

		    // The subject holds the teams and score; the body repeats them, then adds the row's
		    // time, when present, and the play text after a blank line.
		    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ACB JV: " + text + "\n\n");
		    sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + (time.equals("") ? "" : time + " ")+ playTxt);
		    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter over the host's code list; it keeps no play data of its own and reads the host's
	 * state on each call.
	 */
	private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Prefers the code list length. If reading it throws, for example when the list is null,
         * it falls back to the play map size and then to zero.
         */
        public int getCount() {
        	int count;
        	
        	try {
        		count = parent.getCodeList().length();
        	}
    		catch(Exception e) {
    			e.printStackTrace();
    			try {
    				count = parent.getPlays().size();
    			}
    			catch(Exception e2) {
    				e2.printStackTrace();
    				count = 0;
    			}
    		}
        	
            return count;
        }

        /**
         * Items are just positions; getView resolves the play itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The parameter named parent shadows the activity's field, hence the qualified
         * PlayByPlayBeta.this.parent below.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	try {
	            ViewHolder holder;
	            // Inflates and caches the views only for a fresh row; recycled rows reuse the
	            // holder from their tag.
	            if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.play_item, null);
	
	                holder = new ViewHolder();
	                holder.table = (TableLayout)convertView.findViewById(R.id.playtable);
	                holder.tr = (TableRow)convertView.findViewById(R.id.playrow);
	                holder.tvPlay = (TextView) convertView.findViewById(R.id.playtext);
	                holder.tvScore = (TextView) convertView.findViewById(R.id.scorestext);
	                holder.tvTime = (TextView) convertView.findViewById(R.id.timetext);
	                
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            
	            
	            // La lista muestra las jugadas en orden inverso
	            final int pos = PlayByPlayBeta.this.parent.getCodeList().length() - position -1;
	            JSONObject play = PlayByPlayBeta.this.parent.getPlays().get(PlayByPlayBeta.this.parent.getCodeList().getString(pos));
	            
	            // A code with no play in the map leaves the recycled row showing its previous
	            // content.
	            if (play != null) {
		            PlayByPlayBeta.this.renderPlay(holder.table, holder.tr, holder.tvPlay, holder.tvScore, holder.tvTime, play);
	            }
        	}
        	catch(Exception e) {
    			// Failures are logged and the row is returned as it stands, so the adapter still
    			// hands the list a view.
    			e.printStackTrace();
    		}
        	
            return convertView;
        }
    }
   
}
