/*
 * Shows a live game summary that is built locally instead of loaded from the web. While the
 * activity is resumed, a scheduler task fetches game markup through JVFeeder and sends a status
 * code to mHandlerJV on the main thread. On UPDATE_TICKER the handler joins the mobile_game.html
 * asset, the fetched markup and closing tags, saves the result as a file and loads it. gameData
 * carries the markup from the scheduler thread to the handler. The refresh menu item runs one
 * extra fetch at once. Back always finishes, and links in the page are never followed.
 */
package es.eldera.acb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class JVMobileActivity extends Activity implements IMessageCodes {


	public WebView wv;	

	/**
	 * Seconds between the end of one fetch and the start of the next, since the task uses
	 * scheduleWithFixedDelay.
	 */
	private int REFRESH_PERIOD_INTERVAL=15;
	
	/**
	 * Replaced in onCreate by the intent extra, which is null when the extra is absent.
	 */
	private String urlGame="http://jornadavirtual.acb.com";
	/**
	 * Last markup fetched; it is written on the scheduler thread before UPDATE_TICKER is sent,
	 * then read by the handler.
	 */
	private String gameData=null;

	/**
	 * Periodic fetch handle; null or done means no task is running.
	 */
	ScheduledFuture<?> taskJVMobile = null;
	
	
	public static final int UPDATE_ID=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try{
            // Window features must be requested before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			setContentView(R.layout.web_jvmobile_layout);
           
            wv = (WebView) findViewById(R.id.WebView01);
            wv.setBackgroundColor(0);
            if (savedInstanceState!=null)
            	wv.restoreState(savedInstanceState);
            wv.getSettings().setJavaScriptEnabled(true);
            // Uses reflection, so on a platform without these setters the lookup fails and the
            // error is only logged.
            restrictFileUrlAccess(wv.getSettings());
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.setPadding(0, 0, 0, 0);
            wv.getSettings().setSupportMultipleWindows(false);
            wv.setSoundEffectsEnabled(false);
            // A 1 percent scale, with overview mode and wide viewport, starts the page zoomed out
            // as far as allowed.
            wv.setInitialScale(1);
            wv.setWebViewClient(new MyWebViewClient());	
            // Nothing is loaded here; the first page comes from the fetch that onResume starts.
            urlGame=getIntent().getStringExtra("es.eldera.acb.game");
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		wv=null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		wv.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		wv.restoreState(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(event.getAction()==KeyEvent.ACTION_DOWN)
		{
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
						// Back never walks the history here; it always leaves the activity.
						finish();
						return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    @Override
    protected void onPause() {
    	super.onPause();
    	wv.pauseTimers();
		callHiddenWebViewMethod("onPause");
		if(isFinishing()){
			wv.loadUrl("about:blank");
			setContentView(new FrameLayout(this));
		}
		if(taskJVMobile!=null && !taskJVMobile.isDone())
		{
			// cancel(false) lets a fetch that is already running finish instead of interrupting
			// it.
			taskJVMobile.cancel(false);
			taskJVMobile=null;
		}
    }
	@Override
	protected void onResume()
	{
		super.onResume();
		GAStats.getTracker(this).trackPageView("/JVMobile");
		wv.resumeTimers();
    	callHiddenWebViewMethod("onResume");
		// Scheduling only when no task is live keeps repeated resumes from stacking tasks; an
		// initial delay of 0 fetches at once.
		if(taskJVMobile==null || taskJVMobile.isDone())
			taskJVMobile = Scheduler.getScheduler().scheduleWithFixedDelay(new Runnable() {
		      public void run(){
		    	  // run executes on the scheduler thread, so UI work is posted to the main-thread
		    	  // handler.
		    	  mHandlerJV.post(progressTitleBarStart);
		    	  // The status code becomes msg.what, which handleMessage switches on.
		    	  mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVActiveGamesScore()));
		      }
		    }, 0, REFRESH_PERIOD_INTERVAL, TimeUnit.SECONDS);
    	
    	FibaMobileSummaryTabs.tb.recreateToolbarMenu(this);
	}
	// Fetches the game page and returns the status code to send to the handler
	private int getJVActiveGamesScore()
	{
		String gamesRes;
		int result=DATA_INVALID_FORMAT;
		try{
			gamesRes=JVFeeder.getMobileGame(urlGame);

			if(gamesRes==null)
				result=PAGE_NOT_MODIFIED;
			else
			{
				gameData=gamesRes;
				result=UPDATE_TICKER;
			}
		}catch (JVException e) {
			result=e.getErrorCode();
		}catch(Exception e)
		{
			
		}
		return result;
	}
	
	// Keeps scripts in file:// pages from reading other files or other origins
	private void restrictFileUrlAccess(WebSettings settings){
		// Each setter is tried on its own, so a failure on the first does not skip the second.
		String[] names={"setAllowFileAccessFromFileURLs","setAllowUniversalAccessFromFileURLs"};
		for(String name : names)
		{
			try {
				Method method = WebSettings.class.getMethod(name, boolean.class);
				method.invoke(settings, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Calls the WebView lifecycle method of the given name through reflection
	private void callHiddenWebViewMethod(String name){
		if(wv!=null)
	        try {
	              Method method = WebView.class.getMethod(name);
	              method.invoke(wv);
	        } catch (Exception e) {
				e.printStackTrace();
	        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean res=super.onCreateOptionsMenu(menu);
		
		menu.add(0, UPDATE_ID, 1, R.string.menu_update);
		return res;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
		switch (item.getItemId()) {
			case UPDATE_ID:
				GAStats.getTracker(this).trackEvent("Menu","Update","refresh",0);
				// A one-shot fetch that runs at once, separate from the periodic task, and reports
				// through the same handler.
				Scheduler.getScheduler().schedule(new Runnable() {
				      public void run(){
				    	  mHandlerJV.post(progressTitleBarStart);
				    	  mHandlerJV.sendMessage(Message.obtain(mHandlerJV, getJVActiveGamesScore()));
				      }
				    }, 0, TimeUnit.SECONDS);
				return true;
		}
		}catch (Exception e)
		{
			
		}
		return super.onOptionsItemSelected(item);
	}
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning true without loading drops every navigation the page starts, so only this
			// class's loadUrl calls change the page.
			return true;
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarIndeterminateVisibility(false);
			FibaMobileSummaryTabs.tb.hideProgressBar();
			if(wv!=null)
				wv.requestFocus();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			FibaMobileSummaryTabs.tb.showProgressBar();
			super.onPageStarted(view, url, favicon);
		}

	}
	final Runnable progressTitleBarStart=new Runnable()
	{
		public void run()
		{
			setProgressBarIndeterminateVisibility(true);
			FibaMobileSummaryTabs.tb.showProgressBar();
		}
	};

	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper.
	 */
	final Handler mHandlerJV = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case UPDATE_TICKER:
				{
					try
					{
						// readLine drops line breaks, so the asset's lines are joined with no
						// newlines between them.
						StringBuilder buf=new StringBuilder();
						BufferedReader in=
				                 new BufferedReader(new InputStreamReader(getAssets().open("mobile_game.html")));

				        String str;
				        while ((str = in.readLine()) != null)
				        {
				        	buf.append(str);
				        }
				        in.close();
						// The asset supplies the start of the document, then the fetched markup
						// follows, then the body and html closing tags.
						String fileLoc=ImageUtils.saveFile(JVMobileActivity.this, "game.html", buf.toString()+gameData+"</body></html>");
						wv.loadUrl("file:///"+fileLoc);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				// Other codes, such as PAGE_NOT_MODIFIED, leave the current page as it is.
				case PAGE_DATA_NOT_AVAILABLE:
				case DATA_INVALID_FORMAT:
				{
					Toast.makeText(JVMobileActivity.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
					break;
				}
			}
			// Runs after every message, including codes with no case, so the indicator started by
			// progressTitleBarStart is always turned off.
			setProgressBarIndeterminateVisibility(false);
			FibaMobileSummaryTabs.tb.hideProgressBar();
		}
	};
}
