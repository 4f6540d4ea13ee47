/*
 * Hosts an in-app browser inside a tab group: a WebView with a progress bar, an editable address
 * field and an options menu for bookmarks, refresh or stop, and back. The start page comes from
 * the es.eldera.acb.url extra or the default bookmark. MyWebViewClient callbacks keep the address
 * field, progress bar and refresh flag in step with page loads, and that flag decides whether the
 * update item reloads or stops. Back keys and bookmark results pass through the parent activities.
 */
package es.eldera.acb.euroleague;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.eldera.acb.BookmarksActivity;
import es.eldera.acb.MainTabs;
import es.eldera.acb.R;
import es.eldera.acb.utils.BookmarksMgr;
import es.eldera.acb.utils.GAStats;

import java.lang.reflect.Method;

public class WebActivity extends Activity {
	
	private WebView wv;
	private ProgressBar progress;
	private EditText editText;
	/**
	 * False while a page is loading and true once it has finished; it starts false, so the menu
	 * shows stop until the first page ends.
	 */
	private boolean refresh = false;
	
	/**
	 * Request code for the bookmark list; the result reaches the parent tab group, which forwards
	 * it to onActivityResult here.
	 */
	static final int RESULT_BOOKMARKS = 1;
	public static final int BMK_ID = Menu.FIRST;
	
	public static final int ADD_BMK_ID = Menu.FIRST+1;
	public static final int UPDATE_ID = Menu.FIRST+2;
	public static final int BACK_ID = Menu.FIRST+3;
	
	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, so the page callbacks check them
	 * for null.
	 */
	private MenuItem refmenu;
	private MenuItem bckmenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try{
		    setContentView(R.layout.web_layout);
		    progress = (ProgressBar) findViewById(R.id.progressBar);
		    // Make sure the progress bar can go for 0 to 100.
		    progress.setMax(100);
		   
		    wv = (WebView) findViewById(R.id.WebView01);
		    
		    wv.setBackgroundColor(0);
		    
		    if (savedInstanceState != null) {
		    	wv.restoreState(savedInstanceState);
		    }
	
	        wv.getSettings().setJavaScriptEnabled(true);
	    	wv.getSettings().setSupportZoom(true);
	    	wv.getSettings().setBuiltInZoomControls(true);
	    	wv.getSettings().setLoadWithOverviewMode(true);
	    	wv.getSettings().setUseWideViewPort(true);
	    	wv.setPadding(0, 0, 0, 0);
		    wv.getSettings().setSupportMultipleWindows(false);
		    wv.setSoundEffectsEnabled(false);
		    wv.setInitialScale(1);
		    wv.setWebViewClient(new MyWebViewClient());
		    wv.setWebChromeClient(new MyWebChromeClient());
		    
		    editText = (EditText)findViewById(R.id.urlField);
		    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result = false;
					// Only the Go action is handled; any other action returns false, so the
					// default behaviour applies.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						try {
							//Ocultamos el teclado
							InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							
							//Obtenemos el texto del url
							String url = v.getText().toString();
							
							// Blank input is consumed without loading anything.
							if (url.trim().length() == 0) {
								//Cancelamos
								result = true;
							} else {
								//TODO: Comprobar que es una url válida
								if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
									url = "http://"+ url;
								}
								wv.loadUrl(url);
								result = true;	
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return result;
				}
		    	
		    });
		    
		    // An explicit url extra takes priority; otherwise the saved default bookmark is
		    // loaded.
		    String url = getIntent().getStringExtra("es.eldera.acb.url");
		    if (url  == null) {
		    	url = BookmarksMgr.loadDefaultBookmark(this);
		    }
		    wv.loadUrl(url);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		wv = null;
    }
	
	//Recibe el evento del botón atras para controlar el historial de navegación
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	   { 
	      try{ 
	    	  if (event.getAction() == KeyEvent.ACTION_DOWN){  
	    		  switch (keyCode) {
		 		  	case KeyEvent.KEYCODE_BACK:         		  
		 		  		// Back first steps through the WebView history; when none is left, the key
		 		  		// goes two levels up, to the parent of the tab group.
		 		  		if (wv.canGoBack()) {
		 		  			wv.goBack();
		 		  			return true; 
		 		  		} else {
		 		  			return getParent().getParent().onKeyDown(keyCode, event);
		 		  		}
	    		 }
	    	  }
	      } catch (Exception e) {
	    	  // If the parent chain is missing, the exception is logged and the key falls through
	    	  // to the default handling.
	    	  e.printStackTrace();
	      }
	      
	      return super.onKeyDown(keyCode, event); 
	   }
	
	@Override
	protected void onPause() {
		try {
			super.onPause();
			// pauseTimers acts on every WebView in the process; onResume undoes it with
			// resumeTimers.
			wv.pauseTimers();
			callHiddenWebViewMethod("onPause");
			// When the activity is closing, loading a blank page and swapping in an empty layout
			// stops the page and detaches the WebView.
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
			// A single try covers every step, so if tracking or the toolbar rebuild throws, the
			// WebView timers stay paused.
			GAStats.getTracker(this).trackPageView("/Web");
			MainTabs.tb.recreateToolbarMenu(this);
	    	wv.resumeTimers();
	        callHiddenWebViewMethod("onResume");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method does not
	 * exist on this platform, the lookup fails and is only logged.
	 */
	private void callHiddenWebViewMethod(String name) {
        if (wv != null) {
            try {
            	Method method = WebView.class.getMethod(name);
                method.invoke(wv);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);	
		//Agregamos opcion de menu para acceder a los bookmarks
		menu.add(0, BMK_ID, 1, R.string.bookmarks_title);
		menu.add(0, ADD_BMK_ID, 2, R.string.menu_add_bmk);
		refmenu = menu.add(0, UPDATE_ID, 3, R.string.menu_update);
		// The item mirrors the load state: it shows refresh once a page has finished and stop
		// while one is loading.
		if (refresh) {
			refmenu.setIcon(R.drawable.ic_menu_refresh);
			refmenu.setTitle(R.string.menu_update);
		} else {
			refmenu.setIcon(R.drawable.ic_menu_stop);
			refmenu.setTitle(R.string.menu_stop);
		}
		
		bckmenu = menu.add(0, BACK_ID, 3, R.string.menu_back);
		bckmenu.setIcon(R.drawable.ic_menu_back);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		try {
			switch (item.getItemId()) {
				case ADD_BMK_ID:
					GAStats.getTracker(this).trackEvent("Menu", "Add", wv.getUrl(), 0);
					// The bookmark dialog takes the parent activity as its context, along with the
					// current url and title.
					BookmarksMgr.editBookmarkDialog(getParent(), wv.getUrl(), wv.getTitle());
					break;
				case BMK_ID:
					try {
						GAStats.getTracker(this).trackEvent("Menu", "Bookmarks", "view", 0);
						//Mostramos el menú de bookmarks
						Intent myIntent = new Intent(this, BookmarksActivity.class);
						// Started from the parent so the result comes back to the tab group, which
						// hands it to onActivityResult.
						getParent().startActivityForResult(myIntent, RESULT_BOOKMARKS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case UPDATE_ID:
					GAStats.getTracker(this).trackEvent("Menu", "Update", "refresh", 0);
					if (refresh) {
						wv.reload();
					} else {
						wv.stopLoading();
					}
					break;
				case BACK_ID:
					GAStats.getTracker(this).trackEvent("Menu", "Back", "", 0);
					if (wv.canGoBack()) {
						wv.goBack();
					}
					break;
				default:
		        	handled = super.onOptionsItemSelected(item);
		        	break;
		  	}
		} catch (Exception e) {
			handled = super.onOptionsItemSelected(item);
    	}
       
        return handled;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Recibe resultados desde las actividades hijas
		switch(requestCode) {
			case RESULT_BOOKMARKS:
				// On RESULT_OK the chosen url is read from the bookmark extra; a cancelled list
				// leaves the page as it is.
				if(resultCode==RESULT_OK){
					wv.loadUrl(data.getStringExtra("bookmark"));
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	 /**
	  * Enables the back item only when the WebView has history; before the menu exists it does
	  * nothing.
	  */
	 public void updateicons() {		 				
	    try {
			if (bckmenu!=null) {
				if (wv.canGoBack()) {
					bckmenu.setEnabled(true);
				} else {
					bckmenu.setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	
	private class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			try {
				// Update the progress meter to what's currently progressed for
				// the new page.
				progress.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Web view client to update the progress and control the history.
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Links ending in mp4, avi or mpg open in an external video viewer. The suffix
				// test is exact and case-sensitive, so clip.MP4 or clip.mp4?t=1 load in the
				// WebView instead.
				if (url != null && (url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("mpg"))) {
					Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setDataAndType(Uri.parse(url), "video/*");
				    startActivity(i);
				} else {
					wv.loadUrl(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning true in every case stops the WebView from loading the url itself, so only
			// the branches above load anything.
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			try {
				// Resources with a video suffix also open the viewer, but the WebView still goes
				// on loading them.
				if (url != null && (url.endsWith("mp4") || url.endsWith("avi") || url.endsWith("mpg"))) {
					Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setDataAndType(Uri.parse(url), "video/*");
				    startActivity(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				//Guardamos la url
				editText.setText(url);
				
				//Mostramos el progreso y la barra de progreso
				getParent().setProgressBarIndeterminateVisibility(true);
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				refresh = false;
				if (refmenu != null) {
					refmenu.setIcon(R.drawable.ic_menu_stop);
					refmenu.setTitle(R.string.menu_stop);
				}
				
				updateicons();
				
				super.onPageStarted(view, url, favicon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				//Quitamos el progreso y ocultamos la barra de progreso
				progress.setProgress(100);
				// Turns off the parent's indeterminate progress indicator and hides the bar.
				getParent().setProgressBarIndeterminateVisibility(false);
				progress.setVisibility(View.GONE);
				wv.requestFocus();
				
				updateicons();
				
				if (refmenu != null) {
					refmenu.setIcon(R.drawable.ic_menu_refresh);
					refmenu.setTitle(R.string.menu_update);
				}
				refresh = true;
			
				super.onPageFinished(view, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
   }
}
