/*
 * Shows the games of one league round in a list that refreshes itself. A scheduled background task
 * fetches the round, mainly from the mobile feed and on a slower path from a second feed merged
 * with it, and builds a sorted list of JSON game objects in gamesJVNew. It then posts a message
 * code to mHandlerJV, which on the UI thread swaps that list into gamesJV and tells AdapterJV to
 * redraw. The current round lives in the string jornada, whose last path segment is the round
 * number; menu items, swipes, a picker dialog and the calendar screen change it and then request a
 * new fetch. An optional sound mode reads live scores aloud with text-to-speech while holding a
 * partial wake lock.
 */
package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import es.eldera.acb.alarms.AlarmController;
import es.eldera.acb.mobile.RSSJVFeed;
import es.eldera.acb.mobile.RSSJVItem;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.Scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the long-click, gesture and text-to-speech callbacks itself, so the list, the gesture
 * detector and the speech engine all call back into this activity; the message codes it sends and
 * handles come from IMessageCodes.
 */
public class JornadaVirtualBeta extends ListActivity implements IMessageCodes, AdapterView.OnItemLongClickListener,
		GestureDetector.OnGestureListener, TextToSpeech.OnInitListener {

	/**
	 * Constante para el Menu
	 */
	public static final int UPDATE_ID = Menu.FIRST;
	/**
	 * Ids follow UPDATE_ID in steps of one, so each option has a distinct id for the switch in
	 * onOptionsItemSelected.
	 */
	public static final int PREVWEEK_ID = Menu.FIRST + 1;
	public static final int NEXTWEEK_ID = Menu.FIRST + 2;
	public static final int STANDINGS_ID = Menu.FIRST + 3;
	public static final int SOUND_ID = Menu.FIRST + 4;

	/**
	 * Status text put into the Game passed to SummaryTabs when a game has status 3; any other game
	 * gets a different text.
	 */
	public static final String GAME_FINISHED = "finalizado";

	/**
	 * Min distancia en px en un slide
	 */
	private static final int SWIPE_MIN_DISTANCE = 350;
	/**
	 * Min velocidad de slide
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Request code for the calendar screen; onActivityResult matches it to read the chosen round
	 * back.
	 */
	static final int RESULT_CALENDAR = 1;

	/**
	 * Captures the digits inside a b["..."] key and then matches lazily, across line breaks
	 * because of DOTALL, up to the first following var or ");", so each match spans one block; for
	 * example b["12"] followed later by var gives group 1 = 12.
	 */
	private static final Pattern patternidGameData = Pattern.compile("b\\[\"(\\d+)\"\\].+?(var|\\);)", Pattern.DOTALL);
	/**
	 * Captures the key and the value of one c["key"] = value; assignment, with optional spaces
	 * around the equals sign and optional quotes around the value; for c["minute"] = "5"; group 1
	 * is minute and group 2 is 5.
	 */
	private static final Pattern patternGameData = Pattern.compile("c\\[\"(\\w+)\"\\]\\s*=\\s*\"?(.+?)\"?;");

	/**
	 * Tiempo de refresco de la jornada virtual
	 */
	private int REFRESH_PERIOD_INTERVAL = 15;

	/**
	 * Partial wake lock taken in onInit when sound mode starts and released when sound mode is
	 * switched off or in onDestroy, so the CPU keeps running for spoken updates while the screen
	 * is off.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Turns raw touch events from both the list and the activity into the fling callbacks that
	 * change the round.
	 */
	private GestureDetector gestureScanner;
	/**
	 * Reads gamesJV directly, so every change to that field has to be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	AdapterJV adapterJV;
	ConnectivityManager cm;

	/**
	 * Acceso a la tabla de partidos, solo se debe tocar desde el hilo de la UI
	 */
	List<JSONObject> gamesJV = new ArrayList<JSONObject>();

	/**
	 * Lista nueva de partidos que se iran actualizando. La variable seria la
	 * que pasaria a gamesJV
	 */
	List<JSONObject> gamesJVNew = null;
	/**
	 * List built from the mobile feed by getMobileJVGames, which also copies it into gamesJVNew;
	 * the UPDATE_TICKER_MOBILE case uses it only while nothing is shown yet.
	 */
	List<JSONObject> gamesJVMobileNew = null;
	String datosJornadaJV = null;
	/**
	 * Current round as a path whose last segment is the round number, for example /jornada/X/58/12
	 * for round 12; null until the intent or a feed supplies it. Every navigation method parses
	 * and rewrites that last segment.
	 */
	public String jornada;
	/**
	 * Replaced as a whole by updateGameStatsMax. AdapterJV reads it under three kinds of key: the
	 * round string for the best-players block, a game code for per-game leaders, and local plus
	 * visitor team code for head-to-head data.
	 */
	HashMap<String, ArrayList<String>> gamesStatsMax = new HashMap<String, ArrayList<String>>();

	/**
	 * Referencia a la tarea final, es la que hace de servicio cada X segundos
	 * para refrescar la jornada virtual
	 */
	ScheduledFuture<?> taskActiveGamesJV = null;

	/**
	 * Definiciones Meta
	 */
	public static final String JV3_MATCH_ID_FILE = "PrefsMatchIdJv3";

	/**
	 * Posted to the handler before every fetch so the spinner appears on the UI thread; each
	 * message handled by mHandlerJV hides it again. The progress indicator belongs to the
	 * grandparent activity, hence getParent().getParent().
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};

	/**
	 * Shows the text after the last slash as the round number, for example /jornada/X/58/12 gives
	 * 12, or the bare label while jornada is null.
	 */
	final Runnable updateJornadaNumber = new Runnable() {
		public void run() {
			TextView wnum = (TextView) findViewById(R.id.jornada);
			if (jornada != null) {
				wnum.setText(getString(R.string.week_num) + " " + jornada.substring(jornada.lastIndexOf("/") + 1));
			} else {
				wnum.setText(getString(R.string.week_num));
			}

		}
	};

	/**
	 * Used after repeated failed refreshes: clears the empty-list text and toasts the round that
	 * could not be loaded.
	 */
	final Runnable jornadaNotAvailable = new Runnable() {
		public void run() {
			String textJornada = "";
			if (jornada != null)
				textJornada = jornada.substring(jornada.lastIndexOf("/") + 1);

			((TextView) findViewById(android.R.id.empty)).setText("");
			// The toast shows the round number after the last slash, or no number when jornada is
			// null.
			Toast.makeText(JornadaVirtualBeta.this, getString(R.string.week_num_notavailable, textJornada),
					Toast.LENGTH_SHORT).show();
		}
	};

	final Runnable jvNotAvailableTryMobile = new Runnable() {
		public void run() {
			Toast.makeText(JornadaVirtualBeta.this, R.string.jvnotavailable, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Created on the UI thread with the activity, so handleMessage runs there; it is the only
	 * place where fetch results are published into gamesJV, while background tasks only send it
	 * the code returned by getJVGames or getMobileJVGames.
	 */
	final Handler mHandlerJV = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TICKER:
			case UPDATE_TICKER_REFRESH: // Nuevos datos de la jornada
				// Swap by reference: the adapter then reads the very list the background task
				// built, so that task must not keep changing it after returning.
				gamesJV = gamesJVNew;
				adapterJV.notifyDataSetChanged();
				break;
			// The list object is unchanged but its JSON games may have been edited, so only a
			// redraw is needed.
			case UPDATE_TICKER_DATA:
				adapterJV.notifyDataSetChanged();
				break;
			case PAGE_DATA_NOT_AVAILABLE:
				// numErrorsRefresh grows with each failed getMobileJVGames and is reset on
				// success, so this acts only from the fourth failing fetch in a row: it resets the
				// counters, toasts the round, and tries once through getJVGames, with
				// isMenuUpdateClicked making that path keep the shown list if it falls back.
				if (numErrorsRefresh > 3) {
					numErrorsRefresh = 0;
					mHandlerJV.post(jornadaNotAvailable);
					isMenuUpdateClicked = true;
					numErrors = 0;
					updatePageGames(0);
				}
				break;
			case PAGE_GAMES_NOT_AVAILABLE:
				// getJVGames could build no list from either source, so the mobile feed is tried
				// again at once.
				updateMobilePageGames(0);
				break;
			case DATA_INVALID_FORMAT: // Error de formato JSON
				Toast.makeText(JornadaVirtualBeta.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
				break;
			case UNEXPECTED_ERROR:
				Toast.makeText(JornadaVirtualBeta.this, R.string.unexpectederror, Toast.LENGTH_LONG).show();
				break;
			case UPDATE_TICKER_MOBILE:

				// Fills the list from the mobile result only when nothing is on screen, so data
				// already shown is never replaced here.
				if (gamesJV.size() == 0) {
					gamesJV = gamesJVMobileNew;

					adapterJV.notifyDataSetChanged();
				}

				break;
			default:
				break;
			}

			// Runs after every case, so each fetch that posted progressTitleBarStart hides the
			// spinner whatever its outcome.
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();
		}
	};

	/**
	 * Failed getJVGames attempts; while it is at most 1 the full two-source path runs, above that
	 * getJVGames hands over to the mobile feed. Each user-triggered fetch resets it to 0.
	 */
	private int numErrors = 0;
	/**
	 * Consecutive failures of getMobileJVGames; reset on success and whenever a fetch is
	 * scheduled. The PAGE_DATA_NOT_AVAILABLE case acts once it exceeds 3.
	 */
	private int numErrorsRefresh = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		// The activity is its own OnGestureListener; the same detector receives touches from the
		// list through gestureListener and from onTouchEvent, so a fling on either changes the
		// round.
		gestureScanner = new GestureDetector(this);
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureScanner.onTouchEvent(event);
			}
		};

		adapterJV = new AdapterJV(this);
		setListAdapter(adapterJV);
		// Long clicks open the per-game option dialogs in onItemLongClick; plain clicks go to
		// onListItemClick.
		getListView().setOnItemLongClickListener(this);
		getListView().setOnTouchListener(gestureListener);

		// Must exist before onResume, which records a page view every time the screen is shown.
		tracker = GAStats.getTracker(JornadaVirtualBeta.this);

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Recuperamos si nos vienen con una jornada especifica
		if (getIntent().getStringExtra("es.eldera.acb.currentWeek") != null)
			jornada = getIntent().getStringExtra("es.eldera.acb.currentWeek");

		// Caso de que ya tengamos jornada y todavia no este cargada la pagina
		// entera, para ir poniendo la jornada
		if (jornada != null)
			mHandlerJV.post(updateJornadaNumber);

	}

	private GoogleAnalyticsTracker tracker;

	/**
	 * Momento en el que se hizo la llamada a onPause
	 */
	private long currentTimeMillisPaused;

	@Override
	protected void onResume() {
		super.onResume();

		// Refetches when nothing is shown or the screen was away longer than 120000 ms; a shorter
		// pause keeps the list already in gamesJV. Before the first pause currentTimeMillisPaused
		// is 0, so the elapsed test is also true then.
		if (gamesJV.size() == 0 || System.currentTimeMillis() - currentTimeMillisPaused > 120000) { // 2 min
			numErrors = 0;
			updateMobilePageGames(0);
		}

		tracker.trackPageView("/JornadaVirtual");

		// Keeps at most one periodic refresh: a new one is scheduled when none exists or onPause
		// cancelled it. It first runs 5 seconds later and then REFRESH_PERIOD_INTERVAL seconds
		// after each run ends; the interval is read here, so a later change to that field only
		// affects tasks scheduled afterwards.
		if (taskActiveGamesJV == null || taskActiveGamesJV.isDone()) {
			taskActiveGamesJV = Scheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
				public void run() {
					mHandlerJV.post(progressTitleBarStart);
					// getJVActiveGamesScore runs on the scheduler thread and its result becomes
					// the message's what code; the handler then publishes gamesJVNew on the UI
					// thread.
					mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVActiveGamesScore()));

				}
			}, 5, REFRESH_PERIOD_INTERVAL, TimeUnit.SECONDS);
		}

		// Rebinding every row refreshes alarm markers and scores that changed while another screen
		// was shown.
		adapterJV.notifyDataSetChanged();
		MainTabs.tb.recreateToolbarMenu(this);
	}

	/**
	 * Schedules one run of the two-source getJVGames path after delay seconds; getJVGames calls it
	 * with 1 to retry itself. Clearing numErrorsRefresh here makes later refresh failures count
	 * from zero again.
	 */
	private void updatePageGames(long delay) {

		try {
			numErrorsRefresh = 0;
			Scheduler.getScheduler().schedule(new Runnable() {
				public void run() {
					mHandlerJV.post(progressTitleBarStart);
					mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVGames()));
				}
			}, delay, TimeUnit.SECONDS);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules one getMobileJVGames run after delay seconds and clears both error counters, so
	 * every explicit request (menu, round change, resume, fallback) starts with no earlier
	 * failures counted. Every call in this class passes 0.
	 */
	private void updateMobilePageGames(long delay) {

		try {
			numErrorsRefresh = 0;
			numErrors = 0;
			Scheduler.getScheduler().schedule(new Runnable() {
				public void run() {
					mHandlerJV.post(progressTitleBarStart);
					mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getMobileJVGames()));
				}
			}, delay, TimeUnit.SECONDS);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Lets onResume measure how long the screen was away.
		currentTimeMillisPaused = System.currentTimeMillis();

		// Cancelamos hebra periodica si se cierra la aplicacion
		if (isFinishing() || (taskActiveGamesJV != null && !taskActiveGamesJV.isDone()) && (!isSoundMode)) {
			taskActiveGamesJV.cancel(false);
			taskActiveGamesJV = null;
		}

		// Sends the queued analytics hits whenever the screen is left.
		tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		try {

			// Cerramos tts
			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}

			// Quitamos el wakeLock
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// La tecla de retorno se delega en la TabActivity
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the grandparent activity, so the containing tab activity decides what
			// it does rather than this list alone.
			return getParent().getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Kept so onInit and the SOUND_ID branch can switch its icon and title between play and stop;
	 * set only once onCreateOptionsMenu has run.
	 */
	private MenuItem menuPlayModeSound;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// Refresh sits alone in group 0, the two round steps in group 1 and the sound toggle in
		// group 2.
		menu.add(0, UPDATE_ID, 1, R.string.menu_getscores);
		menu.add(1, PREVWEEK_ID, 0, R.string.menu_prevweek);
		menu.add(1, NEXTWEEK_ID, 0, R.string.menu_nextweek);

		menuPlayModeSound = menu.add(2, SOUND_ID, 0, R.string.menu_sound);
		// The menu can be rebuilt while sound mode is on, so its initial icon and title follow
		// isSoundMode.
		if (isSoundMode) {
			menuPlayModeSound.setIcon(R.drawable.ic_menu_stop);
			menuPlayModeSound.setTitle(R.string.menu_sound_stop);
		} else {
			menuPlayModeSound.setIcon(android.R.drawable.ic_media_play);
			menuPlayModeSound.setTitle(R.string.menu_sound);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case PREVWEEK_ID:
			prev_week();
			return true;
		case NEXTWEEK_ID:
			next_week();
			return true;
		case UPDATE_ID:
			tracker.trackEvent("Menu", "Actualizar", "marcadores", 0);

			// Marks a manual refresh so that, if getJVGames later falls back, it keeps the current
			// list on screen instead of clearing it.
			isMenuUpdateClicked = true;
			numErrors = 0;
			updateMobilePageGames(0);

			return true;
		case SOUND_ID:

			try {
				// Turning sound off happens at once; turning it on only creates the engine, and
				// onInit sets isSoundMode, takes the wake lock and switches the menu item once the
				// engine reports success.
				if (isSoundMode) {
					isSoundMode = false;

					if (tts != null) {
						tts.stop();
						tts.shutdown();
						// Nulled so the next start builds a fresh engine rather than reusing one
						// already shut down.
						tts = null;
					}

					if (wakeLock != null)
						wakeLock.release();

					menuPlayModeSound.setIcon(android.R.drawable.ic_media_play);
					menuPlayModeSound.setTitle(R.string.menu_sound);
				} else {
					if (tts != null)
						tts.stop();

					// Built with the grandparent activity as context and this activity as
					// OnInitListener, which receives the outcome.
					tts = new TextToSpeech(this.getParent().getParent(), this);

					// 2.2 times the normal speech rate of 1.0.
					tts.setSpeechRate(2.2f);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Public variant with a View parameter so a layout button can call it as a click handler; it
	 * delegates to the private method.
	 */
	public void prev_week(View v) {
		prev_week();
	}

	/**
	 * Decrements the number after the last slash and rewrites jornada, for example
	 * /jornada/X/58/12 becomes /jornada/X/58/11; from round 1 the result would be 0, so nothing
	 * changes. A non-numeric last segment makes parseInt throw, which is only logged.
	 */
	private void prev_week() {
		try {
			if (jornada != null) {
				int pos = jornada.lastIndexOf("/");
				int jornadaInt = Integer.parseInt(jornada.substring(pos + 1));
				jornadaInt--;
				if (jornadaInt != 0) {
					final TextView wnum = (TextView) findViewById(R.id.jornada);
					wnum.setText(getString(R.string.week_num) + " " + jornadaInt);
					jornada = jornada.substring(0, pos + 1) + jornadaInt;
					tracker.trackEvent("Menu", "prev_week", jornada, 0);
					numErrors = 0;
					// The new round is fetched from the mobile feed; the old list stays visible
					// until the handler swaps in the result.
					updateMobilePageGames(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void next_week(View v) {
		next_week();
	}

	/**
	 * Increments with no upper bound, for example round 12 becomes 13; whether that round exists
	 * is left to the fetch that follows.
	 */
	private void next_week() {
		try {
			if (jornada != null) {
				int pos = jornada.lastIndexOf("/");
				int jornadaInt = Integer.parseInt(jornada.substring(pos + 1));
				jornadaInt++;
				final TextView wnum = (TextView) findViewById(R.id.jornada);
				wnum.setText(getString(R.string.week_num) + " " + jornadaInt);
				jornada = jornada.substring(0, pos + 1) + jornadaInt;
				tracker.trackEvent("Menu", "next_week", jornada, 0);
				numErrors = 0;
				updateMobilePageGames(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a single-choice list with the current round preselected at index round - 1; choosing
	 * index which selects round which + 1.
	 */
	public void select_week(View v) {
		if (jornada != null) {
			final int pos = jornada.lastIndexOf("/");
			int jornadaInt = Integer.parseInt(jornada.substring(pos + 1));
			jornadaInt--;
			new AlertDialog.Builder(getParent()).setTitle(R.string.select_week_title)
					.setSingleChoiceItems(R.array.entries_list_select_week, jornadaInt,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									int i = which + 1;
									try {

										// Casos especiales 48 y 49: cambio a la temporada anterior o siguiente
										if (i == 48 || i == 49) {
											String temporada = jornada.substring(0, pos);
											int posTemp = temporada.lastIndexOf("/");
											int temporadaInt = Integer.parseInt(temporada.substring(posTemp + 1));
											if (i == 48) {
												temporadaInt--;
											} else {
												temporadaInt++;
											}
											jornada = temporada.substring(0, posTemp + 1) + temporadaInt + "/1";
											i = 1;
										}

										final TextView wnum = (TextView) findViewById(R.id.jornada);
										wnum.setText(getString(R.string.week_num) + " " + i);
										jornada = jornada.substring(0, pos + 1) + i;

										tracker.trackEvent("Menu", "select_week", jornada, 0);

										numErrors = 0;
										updateMobilePageGames(0);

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
		}
	}

	/**
	 * Sends the current round, if any, to the calendar screen, started through the parent activity
	 * with RESULT_CALENDAR; the chosen round comes back in onActivityResult.
	 */
	public void calendar(View v) {
		try {
			GAStats.getTracker(JornadaVirtualBeta.this).trackEvent("Calendar", "Calendar", "view", 0);

			Intent myIntent = new Intent(this, CalendarActivity.class);
			if (jornada != null)
				myIntent.putExtra("es.eldera.acb.jornada", jornada);

			getParent().startActivityForResult(myIntent, RESULT_CALENDAR);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_CALENDAR:
			if (resultCode == RESULT_OK) {
				// The returned extra replaces jornada entirely; its last segment is parsed only to
				// show the round number before fetching it.
				jornada = data.getStringExtra("es.eldera.acb.jornada");
				// Mostramos el nuevo numero de jornada y hacemos la nueva peticion al servidor
				int pos = jornada.lastIndexOf("/");
				int jornadaInt = Integer.parseInt(jornada.substring(pos + 1));
				final TextView wnum = (TextView) findViewById(R.id.jornada);
				wnum.setText(getString(R.string.week_num) + " " + jornadaInt);
				tracker.trackEvent("Menu", "next_week", jornada, 0);
				numErrors = 0;

				updateMobilePageGames(0);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Two-source load path run on the scheduler thread: it fetches the round data and the mobile
	 * feed, merges them, speaks live games, completes them with JV3 data, sorts, appends the
	 * best-players row and leaves the result in gamesJVNew. With repeatedly empty data, numErrors
	 * goes 0 to 1 with a 1-second retry, then 1 to 2 with another retry, and at 2 the guard fails
	 * and the else branch hands over to the mobile feed.
	 */
	public int getJVGames() {
		int returnValue = UPDATE_TICKER;
		try {

			if (numErrors <= 1) {

				// Without a round yet, the current one is asked of JVFeeder and its number is
				// shown through the handler.
				if (jornada == null) {
					jornada = JVFeeder.getJornada();
					mHandlerJV.post(updateJornadaNumber);
				}

				// Refreshed before the games so checkBestOnes below sees this round's stats.
				updateGameStatsMax();

				// Obtenemos la lista de partidos (puede devolver null)
				try {
					String datosJornada = JVFeeder.getDatosJornada(jornada, null);
					gamesJVNew = JVFeeder.constructGamesSorted(datosJornada);
					String newVersion = JVFeeder.extractVersion(datosJornada);
					// No version or no games counts as a failed attempt; the retry goes through
					// updatePageGames after 1 second and nothing is published for this attempt.
					if (newVersion == null || gamesJVNew.size() == 0) { // si no tenemos nueva versión
						numErrors++;
						// Reintentamos en un segundo
						updatePageGames(1);
						return PAGE_NOT_MODIFIED;
					} else {
						// getString turns numeric scores into text and put stores them back as
						// strings; the old copies start equal, so the adapter first shows these
						// scores without the change animation.
						for (JSONObject game : gamesJVNew) {
							game.put("local_score", game.getString("local_score"));
							game.put("oldLocalScore", game.getString("local_score"));

							game.put("visitor_score", game.getString("visitor_score"));
							game.put("oldVisitorScore", game.getString("visitor_score"));
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					// A failed primary fetch leaves null, which the fallbacks below replace with
					// the mobile list.
					gamesJVNew = null;
				}

				// Obtenemos las MobilePages
				List<JSONObject> gJVMobileNew = null;

				try {
					// Second source: the mobile feed, turned into one JSON game per item by
					// mobileMatchToJSON.
					RSSJVFeed mobileJornada = JVFeeder.getMobileJornada(jornada);
					if (mobileJornada != null && mobileJornada.getItems().size() > 0) {
						gJVMobileNew = new ArrayList<JSONObject>();
						for (RSSJVItem match : mobileJornada.getItems()) {
							JSONObject game = JVFeeder.mobileMatchToJSON(match);
							gJVMobileNew.add(game);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

					// A mobile failure aborts only when the primary list is also missing or empty.
					if (gamesJVNew == null || gamesJVNew.size() == 0) {
						numErrors++;
						return PAGE_GAMES_NOT_AVAILABLE;
					}
				}

				// Each source stands in for the other when it gave nothing, so after these two
				// steps the two lists are either both null or both set.
				if (gJVMobileNew == null || gJVMobileNew.size() == 0)
					gJVMobileNew = gamesJVNew;

				if (gamesJVNew == null || gamesJVNew.size() == 0)
					gamesJVNew = gJVMobileNew;

				// Neither source gave a game: as when both fail, code 3 turns to the mobile pages.
				if (gamesJVNew == null) {
					numErrors++;
					return PAGE_GAMES_NOT_AVAILABLE;
				}

				// Any mismatch makes the mobile list win outright: a different size here, or a
				// code in one list that the other lacks, checked in both directions by the loops
				// below. For example 8 primary games against 9 mobile ones keeps the 9.
				if (gJVMobileNew.size() != gamesJVNew.size()) {
					gamesJVNew = gJVMobileNew;
				}

				boolean encontrado = false;
				for (JSONObject gm : gJVMobileNew) {
					encontrado = false;
					for (JSONObject gv : gamesJVNew) {
						if (gm.getString("code").equals(gv.getString("code"))) {
							encontrado = true;
							break;
						}
					}
					if (!encontrado) {
						gamesJVNew = gJVMobileNew;
						break;
					}
				}

				for (JSONObject gv : gamesJVNew) {
					encontrado = false;
					for (JSONObject gm : gJVMobileNew) {
						if (gm.getString("code").equals(gv.getString("code"))) {
							encontrado = true;
							break;
						}
					}
					if (!encontrado) {
						gamesJVNew = gJVMobileNew;
						break;
					}
				}

				// The lists are still distinct objects only when both hold the same codes; each
				// primary game then takes team ids, date, link, time and scores, with their old
				// copies, from the mobile game of the same code.
				if (gamesJVNew != gJVMobileNew) {

					for (JSONObject gv : gamesJVNew) {
						for (JSONObject gm : gJVMobileNew) {
							if (gm.getString("code").equals(gv.getString("code"))) {
								gv.put("local_team_id", gm.get("local_team_id"));
								gv.put("visitor_team_id", gm.get("visitor_team_id"));
								gv.put("date", gm.get("date"));
								gv.put("mobile_game_link", gm.get("mobile_game_link"));
								gv.put("time", gm.get("time"));
								gv.put("local_score", gm.get("local_score"));
								gv.put("oldLocalScore", gm.get("oldLocalScore"));
								gv.put("visitor_score", gm.get("visitor_score"));
								gv.put("oldVisitorScore", gm.get("oldVisitorScore"));
								break;
							}
						}
					}
				}

				// Live games have status 2; in sound mode each one is spoken on every pass, and
				// when none is live the refresh interval becomes 60 seconds.
				boolean gamesStarted = false;
				for (JSONObject game : gamesJVNew) {
					if (game.getInt("status") == 2) {
						gamesStarted = true;

						if (isSoundMode)
							playSoundMode(game);
					}
				}

				// Completamos la jornada con los datos de JV3
				JVFeeder.completeWithJV3Jornada(JornadaVirtualBeta.this, gamesJVNew, null);

				// Sorting before checkBestOnes keeps the appended best-players row at the end.
				sortGamesJV(gamesJVNew);

				checkBestOnes(gamesJVNew);

				// Only onResume reads this, when it schedules a new periodic task; a task already
				// scheduled keeps its interval.
				if (!gamesStarted)
					REFRESH_PERIOD_INTERVAL = 60;

				// Success clears both the failure count and the manual-refresh flag.
				numErrors = 0;

				isMenuUpdateClicked = false;

				return UPDATE_TICKER;
			} else {

				// Fallback after two failed attempts. A manual refresh points both new lists at
				// gamesJV so the UPDATE_TICKER swap keeps what is shown; otherwise both become
				// empty lists, clearing the screen until the mobile fetch scheduled next fills it.
				if (isMenuUpdateClicked) { // Se ha pulsado el menu, no mostramos
											// modal

					gamesJVNew = gamesJVMobileNew = gamesJV;

					isMenuUpdateClicked = false;
				} else {
					gamesJVNew = gamesJVMobileNew = new LinkedList<JSONObject>();

				}

				// Intentamos MobilePages
				updateMobilePageGames(0);

				updateGameStatsMax();

				return UPDATE_TICKER;
			}
		} catch (JSONException e) {
			// A JSON error counts as a failed attempt and returns DATA_INVALID_FORMAT, which the
			// handler reports with a toast; a JVException supplies its own message code instead.
			numErrors++;
			returnValue = DATA_INVALID_FORMAT;
			e.printStackTrace();

		} catch (JVException e) {
			numErrors++;
			e.printStackTrace();

			returnValue = e.getErrorCode();
		}

		return returnValue;
	}

	/**
	 * Obtenemos los partidos de las mobile pages.
	 * 
	 * @return Codigo del mensaje para el manejador
	 */
	public int getMobileJVGames() {
		// Main load path, also used by the periodic task. An empty or missing feed counts as a
		// refresh failure and returns PAGE_NOT_MODIFIED without touching gamesJVNew or gamesJV.
		int returnValue = UPDATE_TICKER;
		try {

			// Obtenemos las MobilePages
			RSSJVFeed mobileJornada = JVFeeder.getMobileJornada(jornada);
			if (mobileJornada != null && mobileJornada.getItems().size() != 0) {

				// With no round yet, it is rebuilt from the first item's competition, edition and
				// round, for example X, 58 and 12 give /jornada/X/58/12, the shape every round
				// parser in this class expects.
				if (jornada == null) {
					RSSJVItem item = mobileJornada.getItems().get(0);
					jornada = "/jornada/" + item.getCompetition() + "/" + item.getEdition() + "/" + item.getRound();

					mHandlerJV.post(updateJornadaNumber);
				}

				// Intentamos obtener datos de TV por internet
				try {
					// TV channels come from a separate feed and are matched on both team ids; a
					// game with no match keeps its own value, and any failure here is logged
					// without stopping the load.
					RSSJVFeed mobileJornadaTV = JVFeeder.getMobileJornadaTV();
					if (mobileJornadaTV != null) {
						for (RSSJVItem match : mobileJornada.getItems()) {
							for (RSSJVItem matchTV : mobileJornadaTV.getItems()) {
								if (match.getLocalTeam().getId().equals(matchTV.getLocalTeam().getId())
										&& match.getVisitorTeam().getId().equals(matchTV.getVisitorTeam().getId())) {
									match.setTv(matchTV.getTv());
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				gamesJVMobileNew = new ArrayList<JSONObject>();
				for (RSSJVItem match : mobileJornada.getItems()) {
					JSONObject game = JVFeeder.mobileMatchToJSON(match);
					gamesJVMobileNew.add(game);
				}

				// Completamos la jornada con los datos de JV3
				JVFeeder.completeWithJV3Jornada(JornadaVirtualBeta.this, gamesJVMobileNew, gamesJV);

				// Only live games whose score differs from the stored old score are spoken, so an
				// unchanged game is not repeated on every refresh.
				if (isSoundMode) {
					for (JSONObject gameJVMobile : gamesJVMobileNew) {
						if (gameJVMobile.getInt("status") == 2
								&& (!gameJVMobile.getString("visitor_score").equals(
										gameJVMobile.optString("oldVisitorScore")) || !gameJVMobile
										.getString("local_score").equals(gameJVMobile.optString("oldLocalScore")))) {
							playSoundMode(gameJVMobile);
						}
					}
				}

				// Same order as getJVGames: sort, refresh the stats, then append the best-players
				// row so it ends last.
				sortGamesJV(gamesJVMobileNew);

				updateGameStatsMax();
				checkBestOnes(gamesJVMobileNew);

				// The finished list is handed over through gamesJVNew; UPDATE_TICKER_REFRESH makes
				// the handler swap it into gamesJV.
				gamesJVNew = gamesJVMobileNew;
				numErrorsRefresh = 0;
				return UPDATE_TICKER_REFRESH;
			} else {
				// Counts toward the PAGE_DATA_NOT_AVAILABLE threshold checked in the handler.
				numErrorsRefresh++;
				returnValue = PAGE_NOT_MODIFIED;
			}

		} catch (JSONException e) {
			numErrorsRefresh++;
			returnValue = DATA_INVALID_FORMAT;
			e.printStackTrace();

		} catch (JVException e) {
			numErrorsRefresh++;
			e.printStackTrace();

			returnValue = e.getErrorCode();
		}
		return returnValue;
	}

	private void updateGameStatsMax() {
		// Called only from the two load paths, so the map is replaced on the scheduler thread.
		gamesStatsMax = JVFeeder.getGamesStatsMax(jornada);
	}

	/**
	 * Appends one synthetic best-players row when gamesStatsMax has data for the current round and
	 * no game in the list is already flagged bestOnes, so repeated calls on the same list add it
	 * only once.
	 */
	private void checkBestOnes(List<JSONObject> games) {

		boolean containsKey = gamesStatsMax.containsKey(jornada);
		try {
			if (!containsKey)
				return;

			boolean findBestOnes = false;
			for (JSONObject object : games) {

				findBestOnes = object.optBoolean("bestOnes", false);
				if (findBestOnes) {
					break;
				}
			}

			if (!findBestOnes) {
				// Template for the synthetic row: it carries the keys other code reads from a
				// game, so reading status, date or code from it does not fail.
				String bestPlayers = "{'article_link' : null,"
						+ "'code' : '0',"
						+ "'competition' : 'LACB',"
						+ "'date' : '2014/01/12 12:30:00 +0100',"
						+ "'edition' : '58',"
						+ "'fotoclick_link' : 'http://fotoclick.acb.com',"
						+ "'live_link' : null,"
						+ "'local_score' : 0,"
						+ "'local_team_medium_name' : '',"
						+ "'local_team_name' : '',"
						+ "'main_link' : 'http://jornadavirtual.acb.com',"
						+ "'minute' : 0,"
						+ "'preview_link' : null,"
						+ "'quarter' : 0,"
						+ "'round' : '0',"
						+ "'stats_link' : null,"
						+ "'status' : 1,"
						+ "'tv' : null,"
						+ "'video_link' : null,"
						+ "'visitor_score' : 0,"
						+ "'visitor_team_medium_name' : '',"
						+ "'visitor_team_name' : ''}";

				JSONObject g = new JSONObject(bestPlayers);

				// Flagged bestOnes for the adapter and the click handlers, given status 3 so it
				// never sorts among live games, and a date beyond any real game so a date sort
				// also leaves it last.
				g.put("bestOnes", true);
				g.put("date", "3000/01/12 12:30:00 +0100");
				g.put("status", 3);

				games.add(g);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ordenamos con los partidos en juego primero y despues por fecha y hora de partido
	 * 
	 * @param games
	 */
	private void sortGamesJV(List<JSONObject> games) {
		// Status 2 games come first; otherwise games compare by parsed date and then by code, for
		// example two games at the same time with codes 101 and 102 keep that order. A missing key
		// or unparsable date makes the pair compare equal.
		Collections.sort(games, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject g1, JSONObject g2) {
				int i = 0;
				try {
					if (g1.getInt("status") == 2 && g2.getInt("status") != 2) {
						i = -1;
					} else if (g2.getInt("status") == 2 && g1.getInt("status") != 2) {
						i = 1;
					} else {
						Date d1 = new Date(g1.getString("date"));
						i = d1.compareTo(new Date(g2.getString("date")));
						if (i == 0)
							i = g1.getString("code").compareTo(g2.getString("code"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return i;
			}
		});
	}

	private int getJVActiveGamesScore() {
		// Entry point of the periodic task; it always uses the mobile path.
		return getMobileJVGames();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// position indexes gamesJV directly, the same list the adapter draws.
			JSONObject game = gamesJV.get(position);

			// Clicks on the best-players row do nothing here.
			if (!game.optBoolean("bestOnes", false)) {

				Game game1 = new Game(jornada, game.getString("code"), game.getString("local_team_name"),
						game.getString("visitor_team_name"), game.getString("date"));

				if (!JSONObject.NULL.equals(game.get("fotoclick_link")))
					game1.fotoclick_link = game.getString("fotoclick_link");

				// Expandimos comprobando el estado del partido (Directamente sin
				// menu)
				int gameStatus = game.getInt("status");

				if (gameStatus == 1) { // Aún no se ha jugado
					tracker.trackEvent("Partido", "Alarm", game.getString("local_team_name") + "-"
							+ game.getString("visitor_team_name"), 0);
					// A game not yet played opens the alarm screen with the Game built above.
					Intent intent = new Intent(JornadaVirtualBeta.this, AlarmTabs.class);
					intent.putExtra("es.eldera.acb.game", game1);

					startActivity(intent);
				} else {
					if (game.has("mobile_game_link"))
						game1.mobile_game_link = game.getString("mobile_game_link");

					// A jv3 entry supplies the match id for the live-stats link; a finished game
					// without it uses the id saved under its game code in the JV3_MATCH_ID_FILE
					// preferences, when one was stored.
					if (game.has("jv3")) {
						game1.jv3_game_link = "http://www.fibalivestats.com/u/ACBS/"
								+ game.getJSONObject("jv3").getString("matchId");
					} else if (gameStatus == 3) { // Si no tenemos link de JV3 pero el partido
													// ha acabado,
						// Leemos el matchLink de las preferencias del JV3
						final SharedPreferences settings = getSharedPreferences(
								JornadaVirtualBeta.JV3_MATCH_ID_FILE, MODE_PRIVATE);

						final String matchId = settings.getString(game.getString("code"), "");
						if (!matchId.equals("")) {
							game1.jv3_game_link = "http://www.fibalivestats.com/u/ACBS/" + matchId;
						}
					}

					// For a live game with a channel set, the channel is toasted before the
					// summary opens.
					if (gameStatus == 2 && !JSONObject.NULL.equals(game.get("tv")))
						Toast.makeText(JornadaVirtualBeta.this, "TV:    " + game.getString("tv"), Toast.LENGTH_LONG)
								.show();

					Intent intent = new Intent(JornadaVirtualBeta.this, FibaMobileSummaryTabs.class);
					intent.putExtra("es.eldera.acb.game", game1);

					startActivity(intent);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one of two option lists: games not finished get preview, alarm and share, finished
	 * games get the game_dialog_items entries. Always returns true, so the long press is consumed
	 * and not also taken as a plain click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			JSONObject game = gamesJV.get(position);

			if (!game.optBoolean("bestOnes", false)) {

				int gameStatus = game.getInt("status");
				if (gameStatus != 3) {

					// Index order matches the switch below: 0 preview, 1 alarm, 2 share.
					String[] itemsAux = { getString(R.string.menu_preview), getString(R.string.menu_alarm),
							getString(R.string.menu_share) };

					new AlertDialog.Builder(getParent()).setTitle(R.string.menu_video_press)
							.setItems(itemsAux, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										switch (which) {
										case 0: {

											tracker.trackEvent("Menu", "Ver", "previa", 0);

											// preview_link holds JSONObject.NULL until published;
											// that value gives a toast, any other is opened with
											// ACTION_VIEW.
											Object o = JSONObject.NULL;
											Object urlWeb = game.get("preview_link");
											if (o.equals(urlWeb)) {
												Toast.makeText(JornadaVirtualBeta.this, R.string.preview_not_published,
														Toast.LENGTH_LONG).show();
												return;
											}
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb.toString())));

											return;
										}

										case 1: {
											tracker.trackEvent("Partido", "Alarm", game.getString("local_team_name")
													+ "-" + game.getString("visitor_team_name"), 0);
											Intent intent = new Intent(JornadaVirtualBeta.this, AlarmTabs.class);

											// Same alarm screen that a plain click opens for a
											// game not yet played.
											Game game1 = new Game(jornada, game.getString("code"),
													game.getString("local_team_name"),
													game.getString("visitor_team_name"), game.getString("date"));
											if (!JSONObject.NULL.equals(game.get("fotoclick_link")))
												game1.fotoclick_link = game.getString("fotoclick_link");

											intent.putExtra("es.eldera.acb.game", game1);
											startActivity(intent);

											return;
										}

										case 2:
											tracker.trackEvent("Menu", "Share", "game", 0);
											share(game);
											return;

										case 3: {
											tracker.trackEvent("Partido", "Estadisticas", game
													.getString("local_team_name")
													+ "-"
													+ game.getString("visitor_team_name"), 0);

											Intent intent2 = new Intent(JornadaVirtualBeta.this, SummaryTabs.class);
											int gameStatus = game.getInt("status");
											Game game2 = new Game(jornada, game.getString("code"),
													game.getString("local_team_name"),
													game.getString("visitor_team_name"),
													3 == gameStatus ? GAME_FINISHED : "empezado");

											if (gameStatus == 3) { // Partido finalizado
												if (!JSONObject.NULL.equals(game.get("article_link")))
													game2.article_link = game.getString("article_link");

												String urlWeb = game.getString("video_link");
												if (!JSONObject.NULL.equals(game.get("video_link")) && !urlWeb.equals(""))
													game2.video_link = game.getString("video_link");

												if (!JSONObject.NULL.equals(game.get("stats_link")))
													game2.stats_link = game.getString("stats_link");

											} else { // Partido no finalizado
												if (!JSONObject.NULL.equals(game.get("tv")))
													Toast.makeText(JornadaVirtualBeta.this,
															"TV:    " + game.getString("tv"), Toast.LENGTH_LONG)
															.show();
											}
											if (!JSONObject.NULL.equals(game.get("fotoclick_link")))
												game2.fotoclick_link = game.getString("fotoclick_link");

											intent2.putExtra("es.eldera.acb.game", game2);
											startActivity(intent2);

											break;
										}
										default:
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

				} else {

					// The switch below maps index 0 to web stats, 1 to the article, 2 to the
					// video, 3 to the photo link, 4 to sharing and 5 to the summary screen, so the
					// array has to list its entries in that order.
					String[] dlgItems = getResources().getStringArray(R.array.game_dialog_items);

					new AlertDialog.Builder(getParent()).setTitle(R.string.menu_video_press)
							.setItems(dlgItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {

										String idGame = game.getString("code");
										switch (which) {
										case 0: {
											tracker.trackEvent("Menu", "Web", "estadisticas web", 0);

											// Stats open a page path built from the round and the
											// game code unless the game carries its own
											// stats_link.
											String urlStats = "http://jornadavirtual.acb.com/" + jornada + "/" + idGame;

											Object o = JSONObject.NULL;
											Object urlAux = game.get("stats_link");
											if (!o.equals(urlAux))
												urlStats = urlAux.toString();

											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStats)));
											return;
										}

										case 1: {
											tracker.trackEvent("Menu", "Ver", "cronica", 0);

											Object o2 = JSONObject.NULL;
											Object urlWeb = game.get("article_link");
											if (o2.equals(urlWeb)) {
												Toast.makeText(JornadaVirtualBeta.this,
														R.string.article_not_published, Toast.LENGTH_LONG).show();
												return;
											}
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb.toString())));
											return;
										}
										case 2: {
											tracker.trackEvent("Menu", "Ver", "video", 0);
											Object o2 = JSONObject.NULL;
											Object videoLink = game.get("video_link");
											if (o2.equals(videoLink)) {
												Toast.makeText(JornadaVirtualBeta.this,
														R.string.video_not_published, Toast.LENGTH_LONG).show();
												return;
											}

											Intent myIntent = new Intent(JornadaVirtualBeta.this,
													VideoPressActivity.class);
											// Only the video link is passed on, wrapped in a Game.
											myIntent.putExtra("es.eldera.acb.game", new Game(videoLink.toString()));
											startActivity(myIntent);

											return;
										}
										case 3:
											tracker.trackEvent("Menu", "Ver", "foto click", 0);
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game
													.getString("fotoclick_link"))));
											return;
										case 4:
											tracker.trackEvent("Menu", "Share", "game", 0);
											share(game);
											return;
										case 5: {
											tracker.trackEvent("Partido", "Estadisticas", game
													.getString("local_team_name")
													+ "-"
													+ game.getString("visitor_team_name"), 0);

											Intent intent2 = new Intent(JornadaVirtualBeta.this, SummaryTabs.class);

											int gameStatus = game.getInt("status");
											// Opens the summary screen with the article, video and
											// stats links a finished game has set.
											Game game2 = new Game(jornada, game.getString("code"),
													game.getString("local_team_name"),
													game.getString("visitor_team_name"),
													3 == gameStatus ? GAME_FINISHED : "empezado");

											if (gameStatus == 3) { // Partido finalizado
												if (!JSONObject.NULL.equals(game.get("article_link")))
													game2.article_link = game.getString("article_link");

												String urlWeb = game.getString("video_link");
												if (!JSONObject.NULL.equals(game.get("video_link")) && !urlWeb.equals(""))
													game2.video_link = game.getString("video_link");

												if (!JSONObject.NULL.equals(game.get("stats_link")))
													game2.stats_link = game.getString("stats_link");

											} else { // Partido no finalizado
												if (!JSONObject.NULL.equals(game.get("tv")))
													Toast.makeText(JornadaVirtualBeta.this,
															"TV:    " + game.getString("tv"), Toast.LENGTH_LONG)
															.show();
											}

											if (!JSONObject.NULL.equals(game.get("fotoclick_link")))
												game2.fotoclick_link = game.getString("fotoclick_link");

											intent2.putExtra("es.eldera.acb.game", game2);
											startActivity(intent2);

											break;
										}
										default:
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
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return true;
	}

	/**
	 * Plain-text share through the system chooser; the subject holds the two team names with HTML
	 * entities decoded and the body comes from dameMensajeCompartir.
	 */
	private void share(JSONObject game) {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");

			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					"ACB JV: "
							+ Html.fromHtml(game.getString("local_team_name") + " - "
									+ game.getString("visitor_team_name")) + "\n\n");

			sharingIntent.putExtra(Intent.EXTRA_TEXT, dameMensajeCompartir(game));

			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Pulsaciones sobre la vista de las mejores valoraciones de la jornada
	 */
	public void click_valoracion(View v) {
		try {
			// Indexes 1, 13, 25 and 37 of the round's best-players list hold the image URLs of its
			// four blocks, the same ones getViewBestType loads; playerInfo reads the player id
			// from that URL. No data for the round means nothing happens.
			ArrayList<String> bestOnesJornada = gamesStatsMax.get(jornada);
			if (bestOnesJornada != null)
				playerInfo(bestOnesJornada.get(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click_anotacion(View v) {
		try {
			ArrayList<String> bestOnesJornada = gamesStatsMax.get(jornada);
			if (bestOnesJornada != null)
				playerInfo(bestOnesJornada.get(13));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click_rebotes(View v) {
		try {
			ArrayList<String> bestOnesJornada = gamesStatsMax.get(jornada);
			if (bestOnesJornada != null)
				playerInfo(bestOnesJornada.get(25));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click_asistencias(View v) {
		try {
			ArrayList<String> bestOnesJornada = gamesStatsMax.get(jornada);
			if (bestOnesJornada != null)
				playerInfo(bestOnesJornada.get(37));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the three characters after the last /J in the image URL as the player id, for example
	 * .../J4AB.jpg gives 4AB; with no /J, lastIndexOf is -1 and the characters at positions 1 to 3
	 * are used.
	 */
	private void playerInfo(String urlImage) throws JVException {
		int s = urlImage.lastIndexOf("/J");
		String idPlayer = urlImage.substring(s + 2, s + 2 + 3);

		GAStats.getTracker(JornadaVirtualBeta.this).trackEvent("TeamPlayers", "Player Stats", idPlayer, 0);

		PlayerInfoActivity.show(JornadaVirtualBeta.this, idPlayer);
	}

	// ////////////////////////////////////////////////////////////////
	// Verificacion de deslizados
	// ////////////////////////////////////////////////////////////////

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself also feed the detector, so flings outside the
		// list rows work as well.
		return gestureScanner.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets the list handle the down event itself, so taps and scrolling keep
		// working alongside fling detection.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		try {
			// A fling counts when the horizontal travel exceeds 350 px and the horizontal speed
			// exceeds 200 px per second; right to left (start x minus end x, for example 600 - 200
			// = 400) goes to the next round, left to right to the previous one.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Deslizado a la izquierda
				next_week();

				return true;
			} else {
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Deslizado a la derecha
					prev_week();

					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Linear search of the displayed list by code; returns null when no game has that code. Reads
	 * gamesJV, so it belongs on the UI thread.
	 */
	public JSONObject getGame(String idGame) throws JSONException {
		for (JSONObject game : gamesJV) {
			if (idGame.equals(game.getString("code")))
				return game;
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////
	// Compartir jornada virtual
	// ////////////////////////////////////////////////////////////////
	SimpleDateFormat fmt = new SimpleDateFormat("E. HH:mm");
	/**
	 * Day, month and two-digit year; fmt gives the abbreviated weekday and time. Both formatters
	 * are shared by the adapter rows and the share text.
	 */
	SimpleDateFormat fmtYear = new SimpleDateFormat("dd/MM/yy");

	/**
	 * Builds the share text: a time line (live minute, date of a finished game, or day, time, date
	 * and TV of an upcoming one), then either both teams with scores or, before kick-off, the
	 * pairing. Parts are appended in order, so a JSON error midway returns the text built so far.
	 */
	public String dameMensajeCompartir(JSONObject game) {

		String message = "";

		try {

			// La Fecha y la hora, opcional si ha empezado o ha acabado
			int gameStatus = game.getInt("status");

			if (gameStatus == 2) { // En juego
				// time drops its first three characters, for example 00:07 gives 07; without time
				// the quarter and minute fields are used.
				if (game.has("time"))
					message = message + getString(R.string.minute) + " "
							+ game.getString("time").substring("00:".length()) + "\n\n";
				else
					message = message + getString(R.string.period) + " " + game.getString("quarter") + "   "
							+ getString(R.string.minute) + " " + game.getString("minute") + "\n\n";

			} else { // No esta en juego
				// A date that cannot be parsed only leaves out the date line.
				try {
					Date date = new Date(game.getString("date"));
					String strYear = fmtYear.format(date);
					if (gameStatus == 3) { // Acabado
						message += strYear + "\n\n";
					} else { // No ha empezado
						String strDate = fmt.format(date);
						message += strDate + "  " + strYear;
						if (!JSONObject.NULL.equals(game.get("tv")))
							message += "\n\nTv: " + game.getString("tv");
						message += "\n\n";
					}

				} catch (Exception e) {
				}
			}

			// Marcador si el partido ya ha empezado
			if (gameStatus != 1) {
				// Spaces are stripped from the scores.
				message += Html.fromHtml(game.getString("local_team_name")) + ":  "
						+ game.getString("local_score").replace(" ", "") + "\n";
				message += Html.fromHtml(game.getString("visitor_team_name")) + ":  "
						+ game.getString("visitor_score").replace(" ", "");

			} else { // Aun no ha empezado el partido
				message += Html.fromHtml(game.getString("local_team_name")) + " - ";
				message += Html.fromHtml(game.getString("visitor_team_name")) + "\n\n";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;
	}

	// ////////////////////////////////////////////////////////////////
	// TextToSpeech
	// ////////////////////////////////////////////////////////////////

	private TextToSpeech tts;

	@Override
	public void onInit(int status) {
		try {
			// Called by the engine created in the SOUND_ID branch; only on success does sound mode
			// start, with a partial wake lock so spoken updates go on with the screen off.
			if (status == TextToSpeech.SUCCESS) {

				isSoundMode = true;

				// Habilitamos wake lock
				PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
				wakeLock.acquire();

				menuPlayModeSound.setIcon(R.drawable.ic_menu_stop);
				menuPlayModeSound.setTitle(R.string.menu_sound_stop);

				Toast.makeText(JornadaVirtualBeta.this, R.string.audio_started, Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(JornadaVirtualBeta.this, "Audio system initialization failed", Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Set by the refresh menu and by the PAGE_DATA_NOT_AVAILABLE case and cleared by getJVGames;
	 * makes its fallback keep the shown list.
	 */
	private boolean isMenuUpdateClicked = false;
	/**
	 * True only after onInit succeeds; both load paths check it to speak live games and onPause
	 * checks it to keep refreshing.
	 */
	boolean isSoundMode = false;

	/**
	 * Queues, after any speech still pending, a header (the minute for a live game, the finished
	 * text otherwise), 250 ms of silence, local team and score, visitor team and score, then 500
	 * ms of silence. Games with status 1 are not spoken. Three HTML entities in team names become
	 * plain vowels so the engine reads them.
	 */
	private void playSoundMode(JSONObject game) {
		try {
			// Leemos el marcador con audio
			String message = getString(R.string.finished);
			int gameStatus = game.getInt("status");

			if (gameStatus != 1) { // Empezado o acabado
				if (gameStatus == 2) {
					// The time field is used only for games without jv3 data; otherwise the minute
					// field is read.
					if (game.has("time") && !game.has("jv3"))
						message = getString(R.string.minute) + " "
								+ game.getString("time").substring("00:".length());
					else
						message = getString(R.string.minute) + " " + game.getString("minute");
				}

				tts.speak(message, TextToSpeech.QUEUE_ADD, null);
				tts.playSilence(250, TextToSpeech.QUEUE_ADD, null);

				tts.speak(
						game.getString("local_team_name").replace("&iacute;", "i").replace("&agrave;", "a")
								.replace("&oacute;", "o") + " " + game.getString("local_score"),
						TextToSpeech.QUEUE_ADD, null);
				tts.speak(game.getString("visitor_team_name").replace("&iacute;", "i").replace("&agrave;", "a")
						.replace("&oacute;", "o")
						+ " " + game.getString("visitor_score"), TextToSpeech.QUEUE_ADD, null);
				tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////////
	//Clase adaptador para tener dos tipos de vista para la lista
	////////////////////////////////////////////////////////////////

	private class AdapterJV extends BaseAdapter {

		private LayoutInflater mInflater;

		public AdapterJV(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * Numero de partidos de la jornada
		 */
		public int getCount() {
			// If reading the size throws, for instance on a null list, the count is 0 and the
			// field is replaced by an empty list.
			int size = 0;
			try {
				size = gamesJV.size();
			} catch (Exception e) {
				e.printStackTrace();
				gamesJV = new ArrayList<JSONObject>();				
			}
			return size;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row kinds returned by getItemViewType: a game row or the best-players row.
		 */
		private static final int JV_TYPE = 1;
		private static final int BEST_TYPE = 2;

		/**
		 * Tipo de vista: partido o mejores valoraciones
		 */
		@Override
		public int getItemViewType(int position) {

			int type = JV_TYPE;

			try {

				// Only the synthetic row built in checkBestOnes carries bestOnes true.
				boolean findBestOnes = gamesJV.get(position).optBoolean("bestOnes", false);
				if (findBestOnes)
					type = BEST_TYPE;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return type;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				int type = getItemViewType(position);

				// The best-players row has its own layout and binding.
				if (type == BEST_TYPE)
					return getViewBestType(position, convertView, parent);

				// A view to hold each row.
				ViewHolder holder;

				// A recycled view may belong to the other row kind, so its tag's holder class is
				// checked and a new game row is inflated when it does not match.
				if (convertView == null || convertView.getTag() instanceof ViewHolderBestOnes) {
					convertView = mInflater.inflate(R.layout.game_item, null);

					holder = new ViewHolder();

					holder.tvGameTime = (TextView) convertView.findViewById(R.id.gametimetext);
					holder.tvLocal = (TextView) convertView.findViewById(R.id.localteamtext);
					holder.tsLocalScore = (TextSwitcher) convertView.findViewById(R.id.localscoretext);
					holder.tvAway = (TextView) convertView.findViewById(R.id.awayteamtext);
					holder.tsAwayScore = (TextSwitcher) convertView.findViewById(R.id.awayscoretext);

					holder.tableMaxStats = convertView.findViewById(R.id.tableMaxStats);

					holder.tablePrecedentes = convertView.findViewById(R.id.tablePrecedentes);

					holder.localLogo = (ImageView) convertView.findViewById(R.id.localLogo);
					holder.awayLogo = (ImageView) convertView.findViewById(R.id.awayLogo);

					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					// and the ImageView.
					holder = (ViewHolder) convertView.getTag();

				}

				JSONObject game = gamesJV.get(position);

				// The alarm marker is checked on every bind, so an alarm set on another screen
				// shows after the next redraw, such as the one in onResume.
				if (AlarmController.checkAlarm(JornadaVirtualBeta.this, game.getString("code")))
					convertView.findViewById(R.id.gameAlarm).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.gameAlarm).setVisibility(View.INVISIBLE);

				int gameStatus = game.getInt("status");
				// Live games get brown time and score text; the time line shows quarter and minute
				// when there is no time field or jv3 data is present, otherwise the time field
				// without its first three characters.
				if (gameStatus == 2) { // En juego
					holder.tvGameTime.setTextColor(getResources().getColor(R.color.brown));
					if (game.optString("time").equals("") || game.has("jv3"))
						holder.tvGameTime.setText(Html.fromHtml("<font color='#458BB8'>" + getString(R.string.period)
								+ "</font>&nbsp;" + game.getString("quarter")
								+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#458BB8'>"
								+ getString(R.string.minute) + "</font>&nbsp;" + game.getString("minute")));
					else
						holder.tvGameTime.setText(Html.fromHtml("&nbsp;<font color='#458BB8'>"
								+ getString(R.string.minute) + "</font>&nbsp;"
								+ game.getString("time").substring("00:".length())));

					((TextView) holder.tsLocalScore.getCurrentView())
							.setTextColor(getResources().getColor(R.color.brown));
					((TextView) holder.tsAwayScore.getCurrentView()).setTextColor(getResources()
							.getColor(R.color.brown));
					((TextView) holder.tsLocalScore.getNextView()).setTextColor(getResources().getColor(R.color.brown));
					((TextView) holder.tsAwayScore.getNextView()).setTextColor(getResources().getColor(R.color.brown));

				} else {

					holder.tvGameTime.setTextColor(getResources()
							.getColorStateList(R.drawable.textview_selector));
					if (gameStatus == 3) { // Acabado

						try {
							Date date = new Date(game.getString("date"));
							holder.tvGameTime.setText(fmtYear.format(date));

						} catch (Exception e) {
							e.printStackTrace();
							holder.tvGameTime.setText(getString(R.string.finished));
						}

					} else {
						try {
							Date date = new Date(game.getString("date"));

							String strDate = fmt.format(date);

							// Collapses a doubled dot, as when the abbreviated weekday already
							// ends with one and the pattern adds another.
							strDate = strDate.replace("..", ".");

							String strYear = fmtYear.format(date);

							// With a TV channel the text becomes HTML so the channel sits on a
							// second line in its own colour.
							if (!JSONObject.NULL.equals(game.get("tv")))
								holder.tvGameTime.setText(Html.fromHtml(strDate
										+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
										+ strYear
										+ "<br><font color='#246957'>"
										+ game.getString("tv") + "</font>"));
							else
								holder.tvGameTime.setText(strDate + "     " + strYear);

						} catch (Exception e) {
							holder.tvGameTime.setText(" ");

						}
					}
					((TextView) holder.tsLocalScore.getCurrentView()).setTextColor(getResources()
							.getColorStateList(R.drawable.textview_selector));
					((TextView) holder.tsAwayScore.getCurrentView()).setTextColor(getResources()
							.getColorStateList(R.drawable.textview_selector));

					((TextView) holder.tsLocalScore.getNextView()).setTextColor(getResources()
							.getColorStateList(R.drawable.textview_selector));

					((TextView) holder.tsAwayScore.getNextView()).setTextColor(getResources()
							.getColorStateList(R.drawable.textview_selector));
				}

				holder.tvLocal.setText(Html.fromHtml(game.getString("local_team_name")));
				holder.tvAway.setText(Html.fromHtml(game.getString("visitor_team_name")));


				String gameTextCode = null;
				// Logos de los equipos a partir del fotoclick
				if (game.has("fotoclick_link") && !JSONObject.NULL.equals(game.get("fotoclick_link")) && !game.getString("fotoclick_link").isEmpty()) {
					
					String fotoLink = game.getString("fotoclick_link");
					// Team codes are the three characters after cod_equipo= and after
					// cod_equipo2=; the first search cannot hit the second key because of the 2.
					// For ...cod_equipo=ABC&cod_equipo2=XYZ this gives abc, xyz and gameTextCode
					// abcxyz.
					int indexLoc = fotoLink.indexOf("cod_equipo=");
					int indexVis = fotoLink.indexOf("cod_equipo2=");
					if (indexLoc != -1 && indexVis != -1) {
						String localCode = fotoLink.substring(indexLoc + 11, indexLoc + 14).toLowerCase();
						String visitCode = fotoLink.substring(indexVis + 12, indexVis + 15).toLowerCase();
						
						gameTextCode = localCode + visitCode;
						
						// Logos are drawable resources named after the lower-case team code;
						// getIdentifier returns 0 when none exists, and the image is then hidden.
						int imageResource = getResources().getIdentifier("drawable/" + localCode, null, getPackageName());
						if (imageResource != 0) {
							holder.localLogo.setVisibility(View.VISIBLE);
							holder.localLogo.setImageDrawable(getResources().getDrawable(imageResource));
						} else
							holder.localLogo.setVisibility(View.GONE);

						imageResource = getResources().getIdentifier("drawable/" + visitCode, null, getPackageName());
						if (imageResource != 0) {
							holder.awayLogo.setVisibility(View.VISIBLE);
							holder.awayLogo.setImageDrawable(getResources().getDrawable(imageResource));
						} else
							holder.awayLogo.setVisibility(View.GONE);
					} else {
						holder.localLogo.setVisibility(View.GONE);
						holder.awayLogo.setVisibility(View.GONE);
					}
					
				} else {
					holder.localLogo.setVisibility(View.GONE);
					holder.awayLogo.setVisibility(View.GONE);
				}

				// When a score differs from its old copy, the switcher is set to the old value and
				// animated to the new one, then the old copy is updated, so each change animates
				// once: old 78 and new 80 shows 78 rolling to 80 and stores 80.
				if (gameStatus != 1) { // Partido empezado o acabado

					// Animamos el cambio de marcador
					if (!game.getString("local_score").equals(game.getString("oldLocalScore"))) {
						holder.tsLocalScore.setCurrentText(game.getString("oldLocalScore"));
						holder.tsLocalScore.setText(game.getString("local_score"));
						game.put("oldLocalScore", game.getString("local_score"));
					} else {
						holder.tsLocalScore.setCurrentText(game.getString("local_score"));
					}

					if (!game.getString("visitor_score").equals(game.getString("oldVisitorScore"))) {
						holder.tsAwayScore.setCurrentText(game.getString("oldVisitorScore"));
						holder.tsAwayScore.setText(game.getString("visitor_score"));
						game.put("oldVisitorScore", game.getString("visitor_score"));
					} else {
						holder.tsAwayScore.setCurrentText(game.getString("visitor_score"));
					}

				} else { // No empezado
					holder.tsLocalScore.setCurrentText("");
					holder.tsAwayScore.setCurrentText("");
				}

				// Per-game leaders keyed by game code: up to twelve entries read as name and value
				// pairs, local then visitor, for points, rebounds and valuation; entries after
				// index 11 are ignored.
				if (gamesStatsMax.get(game.get("code")) != null) {
					holder.tableMaxStats.setVisibility(View.VISIBLE);

					ArrayList<String> data = gamesStatsMax.get(game.get("code"));

					int i = 0;
					for (String el : data) {
						if (i == 0) {
							((TextView) holder.tableMaxStats.findViewById(R.id.ptLocName)).setText(Html
									.fromHtml(el));
						} else if (i == 1) {
							((TextView) holder.tableMaxStats.findViewById(R.id.ptLoc)).setText(el);
						} else if (i == 2) {
							((TextView) holder.tableMaxStats.findViewById(R.id.ptVisName)).setText(Html
									.fromHtml(el));
						} else if (i == 3) {
							((TextView) holder.tableMaxStats.findViewById(R.id.ptVis)).setText(el);
						} else if (i == 4) {
							((TextView) holder.tableMaxStats.findViewById(R.id.rbLocName)).setText(Html
									.fromHtml(el));
						} else if (i == 5) {
							((TextView) holder.tableMaxStats.findViewById(R.id.rbLoc)).setText(el);
						} else if (i == 6) {
							((TextView) holder.tableMaxStats.findViewById(R.id.rbVisName)).setText(Html
									.fromHtml(el));
						} else if (i == 7) {
							((TextView) holder.tableMaxStats.findViewById(R.id.rbVis)).setText(el);
						} else if (i == 8) {
							((TextView) holder.tableMaxStats.findViewById(R.id.valLocName)).setText(Html
									.fromHtml(el));
						} else if (i == 9) {
							((TextView) holder.tableMaxStats.findViewById(R.id.valLoc)).setText(el);
						} else if (i == 10) {
							((TextView) holder.tableMaxStats.findViewById(R.id.valVisName)).setText(Html
									.fromHtml(el));
						} else if (i == 11) {
							((TextView) holder.tableMaxStats.findViewById(R.id.valVis)).setText(el);
						}

						++i;
					}

				} else {
					holder.tableMaxStats.setVisibility(View.GONE);
				}

				// Head-to-head data keyed by both team codes: entry 0 is the local date, entry 2 a
				// balance such as 5-3 split into 5 and 3, entry 3 the visitor date, and entry 1 is
				// not read. A date without a slash shows a dash.
				if (gameTextCode != null && gamesStatsMax.get(gameTextCode) != null) {
					holder.tablePrecedentes.setVisibility(View.VISIBLE);

					ArrayList<String> data = gamesStatsMax.get(gameTextCode);

					int i = 0;
					TextView txt;
					for (String el : data) {
						if (i == 0) {
							txt = (TextView) holder.tablePrecedentes.findViewById(R.id.fechaLoc);
							if (el.isEmpty() || !el.contains("/")) {
								txt.setText("-");
							} else
								txt.setText(Html.fromHtml(el));
						} else if (i == 2) {
							String balanceLoc = "0", balanceVis = "0";
							if (el != null && !el.isEmpty() && el.indexOf("-") != -1) {
								String[] split = el.split("-");
								balanceLoc = split[0];
								balanceVis = split[1];
							}
							((TextView) holder.tablePrecedentes.findViewById(R.id.balanceLoc)).setText(Html
									.fromHtml(balanceLoc));
							((TextView) holder.tablePrecedentes.findViewById(R.id.balanceVis)).setText(Html
									.fromHtml(balanceVis));
						} else if (i == 3) {
							txt = (TextView) holder.tablePrecedentes.findViewById(R.id.fechaVis);
							if (el.isEmpty() || !el.contains("/")) {
								txt.setText("-");
							} else
								txt.setText(Html.fromHtml(el));
						}

						++i;
					}
				} else {
					holder.tablePrecedentes.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Binds the best-players row from gamesStatsMax under the current round: four blocks, each
		 * an image URL at 1, 13, 25 or 37 followed by five name and value pairs, for example
		 * indexes 2 to 11 for the first. Without data for the round a bare View is returned
		 * instead of the inflated row.
		 */
		public View getViewBestType(int position, View convertView, ViewGroup parent) {

			try {
				// A view to hold each row.
				ViewHolderBestOnes holder;

				// Re-inflates when the recycled view carries a game-row holder.
				if (convertView == null || convertView.getTag() instanceof ViewHolder) {
					convertView = mInflater.inflate(R.layout.bestones_item, null);

					holder = new ViewHolderBestOnes();

					holder.playerImageVal = (ImageView) convertView.findViewById(R.id.playerImageVal);
					holder.playerNameVal1 = (TextView) convertView.findViewById(R.id.playerNameVal1);
					holder.playerNameVal2 = (TextView) convertView.findViewById(R.id.playerNameVal2);
					holder.playerNameVal3 = (TextView) convertView.findViewById(R.id.playerNameVal3);
					holder.playerNameVal4 = (TextView) convertView.findViewById(R.id.playerNameVal4);
					holder.playerNameVal5 = (TextView) convertView.findViewById(R.id.playerNameVal5);
					holder.playerValueVal1 = (TextView) convertView.findViewById(R.id.playerValueVal1);
					holder.playerValueVal2 = (TextView) convertView.findViewById(R.id.playerValueVal2);
					holder.playerValueVal3 = (TextView) convertView.findViewById(R.id.playerValueVal3);
					holder.playerValueVal4 = (TextView) convertView.findViewById(R.id.playerValueVal4);
					holder.playerValueVal5 = (TextView) convertView.findViewById(R.id.playerValueVal5);

					holder.playerImagePts = (ImageView) convertView.findViewById(R.id.playerImagePts);
					holder.playerNamePts1 = (TextView) convertView.findViewById(R.id.playerNamePts1);
					holder.playerNamePts2 = (TextView) convertView.findViewById(R.id.playerNamePts2);
					holder.playerNamePts3 = (TextView) convertView.findViewById(R.id.playerNamePts3);
					holder.playerNamePts4 = (TextView) convertView.findViewById(R.id.playerNamePts4);
					holder.playerNamePts5 = (TextView) convertView.findViewById(R.id.playerNamePts5);
					holder.playerValuePts1 = (TextView) convertView.findViewById(R.id.playerValuePts1);
					holder.playerValuePts2 = (TextView) convertView.findViewById(R.id.playerValuePts2);
					holder.playerValuePts3 = (TextView) convertView.findViewById(R.id.playerValuePts3);
					holder.playerValuePts4 = (TextView) convertView.findViewById(R.id.playerValuePts4);
					holder.playerValuePts5 = (TextView) convertView.findViewById(R.id.playerValuePts5);

					holder.playerImageRbs = (ImageView) convertView.findViewById(R.id.playerImageRbs);
					holder.playerNameRbs1 = (TextView) convertView.findViewById(R.id.playerNameRbs1);
					holder.playerNameRbs2 = (TextView) convertView.findViewById(R.id.playerNameRbs2);
					holder.playerNameRbs3 = (TextView) convertView.findViewById(R.id.playerNameRbs3);
					holder.playerNameRbs4 = (TextView) convertView.findViewById(R.id.playerNameRbs4);
					holder.playerNameRbs5 = (TextView) convertView.findViewById(R.id.playerNameRbs5);
					holder.playerValueRbs1 = (TextView) convertView.findViewById(R.id.playerValueRbs1);
					holder.playerValueRbs2 = (TextView) convertView.findViewById(R.id.playerValueRbs2);
					holder.playerValueRbs3 = (TextView) convertView.findViewById(R.id.playerValueRbs3);
					holder.playerValueRbs4 = (TextView) convertView.findViewById(R.id.playerValueRbs4);
					holder.playerValueRbs5 = (TextView) convertView.findViewById(R.id.playerValueRbs5);

					holder.playerImageAs = (ImageView) convertView.findViewById(R.id.playerImageAs);
					holder.playerNameAs1 = (TextView) convertView.findViewById(R.id.playerNameAs1);
					holder.playerNameAs2 = (TextView) convertView.findViewById(R.id.playerNameAs2);
					holder.playerNameAs3 = (TextView) convertView.findViewById(R.id.playerNameAs3);
					holder.playerNameAs4 = (TextView) convertView.findViewById(R.id.playerNameAs4);
					holder.playerNameAs5 = (TextView) convertView.findViewById(R.id.playerNameAs5);
					holder.playerValueAs1 = (TextView) convertView.findViewById(R.id.playerValueAs1);
					holder.playerValueAs2 = (TextView) convertView.findViewById(R.id.playerValueAs2);
					holder.playerValueAs3 = (TextView) convertView.findViewById(R.id.playerValueAs3);
					holder.playerValueAs4 = (TextView) convertView.findViewById(R.id.playerValueAs4);
					holder.playerValueAs5 = (TextView) convertView.findViewById(R.id.playerValueAs5);

					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					// and the ImageView.
					holder = (ViewHolderBestOnes) convertView.getTag();

				}

				ArrayList<String> bestOnesJornada = gamesStatsMax.get(jornada);

				if (bestOnesJornada == null)
					return new View(JornadaVirtualBeta.this);

				// Mejor valoracion: imagen en la posicion 1 y pares nombre/valor a continuacion.
				// Each block's image is fetched from its URL while binding, off the UI thread.
				ImageUtils.loadImage(holder.playerImageVal, bestOnesJornada.get(1));

				holder.playerNameVal1.setText(Html.fromHtml(bestOnesJornada.get(2)));
				holder.playerValueVal1.setText(Html.fromHtml(bestOnesJornada.get(3)));

				holder.playerNameVal2.setText(Html.fromHtml(bestOnesJornada.get(4)));
				holder.playerValueVal2.setText(Html.fromHtml(bestOnesJornada.get(5)));

				holder.playerNameVal3.setText(Html.fromHtml(bestOnesJornada.get(6)));
				holder.playerValueVal3.setText(Html.fromHtml(bestOnesJornada.get(7)));

				holder.playerNameVal4.setText(Html.fromHtml(bestOnesJornada.get(8)));
				holder.playerValueVal4.setText(Html.fromHtml(bestOnesJornada.get(9)));

				holder.playerNameVal5.setText(Html.fromHtml(bestOnesJornada.get(10)));
				holder.playerValueVal5.setText(Html.fromHtml(bestOnesJornada.get(11)));

				ImageUtils.loadImage(holder.playerImagePts, bestOnesJornada.get(13));

				holder.playerNamePts1.setText(Html.fromHtml(bestOnesJornada.get(14)));
				holder.playerValuePts1.setText(Html.fromHtml(bestOnesJornada.get(15)));

				holder.playerNamePts2.setText(Html.fromHtml(bestOnesJornada.get(16)));
				holder.playerValuePts2.setText(Html.fromHtml(bestOnesJornada.get(17)));

				holder.playerNamePts3.setText(Html.fromHtml(bestOnesJornada.get(18)));
				holder.playerValuePts3.setText(Html.fromHtml(bestOnesJornada.get(19)));

				holder.playerNamePts4.setText(Html.fromHtml(bestOnesJornada.get(20)));
				holder.playerValuePts4.setText(Html.fromHtml(bestOnesJornada.get(21)));

				holder.playerNamePts5.setText(Html.fromHtml(bestOnesJornada.get(22)));
				holder.playerValuePts5.setText(Html.fromHtml(bestOnesJornada.get(23)));

				// ****************************************************************//

				ImageUtils.loadImage(holder.playerImageRbs, bestOnesJornada.get(25));

				holder.playerNameRbs1.setText(Html.fromHtml(bestOnesJornada.get(26)));
				holder.playerValueRbs1.setText(Html.fromHtml(bestOnesJornada.get(27)));

				holder.playerNameRbs2.setText(Html.fromHtml(bestOnesJornada.get(28)));
				holder.playerValueRbs2.setText(Html.fromHtml(bestOnesJornada.get(29)));

				holder.playerNameRbs3.setText(Html.fromHtml(bestOnesJornada.get(30)));
				holder.playerValueRbs3.setText(Html.fromHtml(bestOnesJornada.get(31)));

				holder.playerNameRbs4.setText(Html.fromHtml(bestOnesJornada.get(32)));
				holder.playerValueRbs4.setText(Html.fromHtml(bestOnesJornada.get(33)));

				holder.playerNameRbs5.setText(Html.fromHtml(bestOnesJornada.get(34)));
				holder.playerValueRbs5.setText(Html.fromHtml(bestOnesJornada.get(35)));

				// ****************************************************************//
				ImageUtils.loadImage(holder.playerImageAs, bestOnesJornada.get(37));

				holder.playerNameAs1.setText(Html.fromHtml(bestOnesJornada.get(38)));
				holder.playerValueAs1.setText(Html.fromHtml(bestOnesJornada.get(39)));

				holder.playerNameAs2.setText(Html.fromHtml(bestOnesJornada.get(40)));
				holder.playerValueAs2.setText(Html.fromHtml(bestOnesJornada.get(41)));

				holder.playerNameAs3.setText(Html.fromHtml(bestOnesJornada.get(42)));
				holder.playerValueAs3.setText(Html.fromHtml(bestOnesJornada.get(43)));

				holder.playerNameAs4.setText(Html.fromHtml(bestOnesJornada.get(44)));
				holder.playerValueAs4.setText(Html.fromHtml(bestOnesJornada.get(45)));

				holder.playerNameAs5.setText(Html.fromHtml(bestOnesJornada.get(46)));
				holder.playerValueAs5.setText(Html.fromHtml(bestOnesJornada.get(47)));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Componentes del layout para cada partido del adaptador
	 *
	 */
	static class ViewHolder {
		/**
		 * Team logo views; hidden when no drawable matches the team code.
		 */
		public ImageView localLogo;
		public ImageView awayLogo;

		TextView tvLocal;
		TextView tvAway;
		TextSwitcher tsLocalScore;
		TextSwitcher tsAwayScore;
		TextView tvGameTime;
		/**
		 * Containers whose child text views are looked up on every bind rather than held here.
		 */
		View tableMaxStats;
		View tablePrecedentes;
	}

	/**
	 * Componentes del layout para la mejor valoracion
	 *
	 */
	static class ViewHolderBestOnes {

		/**
		 * Four blocks of one image and five name and value rows each, for valuation, points,
		 * rebounds and assists, matching the index ranges read in getViewBestType.
		 */
		public ImageView playerImageVal;
		TextView playerNameVal1;
		TextView playerNameVal2;
		TextView playerNameVal3;
		TextView playerNameVal4;
		TextView playerNameVal5;
		TextView playerValueVal1;
		TextView playerValueVal2;
		TextView playerValueVal3;
		TextView playerValueVal4;
		TextView playerValueVal5;

		public ImageView playerImagePts;
		TextView playerNamePts1;
		TextView playerNamePts2;
		TextView playerNamePts3;
		TextView playerNamePts4;
		TextView playerNamePts5;
		TextView playerValuePts1;
		TextView playerValuePts2;
		TextView playerValuePts3;
		TextView playerValuePts4;
		TextView playerValuePts5;

		public ImageView playerImageRbs;
		TextView playerNameRbs1;
		TextView playerNameRbs2;
		TextView playerNameRbs3;
		TextView playerNameRbs4;
		TextView playerNameRbs5;
		TextView playerValueRbs1;
		TextView playerValueRbs2;
		TextView playerValueRbs3;
		TextView playerValueRbs4;
		TextView playerValueRbs5;

		public ImageView playerImageAs;
		TextView playerNameAs1;
		TextView playerNameAs2;
		TextView playerNameAs3;
		TextView playerNameAs4;
		TextView playerNameAs5;
		TextView playerValueAs1;
		TextView playerValueAs2;
		TextView playerValueAs3;
		TextView playerValueAs4;
		TextView playerValueAs5;
	}


}
