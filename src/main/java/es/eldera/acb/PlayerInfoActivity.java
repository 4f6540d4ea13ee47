/*
 * Shows one player's profile and season averages, built from a JSON string. show() fetches that
 * string off the UI thread and starts this activity with it as an extra. onCreate parses it into
 * playerInfo, fills the views and wires a tap to close and a long press to a share/web dialog. The
 * options menu offers the same actions plus going back. share() reads its text back from the
 * filled views, so it depends on onCreate having succeeded, and attaches a screenshot when the
 * image can be saved.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.Scheduler;

import java.io.File;

import org.json.JSONObject;

/*
 * this activity shows the statistics of a player
 */
public class PlayerInfoActivity extends Activity {
	/**
	 * Options menu item ids, distinct values counted from Menu.FIRST and matched in
	 * onOptionsItemSelected.
	 */
	public static final int GOBACK_ID = Menu.FIRST;
	public static final int WEB_STATISTICS_ID = Menu.FIRST + 1;
	public static final int SHARE_ID = Menu.FIRST + 2;
	
	/**
	 * Set in onCreate from the intent extra; it stays null if parsing fails, which is why onResume
	 * checks it.
	 */
	JSONObject playerInfo;

	/**
	 * Fetches the player's page on a scheduler thread and opens this screen from the given one on
	 * the UI thread. Nothing opens when the stats come back null.
	 */
	public static void show(final Activity from, final String idPlayer) {
		// The stats request runs on a scheduler thread so the network call stays off the UI
		// thread.
		Scheduler.getScheduler().submit(new Runnable() {
			public void run() {
				try {
					String stats = JVFeeder.getEstadisticasJugadorJSON(idPlayer);
					if (stats != null) {
						final Intent playerInfo = new Intent(from, PlayerInfoActivity.class);
						// The stats string is passed as an extra under this key for onCreate to
						// read.
						playerInfo.putExtra("es.eldera.acb.playerInfo", stats);
						// Activities must be started from the UI thread, so the start is posted
						// back through the calling activity.
						from.runOnUiThread(new Runnable() {
							public void run() {
								from.startActivity(playerInfo);
							}
						});
					}
				} catch (Exception e) {
					// Any failure is only logged, so the user stays on the calling screen with no
					// message.
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.player_info_layout);

		//get player info
    	String playerString = getIntent().getStringExtra("es.eldera.acb.playerInfo");
    	try {
			// If parsing fails, the outer catch skips all the view setup below and the layout
			// keeps its defaults.
			playerInfo = new JSONObject(playerString);
			
			//image, fetched on a scheduler thread
			try {
				// The inner try keeps a missing or failed image from stopping the text fields from
				// being filled.
				ImageView image = (ImageView) findViewById(R.id.playerImage);
				ImageUtils.loadImage(image, playerInfo.getString("image_medium"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			//name
			TextView txt = (TextView) findViewById(R.id.name);
			// isNull is true for a missing key or a JSON null; otherwise a dorsal "7" gives "7. "
			// followed by the name.
			if(playerInfo.isNull("dorsal")) {
				txt.setText(Html.fromHtml(playerInfo.getString("long_name")));
			} else {
				txt.setText(playerInfo.getString("dorsal") + ". " + Html.fromHtml(playerInfo.getString("long_name")));
			}
			
			TextView txt1 = (TextView) findViewById(R.id.role);
			// The one-letter role code is turned into a localized position name by playerPosition.
			txt1.setText(playerPosition(playerInfo.getString("role")));
			
			txt = (TextView) findViewById(R.id.height);
			//heights with a comma are given in metres
			String aux = playerInfo.optString("height");
			// optString gives "" for a missing key rather than null; "2,05" is shown as "2,05 m",
			// while "205" is shown as "205 cm".
			if(aux!=null && aux.indexOf(",")!=-1) {
				txt.setText(playerInfo.getString("height")+" m");
			} else {
				txt.setText(playerInfo.getString("height")+" cm");
			}
			TextView txt2 = (TextView) findViewById(R.id.nationality);
			txt2.setText(playerInfo.getString("nationality"));
			
			txt2 = (TextView) findViewById(R.id.birthday);
			txt2.setText(playerInfo.getString("birthday"));
			
			// The season averages are shown exactly as the feed formats them.
			TextView txt3 = (TextView) findViewById(R.id.minutes);
			txt3.setText(playerInfo.getString("season_avg_minutes"));
			txt3 = (TextView) findViewById(R.id.pt);
			txt3.setText(playerInfo.getString("season_avg_points"));
			txt3 = (TextView) findViewById(R.id.rb);
			txt3.setText(playerInfo.getString("season_avg_rebounds"));
			txt3 = (TextView) findViewById(R.id.as);
			txt3.setText(playerInfo.getString("season_avg_assistances"));
			txt3 = (TextView) findViewById(R.id.val);
			txt3.setText(playerInfo.getString("season_avg_rating"));
			
			// A tap anywhere on the content area closes the screen.
			findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// The dialog items are indexed in the order of itemsAux, so which 0 means share and
			// which 1 means open the web stats.
			findViewById(android.R.id.content).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					try {
						String[] itemsAux = new String[2];
						itemsAux[0] = getString(R.string.menu_share);
						itemsAux[1] = getString(R.string.menu_getwebstatisticsplayer);
						
						new AlertDialog.Builder(PlayerInfoActivity.this)
						.setTitle(R.string.menu_video_press)
						.setItems(itemsAux, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								switch(which) {
								case 0:
									//stats
									GAStats.getTracker(PlayerInfoActivity.this).trackEvent("Menu", "Compartir", "Estadísticas", 0);
									share();
									break;
								case 1: 
									//stats
									GAStats.getTracker(PlayerInfoActivity.this).trackEvent("Menu", "Web", "estadisticas web Jugador", 0);
									startActivity(new Intent(Intent.ACTION_VIEW, 
										Uri.parse(playerInfo.getString("url"))));
									break;
								default:
									dialog.dismiss();
									break;
								};
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
						})
						.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning true marks the long press as consumed, so the tap listener does
					// not also close the screen.
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//tracker
		GAStats.getTracker(this).trackPageView("/PlayerInfoActivity");
		
		//tracker
		try {
			// playerInfo is null when onCreate could not parse the extra.
			if(playerInfo!=null) {
				GAStats.getTracker(this).trackEvent("PlayerInfo", "Player", playerInfo.getString("long_name"), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * P, E, B and A map to their positions; any other code, including an empty string, is shown as
	 * power forward.
	 */
	private CharSequence playerPosition(String string) {
		String aux = "";
		if(string.equals("P")) {
			aux =  getString(R.string.center);
		} else if(string.equals("E")) {
			aux =  getString(R.string.guard);
		} else if(string.equals("B")) {
			aux =  getString(R.string.playmaker);
		} else if(string.equals("A")) {
			aux =  getString(R.string.forward);
		} else {
			aux =  getString(R.string.powerforward);
		}
		return aux;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added after super, with order values 3, 4 and 4.
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, WEB_STATISTICS_ID, 3, R.string.menu_getwebstatisticsplayer);
		menu.add(0, SHARE_ID, 4, R.string.menu_share);
		menu.add(0, GOBACK_ID, 4, R.string.menu_goback);
		return result;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// A failing action, such as a missing "url" key, is logged, and the item then falls
		// through to super.
		try {
			switch (item.getItemId()) {
				case WEB_STATISTICS_ID:
					//stats
					GAStats.getTracker(this).trackEvent("Menu", "Web", "estadisticas web Jugador", 0);
					startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse(playerInfo.getString("url"))));
					return true;
				case SHARE_ID:
					//stats
					GAStats.getTracker(this).trackEvent("Menu", "Compartir", "Estadísticas", 0);
					share();
					return true;
				case GOBACK_ID:
					//stats
					GAStats.getTracker(this).trackEvent("Menu", "Volver", "jornadavirtual", 0);
					finish();
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void share() {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	     	sharingIntent.setType("text/plain");
	     		
	     	//subject
	     	sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"ACB JV Stats: "+ Html.fromHtml(playerInfo.getString("long_name")) + "\n\n");
	     	//text
	     	String shareBody = "";
	     	// The body repeats what the screen shows, e.g. "7. Name - birthday - nationality", a
	     	// newline, then "role - 205 cm", followed by the averages each tagged with a
	     	// lowercased label.
	     	TextView txt = (TextView) findViewById(R.id.name);
	     	shareBody += txt.getText() + " - ";
	     	txt = (TextView) findViewById(R.id.birthday);
	     	shareBody += txt.getText() + " - ";
	     	txt = (TextView) findViewById(R.id.nationality);
	     	shareBody += txt.getText() + "\n";
	     	txt = (TextView) findViewById(R.id.role);
	     	shareBody += txt.getText() + " - ";
	     	txt = (TextView) findViewById(R.id.height);
	     	shareBody += txt.getText() + "\n\n";
	     	shareBody += getString(R.string.season_statistics) + "\n\n";
	     	txt = (TextView) findViewById(R.id.minutes);
	     	shareBody += txt.getText() + " ";
	     	shareBody += getString(R.string.mintext).toLowerCase() + ", ";
	     	txt = (TextView) findViewById(R.id.pt);
	     	shareBody += txt.getText() + " ";
	     	shareBody += getString(R.string.ptstext).toLowerCase() + ", ";
	     	txt = (TextView) findViewById(R.id.rb);
	     	shareBody += txt.getText() + " ";
	     	shareBody += getString(R.string.rbtext).toLowerCase() + ", ";
	     	txt = (TextView) findViewById(R.id.as);
	     	shareBody += txt.getText() + " ";
	     	shareBody += getString(R.string.astext).toLowerCase() + ", ";
	     	txt = (TextView) findViewById(R.id.val);
	     	shareBody += txt.getText() + " ";
	     	shareBody += getString(R.string.valtext).toLowerCase();
	     	
	     	//image
	     	try {
		     	// If the screenshot or the save throws, the intent keeps type text/plain and has
		     	// no stream, so the text is still shared.
		     	Bitmap bitmap = screenShot(findViewById(android.R.id.content).getRootView());
		     	// The timestamp in the file name gives each share its own image file.
		     	String imageUri = ImageUtils.saveBitmap(this, "share_stats_"+System.currentTimeMillis()+".jpg", bitmap);
		     	// The type switches to image/jpeg only after the file has been saved, so the type
		     	// matches the attached stream.
		     	sharingIntent.setType("image/jpeg");
		     	sharingIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(imageUri)));
	     	} catch (Exception e1) {
	     		e1.printStackTrace();
	     	}
	     	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	     	//title
	     	sharingIntent.putExtra(Intent.EXTRA_TITLE, "ACB JV Stats: " + Html.fromHtml(playerInfo.getString("long_name")));
	     		
	     	startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		 } catch (Exception e) {
		 	e.printStackTrace();
		 } 	
	}
	
	public Bitmap screenShot(View view) {
	    // The bitmap uses the view's current size, so the view must already be laid out; a zero
	    // width or height makes createBitmap throw, and share catches that.
	    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}
}
