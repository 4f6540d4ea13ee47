/*
 * Shows the page named by an intent extra in a WebView, and hands links and resources that end in
 * mp4, avi or mpg to an external player. The WebView's timers and lifecycle methods pause and
 * resume along with the activity. While a page loads, a progress indicator shows on the parent
 * activity's window and on the shared FibaMobileSummaryTabs.tb toolbar. Back steps through the
 * WebView history. If the previous entry is about:blank, it reloads the start page instead.
 */
package es.eldera.acb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import es.eldera.acb.utils.GAStats;

import java.lang.reflect.Method;

/**
 * Shows the page named by the "es.eldera.acb.game" intent extra in a WebView, and keeps Back and
 * refresh inside that page.
 */
public class JV3Activity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; the client callbacks check it for null before
	 * requesting focus.
	 */
	public WebView wv;	

	
	/**
	 * Read once in onCreate; the refresh item and the Back fallback both reload it.
	 */
	private String urlGame=null;

	private MenuItem refmenu;
	public static final int UPDATE_ID=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try{
			setContentView(R.layout.twitter_layout);
			
			Button twb=(Button)findViewById(R.id.twitterBtn);
			// The layout's button is hidden, leaving the WebView as the visible content.
			twb.setVisibility(View.GONE);	

            wv = (WebView) findViewById(R.id.WebView01);
            wv.setBackgroundColor(0);
            // Restored history comes first; the loadUrl below still loads the extra's URL
            // afterwards.
            if (savedInstanceState!=null)
            	wv.restoreState(savedInstanceState);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setSupportMultipleWindows(false);
            wv.setPadding(0, 0, 0, 0);
            wv.setSoundEffectsEnabled(false);
            wv.setWebViewClient(new MyWebViewClient());	
            urlGame=getIntent().getStringExtra("es.eldera.acb.game");
            wv.loadUrl(urlGame);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(wv!=null)
			wv.destroy();
		wv=null;
	}
    @Override
    protected void onPause() {
        try
		{
        	super.onPause();
        	// pauseTimers acts on every WebView in the process, so onResume must call resumeTimers
        	// to undo it.
        	wv.pauseTimers();
			callHiddenWebViewMethod("onPause");
			// When finishing, the page is blanked and the WebView is taken out of the content view
			// before onDestroy destroys it.
			if(isFinishing()){
				wv.loadUrl("about:blank");
				setContentView(new FrameLayout(this));
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			GAStats.getTracker(this).trackPageView("/JV3Stats");
			wv.resumeTimers();
	    	callHiddenWebViewMethod("onResume");
	    	// Passing this activity lets the tab toolbar rebuild its menu for the activity now in
	    	// front.
	    	FibaMobileSummaryTabs.tb.recreateToolbarMenu(this);
	    	
		}catch (Exception e)
		{
			e.printStackTrace();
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
		
		  try	
		  {
		    // Removing the item first means a second call does not add a second refresh entry.
		    menu.removeItem(UPDATE_ID);
		    
		    refmenu=menu.add(0, UPDATE_ID, 1, R.string.menu_update);
		    refmenu.setIcon(R.drawable.ic_menu_refresh);
			refmenu.setTitle(R.string.menu_update);
		    
		  }catch (Exception e)	{
			  e.printStackTrace();
		  }
			    	
		return res;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
		switch (item.getItemId()) {
			case UPDATE_ID:
				GAStats.getTracker(this).trackEvent("Menu","JV3Stats","refresh",0);
				// History is cleared on both sides of the reload of urlGame, so the refresh acts
				// as a fresh start.
				wv.clearHistory();
				wv.loadUrl(urlGame);
				wv.clearHistory();
				return true;
		}
		}catch (Exception e)
		{
			
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			if(event.getAction()==KeyEvent.ACTION_DOWN)
			{
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// canGoBack means the current index is at least 1, so index minus one is
						// valid; for example, index 2 reads entry 1.
						if(wv.canGoBack())
						{
							WebBackForwardList l=wv.copyBackForwardList();
							String url=l.getItemAtIndex(l.getCurrentIndex()-1).getUrl().toString();
							if(url!=null && !url.equals("about:blank"))
								wv.goBack();
							else
							{
								wv.clearHistory();
								wv.loadUrl(urlGame);
								wv.clearHistory();
							}
						}
						else
							finish();
						// Returning true consumes Back so the default handling does not also run.
						return true;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			try
			{
				// Video suffixes go to an ACTION_VIEW intent; all other URLs load in this WebView;
				// true is returned either way, since both are handled here.
				if(url!=null && (url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("mpg")))
				{
					Intent i= new Intent(Intent.ACTION_VIEW , Uri.parse(url));
					startActivity(i);
				}
				else
					wv.loadUrl(url);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return true;
		}

		
		public void onLoadResource(WebView view, String url)
		{
			if(url!=null && (url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("mpg"))){
				Intent i= new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), "video/*");
				startActivity(i);
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress indicator belongs to the parent activity's window, not to this one.
			getParent().setProgressBarIndeterminateVisibility(false);
			FibaMobileSummaryTabs.tb.hideProgressBar();
			// Focus goes back to the WebView so key events reach the loaded page.
			if(wv!=null)
				wv.requestFocus();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			getParent().setProgressBarIndeterminateVisibility(true);
			FibaMobileSummaryTabs.tb.showProgressBar();
			super.onPageStarted(view, url, favicon);
		}

	}
}
