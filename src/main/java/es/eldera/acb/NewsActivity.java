package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.rss.news.NewsFeed;
import es.eldera.acb.rss.news.NewsItem;
import es.eldera.acb.rss.news.NewsParser;
import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.Scheduler;
import es.eldera.acb.utils.TabGroupActivity;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Each refresh runs getNews on a scheduler thread and then posts mUpdateResults to mHandler, so
 * all view changes happen on the UI thread. errorsupdating carries the outcome between the two.
 */
public class NewsActivity extends ListActivity implements OnItemLongClickListener {
	private static final String ACB_NEWS_URL = "http://www.acb.com/";
	public static final int UPDATE_ID = Menu.FIRST;
	
	EfficientAdapter efficientAdapter;

	/**
	 * Keyed by list position; the adapter reads row N as acbNews.get(N), so keys must stay
	 * 0..size-1.
	 */
	Hashtable<Integer, NewsItem> acbNews = new Hashtable<Integer, NewsItem>();
	
	ScheduledFuture<?> dataHandlerNews = null;
	ScheduledFuture<?> retryNews = null;
    String lastModified = null;
    String eTag = null;
	
	final Handler mHandler = new Handler();
	/**
	 * Outcome of the last fetch: 0 ok, -1 download failed, -2 not modified, above 0 parse failed.
	 */
	private int errorsupdating = 0;

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// A failed download shows a toast and, while the screen is shown, schedules one extra
			// attempt 5 seconds later, on top of the periodic one.
			if(errorsupdating==-1) {
				Toast.makeText(NewsActivity.this, R.string.pagenotavailable,Toast.LENGTH_LONG).show();
				if(!dataHandlerNews.isDone())
					updateNews(5);
			} else if(errorsupdating==-2) {
				// not modified: nothing to refresh
			} else if(errorsupdating>0) {
				Toast.makeText(NewsActivity.this, R.string.invalidformat,Toast.LENGTH_LONG).show();
			} else {
				efficientAdapter.notifyDataSetChanged();
			}
			// The progress indicator lives on the activity three levels up, because this one is
			// nested inside tab groups. It is cleared after every outcome.
			getParent().getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();
		}
	};

	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);

		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);
		
		getListView().setOnItemLongClickListener(this);
		
		Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
		// Only ACTION_UP opens Twitter and consumes the event. Other touch actions return false so
		// the button still reacts normally.
		View.OnTouchListener nextListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent twitter = new Intent(getParent(),TwitterActivity.class);
					((TabGroupActivity)getParent()).startChildActivity("TwitterActivity",twitter);
					result = true;
				}
				return result;
			}
		};
		twitterBtn.setOnTouchListener(nextListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//tracker
		GAStats.getTracker(this).trackPageView("/News");
					
		// The first fetch runs at once, then every 300 seconds after the previous run ends.
		// onPause cancels it, so each onResume starts a fresh schedule.
		dataHandlerNews = Scheduler.getScheduler().scheduleWithFixedDelay(new Runnable() { 
		    public void run() { 
		    	mHandler.post(progressTitleBarStart);
		    	getNews();
				mHandler.post(mUpdateResults);
		    } 
		}, 0, 300, TimeUnit.SECONDS);  //re-schedule 
		
		MainTabs.tb.recreateToolbarMenu(this);
	}

	/**
	 * A one-shot fetch with the same steps as the periodic task. It is used for the retry after an
	 * error and for the manual refresh. It replaces a pending one, and onPause cancels it.
	 */
	private void updateNews(long delay) {
		try {			
			if(retryNews!=null)
				retryNews.cancel(false);
			retryNews = Scheduler.getScheduler().schedule(new Runnable() { 
			    public void run() { 
			    	mHandler.post(progressTitleBarStart);
			    	getNews();
					mHandler.post(mUpdateResults);
			    } 
			}, delay, TimeUnit.SECONDS);  //re-schedule 
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();
		if(dataHandlerNews!=null && !dataHandlerNews.isDone()) {
			 // Passing false lets a fetch already in progress finish and post its result.
			 dataHandlerNews.cancel(false);
		}
		if(retryNews!=null)
			retryNews.cancel(false);
	}

	private static final Pattern linePatternNews = Pattern.compile("<li id=\"popup_link.+?href=\"(.+?)\">(.+?)</a>.+?<div.+?>(.+?)</div>",Pattern.DOTALL);
	private void getNews() {
		// Reset first so a previous run's error code does not carry over.
		errorsupdating = 0;
		String page = null;
		try {
	    	HttpHelper httpHelper = new HttpHelper();
			// Sends the validators saved from the previous response, so an unchanged feed can come
			// back as not modified.
			page = httpHelper.performGet("http://ws.acb.com/rss", lastModified, eTag, "UTF-8");
	    	if(httpHelper.isNotModified()) {
				errorsupdating = -2;
			}
			lastModified = httpHelper.getLastModified();
			eTag = httpHelper.geteTag();
			// If no page came back, the code stays 0 or -2 and nothing is parsed.
			if(page == null) return;
		} catch (Exception ext) {
			errorsupdating = -1;
			return;
		}
		
		try {
			NewsParser parser = new NewsParser();
			
			NewsFeed news = parser.parse(new ByteArrayInputStream(page.getBytes())); 
	    	news.getItems();
	    	final Hashtable<Integer, NewsItem> fetched = new Hashtable<Integer, NewsItem>();
	    	for(int pos = 0; news.getItems().size() > pos; pos++) {
	    		NewsItem ne = news.getItems().get(pos);
	    		fetched.put(pos,ne);
	    	}
	    	// The new feed replaces the list on the UI thread, before mUpdateResults tells the
	    	// adapter.
	    	mHandler.post(new Runnable() {
	    		public void run() {
	    			acbNews = fetched;
	    		}
	    	});
		} catch (Exception e) {
			// Any parse failure sets the code above 0, so the UI shows the invalid-format toast
			// instead of refreshing.
			errorsupdating++;
		}
	}
	
	static class ViewHolder {
		TextView tvTime;
		TextView tvNews;
		TextView tvTitle;
	}
	
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of news
		 * items loaded.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return acbNews.size();
		}
		
		/**
		 * Since the data is indexed by position, just returning the index is
		 * sufficent to get at the data.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Rows are looked up by position in acbNews, so the position itself serves as the
			// item.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls
			// to findViewById() on each row.
			ViewHolder holder;

			try {
				// When convertView is not null, we can reuse it directly, there is no need
				// to reinflate it. We only inflate a new View when the convertView supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.news_item, null);
	
					// Creates a ViewHolder and store references to the three children views
					// we want to bind data to.
					holder = new ViewHolder();
					holder.tvTime = (TextView) convertView.findViewById(R.id.time);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
					holder.tvNews = (TextView) convertView.findViewById(R.id.news);
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextViews.
					holder = (ViewHolder) convertView.getTag();
				}
	
				// Bind the data efficiently with the holder.
				NewsItem plays = acbNews.get(position);
				// hour and minute taken from the end of the pubDate
				holder.tvTime.setText(plays.getPubDate().substring(plays.getPubDate().length()-14, (plays.getPubDate().length()-14)+5) + " ");
				holder.tvTitle.setText(plays.getTitle());
				holder.tvNews.setText(Html.fromHtml(plays.getDescription()));
				// Link handling is set only when the description holds an anchor. Rows without
				// links, including recycled views, have it cleared.
				if(plays.getDescription().contains("</a>")) {
					holder.tvNews.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					holder.tvNews.setMovementMethod(null);
				}
			} catch (Exception e) {
				// Any binding failure still returns the view, which may show a recycled row's old
				// text.
				e.printStackTrace();
			}

			return convertView;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		NewsItem plays = acbNews.get(position);
		//stats
    	GAStats.getTracker(this).trackEvent("Noticia", "Noticia Detalle Web", plays.getTitle(), 0); 
        
		// getLink() supplies the Uri to open in an external viewer.
		startActivity(new Intent(Intent.ACTION_VIEW, plays.getLink()));
		Toast.makeText(this, Html.fromHtml(plays.getTitle()), Toast.LENGTH_SHORT).show();
		//counter
		AdServerConfig.interstitialAdSumaUno(MainTabs.tb.getParent());
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case UPDATE_ID:
			//stats
	    	GAStats.getTracker(this).trackEvent("Menu", "Actualizar", "noticias", 0);
			
			// Forgets the saved Last-Modified and ETag before the immediate fetch, so this refresh
			// does not reuse them.
			eTag = null;
			lastModified = null;
			updateNews(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * Share gesture on long press on list view 
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			final NewsItem news = acbNews.get(position);
			new AlertDialog.Builder(getParent().getParent())
			.setTitle(R.string.menu_video_press)
			.setItems(new String[] {getString(R.string.menu_share)}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					//stats
					GAStats.getTracker(NewsActivity.this).trackEvent("Menu", "Share", "game", 0);
					share(news);
					dialog.dismiss();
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
		// Returning true keeps the long press from also firing onListItemClick.
		return true; //true, event already handled
	}
	
	private void share(NewsItem news) {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	     	sharingIntent.setType("text/plain");
	     		
	     	//subject
	     	sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"ACB JV: "+ Html.fromHtml(news.getTitle()) + "\n\n");
	     	//text
	     	String shareBody = "";
	     	shareBody = Html.fromHtml(news.getTitle()) + "\n\n";
	     	shareBody += Html.fromHtml(news.getDescription()) + "\n\n";
	     	shareBody += news.getLink();
	     	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	     	//title
	     	sharingIntent.putExtra(Intent.EXTRA_TITLE, "ACB JV: " + Html.fromHtml(news.getTitle()));
	     		
	     	startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		 } catch (Exception e) {
		 	e.printStackTrace();
		 } 	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to the activity three levels up, which owns the tab navigation.
			return getParent().getParent().getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
