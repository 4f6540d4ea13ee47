/*
 * Shows a list of NBA news headlines fetched as JSON, and lets the user open an item, share it or
 * use its picture as wallpaper. onResume schedules a fetch on the shared scheduler. Each run posts
 * progressTitleBarStart, calls getNews on the scheduler thread, and then posts mUpdateResults,
 * which reads the errorsupdating code that getNews left and either refreshes the adapter or shows
 * an error. The adapter, the click handlers and share all read the same nbaNewsJson object,
 * indexing its "headlines" array by list position.
 */
package es.eldera.acb.nba;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.MainTabs;
import es.eldera.acb.R;
import es.eldera.acb.TwitterActivity;
import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;
import es.eldera.acb.utils.TabGroupActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NbaNewsActivity extends ListActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Menu item id; NbaNewsTabGroupActivity adds its menu item with the same value 1 and forwards
	 * it to this activity.
	 */
	public static final int UPDATE_ID = 1;
	EfficientAdapter efficientAdapter;
	/**
	 * Last parsed feed. It stays null until the first good fetch, so getCount returns 0 until
	 * then, and a failed fetch keeps the previous feed. It is written on a scheduler thread and
	 * read on the UI thread.
	 */
	JSONObject nbaNewsJson = null;
	/**
	 * Handle of the periodic fetch; onPause cancels it, and mUpdateResults checks whether it is
	 * done before queueing a retry.
	 */
	ScheduledFuture<?> dataHandlerNews = null;
	/**
	 * Handle of the latest one-shot fetch queued by updateNews.
	 */
	ScheduledFuture<?> retryNews = null;

	final Handler mHandler = new Handler();

	/**
	 * Result code of the last getNews run: 0 means success or an empty response, -1 means the
	 * download threw, and a positive value means the response could not be parsed as a JSON
	 * object.
	 */
	private int errorsupdating = 0;
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		// Runs on the UI thread after each fetch, and clears both progress indicators whatever the
		// result.
		public void run() {
			if (errorsupdating == -1) {
				Toast.makeText(NbaNewsActivity.this, R.string.pagenotavailable,
						Toast.LENGTH_LONG).show();
				// This one-shot retry is kept in retryNews, which onPause cancels. While the screen
				// is shown and the fetch keeps failing, it repeats every 5 seconds.
				if (!dataHandlerNews.isDone())
					updateNews(5);
			} else if (errorsupdating == -2) {
			} else {
				if (errorsupdating > 0) {
					Toast.makeText(NbaNewsActivity.this, R.string.invalidformat,
							Toast.LENGTH_LONG).show();
				} else {

					// Only code 0 redraws the list; getCount then re-reads resultsCount, so the
					// row count follows the new feed.
					efficientAdapter.notifyDataSetChanged();
				}
			}
			// The spinner is on the activity three levels up the parent chain, the same one
			// progressTitleBarStart turns on.
			getParent().getParent().getParent()
					.setProgressBarIndeterminateVisibility(false);
			/* Toolbar */
			MainTabs.tb.hideProgressBar();
		}
	};
	/**
	 * Posted before each fetch, so the spinners show while getNews runs on the scheduler thread.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().getParent()
					.setProgressBarIndeterminateVisibility(true);
			/* Toolbar */
			MainTabs.tb.showProgressBar();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);

		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);

		// Long presses open the share and wallpaper dialog in onItemLongClick.
		getListView().setOnItemLongClickListener(this);

		Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
		View.OnTouchListener nextListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on release, starting TwitterActivity inside the tab group with the NBA
				// action; returning true consumes the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent twitter = new Intent(getParent(),
							TwitterActivity.class);
					twitter.setAction("es.eldera.acb.twitter.nba");
					((TabGroupActivity) getParent()).startChildActivity(
							"TwitterActivity", twitter);
					return true;
				} else {
					return false;
				}
			}
		};
		twitterBtn.setOnTouchListener(nextListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAStats.getTracker(this).trackPageView("/News");
		// An initial delay of 0 fetches at once on every resume, then every 300 seconds, with the
		// delay counted from the end of each run. The Runnable runs off the UI thread, so all UI
		// work goes through mHandler.
		dataHandlerNews = Scheduler.getScheduler().scheduleWithFixedDelay(
				new Runnable() {
					public void run() {
						mHandler.post(progressTitleBarStart);
						getNews();
						mHandler.post(mUpdateResults);
					}

				}, 0, 300, TimeUnit.SECONDS);
		/* Toolbar */
		MainTabs.tb.recreateToolbarMenu(this);
	}

	/**
	 * Schedules a single fetch after delay seconds, running the same three steps as the periodic
	 * task; the menu passes 0 and a failed fetch passes 5.
	 */
	private void updateNews(long delay) {
		try {
			// A pending one-shot fetch is replaced, so failures start no second chain.
			if (retryNews != null)
				retryNews.cancel(false);
			retryNews = Scheduler.getScheduler().schedule(new Runnable() {
				public void run() {
					mHandler.post(progressTitleBarStart);
					getNews();
					mHandler.post(mUpdateResults);
				}
			}, delay, TimeUnit.SECONDS);
		} catch (Exception e) {
			// A scheduling error is only logged, and no fetch is queued.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();
		if (dataHandlerNews != null && !dataHandlerNews.isDone()) {
			// cancel(false) lets a fetch that is already running finish, so its mUpdateResults
			// post still arrives.
			dataHandlerNews.cancel(false);
		}
		if (retryNews != null)
			retryNews.cancel(false);
	}

	private void getNews() {
		String page;
		// Reset first, so each run reports only its own outcome.
		errorsupdating = 0;
		try {

			page = JVNbaFeeder.getNoticias();

			if (page == null) {
				// A null page keeps code 0, so mUpdateResults still calls notifyDataSetChanged on
				// the old data.
				return;
			}

		} catch (Exception e) {
			// Makes mUpdateResults show the toast and queue a retry.
			errorsupdating = -1;
			return;
		}
		JSONObject aux = null;
		try {
			aux = new JSONObject(page);
		} catch (Exception e) {
			try {
				e.printStackTrace();
				// Fallback parse. nextValue may return a non-object such as an array; the cast
				// then throws, which counts as a format error.
				JSONTokener jtokener = new JSONTokener(page);
				aux = (JSONObject) jtokener.nextValue();
			} catch (Exception e1) {
				errorsupdating++;
				return;
			}
		}
		if (aux == null) {
			return;
		}
		try {
			// The feed is replaced as a whole, not merged.
			nbaNewsJson = aux;
		} catch (Exception e) {
			errorsupdating++;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The row position indexes straight into "headlines", the same mapping that getView
			// uses.
			JSONArray jsonArray = nbaNewsJson.getJSONArray("headlines");
			JSONObject newsJson = jsonArray.optJSONObject(position);
			String newsUrl = newsJson.getJSONObject("links")
					.getJSONObject("mobile").getString("href");
			GAStats.getTracker(this).trackEvent("Noticia NBA",
					"Noticia Detalle Web", newsUrl, 0);
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse(newsUrl)));
			Toast.makeText(this, Html.fromHtml(newsJson.getString("headline")),
					Toast.LENGTH_SHORT).show();
			// Passes the toolbar's parent activity to AdServerConfig after each opened item.
			AdServerConfig.interstitialAdSumaUno(MainTabs.tb.getParent());
		} catch (Exception e) {
			// Rows past the end of "headlines" have no entry and open nothing.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == UPDATE_ID) {
			GAStats.getTracker(this).trackEvent("Menu_NBA", "Actualizar",
					"noticias", 0);
			// Queues an immediate one-shot fetch, replacing any pending retry.
			updateNews(0);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Formats in the device's default time zone, while espnDate parses in GMT, so the shown
		 * day is local. A story published late in the GMT day can show the next day's date east of
		 * GMT.
		 */
		SimpleDateFormat fmtYear = new SimpleDateFormat("dd/MM ");

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each
			// time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the "resultsCount" of the
		 * loaded news, limited to 50.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			if (nbaNewsJson == null) {
				return 0;
			} else {
				try {
					int count = nbaNewsJson.getInt("resultsCount");
					// Example: a resultsCount of 73 gives 50 rows and 12 gives 12; a missing key
					// gives 0.
					return count > 50 ? 50 : count;
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				}
			}
		}

		/**
		 * The position is used as the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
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
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// A ViewHolder keeps references to children views to avoid
				// unneccessary calls
				// to findViewById() on each row.
				ViewHolder holder;

				// When convertView is not null, we can reuse it directly, there
				// is no need
				// to re-inflate it. We only inflate a new View when the
				// convertView supplied
				// by ListView is null.
				if (convertView == null) {
					// Inflated with no parent, so the layout params of the row's root are not
					// applied.
					convertView = mInflater.inflate(R.layout.news_item, null);

					// Creates a ViewHolder and store references to the
					// children views
					// we want to bind data to.
					holder = new ViewHolder();
					holder.tvTime = (TextView) convertView
							.findViewById(R.id.time);
					holder.tvTitle = (TextView) convertView
							.findViewById(R.id.title);
					holder.tvNews = (TextView) convertView
							.findViewById(R.id.news);
					holder.videoImage = (ImageView) convertView
							.findViewById(R.id.videoImage);
					holder.videoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextViews
					// and the ImageView.
					holder = (ViewHolder) convertView.getTag();
				}

				// Every reused row is fully rebound below, including the movement method and image
				// visibility, because a recycled view keeps the previous row's state.
				JSONArray jsonArray = nbaNewsJson.getJSONArray("headlines");
				JSONObject newsJson = jsonArray.optJSONObject(position);
				// espnDate is shared by all rows, so its zone is set before each parse; the
				// pattern expects a literal trailing Z.
				espnDate.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date date = espnDate.parse(newsJson.getString("published"));
				holder.tvTime.setText(fmtYear.format(date));
				String title = newsJson.optString("title");
				// optString returns an empty string when "title" is absent, so missing and empty
				// titles both fall back to "headline".
				if ("".equals(title)) {
					title = newsJson.optString("headline");
				}
				holder.tvTitle.setText(title);
				// Turns the numeric entity into a bare & before HTML parsing, so an entity escaped
				// behind it, such as &#x26;quot;, is decoded by fromHtml.
				holder.tvNews.setText(Html.fromHtml(newsJson
						.optString("description").replaceAll("&#x26;", "&")));

				// Links in the description are clickable only when it contains an anchor.
				// Otherwise the movement method is cleared, so a recycled row does not keep it.
				if (newsJson.optString("description").contains("</a>")) {

					holder.tvNews.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					holder.tvNews.setMovementMethod(null);
				}

				// Only the first row shows a picture, and only when "images" is non-empty;
				// onItemLongClick applies the same test to offer the wallpaper items.
				if (position == 0 && newsJson.has("images")
						&& newsJson.getJSONArray("images").length() > 0) {
					JSONObject image = newsJson.getJSONArray("images")
							.getJSONObject(0);
					// Fetched on a scheduler thread, not while the list draws.
					ImageUtils.loadImage(holder.videoImage, image.getString("url"));
					holder.videoImage.setVisibility(ImageView.VISIBLE);
				} else {
					holder.videoImage.setVisibility(ImageView.GONE);
				}

			} catch (Exception e) {
				// An error part way through leaves the rest of the row as it was before the
				// failing step.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Child views of one row, stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView tvTitle;
		TextView tvNews;
		TextView tvTime;
		public ImageView videoImage;
	}

	/**
	 * Parses the feed's "published" timestamps; Locale.ENGLISH makes parsing independent of the
	 * device locale.
	 */
	SimpleDateFormat espnDate = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {
			JSONArray jsonArray = nbaNewsJson.getJSONArray("headlines");
			final JSONObject newsJson = jsonArray.optJSONObject(position);
			final String[] itemsAux;

			// The dialog item indexes match the switch cases below: 0 shares, 1 sets the wallpaper
			// and 2 sets the app wallpaper. Only item 0 exists when the row has no picture.
			if (position == 0
					&& newsJson.has("images")
					&& newsJson.getJSONArray("images").length() > 0) {
				itemsAux = new String[] {
						getString(R.string.menu_share),
						getString(R.string.menu_wallpaper),
						getString(R.string.menu_wallpaper_app) };
			} else {
				itemsAux = new String[] { getString(R.string.menu_share), };
			}

			// The dialog is built on the grandparent activity rather than on this nested one.
			new AlertDialog.Builder(getParent().getParent())
					.setTitle(R.string.menu_video_press)
					.setItems(itemsAux,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										switch (which) {
										case 0:
											GAStats.getTracker(NbaNewsActivity.this).trackEvent(
													"Menu_NBA", "Share", "game",
													0);
											share(newsJson);
											break;
										case 1:
											GAStats.getTracker(NbaNewsActivity.this)
													.trackEvent("Menu_NBA",
															"Wallpaper",
															"foto news", 0);
											wallpaper(newsJson);
											break;
										case 2:
											GAStats.getTracker(NbaNewsActivity.this)
													.trackEvent("Menu_NBA",
															"Wallpaper App",
															"foto news", 0);
											wallpaperApp(newsJson);
											break;
										}
										dialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Consumes the long press, so onListItemClick does not also fire.
		return true;
	}

	/**
	 * Builds one ACTION_SEND intent with a subject, a text and, when possible, the first picture
	 * attached. The text is the title, the description and the mobile link, separated by blank
	 * lines.
	 */
	private void share(JSONObject newsJson) {
		try {
			String title = newsJson.optString("title");
			if ("".equals(title)) {
				title = newsJson.optString("headline");
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"ACB JV: " + Html.fromHtml(title) + "\n\n");
			String text = Html.fromHtml(title)
					+ "\n\n"
					+ Html.fromHtml(
							newsJson.getString("description").replaceAll(
									"&#x26;", "&")) + "\n\n"
					+ newsJson.getJSONObject("links").getJSONObject("mobile")
							.getString("href");

			if (newsJson.has("images")
					&& newsJson.getJSONArray("images").length() > 0) {
				try {
					JSONObject image = newsJson.getJSONArray("images")
							.getJSONObject(0);
					// The file is named "share_" plus the item id. If the download or the save
					// fails, the intent stays text/plain with no stream.
					Bitmap bitmap = ImageUtils.fetchBitmap(image.getString("url"));
					String imageUri = ImageUtils.saveBitmap(this,
							"share_" + newsJson.getString("id"), bitmap);
					sharingIntent.setType("image/jpeg");
					sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(new File(imageUri)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, "ACB JV: "
					+ Html.fromHtml(title));
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.share_title_dialog)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The picture is fetched and set on a scheduler thread. */
	private void wallpaper(final JSONObject newsJson) {
		// Failures are only logged, and the user sees no message.
		Scheduler.getScheduler().submit(new Runnable() {
			public void run() {
				try {
					JSONObject image = newsJson.getJSONArray("images").getJSONObject(0);
					setWallpaper(ImageUtils.fetchBitmap(image.getString("url")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The picture is fetched and saved on a scheduler thread; the notice shows on the UI thread.
	 */
	private void wallpaperApp(final JSONObject newsJson) {
		Scheduler.getScheduler().submit(new Runnable() {
			public void run() {
				try {
					JSONObject image = newsJson.getJSONArray("images").getJSONObject(0);
					Bitmap bitmap = ImageUtils.fetchBitmap(image.getString("url"));
					String imageUri = ImageUtils.saveBitmapAndWallApp(NbaNewsActivity.this,
							newsJson.getString("id"), bitmap);
					// A null path from saveBitmapAndWallApp shows no notice.
					if (imageUri != null) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(NbaNewsActivity.this, R.string.restart_changes,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the activity three levels up; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return getParent().getParent().getParent()
					.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
