/*
 * Shows an embedded timeline widget for one list in a WebView, picking the list from the launching
 * intent's action and, for game intents, from a team code in the game's link. The page is
 * widgetInfo, the list slug and widgetInfo2 joined and loaded against baseUrl; refresh and Back at
 * the start of history reload that same markup. On resume the activity registers with its host's
 * toolbar so the refresh item appears there. Lifecycle callbacks pause and resume the WebView's
 * timers and its onPause/onResume methods. HTTP and video links are handed to outside apps.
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
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.Game;

import java.lang.reflect.Method;
import java.util.Locale;

public class TwitterActivity extends Activity{
	  public WebView wv;
	  /**
	   * Opening half of the widget markup, ending inside the list-slug attribute's quote, so
	   * twitter_list must be appended directly before widgetInfo2 closes it. The lang value is
	   * fixed from the default locale when the activity is constructed.
	   */
	  private String widgetInfo = "<a class=\"twitter-timeline\" href=\"https://twitter.com/sample_user\" data-widget-id=\"YOUR_WIDGET_ID\" data-chrome='noheader nofooter transparent noscrollbar' data-link-color='#458BB8' data-border-color='#195D96' data-aria-polite='assertive' lang='"+ Locale.getDefault().getLanguage()+"' data-list-owner-screen-name='sample_user' data-list-slug='";
	  private String widgetInfo2 = "'>Loading ... Please Wait</a> <script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script>";
	  private String twitter_list = "ACB";
	  /**
	   * Id of the refresh item, matched in onOptionsItemSelected.
	   */
	  public static final int UPDATE_ID    = Menu.FIRST;
	  private static final String  baseUrl = "https://twitter.com";
	  private MenuItem refmenu;
	  
	  @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
          try {      
              setContentView(R.layout.twitter_layout);
	    		
	    		Button twitterBtn = (Button) findViewById(R.id.twitterBtn);
	    		// Finishes only on the touch release; returning false for other events leaves them
	    		// to the button's own handling.
	    		View.OnTouchListener nextListener = new View.OnTouchListener(){            
	    	         public boolean onTouch(View v,MotionEvent event) {
	    	        	 boolean ok = false;
	    		            if ( event.getAction()== MotionEvent.ACTION_UP ) {
	    		            	TwitterActivity.this.finish();
	    		            	ok=true;
	    		            }
	    		            return ok;
	    	          }
	    			};  
	    		twitterBtn.setOnTouchListener(nextListener);
          	  
	    		wv = (WebView) findViewById(R.id.WebView01);
	    		// Color 0 is fully transparent, so the layout background shows behind the widget.
	    		wv.setBackgroundColor(0);  
	    		// Restored history is kept, but the widget is still loaded afresh at the end of
	    		// onCreate.
	    		if (savedInstanceState!=null)
	    			wv.restoreState(savedInstanceState);
	    		wv.getSettings().setJavaScriptEnabled(true);
	    		wv.getSettings().setSupportZoom(true);
	    		wv.getSettings().setSupportMultipleWindows(false);
	    		wv.setPadding(0,0,0,0); 
	    		wv.setSoundEffectsEnabled(false);
	    		
	    		wv.setWebViewClient(new MyWebViewClient()); 
          	  
	    		// No action keeps the default list. The nba action switches list and button label.
	    		// Any other action is treated as a game screen: the button is hidden and the slug
	    		// comes from the game's link.
	    		if (getIntent().getAction()!=null) {
		    		  if ("es.eldera.acb.twitter.nba".equals(getIntent().getAction())) {
	    			  	twitter_list="NBA";
	    			  	twitterBtn.setText("NBA");
		    		  } else {
			    	        try {
		    		    	  	twitterBtn.setVisibility(Button.GONE);
		    			        Game game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");
		    			        if (game.fotoclick_link!=null) {
		    			      	  int indx =0;
		    			      	  // The list slug is the three-character team code taken from the link
		    			      	  if ("es.eldera.acb.twitter.local".equals(getIntent().getAction())) {
		    			      		// "cod_equipo=" is 11 characters, so the slug is the 3
		    			      		// characters right after it; "?cod_equipo=ABC&x" gives "ABC".
		    			      		// A link without the key, or any exception (no game, short
		    			      		// link), leaves the list at "ACB".
		    			      		indx = game.fotoclick_link.indexOf("cod_equipo=");
		    			      		if (indx != -1)
		    				    		twitter_list = game.fotoclick_link.substring(indx+11,indx+11+3);
		    					  } else {
		    					      // Any action other than the local one reads the second
		    					      // team's key, which is 12 characters long, so
		    					      // "?cod_equipo2=XYZ" gives "XYZ".
		    					      indx = game.fotoclick_link.indexOf("cod_equipo2=");
			    				      if (indx != -1)
			    				    	  twitter_list = game.fotoclick_link.substring(indx+12,indx+12+3);
		    					  }
		    			        }
			    	        } catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    		  	}
				    }
          	  
          	  wv.loadDataWithBaseURL(baseUrl,widgetInfo+twitter_list+widgetInfo2, "text/html", "UTF-8", null);  
          } catch (Exception e) {
				e.printStackTrace();
			}	       
	  }
	  
	  @Override
	    protected void onDestroy() {
		  super.onDestroy();
		  // After this, callHiddenWebViewMethod does nothing, as it checks for a null view.
		  wv = null;
	    }
	  
	  @Override
	    protected void onPause() {
		  try {
		  super.onPause();
		  // pauseTimers affects every WebView in the process, so onResume must call resumeTimers
		  // to undo it.
		  wv.pauseTimers();
		  callHiddenWebViewMethod("onPause");
		  // When finishing, the page is replaced by about:blank and the WebView is taken out of
		  // the view hierarchy.
		  if (isFinishing()) {
			  wv.loadUrl("about:blank");
			  setContentView(new FrameLayout(this));
		  }
		  } catch (Exception e) {
				e.printStackTrace();
		  }
	    }
	    @Override
	    protected void onResume() {
	    	try {
	        super.onResume();        
		    GAStats.getTracker(this).trackPageView("/Twitter");
	        wv.resumeTimers();
	        callHiddenWebViewMethod("onResume");

            // Which toolbar to register with depends on nesting. Inside TwitterTabs, the
            // grandparent decides between the two summary hosts; otherwise the main tabs host owns
            // it. Registering this activity makes that toolbar rebuild its menu from
            // onCreateOptionsMenu below.
            if (getParent() instanceof TwitterTabs) {
                if (((TwitterTabs) getParent()).getParent() instanceof FibaMobileSummaryTabs)
                    FibaMobileSummaryTabs.tb.recreateToolbarMenu(this);
                else
                    SummaryTabs.tb.recreateToolbarMenu(this);
            } else {
                MainTabs.tb.recreateToolbarMenu(this);
            }
	    	} catch (Exception e) {
	    		e.printStackTrace();
		  }
	    }

		// Invokes a no-argument WebView method by reflection
		private void callHiddenWebViewMethod(String name){
			if (wv != null) {
				try{
					// getMethod finds only public no-argument methods; if the method is missing or
					// the call throws, the trace is printed and nothing else happens.
					Method method = WebView.class.getMethod(name);
					method.invoke(wv);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
			boolean result =super.onCreateOptionsMenu(menu);
			try {
			    // The toolbar rebuilds this menu each time it is invalidated, so any earlier
			    // refresh item is removed first to avoid a duplicate.
			    menu.removeItem(UPDATE_ID);
			    refmenu = menu.add(0, UPDATE_ID, 1, R.string.menu_update);
			    refmenu.setIcon(R.drawable.ic_menu_refresh);
			    refmenu.setTitle(R.string.menu_update);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
	    }
	  @Override
      public boolean onOptionsItemSelected(MenuItem item) {

	  try {
	      switch (item.getItemId()) {
	      case (UPDATE_ID): { 
  		    	GAStats.getTracker(this).trackEvent("Menu", "Twitter", "refresh",0);
		        // Clearing history around the reload keeps earlier pages out of Back navigation.
		        wv.clearHistory();
		        wv.loadDataWithBaseURL(baseUrl,widgetInfo+twitter_list+widgetInfo2, "text/html", "UTF-8", null);  
		        wv.clearHistory();
	    	    return true;
	      }
	      
	      }
	  } catch (Exception e) {
				
	  }
	return super.onOptionsItemSelected(item);
	  }
	  
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  
		  try {
		      if (event.getAction() == KeyEvent.ACTION_DOWN) {
		    	  // Back is always consumed: it steps back through the WebView history, or
		    	  // finishes the activity when there is none.
		    	  switch (keyCode) {
			          case KeyEvent.KEYCODE_BACK:
			              if (wv.canGoBack()) {
			            	  WebBackForwardList list = wv.copyBackForwardList();
				              // Checks the entry just before the current one; if it is the
				              // about:blank placeholder, the widget is reloaded instead of going
				              // back to a blank page.
				              String lastUrl = list.getItemAtIndex(list.getCurrentIndex()-1).getUrl().toString();
				              if (lastUrl!=null && !lastUrl.equals("about:blank")) {
				            	  wv.goBack();
				              } else {
				            	  wv.clearHistory();
				            	  wv.loadDataWithBaseURL(baseUrl,widgetInfo+twitter_list+widgetInfo2, "text/html", "UTF-8", null);  
				            	  wv.clearHistory();
				              }
			              } else finish();
		              return true;					       
		    	  }
		      }
		  } catch (Exception e) {
				e.printStackTrace();
		  }
		  return super.onKeyDown(keyCode, event);
	  }
	    
	    private class MyWebViewClient extends WebViewClient {
        	
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	try {
			         // Always returns true, so the WebView never navigates on its own. HTTP(S) and
			         // video URLs open through ACTION_VIEW in another app, and anything else is
			         // loaded explicitly with loadUrl.
			         if (url != null && (url.startsWith("http") ||url.endsWith("mp4") || 
			        		 			url.endsWith("avi")  || url.endsWith("mpg"))) {
			        	 Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			 	         startActivity(i);
			        } else 
			        	 wv.loadUrl(url);
	        	} catch (Exception e) {
					e.printStackTrace();
				}
	         return true;
	        }
	        public void onLoadResource(WebView view, String url)
	        {
	        		if (url != null && (url.endsWith("mp4") || url.endsWith("avi") ||
	        							url.endsWith("mpg"))) {
	        			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
	        			i.setDataAndType(Uri.parse(url), "video/*"); 
	        			startActivity(i);
	        		}
	        }
	        public void onPageFinished(WebView view, String url) {
	        	// The host activity's indeterminate title-bar spinner follows page loading:
	        	// onPageStarted shows it and this hides it.
	        	TwitterActivity.this.getParent().setProgressBarIndeterminateVisibility(false);
	        	if (wv!=null) wv.requestFocus();	            
	            super.onPageFinished(view, url);
	         }
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		TwitterActivity.this.getParent().setProgressBarIndeterminateVisibility(true);
	            super.onPageStarted(view, url, favicon);
	        }
	    }
	}
