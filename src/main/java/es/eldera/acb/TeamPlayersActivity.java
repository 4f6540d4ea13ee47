/*
 * Lists the players of one team in a match, fetched from a web service on a scheduler thread and
 * shown through a recycling adapter. onCreate picks the local or visiting team code out of the
 * game's link and appends it to the request URL. The background task shows progress, downloads and
 * parses the list, then posts the new list and mUpdateResults to the UI handler in that order.
 * mUpdateResults reads errorsupdating to choose between redrawing, warning about bad data, or
 * warning and retrying. A tap opens a player page built from a second download; a long press
 * offers sharing or the web profile.
 */
package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.rss.TeamPlayersItem;
import es.eldera.acb.rss.TeamPlayersParser;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.Scheduler;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TeamPlayersActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

	/**
	 * Base request URL ending in the team parameter; onCreate appends the three-character team
	 * code once.
	 */
	private String TEAM_PLAYERS_URL = "http://ws.acb.com/mobile?action=getTeam&team=";
	
	/**
	 * Each match captures the text of one stats cell; getEstadisticasJugadorJSON picks cells by
	 * their order on the page.
	 */
	private static final Pattern patternVersion = Pattern.compile("estadisticasr.?\" width=\"50%\">(.+?)<");
	/**
	 * Captures the file path that follows the face photo folder in the player page.
	 */
	private static final Pattern patternFotoCara = Pattern.compile("fotos_cara.jugadores.(.+?)\"");
	
	EfficientAdapter efficientAdapter;
	private List<TeamPlayersItem> teamPlayers = new ArrayList<TeamPlayersItem>(0);
	/**
	 * Created with the activity on the UI thread, so everything posted to it runs there;
	 * background tasks use it to touch views and the list.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Outcome of the last fetch: 0 for success or a null page, -1 for a failed request, above 0
	 * for a parse failure.
	 */
	private int errorsupdating = 0;
	
	private Game game;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);
		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);
		getListView().setOnItemLongClickListener(this);
		
		View btnTwitter = findViewById(R.id.twitterBtn);
		btnTwitter.setVisibility(View.GONE);
						
		game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");
		
		if(game != null && game.fotoclick_link != null) {
			try {
				// The "es.eldera.acb.team.local" action selects the local team, and any other
				// action selects the visiting team.
				if("es.eldera.acb.team.local".equals(getIntent().getAction())) {
					// Takes the three characters after the 11-character key, so a link containing
					// cod_equipo=ABC gives ABC.
					int index = game.fotoclick_link.indexOf("cod_equipo=");
					String localTeamCode = game.fotoclick_link.substring(index + 11, index + 14);
					TEAM_PLAYERS_URL += localTeamCode;
				}
				else {
					// Same rule for the 12-character visiting key: cod_equipo2=XYZ gives XYZ; the
					// local key is not a substring of this one, so neither lookup finds the other.
					int index = game.fotoclick_link.indexOf("cod_equipo2=");
					String visitTeamCode = game.fotoclick_link.substring(index + 12, index + 15);
					TEAM_PLAYERS_URL += visitTeamCode;
				}
				
				// Runs at once on the scheduler thread so the blocking request stays off the UI
				// thread; progress start and the result handler are posted to mHandler around it.
				final Runnable runnable = new Runnable() {
					public void run() {
						mHandler.post(progressTitleBarStart);
						getTeamPlayers();
						mHandler.post(mUpdateResults);
					}
				};
				Scheduler.getScheduler().schedule(runnable, 0, TimeUnit.SECONDS);
			}
			catch(Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	GAStats.getTracker(this).trackPageView("/TeamPlayers");
    }
    
	/**
	 * Schedules the same fetch again after the given number of seconds; used for the retry after a
	 * failed request.
	 */
	private void updatePlayers(long time) {
    	try {
    		final Runnable runnable = new Runnable() {
				public void run() {
					mHandler.post(progressTitleBarStart);
					getTeamPlayers();
					mHandler.post(mUpdateResults);
				}
			};
			Scheduler.getScheduler().schedule(runnable, time, TimeUnit.SECONDS);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}		
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	GAStats.getTracker(this).dispatch();
    }
    
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// A failed request shows a toast and is retried one second later, and again after each
			// further failure, until the screen closes.
			if(errorsupdating==-1) {
				Toast.makeText(TeamPlayersActivity.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				if(!isFinishing())
					updatePlayers(1);
			}
			else if(errorsupdating==-2) {}
			else if(errorsupdating>0) {
				Toast.makeText(TeamPlayersActivity.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
			}
			else {
				// Success lands here, and so does a null page, which returns with errorsupdating
				// still 0; the list is redrawn from teamPlayers.
				efficientAdapter.notifyDataSetChanged();
			}
			// Progress is cleared in every case, both on the parent window and on the static
			// toolbar held by AlarmTabs.
			getParent().setProgressBarIndeterminateVisibility(false);
			AlarmTabs.tb.hideProgressBar();
		}
	};
 
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().setProgressBarIndeterminateVisibility(true);
			AlarmTabs.tb.showProgressBar();
		}
	};
	
	private void getTeamPlayers() {
		// Reset first so each run reports only its own outcome.
		errorsupdating = 0;
		String page;
		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(TEAM_PLAYERS_URL, null, null, "UTF-8");	
			// A null page ends the run without changing teamPlayers or the error status.
			if(page == null) return;
		}
		catch(Exception e) {
			errorsupdating = -1;
			return;
		}
		try {		
			TeamPlayersParser parser = new TeamPlayersParser();
			// On a parse error teamPlayers keeps its previous contents. The new list is set on the
			// UI thread, before mUpdateResults tells the adapter.
			final List<TeamPlayersItem> parsed = parser.parse(new ByteArrayInputStream(page.getBytes())).getItems();	
			mHandler.post(new Runnable() {
				public void run() {
					teamPlayers = parsed;
				}
			});
		}
		catch(Exception ex) {
			ex.printStackTrace();
			errorsupdating++;
		}
	}
    
	static class ViewHolder {
		TextView tvName;
		TextView tvAge;
		TextView tvPosition;
		TextView tvNationality;
		TextView tvHeight;
	}
	
    /**
     * Adapter over teamPlayers that reuses row views through a ViewHolder kept in each row's tag.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
        	int size = 0;
    		try {
	    		// Read on each layout pass; any failure counts as an empty list.
	    		size = teamPlayers.size();
	     	}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    		return size;
        }

        public Object getItem(int position) {
            // Returns the position itself, not the player; callers look players up in teamPlayers
            // by position.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            try {
            	ViewHolder holder;

            	// A new row is inflated and its five text views are looked up once; recycled rows
            	// get them back from the tag.
            	if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.team_player_item, null);

	                holder = new ViewHolder();
	                holder.tvName = (TextView) convertView.findViewById(R.id.name);
	                holder.tvAge = (TextView) convertView.findViewById(R.id.age);
	                holder.tvPosition = (TextView) convertView.findViewById(R.id.position);
	                holder.tvNationality = (TextView) convertView.findViewById(R.id.nationality);
	                holder.tvHeight = (TextView) convertView.findViewById(R.id.height);

	                convertView.setTag(holder);
	            } else {
	                // Get the ViewHolder back to get fast access to the TextView.
	                holder = (ViewHolder) convertView.getTag();
	            }
	        	
	            TeamPlayersItem player = teamPlayers.get(position);
	            
	            holder.tvName.setText(Html.fromHtml(player.getTitle()));
	           
	            holder.tvAge.setText(Html.fromHtml(getString(R.string.age) + ":" + " <font color='#ffd394'>" + player.getAge() + "</font>"));
	            holder.tvNationality.setText(Html.fromHtml(getString(R.string.nationality) + ":" + " <font color='#ffd394'>" + player.getNationality() + "</font>"));
	            // A missing height or position is set to empty text so a recycled row does not
	            // keep the previous player's value.
	            if(player.getHeight()!=null) {
	            	holder.tvHeight.setText(Html.fromHtml(getString(R.string.height) + ":" + " <font color='#ffd394'>" + player.getHeight() + " cm</font>"));
	            }
	            else {
	            	holder.tvHeight.setText("");
	            }
	            if(player.getPosition()!=null) {
	            	holder.tvPosition.setText(Html.fromHtml(getString(R.string.position) + ":" + " <font color='#ffd394'>" + player.getPosition() + "</font>"));
	            }
	            else{
	            	holder.tvPosition.setText("");
	            }
            }
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    			
            return convertView;
        }
    }
        
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			final TeamPlayersItem player = teamPlayers.get(position);
			// Solo seguimos si es Jugador
			if(!"E".equals(player.getCategories().get(0))) {
				GAStats.getTracker(this).trackEvent("TeamPlayers", "Player Stats", player.getDescription(), 0);
				final Intent playerInfo = new Intent(this, PlayerInfoActivity.class); 
				// The player page is fetched on a scheduler thread before the new activity starts.
				// On any failure the extra is null.
				Scheduler.getScheduler().submit(new Runnable() {
					public void run() {
						try {
							playerInfo.putExtra("es.eldera.acb.playerInfo", getEstadisticasJugadorJSON(player));
							mHandler.post(new Runnable() {
								public void run() {
									startActivity(playerInfo);
								}
							});
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			final TeamPlayersItem player = teamPlayers.get(position);
			
    		// The dialog offers share (index 0) and web profile (index 1); the cancel button and
    		// any other index just dismiss it.
    		new AlertDialog.Builder(getParent())
    		.setTitle(R.string.menu_video_press)
    		.setItems(new String[]{getString(R.string.menu_share),getString(R.string.menu_getwebstatisticsplayer)}, 
    				new DialogInterface.OnClickListener(){
    		    public void onClick(DialogInterface dialog, int which) {
    		    try {
	    			switch(which){
		    			case 0:
		    		    try {
		    				GAStats.getTracker(TeamPlayersActivity.this).trackEvent("Menu", "Compartir", "Jugador", 0);
		    		    	share(player);
		    		    } catch(Exception e) {
		    				e.printStackTrace();
		    			}
		    			break;
		    			case 1:
		    		    try {
		    		    	String urlPlayerWeb = "";
		    		    	String urlPlayer = player.getLink().getQuery();
		    		    	// Items in category E carry a coach id in their link query, the others
		    		    	// a player id; the text after the first key becomes the id, so a query
		    		    	// player=123 gives 123.
		    		    	if("E".equals(player.getCategories().get(0))) {
		    		    		String[] coachID = urlPlayer.split("coach=");
		    		    		urlPlayerWeb = "http://www.acb.com/entrenador.php?id="  + coachID[1];  
		    		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPlayerWeb)));
		    		    	}
		    		    	else {
		    		    		String[] playerID = urlPlayer.split("player=");
		    		    		urlPlayerWeb = "http://www.acb.com/jugador.php?id="  + playerID[1];
		    		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPlayerWeb)));
		    		    	}
		    				GAStats.getTracker(TeamPlayersActivity.this).trackEvent("Menu", "Web", "ficha web Jugador/Entrenador", 0);
		    			} catch(Exception e) {
		    				e.printStackTrace();
		    			}
		    			break;
		    			default:
		    			try {
		    				dialog.dismiss();
		    			} catch(Exception e) {
		    				e.printStackTrace();
		    			}
		    			break;
		    			}
	    		 } catch(Exception e) {
	 				e.printStackTrace();
	 			}
	    		}
    		 }) 
    		.setNegativeButton(android.R.string.cancel, 
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
        		}
        	}).show();
    	}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	
    /**
     * Builds a plain text message from the HTML-formatted fields, adds position and height only
     * for items not in category E, and lets the user pick the target app.
     */
    private void share(TeamPlayersItem player) {
		try {
   		    final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    sharingIntent.setType("text/plain");
		    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ACB JV: " + Html.fromHtml(player.getTitle()) + "\n\n");
		    String tweet = Html.fromHtml(player.getTitle()) + "\n\n" + Html.fromHtml(getString(R.string.age) + ":" + " " + player.getAge()) + "  " + Html.fromHtml(getString(R.string.nationality) + ":" + " " + player.getNationality()) + "\n";			    
		    if(!"E".equals(player.getCategories().get(0))) {
			    tweet += Html.fromHtml(getString(R.string.position)) + ":" + " " + player.getPosition() + "  " + Html.fromHtml(getString(R.string.height) + ":" + " " + player.getHeight()) + " cm\n";
		    }
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweet);
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, "ACB JV: " + Html.fromHtml(player.getTitle()));
		    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
    	} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Downloads the player's web page and builds a JSON string of season averages, the picture and
     * the list item's own details; any failure returns null.
     */
    public String getEstadisticasJugadorJSON(TeamPlayersItem player) throws JVException {
		try {
			String[] playerID = player.getLink().getQuery().split("player=");
			HttpHelper httpHelper = new HttpHelper();
			String urlPlayerWeb = "http://www.acb.com/jugador.php?id="  + playerID[1];
			String page = httpHelper.performGet(urlPlayerWeb);
			
			JSONObject jsonPlayer = new JSONObject();
			// These defaults make every stat key present even when the page has fewer cells.
			jsonPlayer.put("season_avg_minutes", "0");
			jsonPlayer.put("season_avg_rebounds", "0");
			jsonPlayer.put("season_avg_assistances", "0");
			jsonPlayer.put("season_avg_points", "0");
			jsonPlayer.put("season_avg_rating", "0");

			Matcher matcher = patternVersion.matcher(page);		
			int counter = 0;
			// Cells are counted in page order: the 2nd gives minutes, the 5th and 6th are summed
			// into rebounds, the 7th gives assists, the 11th points and the 12th rating; other
			// cells are skipped and empty cells count as 0.
			while(matcher.find()) {  
				String stat = matcher.group(1).trim();
				if(stat.equals("")) stat = "0";
				counter++;
				if(counter==2) {
					jsonPlayer.put("season_avg_minutes", stat);
				}
				else if(counter==5) {
					jsonPlayer.put("season_avg_rebounds", Double.parseDouble(stat));
				}
				else if(counter==6) {
					// Adds to the value stored by the 5th cell, so cells of 2.5 and 1.5 give 4.0.
					jsonPlayer.put("season_avg_rebounds", Double.parseDouble(stat) + jsonPlayer.getDouble("season_avg_rebounds"));
				}
				else if(counter==7) {
					jsonPlayer.put("season_avg_assistances", stat);
				}
				else if(counter==11) {
					jsonPlayer.put("season_avg_points", stat);
				}
				else if(counter==12 ) {
					jsonPlayer.put("season_avg_rating", stat);
				}
			}
			
			// Rounds the sum to two decimals, half-even, so a sum such as 3.6999999999999997 is
			// stored as 3.7.
			BigDecimal bigdec = new BigDecimal(jsonPlayer.getDouble("season_avg_rebounds")).setScale(2, RoundingMode.HALF_EVEN);
            jsonPlayer.put("season_avg_rebounds", bigdec.doubleValue());
            
            jsonPlayer.put("url", urlPlayerWeb);
            
            matcher = patternFotoCara.matcher(page);
            // The picture key is added only when the page has a face photo path.
            if(matcher.find()) {  
            	jsonPlayer.put("image_medium", "http://www.acb.com/fotos_cara/jugadores/" + matcher.group(1));
            }
            jsonPlayer.put("long_name", player.getTitle());
            jsonPlayer.put("height", player.getHeight());
            jsonPlayer.put("nationality", player.getNationality());
            jsonPlayer.put("birthday", player.getAge());
            
            jsonPlayer.put("role", JVFeeder.roleCode(player.getPosition()));
            
			return jsonPlayer.toString();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
