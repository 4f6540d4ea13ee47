/*
 * Shows a list of videos scraped from a web page, and loads further pages as the user scrolls near
 * the end. Each fetch runs on a shared scheduler thread. getVideos downloads one page, unwraps it
 * through a JSON parser, extracts the rows with a regex and posts them to the UI thread, where
 * mUpdateResults then reports errors or refreshes the adapter. The worker sets errorsupdating and
 * the UI runnable reads it afterwards. Tapping a row opens a player activity, and a long press
 * offers quality choices or sharing. The adapter fetches thumbnails lazily for each list position.
 */
package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VideosActivity extends ListActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

	/**
	 * Base address: getVideos appends the page number and a fixed suffix to it.
	 */
	private static final String ACBTV_VIDEOS_URL = "http://acbtv.acb.com/component/0/";

	public static final int UPDATE_ID = Menu.FIRST;

	EfficientAdapter efficientAdapter;
	/**
	 * Each entry holds four strings in regex group order: thumbnail path, date, link path and
	 * title HTML. Rows are added and cleared only on the UI thread.
	 */
	LinkedList<String[]> videos = new LinkedList<String[]>();
	/**
	 * Keyed by list position rather than by video, so a refresh must clear it along with videos.
	 */
	Hashtable<Integer, Bitmap> videosImg = new Hashtable<Integer, Bitmap>();
	/** Positions whose thumbnail is being fetched, so a redraw asks for none of them again. */
	Set<Integer> videosImgPending = Collections.synchronizedSet(new HashSet<Integer>());

	final Handler mHandler = new Handler();

	/**
	 * Set by the worker: 0 means success, -1 means the download threw, and a positive count means
	 * the response could not be parsed.
	 */
	private int errorsupdating = 0;

	/**
	 * Runs on the UI thread after each fetch. A failed download shows a message and schedules
	 * another attempt five seconds later. Either way the progress indicator is hidden on the
	 * activity two levels up the parent chain and on the toolbar.
	 */
	final Runnable mUpdateResults = new Runnable() {

		@Override
		public void run() {
			if (errorsupdating == -1) {
				Toast.makeText(VideosActivity.this,
						R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				updateVideos(5);
			} else if (errorsupdating > 0) {
				Toast.makeText(VideosActivity.this,
						R.string.invalidformat, Toast.LENGTH_LONG).show();
			} else {
				efficientAdapter.notifyDataSetChanged();
			}
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();
		}
	};
	
	final Runnable progressTitleBarStart = new Runnable() {
		
		@Override
		public void run() {
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};

	/**
	 * DOTALL lets the lazy wildcards cross line breaks, so each match runs from one "videos02"
	 * marker through image src, a number.number.number date, link href and the link text up to the
	 * next '<'.
	 */
	private static final Pattern linePatternVideos = Pattern
			.compile(
					"videos02.+?src=\\\"(.+?)\\\".+?(\\d+\\.\\d+\\.\\d+).+?href=\\\"(.+?)\\\">(.+?)<",
					Pattern.DOTALL);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);

		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);
		getListView().setOnScrollListener(this);
		getListView().setOnItemLongClickListener(this);

		Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
		// The shared news layout may carry this button, which has no use in the video list.
		if (twitterBtn != null) {
			twitterBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAStats.getTracker(this).trackPageView("/Videos");
		// Only an empty list triggers a fetch, so coming back to the tab keeps the rows already
		// loaded.
		if(videos.size() == 0){
			updateVideos(0);
		}
		MainTabs.tb.recreateToolbarMenu(this);
	}

	/**
	 * The delay is in seconds. If scheduling throws, the error is printed and no fetch happens.
	 */
	private void updateVideos(long delay) {
		try{
			Scheduler.getScheduler().schedule(new Runnable() {

				@Override
				public void run() {
					// Both posts go to the same main-thread queue in order, so the indicator is
					// shown before results are handled.
					mHandler.post(progressTitleBarStart);
					getVideos();
					mHandler.post(mUpdateResults);
				}
			}, delay, TimeUnit.SECONDS);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();
	}

	/**
	 * A null page returns with errorsupdating at 0, so mUpdateResults just refreshes the adapter
	 * with nothing added.
	 */
	private void getVideos() {
		errorsupdating = 0;
		String page;

		try {
			HttpHelper httpHelper = new HttpHelper();
			page = httpHelper.performGet(ACBTV_VIDEOS_URL + currentPage + "/first_block_second_part");
			if (page == null)
				return;
		} catch (Exception e) {
			errorsupdating = -1;
			return;
		}
		try {
			// Drops the first 41 and last 2 characters, then wraps the rest as the value of a JSON
			// key so the parser unescapes the fragment. A response shorter than 43 characters, or
			// a remainder that is not a valid JSON value, throws and is counted as a format error.
			page = "{\"first_block_second_part\":"
					+ page.substring(41, page.length() - 2) + "}";
			JSONObject json = new JSONObject(page);
			page = json.getString("first_block_second_part");

			Matcher matcher = linePatternVideos.matcher(page);
			int pos = 0;
			final LinkedList<String[]> found = new LinkedList<String[]>();
			while (matcher.find()) {
				String vid[] = new String[4];
				for (int i = 0; i < vid.length; i++)
					vid[i] = matcher.group(i + 1);
				found.add(vid);
				pos++;
			}
			// The list grows on the UI thread, before mUpdateResults tells the adapter.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					videos.addAll(found);
				}
			});

		} catch (Exception ex) {
			errorsupdating++;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Open the selected video
		final String video[] = videos.get(position);
		GAStats.getTracker(this).trackEvent("Video", "Default", video[1] + "_" + video[3], 0);
		try {
			Intent myIntent = new Intent(VideosActivity.this,
					VideoPressActivity.class);
			// The link path is relative to the site, so the host is prefixed.
			Game g = new Game("http://acbtv.acb.com" + video[2]);
			myIntent.putExtra("es.eldera.acb.game", g);
			startActivity(myIntent);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Returns true to consume the long press, so onListItemClick does not also open the video. The
	 * dialog is built on the parent activity.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
			long id) {
		// Show a dialog listing the video report quality
		try {
			new AlertDialog.Builder(getParent())
					.setTitle(R.string.menu_quality_dialog)
					.setItems(R.array.quality_dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {

										final String video[] = videos.get(position);
										Intent myIntent = new Intent(
												VideosActivity.this,
												VideoPressActivity.class);
										Game g = new Game("http://acbtv.acb.com"
												+ video[2]);
										myIntent.putExtra(
												"es.eldera.acb.game",
												g);
										// The index of the chosen item in quality_dialog_items
										// picks quality 1, 2 or 3. Index 3 instead switches the
										// intent to a share action and attaches the whole
										// four-string row.
										switch (which) {
										case 0:
											// Low quality
											GAStats.getTracker(VideosActivity.this).trackEvent("Video", "Low", video[1] + "_" + video[3], 0);
											g.video_quality = 1;
											break;
										case 1:
											// High quality
											GAStats.getTracker(VideosActivity.this).trackEvent("Video", "High", video[1] + "_" + video[3], 0);
											g.video_quality = 2;
											break;
										case 2:
											// Flv
											GAStats.getTracker(VideosActivity.this).trackEvent("Video", "Flv", video[1] + "_" + video[3], 0);
											g.video_quality = 3;
											break;
										case 3:
											// Share
											GAStats.getTracker(VideosActivity.this).trackEvent("Video", "Share", video[1] + "_" + video[3], 0);
											myIntent.setAction("es.eldera.acb.share");
											myIntent.putExtra("es.eldera.acb.share.video", video);
											break;
										}

										startActivity(myIntent);
										dialog.dismiss();
									} catch (Exception exc) {
										exc.printStackTrace();
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, UPDATE_ID, 1, R.string.menu_getvideos);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case UPDATE_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Actualizar", "videos", 0);
				// Resetting the paging state before clearing means onScroll waits for the new page
				// 0 rather than requesting page 1 against an empty list.
				currentPage = 0;
				previousTotal=0;
				loading = true;
				videos.clear();
				videosImg.clear();
				// After the clear, so the list hears of the change it shows.
				efficientAdapter.notifyDataSetChanged();
				updateVideos(0);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onOptionsItemSelected(item);
	}

	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 5;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;

	/**
	 * Example: after a first page of 10 rows, totalItemCount 10 exceeds previousTotal 0, so
	 * loading becomes false. With the first visible row at 3 and 6 rows showing, 10-6=4 is at most
	 * 3+5=8, so page 1 is requested. If a page adds no rows, loading stays true and no further
	 * page is requested until a refresh.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// Load the next page of videos
			currentPage++;
			updateVideos(0);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the activity two levels up, which owns navigation for the tabbed
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			return getParent().getParent().onKeyDown(keyCode, event);
		
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads videos directly, so every change to that list must be followed by notifyDataSetChanged
	 * on the UI thread.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row, so callers index videos with it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			try {
				// A null convertView means a new row must be inflated; otherwise the recycled
				// row's holder is reused.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.video_item, null);
					holder = new ViewHolder();
					holder.date = (TextView) convertView
							.findViewById(R.id.date);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.videoImage = (ImageView) convertView
							.findViewById(R.id.videoImage);
					holder.videoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final String vid[] = videos.get(position);
				holder.date.setText(vid[1]);
				holder.title.setText(Html.fromHtml(vid[3]));
				// Thumbnails are cached by list position and fetched on a scheduler thread when
				// missing and not already on their way; the row is redrawn once one arrives.
				// Hashtable rejects null, so a failed decode throws, is caught, and is tried again
				// on a later bind.
				Bitmap b = videosImg.get(position);
				// add returns false while a fetch for this position is under way, so each position
				// has at most one fetch at a time.
				if(b==null && videosImgPending.add(position)){
					final int pos = position;
					Scheduler.getScheduler().submit(new Runnable() {
						@Override
						public void run() {
							try {
								// vid is the row captured at bind time, and its image is stored
								// under the same position.
								videosImg.put(pos, ImageUtils.fetchBitmap("http://acbtv.acb.com" + vid[0]));
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										efficientAdapter.notifyDataSetChanged();
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// Clearing the pending mark even after a failure lets a later bind
								// try the position again.
								videosImgPending.remove(pos);
							}
						}
					});
				}
				// When b is null this clears any image left on a recycled row until the fetch
				// completes.
				holder.videoImage.setImageBitmap(b);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Caches the child views of each inflated row so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView date;
		TextView title;
		ImageView videoImage;
	}
}
