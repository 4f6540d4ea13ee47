/*
 * Shows player statistics tables from a web page as a list and refreshes them every five minutes
 * while the screen is in front. onResume starts a periodic background task that posts a progress
 * start, fetches the page with conditional headers, parses each table with regular expressions
 * into TableStats and posts the results and then mUpdateResults to the UI-thread Handler. Because
 * the Handler runs posts in order, standingPlayers is updated before the adapter is notified.
 * Failures are reported through errorsupdating, which mUpdateResults turns into a toast and, for
 * failed requests, a one-shot retry. EfficientAdapter builds one item per table from row 0 and
 * rows 1 to 15, and tags rows with player ids that click_player passes to PlayerInfoActivity.show;
 * onPause cancels both the periodic task and the retry.
 */
package es.eldera.acb;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.Scheduler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandingsPlayersActivity extends ListActivity {
	/**
	 * Page fetched by every refresh pass, decoded as UTF-8.
	 */
	private static final String STANDINGS_PLAYERS_URL = "http://www.acb.com/stsindiv.php";

	/**
	 * Group 1 is the bold title after an anchor name starting with a digit, group 2 everything
	 * between "<table" and the next "</table>". DOTALL lets .+? cross line breaks, and the
	 * reluctant quantifiers keep each match to one table, so find() walks the tables once each in
	 * page order.
	 */
	private static final Pattern patternTable = Pattern.compile("name=\"\\d.+?<b>(.+?)</b>.+?<table(.+?)</table>", Pattern.DOTALL);
	/**
	 * Group 0, the whole row including its tags, is used, so cells are matched again inside it
	 * with patternCell.
	 */
	private static final Pattern patternRow = Pattern.compile("<tr.+?</tr>", Pattern.DOTALL);
	/**
	 * Group 1 is a cell's inner HTML kept as written; getView either renders it with Html.fromHtml
	 * or shows it raw, depending on the row.
	 */
	private static final Pattern patternCell = Pattern.compile("<td.+?>(.+?)</td>", Pattern.DOTALL);
	/**
	 * Splits a player cell: group 1 is the text after "id=" up to the link's closing quote and
	 * bracket, group 2 the link text, group 3 everything after </a>, which with DOTALL runs to the
	 * end of the cell.
	 */
	private static final Pattern patternPlayer = Pattern.compile("id=(.+?)\">(.+?)</a>(.+)", Pattern.DOTALL);

	/**
	 * Created in onCreate and only used on the UI thread, where mUpdateResults notifies it.
	 */
	EfficientAdapter efficientAdapter;

	/**
	 * Keyed by table position 0..n-1 in page order. Each pass's tables are put into it on the UI
	 * thread, where the adapter reads it. Entries are only replaced by position, never removed, so
	 * size() is the largest table count parsed so far.
	 */
	Hashtable<Integer, TableStats> standingPlayers = new Hashtable<Integer, TableStats>();
	/**
	 * Periodic task from onResume, replaced on each resume and cancelled in onPause; its isDone()
	 * tells mUpdateResults whether the screen is still active.
	 */
	ScheduledFuture<?> dataHandler = null;
	/**
	 * Pending one-shot refresh from updateStandingsPlayers, used for retries and the update menu;
	 * at most one is kept.
	 */
	ScheduledFuture<?> retryHandler = null;
	
	/**
	 * Validators from the last response, sent back on the next request so an unchanged page can be
	 * answered as not modified. The update menu clears both to force a full download.
	 */
	String lastModified = null;
	String eTag = null;
	/**
	 * Created with the activity on the UI thread, so every Runnable posted to it runs there, in
	 * posting order.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Outcome of the latest pass, written by getStandPlayers on a scheduler thread and read by
	 * mUpdateResults: 0 success, -1 the request threw, -2 the server reported not modified,
	 * positive when a parse exception was caught.
	 */
	private int errorsupdating = 0;

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// A failed request shows a message and, while the screen is shown, schedules a one-shot
			// retry 5 seconds later. If that retry also throws, it schedules another, so retries
			// repeat every 5 seconds while requests keep failing, apart from the periodic task.
			if (errorsupdating == -1)
			{
				Toast.makeText(StandingsPlayersActivity.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				// isDone() turns true once onPause has cancelled dataHandler, so a result that
				// arrives after pause schedules no retry.
				if (!dataHandler.isDone())
					updateStandingsPlayers(5);
			}
			else if (errorsupdating == -2)
			{
			}
			else if (errorsupdating > 0)
				Toast.makeText(StandingsPlayersActivity.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
			else
				efficientAdapter.notifyDataSetChanged();
			// Runs after each outcome, including not modified, so the progress started by
			// progressTitleBarStart is stopped; the indeterminate progress is set on the activity
			// three parents up.
			getParent().getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();
		}
	};

	/**
	 * Posted at the start of each pass; mUpdateResults reverses both calls when the pass ends.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list in this layout is filled by EfficientAdapter with one item per stats table.
		setContentView(R.layout.news_layout);
		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);
		
		Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
		// Only ACTION_UP finishes this screen and returns to whatever started it; any other touch
		// action returns false.
		View.OnTouchListener nextListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					handled = true;
					if (event.getAction() == MotionEvent.ACTION_UP)
						finish();
				}
				return handled;
			}
		};
		// The button is relabelled with the teams string and works as a back control.
		twitterBtn.setText(R.string.teams);
		twitterBtn.setOnTouchListener(nextListener);

	}

	/**
	 * Starts the periodic refresh each time the screen comes to the front and calls
	 * recreateToolbarMenu with this activity.
	 */
	protected void onResume() {
		super.onResume();
		GAStats.getTracker(this).trackPageView("/StandingPlayers");
		// Initial delay 0 fetches at once on every resume. The 5-minute delay counts from the end
		// of one pass to the start of the next, so periodic passes never overlap each other. The
		// order of posts (progress start, then the table store inside getStandPlayers, then
		// mUpdateResults) is what lets the adapter see the new tables when it is notified.
		dataHandler = Scheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
      public void run() {
      	mHandler.post(progressTitleBarStart);
      	// Get standings players
      	getStandPlayers();
      	mHandler.post(mUpdateResults);
      }
    }, 0, 5 /*minutos*/, TimeUnit.MINUTES);
		MainTabs.tb.recreateToolbarMenu( this);
	}

	/**
	 * One-shot refresh after delay seconds, with the same steps as the periodic task. It replaces a
	 * pending one, and onPause cancels it. Scheduling failures are only logged.
	 */
	private void updateStandingsPlayers(long delay)
	{
		try
		{
			// Cancelling first keeps only the newest one-shot pending; cancel(false) does not stop
			// one that is already running.
			if (retryHandler != null)
				retryHandler.cancel(false);
			// Same three posts in the same order as the periodic task in onResume.
			retryHandler = Scheduler.getScheduler().schedule(new Runnable() {
	      public void run() {
	      	mHandler.post(progressTitleBarStart);
	      	// Get standings players
	      	getStandPlayers();
	      	mHandler.post(mUpdateResults);
	      }
	    }, delay, TimeUnit.SECONDS);
		}catch(Exception e) { e.printStackTrace(); }
	}

	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();
		// cancel(false) lets a fetch already running finish, so its posted mUpdateResults can
		// still run after pause. A pending one-shot refresh is cancelled too.
		if (dataHandler != null && !dataHandler.isDone())
		{
			dataHandler.cancel(false);
		}
		if (retryHandler != null)
			retryHandler.cancel(false);
	}

	/**
	 * Runs on a scheduler thread. It downloads the page, parses it into a fresh map keyed 0..n-1,
	 * and posts that map to be merged into standingPlayers. It reports the outcome only through
	 * errorsupdating.
	 */
	private void getStandPlayers()
	{
		String page;
		// Reset first so each pass reports only its own outcome.
		errorsupdating = 0;
		try {
			HttpHelper httpHelper = new HttpHelper();
			// Conditional GET with the validators of the previous response.
			page = httpHelper.performGet(STANDINGS_PLAYERS_URL, lastModified, eTag, "UTF-8");
			if (httpHelper.isNotModified())
				errorsupdating = -2;
			// Stored after every answered request, so the next one sends whatever this one
			// returned.
			lastModified = httpHelper.getLastModified();
			eTag = httpHelper.geteTag();
			// A null page ends the pass with no map posted, so the shown tables stay as they are
			// and errorsupdating keeps 0 or -2 from above.
			if (page == null)
				return;
		}
		catch (Exception e) 
		{ 
			// Any exception from the request marks -1, which makes mUpdateResults show the
			// unavailable message and schedule a retry.
			errorsupdating = -1;
			return;
		}
		Matcher matcherTable = patternTable.matcher(page);
		// Filled off the UI thread and handed over only through the post below, so this thread
		// never writes standingPlayers itself.
		final Hashtable<Integer, TableStats> parsed = new Hashtable<Integer, TableStats>();
		try
		{
			// Table key in page order. Example: a page with three matching tables gives keys 0, 1
			// and 2, and keys 3 and up keep whatever an earlier pass stored.
			int pos = 0;
			while (matcherTable.find()) {
				// Rows are searched only inside this table's group 2, so rows from other tables
				// cannot be mixed in.
				Matcher matcherRow = patternRow.matcher(matcherTable.group(2));
				TableStats ts = new TableStats();
				ts.setTitulo(matcherTable.group(1));
				while(matcherRow.find())
				{
					Matcher matcherCell = patternCell.matcher(matcherRow.group(0));
					// One list of cell contents per row, in column order; a row where patternCell
					// finds nothing adds an empty list.
					ArrayList<String> row = new ArrayList<String>();
					while(matcherCell.find())
					{
						row.add(matcherCell.group(1));
					}
					ts.addRow(row);
				}
				parsed.put(pos, ts);
				pos++;
			}
		}
		catch(Exception e)
		{
			// A parse exception ends the whole pass. Tables already parsed in this pass replace
			// the old ones, and later positions keep the old ones.
			errorsupdating++;
		}
		// Stored on the UI thread, before mUpdateResults tells the adapter.
		mHandler.post(new Runnable() {
			public void run() {
				standingPlayers.putAll(parsed);
			}
		});
	}

	/**
	 * Item id for the manual refresh entry of the options menu.
	 */
	public static final int UPDATE_ID = Menu.FIRST+0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, UPDATE_ID, 1, R.string.menu_update);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId())
		{
		  case UPDATE_ID:
		  	GAStats.getTracker(this).trackEvent("Menu","Actualizar","noticias",0);
				// Dropping the validators makes the next request unconditional, so a manual update
				// downloads and parses the full page even when it has not changed. Delay 0 runs it
				// as soon as the scheduler allows.
				eTag = null;
				lastModified = null;
				updateStandingsPlayers(0);
		    break;
		  default:
			result = super.onOptionsItemSelected(item);
		    break;
		}

		return result;
	}

	/* Stats Activity
	 * -------------------------------------------*/
	private String setNameAndTagPlayer(TextView tv, String text)
	{
		// Fills a name view from a player link and tags the view's parent with the player id,
		// which click_player reads. Example: a cell <a href="p.php?id=123">Name</a> (X) gives id
		// "123" and shows "Name (X)". With no match nothing is set, so the view keeps its earlier
		// text and tag, and null is returned.
		String idPlayer = null;
		Matcher matcher = patternPlayer.matcher(text);
		if (matcher.find())
		{
			tv.setText(Html.fromHtml(matcher.group(2)+matcher.group(3)));
			View parent = (View) tv.getParent();
			idPlayer = matcher.group(1);
			parent.setTag(idPlayer);
		}
		return idPlayer;
	}

	/* Adapters
	 * -------------------------------------------*/
	private class EfficientAdapter extends BaseAdapter {
		/**
		 * Adapter over standingPlayers: item i shows the table stored under key i. The inflater is
		 * fetched once in the constructor and reused for every new item view.
		 */
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the number of stats tables
		 * parsed from the page.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return standingPlayers.size();
		}

		/**
		 * Returns the position itself; the table is looked up by position
		 * when the view is built.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the position as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parentGroup) {
			// The whole fill is inside one try. A missing table, fewer than 16 rows, or a row with
			// fewer than 6 cells makes a get throw; the trace is printed and the view is returned
			// with only the fields set before that point, so a recycled view can still show older
			// values in the rest.
			try
			{
			ViewHolder holder;
			// A new item view looks up each child once and keeps them in a ViewHolder stored as
			// its tag; recycled views take the holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.standings_player_item, null);

				// Creates a ViewHolder and stores references to the child views
				holder = new ViewHolder();

				// playerNValM receives cell M of row N, for rows 0 to 15 and cells 2 to 7; cells 0
				// and 1 of each row are never shown.
				holder.playerStatsTitle=(TextView)convertView.findViewById(R.id.playerStatsTitle);

				holder.player0Val2=(TextView)convertView.findViewById(R.id.player0Val2);
				holder.player0Val3=(TextView)convertView.findViewById(R.id.player0Val3);
				holder.player0Val4=(TextView)convertView.findViewById(R.id.player0Val4);
				holder.player0Val5=(TextView)convertView.findViewById(R.id.player0Val5);
				holder.player0Val6=(TextView)convertView.findViewById(R.id.player0Val6);
				holder.player0Val7=(TextView)convertView.findViewById(R.id.player0Val7);

				holder.player1Val2=(TextView)convertView.findViewById(R.id.player1Val2);
				holder.player1Val3=(TextView)convertView.findViewById(R.id.player1Val3);
				holder.player1Val4=(TextView)convertView.findViewById(R.id.player1Val4);
				holder.player1Val5=(TextView)convertView.findViewById(R.id.player1Val5);
				holder.player1Val6=(TextView)convertView.findViewById(R.id.player1Val6);
				holder.player1Val7=(TextView)convertView.findViewById(R.id.player1Val7);

				holder.player2Val2=(TextView)convertView.findViewById(R.id.player2Val2);
				holder.player2Val3=(TextView)convertView.findViewById(R.id.player2Val3);
				holder.player2Val4=(TextView)convertView.findViewById(R.id.player2Val4);
				holder.player2Val5=(TextView)convertView.findViewById(R.id.player2Val5);
				holder.player2Val6=(TextView)convertView.findViewById(R.id.player2Val6);
				holder.player2Val7=(TextView)convertView.findViewById(R.id.player2Val7);

				holder.player3Val2=(TextView)convertView.findViewById(R.id.player3Val2);
				holder.player3Val3=(TextView)convertView.findViewById(R.id.player3Val3);
				holder.player3Val4=(TextView)convertView.findViewById(R.id.player3Val4);
				holder.player3Val5=(TextView)convertView.findViewById(R.id.player3Val5);
				holder.player3Val6=(TextView)convertView.findViewById(R.id.player3Val6);
				holder.player3Val7=(TextView)convertView.findViewById(R.id.player3Val7);

				holder.player4Val2=(TextView)convertView.findViewById(R.id.player4Val2);
				holder.player4Val3=(TextView)convertView.findViewById(R.id.player4Val3);
				holder.player4Val4=(TextView)convertView.findViewById(R.id.player4Val4);
				holder.player4Val5=(TextView)convertView.findViewById(R.id.player4Val5);
				holder.player4Val6=(TextView)convertView.findViewById(R.id.player4Val6);
				holder.player4Val7=(TextView)convertView.findViewById(R.id.player4Val7);

				holder.player5Val2=(TextView)convertView.findViewById(R.id.player5Val2);
				holder.player5Val3=(TextView)convertView.findViewById(R.id.player5Val3);
				holder.player5Val4=(TextView)convertView.findViewById(R.id.player5Val4);
				holder.player5Val5=(TextView)convertView.findViewById(R.id.player5Val5);
				holder.player5Val6=(TextView)convertView.findViewById(R.id.player5Val6);
				holder.player5Val7=(TextView)convertView.findViewById(R.id.player5Val7);

				holder.player6Val2=(TextView)convertView.findViewById(R.id.player6Val2);
				holder.player6Val3=(TextView)convertView.findViewById(R.id.player6Val3);
				holder.player6Val4=(TextView)convertView.findViewById(R.id.player6Val4);
				holder.player6Val5=(TextView)convertView.findViewById(R.id.player6Val5);
				holder.player6Val6=(TextView)convertView.findViewById(R.id.player6Val6);
				holder.player6Val7=(TextView)convertView.findViewById(R.id.player6Val7);

				holder.player7Val2=(TextView)convertView.findViewById(R.id.player7Val2);
				holder.player7Val3=(TextView)convertView.findViewById(R.id.player7Val3);
				holder.player7Val4=(TextView)convertView.findViewById(R.id.player7Val4);
				holder.player7Val5=(TextView)convertView.findViewById(R.id.player7Val5);
				holder.player7Val6=(TextView)convertView.findViewById(R.id.player7Val6);
				holder.player7Val7=(TextView)convertView.findViewById(R.id.player7Val7);

				holder.player8Val2=(TextView)convertView.findViewById(R.id.player8Val2);
				holder.player8Val3=(TextView)convertView.findViewById(R.id.player8Val3);
				holder.player8Val4=(TextView)convertView.findViewById(R.id.player8Val4);
				holder.player8Val5=(TextView)convertView.findViewById(R.id.player8Val5);
				holder.player8Val6=(TextView)convertView.findViewById(R.id.player8Val6);
				holder.player8Val7=(TextView)convertView.findViewById(R.id.player8Val7);

				holder.player9Val2=(TextView)convertView.findViewById(R.id.player9Val2);
				holder.player9Val3=(TextView)convertView.findViewById(R.id.player9Val3);
				holder.player9Val4=(TextView)convertView.findViewById(R.id.player9Val4);
				holder.player9Val5=(TextView)convertView.findViewById(R.id.player9Val5);
				holder.player9Val6=(TextView)convertView.findViewById(R.id.player9Val6);
				holder.player9Val7=(TextView)convertView.findViewById(R.id.player9Val7);

				holder.player10Val2=(TextView)convertView.findViewById(R.id.player10Val2);
				holder.player10Val3=(TextView)convertView.findViewById(R.id.player10Val3);
				holder.player10Val4=(TextView)convertView.findViewById(R.id.player10Val4);
				holder.player10Val5=(TextView)convertView.findViewById(R.id.player10Val5);
				holder.player10Val6=(TextView)convertView.findViewById(R.id.player10Val6);
				holder.player10Val7=(TextView)convertView.findViewById(R.id.player10Val7);

				holder.player11Val2=(TextView)convertView.findViewById(R.id.player11Val2);
				holder.player11Val3=(TextView)convertView.findViewById(R.id.player11Val3);
				holder.player11Val4=(TextView)convertView.findViewById(R.id.player11Val4);
				holder.player11Val5=(TextView)convertView.findViewById(R.id.player11Val5);
				holder.player11Val6=(TextView)convertView.findViewById(R.id.player11Val6);
				holder.player11Val7=(TextView)convertView.findViewById(R.id.player11Val7);

				holder.player12Val2=(TextView)convertView.findViewById(R.id.player12Val2);
				holder.player12Val3=(TextView)convertView.findViewById(R.id.player12Val3);
				holder.player12Val4=(TextView)convertView.findViewById(R.id.player12Val4);
				holder.player12Val5=(TextView)convertView.findViewById(R.id.player12Val5);
				holder.player12Val6=(TextView)convertView.findViewById(R.id.player12Val6);
				holder.player12Val7=(TextView)convertView.findViewById(R.id.player12Val7);

				holder.player13Val2=(TextView)convertView.findViewById(R.id.player13Val2);
				holder.player13Val3=(TextView)convertView.findViewById(R.id.player13Val3);
				holder.player13Val4=(TextView)convertView.findViewById(R.id.player13Val4);
				holder.player13Val5=(TextView)convertView.findViewById(R.id.player13Val5);
				holder.player13Val6=(TextView)convertView.findViewById(R.id.player13Val6);
				holder.player13Val7=(TextView)convertView.findViewById(R.id.player13Val7);

				holder.player14Val2=(TextView)convertView.findViewById(R.id.player14Val2);
				holder.player14Val3=(TextView)convertView.findViewById(R.id.player14Val3);
				holder.player14Val4=(TextView)convertView.findViewById(R.id.player14Val4);
				holder.player14Val5=(TextView)convertView.findViewById(R.id.player14Val5);
				holder.player14Val6=(TextView)convertView.findViewById(R.id.player14Val6);
				holder.player14Val7=(TextView)convertView.findViewById(R.id.player14Val7);

				holder.player15Val2=(TextView)convertView.findViewById(R.id.player15Val2);
				holder.player15Val3=(TextView)convertView.findViewById(R.id.player15Val3);
				holder.player15Val4=(TextView)convertView.findViewById(R.id.player15Val4);
				holder.player15Val5=(TextView)convertView.findViewById(R.id.player15Val5);
				holder.player15Val6=(TextView)convertView.findViewById(R.id.player15Val6);
				holder.player15Val7=(TextView)convertView.findViewById(R.id.player15Val7);

				// Holds the cells; its width is set for each table below.
				holder.horScroll=(HorizontalScrollView)convertView.findViewById(R.id.horScroll);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// The key is the list position, so item order follows the table order on the page.
			TableStats ts = standingPlayers.get(position);
			ArrayList<ArrayList<String>> filas = ts.getFilas();
			// The title and row 0 are rendered as HTML, so entities and tags in them are
			// interpreted.
			holder.playerStatsTitle.setText(Html.fromHtml(ts.getTitulo()));

			holder.player0Val2.setText(Html.fromHtml(filas.get(0).get(2)));
			holder.player0Val3.setText(Html.fromHtml(filas.get(0).get(3)));
			holder.player0Val4.setText(Html.fromHtml(filas.get(0).get(4)));
			holder.player0Val5.setText(Html.fromHtml(filas.get(0).get(5)));
			// The width is set back to FILL_PARENT on every call because a recycled view may still
			// carry 175 from another table. It becomes 175 only when row 0 has more than 6 cells,
			// the screen is portrait and the display is at most 480 pixels wide. Example: 8 cells
			// in row 0 on a 480-pixel portrait display give 175, while 6 cells give FILL_PARENT.
			ViewGroup.LayoutParams layoutParams = holder.horScroll.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			try
			{
				if (filas.get(0).size() > 6 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getWindowManager().getDefaultDisplay().getWidth()<=480)
					layoutParams.width = 175;
			}
			catch(Exception e) {e.printStackTrace();}

			// Cells 6 and 7 are optional. Example: a row of 7 cells shows Val6 and hides Val7, and
			// a row of 6 hides both. VISIBLE is set again because a recycled view may have hidden
			// them.
			if (filas.get(0).size() > 6)
			{
				holder.player0Val6.setVisibility(View.VISIBLE);
				holder.player0Val6.setText(Html.fromHtml(filas.get(0).get(6)));
			}
			else
				holder.player0Val6.setVisibility(View.GONE);
			if (filas.get(0).size() > 7)
			{
				holder.player0Val7.setVisibility(View.VISIBLE);
				holder.player0Val7.setText(Html.fromHtml(filas.get(0).get(7)));
			}
			else
				holder.player0Val7.setVisibility(View.GONE);

			// For player rows, cell 2 goes through setNameAndTagPlayer and cells 3 to 7 are set as
			// plain text, so any markup in them shows as written. The returned id also goes on the
			// Val3 view's parent; it is null when the cell has no link, and then click_player
			// opens nothing for that row.
			String idPlayer = setNameAndTagPlayer(holder.player1Val2, filas.get(1).get(2));
			holder.player1Val3.setText(filas.get(1).get(3));
			View parent = (View) holder.player1Val3.getParent();
			parent.setTag(idPlayer);
			holder.player1Val4.setText(filas.get(1).get(4));
			holder.player1Val5.setText(filas.get(1).get(5));
			if (filas.get(1).size() > 6)
			{
				holder.player1Val6.setVisibility(View.VISIBLE);
				holder.player1Val6.setText(filas.get(1).get(6));
			}
			else
				holder.player1Val6.setVisibility(View.GONE);
			if (filas.get(1).size() > 7)
			{
				holder.player1Val7.setVisibility(View.VISIBLE);
				holder.player1Val7.setText(filas.get(1).get(7));
			}
			else
				holder.player1Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player2Val2, filas.get(2).get(2));
			holder.player2Val3.setText(filas.get(2).get(3));
			parent = (View) holder.player2Val3.getParent();
			parent.setTag(idPlayer);
			holder.player2Val4.setText(filas.get(2).get(4));
			holder.player2Val5.setText(filas.get(2).get(5));
			if (filas.get(2).size() > 6)
			{
				holder.player2Val6.setVisibility(View.VISIBLE);
				holder.player2Val6.setText(filas.get(2).get(6));
			}
			else
				holder.player2Val6.setVisibility(View.GONE);
			if (filas.get(2).size() > 7)
			{
				holder.player2Val7.setVisibility(View.VISIBLE);
				holder.player2Val7.setText(filas.get(2).get(7));
			}
			else
				holder.player2Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player3Val2, filas.get(3).get(2));
			holder.player3Val3.setText(filas.get(3).get(3));
			parent = (View) holder.player3Val3.getParent();
			parent.setTag(idPlayer);
			holder.player3Val4.setText(filas.get(3).get(4));
			holder.player3Val5.setText(filas.get(3).get(5));
			if (filas.get(3).size() > 6)
			{
				holder.player3Val6.setVisibility(View.VISIBLE);
				holder.player3Val6.setText(filas.get(3).get(6));
			}
			else
				holder.player3Val6.setVisibility(View.GONE);
			if (filas.get(3).size() > 7)
			{
				holder.player3Val7.setVisibility(View.VISIBLE);
				holder.player3Val7.setText(filas.get(3).get(7));
			}
			else
				holder.player3Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player4Val2, filas.get(4).get(2));
			holder.player4Val3.setText(filas.get(4).get(3));
			parent = (View) holder.player4Val3.getParent();
			parent.setTag(idPlayer);
			holder.player4Val4.setText(filas.get(4).get(4));
			holder.player4Val5.setText(filas.get(4).get(5));
			if (filas.get(4).size() > 6)
			{
				holder.player4Val6.setVisibility(View.VISIBLE);
				holder.player4Val6.setText(filas.get(4).get(6));
			}
			else
				holder.player4Val6.setVisibility(View.GONE);
			if (filas.get(4).size() > 7)
			{
				holder.player4Val7.setVisibility(View.VISIBLE);
				holder.player4Val7.setText(filas.get(4).get(7));
			}
			else
				holder.player4Val7.setVisibility(View.GONE);
			
			// Unlike the other player rows, row 5 first shows its whole cell as HTML, so if
			// patternPlayer finds no link the view shows that cell instead of older text.
			holder.player5Val2.setText(Html.fromHtml(filas.get(5).get(2)));
			idPlayer = setNameAndTagPlayer(holder.player5Val2, filas.get(5).get(2));
			holder.player5Val3.setText(filas.get(5).get(3));
			parent = (View) holder.player5Val3.getParent();
			parent.setTag(idPlayer);
			holder.player5Val4.setText(filas.get(5).get(4));
			holder.player5Val5.setText(filas.get(5).get(5));
			if (filas.get(5).size() > 6)
			{
				holder.player5Val6.setVisibility(View.VISIBLE);
				holder.player5Val6.setText(filas.get(5).get(6));
			}
			else
				holder.player5Val6.setVisibility(View.GONE);
			if (filas.get(5).size() > 7)
			{
				holder.player5Val7.setVisibility(View.VISIBLE);
				holder.player5Val7.setText(filas.get(5).get(7));
			}
			else
				holder.player5Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player6Val2, filas.get(6).get(2));
			holder.player6Val3.setText(filas.get(6).get(3));
			parent = (View) holder.player6Val3.getParent();
			parent.setTag(idPlayer);
			holder.player6Val4.setText(filas.get(6).get(4));
			holder.player6Val5.setText(filas.get(6).get(5));
			if (filas.get(6).size() > 6)
			{
				holder.player6Val6.setVisibility(View.VISIBLE);
				holder.player6Val6.setText(filas.get(6).get(6));
			}
			else
				holder.player6Val6.setVisibility(View.GONE);
			if (filas.get(6).size() > 7)
			{
				holder.player6Val7.setVisibility(View.VISIBLE);
				holder.player6Val7.setText(filas.get(6).get(7));
			}
			else
				holder.player6Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player7Val2, filas.get(7).get(2));
			holder.player7Val3.setText(filas.get(7).get(3));
			parent = (View) holder.player7Val3.getParent();
			parent.setTag(idPlayer);
			holder.player7Val4.setText(filas.get(7).get(4));
			holder.player7Val5.setText(filas.get(7).get(5));
			if (filas.get(7).size() > 6)
			{
				holder.player7Val6.setVisibility(View.VISIBLE);
				holder.player7Val6.setText(filas.get(7).get(6));
			}
			else
				holder.player7Val6.setVisibility(View.GONE);
			if (filas.get(7).size() > 7)
			{
				holder.player7Val7.setVisibility(View.VISIBLE);
				holder.player7Val7.setText(filas.get(7).get(7));
			}
			else
				holder.player7Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player8Val2, filas.get(8).get(2));
			holder.player8Val3.setText(filas.get(8).get(3));
			parent = (View) holder.player8Val3.getParent();
			parent.setTag(idPlayer);
			holder.player8Val4.setText(filas.get(8).get(4));
			holder.player8Val5.setText(filas.get(8).get(5));
			if (filas.get(8).size() > 6)
			{
				holder.player8Val6.setVisibility(View.VISIBLE);
				holder.player8Val6.setText(filas.get(8).get(6));
			}
			else
				holder.player8Val6.setVisibility(View.GONE);
			if (filas.get(8).size() > 7)
			{
				holder.player8Val7.setVisibility(View.VISIBLE);
				holder.player8Val7.setText(filas.get(8).get(7));
			}
			else
				holder.player8Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player9Val2, filas.get(9).get(2));
			holder.player9Val3.setText(filas.get(9).get(3));
			parent = (View) holder.player9Val3.getParent();
			parent.setTag(idPlayer);
			holder.player9Val4.setText(filas.get(9).get(4));
			holder.player9Val5.setText(filas.get(9).get(5));
			if (filas.get(9).size() > 6)
			{
				holder.player9Val6.setVisibility(View.VISIBLE);
				holder.player9Val6.setText(filas.get(9).get(6));
			}
			else
				holder.player9Val6.setVisibility(View.GONE);
			if (filas.get(9).size() > 7)
			{
				holder.player9Val7.setVisibility(View.VISIBLE);
				holder.player9Val7.setText(filas.get(9).get(7));
			}
			else
				holder.player9Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player10Val2, filas.get(10).get(2));
			holder.player10Val3.setText(filas.get(10).get(3));
			parent = (View) holder.player10Val3.getParent();
			parent.setTag(idPlayer);
			holder.player10Val4.setText(filas.get(10).get(4));
			holder.player10Val5.setText(filas.get(10).get(5));
			if (filas.get(10).size() > 6)
			{
				holder.player10Val6.setVisibility(View.VISIBLE);
				holder.player10Val6.setText(filas.get(10).get(6));
			}
			else
				holder.player10Val6.setVisibility(View.GONE);
			if (filas.get(10).size() > 7)
			{
				holder.player10Val7.setVisibility(View.VISIBLE);
				holder.player10Val7.setText(filas.get(10).get(7));
			}
			else
				holder.player10Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player11Val2, filas.get(11).get(2));
			holder.player11Val3.setText(filas.get(11).get(3));
			parent = (View) holder.player11Val3.getParent();
			parent.setTag(idPlayer);
			holder.player11Val4.setText(filas.get(11).get(4));
			holder.player11Val5.setText(filas.get(11).get(5));
			if (filas.get(11).size() > 6)
			{
				holder.player11Val6.setVisibility(View.VISIBLE);
				holder.player11Val6.setText(filas.get(11).get(6));
			}
			else
				holder.player11Val6.setVisibility(View.GONE);
			if (filas.get(11).size() > 7)
			{
				holder.player11Val7.setVisibility(View.VISIBLE);
				holder.player11Val7.setText(filas.get(11).get(7));
			}
			else
				holder.player11Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player12Val2, filas.get(12).get(2));
			holder.player12Val3.setText(filas.get(12).get(3));
			parent = (View) holder.player12Val3.getParent();
			parent.setTag(idPlayer);
			holder.player12Val4.setText(filas.get(12).get(4));
			holder.player12Val5.setText(filas.get(12).get(5));
			if (filas.get(12).size() > 6)
			{
				holder.player12Val6.setVisibility(View.VISIBLE);
				holder.player12Val6.setText(filas.get(12).get(6));
			}
			else
				holder.player12Val6.setVisibility(View.GONE);
			if (filas.get(12).size() > 7)
			{
				holder.player12Val7.setVisibility(View.VISIBLE);
				holder.player12Val7.setText(filas.get(12).get(7));
			}
			else
				holder.player12Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player13Val2, filas.get(13).get(2));
			holder.player13Val3.setText(filas.get(13).get(3));
			parent = (View) holder.player13Val3.getParent();
			parent.setTag(idPlayer);
			holder.player13Val4.setText(filas.get(13).get(4));
			holder.player13Val5.setText(filas.get(13).get(5));
			if (filas.get(13).size() > 6)
			{
				holder.player13Val6.setVisibility(View.VISIBLE);
				holder.player13Val6.setText(filas.get(13).get(6));
			}
			else
				holder.player13Val6.setVisibility(View.GONE);
			if (filas.get(13).size() > 7)
			{
				holder.player13Val7.setVisibility(View.VISIBLE);
				holder.player13Val7.setText(filas.get(13).get(7));
			}
			else
				holder.player13Val7.setVisibility(View.GONE);

			idPlayer = setNameAndTagPlayer(holder.player14Val2, filas.get(14).get(2));
			holder.player14Val3.setText(filas.get(14).get(3));
			parent = (View) holder.player14Val3.getParent();
			parent.setTag(idPlayer);
			holder.player14Val4.setText(filas.get(14).get(4));
			holder.player14Val5.setText(filas.get(14).get(5));
			if (filas.get(14).size() > 6)
			{
				holder.player14Val6.setVisibility(View.VISIBLE);
				holder.player14Val6.setText(filas.get(14).get(6));
			}
			else
				holder.player14Val6.setVisibility(View.GONE);
			if (filas.get(14).size() > 7)
			{
				holder.player14Val7.setVisibility(View.VISIBLE);
				holder.player14Val7.setText(filas.get(14).get(7));
			}
			else
				holder.player14Val7.setVisibility(View.GONE);

			// Row 15 is the last row read; any later rows of the table are parsed but never shown.
			idPlayer = setNameAndTagPlayer(holder.player15Val2, filas.get(15).get(2));
			holder.player15Val3.setText(filas.get(15).get(3));
			parent = (View) holder.player15Val3.getParent();
			parent.setTag(idPlayer);
			holder.player15Val4.setText(filas.get(15).get(4));
			holder.player15Val5.setText(filas.get(15).get(5));
			if (filas.get(15).size() > 6)
			{
				holder.player15Val6.setVisibility(View.VISIBLE);
				holder.player15Val6.setText(filas.get(15).get(6));
			}
			else
				holder.player15Val6.setVisibility(View.GONE);
			if (filas.get(15).size() > 7)
			{
				holder.player15Val7.setVisibility(View.VISIBLE);
				holder.player15Val7.setText(filas.get(15).get(7));
			}
			else
				holder.player15Val7.setVisibility(View.GONE);

			}catch(Exception e) {e.printStackTrace();}
			// Returned even when filling failed, so the item shows whatever was set before the
			// exception.
			return convertView;
		}
	}

	/**
	 * Parsed form of one table: titulo is the raw HTML of patternTable's group 1, and filas holds
	 * the cell lists of each row in page order. It is built on the scheduler thread and not
	 * changed after the post hands it to the UI thread.
	 */
	private static class TableStats
	{
		private String titulo;
		private ArrayList<ArrayList<String>> filas = new ArrayList<ArrayList<String>>();
		public String getTitulo() {
			return titulo;
		}
		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}
		public ArrayList<ArrayList<String>> getFilas() {
			return filas;
		}
		public void addRow(ArrayList<String> row) {
			this.filas.add(row);
		}
	}

	/**
	 * The ViewHolder
	 */
	static class ViewHolder {
		/**
		 * Child views of one list item, looked up once in getView. Each playerNValM shows cell M
		 * of table row N, and playerStatsTitle shows the table title.
		 */
		public TextView playerStatsTitle;
		public TextView player1Val7;
		public TextView player2Val7;
		public TextView player3Val7;
		public TextView player4Val7;
		public TextView player5Val7;
		public TextView player6Val7;
		public TextView player7Val7;
		public TextView player8Val7;
		public TextView player9Val7;
		public TextView player10Val7;
		public TextView player11Val7;
		public TextView player12Val7;
		public TextView player13Val7;
		public TextView player14Val7;
		public TextView player15Val7;
		public TextView player0Val2;
		public TextView player0Val3;
		public TextView player0Val4;
		public TextView player0Val5;
		public TextView player0Val6;
		public TextView player0Val7;
		public TextView player1Val2;
		public TextView player1Val3;
		public TextView player1Val4;
		public TextView player1Val5;
		public TextView player1Val6;
		public TextView player2Val2;
		public TextView player2Val3;
		public TextView player2Val4;
		public TextView player2Val5;
		public TextView player2Val6;
		public TextView player3Val2;
		public TextView player3Val3;
		public TextView player3Val4;
		public TextView player3Val5;
		public TextView player3Val6;
		public TextView player4Val2;
		public TextView player4Val3;
		public TextView player4Val4;
		public TextView player4Val5;
		public TextView player4Val6;
		public TextView player5Val2;
		public TextView player5Val3;
		public TextView player5Val4;
		public TextView player5Val5;
		public TextView player5Val6;
		public TextView player6Val2;
		public TextView player6Val3;
		public TextView player6Val4;
		public TextView player6Val5;
		public TextView player6Val6;
		public TextView player7Val2;
		public TextView player7Val3;
		public TextView player7Val4;
		public TextView player7Val5;
		public TextView player7Val6;
		public TextView player8Val2;
		public TextView player8Val3;
		public TextView player8Val4;
		public TextView player8Val5;
		public TextView player8Val6;
		public TextView player9Val2;
		public TextView player9Val3;
		public TextView player9Val4;
		public TextView player9Val5;
		public TextView player9Val6;
		public TextView player10Val2;
		public TextView player10Val3;
		public TextView player10Val4;
		public TextView player10Val5;
		public TextView player10Val6;
		public TextView player11Val2;
		public TextView player11Val3;
		public TextView player11Val4;
		public TextView player11Val5;
		public TextView player11Val6;
		public TextView player12Val2;
		public TextView player12Val3;
		public TextView player12Val4;
		public TextView player12Val5;
		public TextView player12Val6;
		public TextView player13Val2;
		public TextView player13Val3;
		public TextView player13Val4;
		public TextView player13Val5;
		public TextView player13Val6;
		public TextView player14Val2;
		public TextView player14Val3;
		public TextView player14Val4;
		public TextView player14Val5;
		public TextView player14Val6;
		public TextView player15Val2;
		public TextView player15Val3;
		public TextView player15Val4;
		public TextView player15Val5;
		public TextView player15Val6;
		public HorizontalScrollView horScroll;
	}

	/**
	 * Reads the player id from v's tag, as set on row parents in getView, logs the tap and opens
	 * PlayerInfoActivity for that id. A null tag only logs the event. A tag that is not a String
	 * throws ClassCastException, which is caught and printed.
	 */
	public void click_player(View v)
	{
		try {
			String idPlayer = (String) v.getTag();
			GAStats.getTracker(this).trackEvent("TeamPlayers","Player Stats",idPlayer,0);
			if (idPlayer != null)
			{
				PlayerInfoActivity.show(this, idPlayer);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back finishes this screen. Returning true for every key code marks all keys as handled here,
	 * so none reaches the activity's default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		
		return true;
	}
}
