/*
 * Shows the videos of one of three YouTube playlists as a scrolling list, fetching pages of up to
 * 50 items from the YouTube Data API and appending each page as the user nears the end.
 * updateVideos schedules getVideos on a background scheduler; getVideos fills videosArray and a
 * status code in errorsupdating, then mUpdateResults runs on the UI thread through mHandler to
 * replace or extend youtubeVideosArray and refresh the adapter. The adapter reads
 * youtubeVideosArray directly and loads thumbnails through one YouTubeThumbnailLoader per row
 * view, released in onDestroy. A button cycles the playlist and replaces the list; a tap opens the
 * standalone player and a long press opens a menu of share and YouTube app actions.
 */
package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the videos of a YouTube playlist, loading the thumbnails asynchronously with
 * YouTubeThumbnailLoader via a custom adapter class.
 */
public class YoutubeActivity extends ListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener{

	/**
	 * Used for the standalone player and thumbnail views; the web key below only goes into the
	 * request URL.
	 */
	private static final String YOUTUBE_DEVELOPER_KEY_ANDROID = "YOUR_ANDROID_API_KEY";
	private static final String YOUTUBE_DEVELOPER_KEY_WEB = "YOUR_WEB_API_KEY";

	/**
	 * Playlists of the NBA, ACB and EuroLeague channels
	 */
	private static final String NBA_PLAYLIST_ID = "UUWJ2lWNubArHWmf3FIHbfcQ";
	private static final String ACB_PLAYLIST_ID = "UUjZh7FzztNo3up7mD75DAiQ";
	private static final String EUROLEAGUE_PLAYLIST_ID = "UUGr3nR_XH9r6E5b09ZJAT9w";

	/**
	 * playlistId is appended to the end of this URL, and getVideos may add a pageToken parameter
	 * after it.
	 */
	private static final String YOUTUBE_VIDEOS_URL = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&key=" + YOUTUBE_DEVELOPER_KEY_WEB + "&playlistId=";
	
	/**
	 * Only ever holds one of the three constants above, and the code compares it to them with ==,
	 * so it must keep holding those same constant instances.
	 */
	private String playlistId = NBA_PLAYLIST_ID;

	private static final int REQ_START_STANDALONE_PLAYER = 1;
	private static final int REQ_RESOLVE_SERVICE_MISSING = 2;

	EfficientAdapter efficientAdapter;
	
	/**
	 * True from updateVideos until mUpdateResults finishes; while true the playlist button ignores
	 * presses.
	 */
	private boolean loadingVideos = false;
	/**
	 * Set by a playlist switch so the next result replaces the list instead of being appended.
	 */
	private boolean btnPressed = false;

	/**
	 * Everything shown, in order; adapter and click positions index straight into it.
	 */
	JSONArray youtubeVideosArray = new JSONArray();
	/**
	 * The latest fetched page, written on the scheduler thread by getVideos and read on the UI
	 * thread by mUpdateResults.
	 */
	JSONArray videosArray = null;
	/** The token of the page asked for last, null for the first page. */
	private String pageToken = null;
	/**
	 * Created with the activity on the UI thread, so posted runnables run there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Result of the last getVideos: 0 parsed, -1 request threw, -2 no page returned, above 0 parse
	 * failed.
	 */
	private int errorsupdating = 0;

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// -1 means the request threw; the same page is retried after 5 seconds.
			if(errorsupdating == -1){
				Toast.makeText(YoutubeActivity.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
				
				updateVideos(5, pageToken);
			}else if(errorsupdating != -2){
				// A parse failure keeps the current list unchanged.
				if(errorsupdating > 0){
					Toast.makeText(YoutubeActivity.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
				}else{
					if(btnPressed){
						youtubeVideosArray = videosArray;
						btnPressed = false;
					}else{
						// Appends the page's objects one by one so earlier pages stay in place.
						try {
							for (int i = 0; i < videosArray.length(); i++) {
								youtubeVideosArray.put(videosArray.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					efficientAdapter.notifyDataSetChanged();
				}
			}
			// In every branch the progress indicators are hidden and loadingVideos is cleared; the
			// indeterminate indicator belongs to the grandparent activity's window.
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			
			MainTabs.tb.hideProgressBar();
			loadingVideos = false;
		}
	};

	/**
	 * Posted from the scheduler thread at the start of each fetch.
	 */
	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_layout);

		// Rows are inflated with the grandparent activity as context.
		efficientAdapter = new EfficientAdapter(getParent().getParent());
		setListAdapter(efficientAdapter);

		getListView().setOnItemLongClickListener(this);
		getListView().setOnScrollListener(this);
		
		// The label names the playlist that the next press switches to, following the same cycle
		// as the branches below.
		final Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
		twitterBtn.setText("EuroLeague");
		View.OnTouchListener nextListener = new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Acts only on finger release and only when no fetch is pending; returning true
		        // consumes the touch.
		        if (event.getAction() == MotionEvent.ACTION_UP){
		        	if(!loadingVideos){
		        		btnPressed = true;
		        		if(playlistId == NBA_PLAYLIST_ID){
		        			playlistId = EUROLEAGUE_PLAYLIST_ID;
		        			twitterBtn.setText("ACB");
		        		}else if(playlistId == EUROLEAGUE_PLAYLIST_ID){
		        			playlistId = ACB_PLAYLIST_ID;
		        			twitterBtn.setText("NBA");
		        		}else if(playlistId == ACB_PLAYLIST_ID){
		        			playlistId = NBA_PLAYLIST_ID;
		        			twitterBtn.setText("EuroLeague");
		        		}

		        		// The scroller counts rows from zero again, since the new list starts
		        		// empty of its own pages.
		        		previousTotal = 0;
		        		updateVideos(0, null);

		        		return true;
		        	}
		        }
		        return false;
		    }
		};
		twitterBtn.setOnTouchListener(nextListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAStats.getTracker(this).trackPageView("/Youtube");
		// Fetches only when empty, so returning to this screen keeps pages already loaded.
		if(youtubeVideosArray.length() == 0)
			updateVideos(0, null);
		
		MainTabs.tb.recreateToolbarMenu(this);
	}
	
	/**
	 * Sets the flags on the caller's thread, then after delay seconds runs the blocking fetch off
	 * the UI thread; both posts go to the same handler, so the progress start runs before the
	 * results.
	 */
	private void updateVideos(long delay, final String nextPageToken) {
		loadingVideos = true;
		// Kept so a failed request (-1) can retry the same page.
		pageToken = nextPageToken;
		try {
			Scheduler.getScheduler().schedule(new Runnable() {
				public void run() {
					mHandler.post(progressTitleBarStart);
					
					//We create a new object in order to avoid conflictive data, so we don't use youtubeVideosArray
					getVideos(nextPageToken);
					
					mHandler.post(mUpdateResults);
				}

			}, delay, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each loader holds a connection to the YouTube service.
		for (YouTubeThumbnailLoader loader : efficientAdapter.thumbnailViewToLoaderMap.values())
			loader.release();
	}

	/**
	 * Blocking; must run off the UI thread. Leaves its outcome in errorsupdating and, on success,
	 * the page in videosArray.
	 */
	private void getVideos(String nextPageToken){
		errorsupdating = 0;
		String page = "";
		try {
			HttpHelper httpHelper = new HttpHelper();
			String url = YOUTUBE_VIDEOS_URL + playlistId;
			// Without a token the first page of the playlist is requested.
			if(nextPageToken != null) url += "&pageToken=" + nextPageToken;
			
			page = httpHelper.performGet(url);
			// No page: nothing new to show, and the list is left as it is.
			if(page == null){
				errorsupdating = -2;
				return;
			}
		} catch (Exception e) {
			// Any thrown exception during the request is reported as -1.
			errorsupdating = -1;
			return;
		}

		try {
			// A body that is not JSON or lacks "items" throws, which turns the status into 1.
			JSONObject res = new JSONObject(page);
			videosArray = res.getJSONArray("items");	

			// Copies the response's token into every item, so the scroller can read it from the
			// last row; for a page with token X, each of its up to 50 items gets nextPageToken X,
			// and items of the last page get none.
			for (int i = 0; i < videosArray.length(); i++) {
				JSONObject video = videosArray.getJSONObject(i);
				if(res.has("nextPageToken")) video.put("nextPageToken", res.get("nextPageToken"));
			}
		} catch (Exception e) {
			errorsupdating++;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		try {
			// The list position is also the index into youtubeVideosArray.
			JSONObject video = youtubeVideosArray.getJSONObject(position);

			// Playback then starts at the item's snippet position within the playlist, at time 0,
			// with autoplay and lightbox on.
			GAStats.getTracker(YoutubeActivity.this).trackEvent("Youtube", "Noticia Detalle Web", playlistId, 0);
			// Launch the YouTube Standalone Player
			Intent intent = YouTubeStandalonePlayer.createPlaylistIntent(YoutubeActivity.this, YOUTUBE_DEVELOPER_KEY_ANDROID, playlistId, youtubeVideosArray.getJSONObject(position).getJSONObject("snippet").getInt("position"), 0, true, true);
			
			Toast.makeText(YoutubeActivity.this, Html.fromHtml(video.getJSONObject("snippet").getString("title")), Toast.LENGTH_LONG).show();
			// With no player intent, only the title toast appears.
			if (intent != null) {
				if (canResolveIntent(intent)) {
					startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
				} else {
					// Could not resolve the intent - must need to install or update the YouTube API service.
					YouTubeInitializationResult.SERVICE_MISSING
					.getErrorDialog(YoutubeActivity.this, REQ_RESOLVE_SERVICE_MISSING).show();
					
					// Falls back to opening the video's watch page with any app that handles the
					// URL, shown together with the service dialog.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"))));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when at least one installed activity handles the intent.
	 */
	private boolean canResolveIntent(Intent intent) {
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
		return resolveInfo != null && !resolveInfo.isEmpty();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to the standalone player returning without success; the reason comes from
		// the result data.
		if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != RESULT_OK) {
			YouTubeInitializationResult errorReason =
					YouTubeStandalonePlayer.getReturnedInitializationResult(data);
			if (errorReason.isUserRecoverableError()) {
				errorReason.getErrorDialog(this, 0).show();
			} else {
				String errorMessage =
						String.format(getString(R.string.error_player), errorReason.toString());
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Row count follows youtubeVideosArray; each row reuses its thumbnail view and loader when
	 * recycled.
	 */
	private class EfficientAdapter extends BaseAdapter {

		/**
		 * One loader per thumbnail view, added when that view's initialization succeeds; recycling
		 * keeps it to the number of inflated rows.
		 */
		private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
		private final LayoutInflater inflater;
		private final ThumbnailListener thumbnailListener;

		public EfficientAdapter(Context context) {
			thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
			inflater = LayoutInflater.from(context);
			thumbnailListener = new ThumbnailListener();
		}

		@Override
		public int getCount() {
			int res = 0;
			try {
				res = youtubeVideosArray.length();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {		
			try {
				// The JSON lookups come first, so an item without snippet or title is logged and
				// the view is returned as passed in.
				JSONObject videoSnippet = youtubeVideosArray.getJSONObject(position).getJSONObject("snippet");				
				String title = videoSnippet.getString("title");

				// Initialization is asynchronous; the tag carries the playlist position that
				// onInitializationSuccess reads once the loader is ready.
				if (view == null) {
					view = inflater.inflate(R.layout.youtube_video_item, parent, false);
					YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
					thumbnailView.setTag(videoSnippet.getInt("position"));
					thumbnailView.initialize(YOUTUBE_DEVELOPER_KEY_ANDROID, thumbnailListener);
				} else {
					YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.thumbnail);
					YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(thumbnailView);
					// A recycled view whose loader is not ready yet gets the new row's position in
					// its tag, so initialization loads this row rather than the row the view was
					// made for.
					if (loader == null) {
						thumbnailView.setTag(videoSnippet.getInt("position"));
					} else {
						// Shows the placeholder while the existing loader fetches the new row's
						// thumbnail.
						thumbnailView.setImageResource(R.drawable.loading_thumbnail);
						loader.setPlaylist(playlistId, videoSnippet.getInt("position"));
					}
				}
				
				TextView label = (TextView) view.findViewById(R.id.text);
				label.setText(Html.fromHtml(title));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
		}

		/**
		 * One listener is shared by all thumbnail views in the list.
		 */
		private final class ThumbnailListener implements
		YouTubeThumbnailView.OnInitializedListener,
		YouTubeThumbnailLoader.OnThumbnailLoadedListener {

			@Override
			public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
				// Registers the loader for reuse and release, then loads the thumbnail at the
				// tagged playlist position.
				loader.setOnThumbnailLoadedListener(this);
				thumbnailViewToLoaderMap.put(view, loader);
				view.setImageResource(R.drawable.loading_thumbnail);
				int videoPos = (Integer)view.getTag();
				loader.setPlaylist(playlistId, videoPos);
			}

			@Override
			public void onInitializationFailure(YouTubeThumbnailView view,
					YouTubeInitializationResult loader) {
				// Initialization failed, so the row keeps a no-thumbnail image and gets no loader.
				view.setImageResource(R.drawable.no_thumbnail);
			}

			@Override
			public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
			}

			@Override
			public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
				// A failed thumbnail fetch shows the same image as a failed initialization.
				view.setImageResource(R.drawable.no_thumbnail);                
			}
		}
	}

	/************************
	 * Add longitem menu
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The item order of the dialog matches the which values 0 to 5 handled below.
		try {
			final JSONObject videoSnippet = youtubeVideosArray.getJSONObject(position).getJSONObject("snippet");
			new AlertDialog.Builder(getParent().getParent())
			.setTitle(R.string.menu_video_press)
			.setItems(new String[] {getString(R.string.menu_share), getString(R.string.menu_play_video), getString(R.string.menu_open_playlist), getString(R.string.menu_play_playlist), getString(R.string.menu_open_user), getString(R.string.menu_open_search_results) }, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The channel name follows the current playlist, with the last playlist as the
					// default; cases 4 and 5 use it.
					String USER_ID = "ACBCOM";
					if(playlistId == NBA_PLAYLIST_ID) USER_ID = "NBA";
					else if(playlistId == EUROLEAGUE_PLAYLIST_ID) USER_ID = "EuroLeague";
					
					switch(which){
					case 0:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Share", "Youtube video", 0);
							
							share(videoSnippet);
							
							dialog.dismiss();
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Youtube", "Play video", 0);
							// Opens the video in fullscreen and does not finish when the video
							// ends.
							Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(YoutubeActivity.this, videoSnippet.getJSONObject("resourceId").getString("videoId"), true, false);
							
							YoutubeActivity.this.startActivity(intent);
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Youtube", "open playlist", 0);
							Intent intent = YouTubeIntents.createOpenPlaylistIntent(YoutubeActivity.this, playlistId);

							YoutubeActivity.this.startActivity(intent);
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 3:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Youtube", "play playlist", 0);
							Intent intent = YouTubeIntents.createPlayPlaylistIntent(YoutubeActivity.this, playlistId);

							YoutubeActivity.this.startActivity(intent);
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 4:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Youtube", "open user", 0);
							Intent intent = YouTubeIntents.createUserIntent(YoutubeActivity.this, USER_ID);

							YoutubeActivity.this.startActivity(intent);
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 5:
						try {
							GAStats.getTracker(YoutubeActivity.this).trackEvent("Menu", "Youtube", "open search", 0);
							// The channel name is used as the search query.
							Intent intent = YouTubeIntents.createSearchIntent(YoutubeActivity.this, USER_ID);

							YoutubeActivity.this.startActivity(intent);
						}catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}

			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();

		}catch (Exception e) {
			e.printStackTrace();
		}

		// Always true, so the long press is consumed and no normal click follows.
		return true;
	}

	/**
	 * The thumbnail is downloaded and saved on the calling thread before the chooser opens.
	 */
	private void share(JSONObject videoSnippet){
		try {
			String title = videoSnippet.getString("title");
			String thumbUrl = videoSnippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
			String urlVideo = "http://youtu.be/" + videoSnippet.getJSONObject("resourceId").getString("videoId");

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The title is stored as HTML in the snippet, so Html.fromHtml turns it into display
			// text here and below.
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ACB JV: " + Html.fromHtml(title) + "\n\n");

			String text = Html.fromHtml(title) + "\n\n" + urlVideo;
			try {
				Bitmap bitmap = ImageUtils.fetchBitmap(thumbUrl);

				String imageUri = ImageUtils.saveBitmap(this, "share_youtube_" + System.currentTimeMillis() + ".jpg", bitmap); 
				// When the image is saved, the type changes to image/jpeg with the file as a
				// stream; if anything fails, the share stays text/plain.
				sharingIntent.setType("image/jpeg");
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
			}catch (Exception e) {
				e.printStackTrace();
			}

			// The text extras are added whether or not the image was attached.
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE , "ACB JV: " + Html.fromHtml(title));

			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************************
	 * Infinitescroller
	 **************************************************/

	private int visibleThreshold = 10;
	/**
	 * Row count when the last page arrived; loading stays true until the count grows past it.
	 */
	private int previousTotal = 0;
	private boolean loading = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		try {
			// A larger row count means the pending page arrived, which allows another trigger.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Triggers when the rows past the visible ones fit within the threshold: with 50 rows,
			// 8 visible and the first visible at 32, 50-8=42 is at most 32+10=42, so the next page
			// is requested.
			if (!loading && totalItemCount > 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Near the end of the list: load the next page
				JSONObject video = youtubeVideosArray.getJSONObject(totalItemCount - 1);

				// The last page has no nextPageToken: there is nothing more to load (a null token
				// would fetch the first page again).
				if (!video.optString("nextPageToken").equals(""))
					updateVideos(0, video.optString("nextPageToken"));
				// Set even when there is no token, so no trigger repeats until the row count
				// grows.
				loading = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scroll state is not used; onScroll alone drives loading.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is passed to the grandparent activity instead of closing this one.
			return getParent().getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

}
