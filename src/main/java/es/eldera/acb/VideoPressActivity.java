/*
 * Opens one game's video. It fetches the page at the game's video_link, pulls MP4 low and high,
 * FLV and JPG URLs out of it with regular expressions, and then either hands one URL to an outside
 * video app, loads a Flash player page into the WebView, or sends a share intent. getUrlsMedia has
 * to run before anything reads the URL getters, because the four URL fields start out null. When
 * onCreate throws, it falls back to opening video_link in a browser. The lifecycle methods pause
 * and resume the WebView's timers and call WebView.onPause and onResume through reflection.
 */
package es.eldera.acb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.ImageUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPressActivity extends Activity {
	
	private WebView wv;
	
	public static final int WEB_VIDEO_ID = Menu.FIRST + 1;
	public static final int WEB_VIDEO_ID_WEB = Menu.FIRST + 0;
	public static final int GOBACK_ID = Menu.FIRST + 2;
	
	/**
	 * These codes are compared against game.video_quality. Any other value goes to the default
	 * branch, which reads the "quality" preference instead.
	 */
	public static final int MP4_LQ = 1;
	public static final int MP4_HQ = 2;
	public static final int FLV = 3;
	
	private Game game;
	
	private String urlVideoFlv;
	private String urlVideoJpg;
	private String urlVideoMp4LQ;
	private String urlVideoMp4HQ;
	/**
	 * String.format fills the first %s with the preview JPG, played as a 3-second first playlist
	 * entry, and the second with the FLV, which buffers but does not autoplay.
	 */
	private static String swfPlayer="http://acbtv.acb.com/swf/flowplayer-3.2.5-1.swf?config={'playlist':[{'url':'%s','scaling':'orig','duration':'3'},{'url':'%s','autoplay':'false','autoBuffering':'true','scaling': 'orig'}],'plugins':{'controls':{'height':'100','volume':'false'}}}";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        	// requestFeature must come before setContentView. If it fails, Android throws, and the
        	// outer catch falls back to the browser.
        	getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            
            setContentView(R.layout.video_press_layout);
            
            wv = (WebView) findViewById(R.id.WebView01);
            // Restores the WebView state that onSaveInstanceState wrote.
            if (savedInstanceState != null) {
                wv.restoreState(savedInstanceState);
            }
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setSupportMultipleWindows(false);
            wv.setSoundEffectsEnabled(false);
            // Scale is a percentage, so 1 asks for the smallest zoom and the page starts zoomed
            // out as far as the WebView allows.
            wv.setInitialScale(1);
            
	        // When page script closes the window, the view is blanked and the activity finishes.
	        wv.setWebChromeClient(new WebChromeClient() {
	            public void onCloseWindow(WebView window) {
	            	wv.loadUrl("about:blank");
	            	finish();
	            }
	        });
	        
	        game = (Game)getIntent().getSerializableExtra("es.eldera.acb.game");
	        
	        // Runs before both the share branch and the quality switch, since both read the
	        // scraped fields. The GET happens here, inside onCreate.
	        getUrlsMedia(game);
	        
	        if (getIntent().getAction()!=null && getIntent().getAction().equals("es.eldera.acb.share")){
	        	// Only indexes 0 to 3 are read: 0 is an image path, 1 and 3 are title parts, and 2
	        	// is a page path on the site.
	        	String[] video = getIntent().getStringArrayExtra("es.eldera.acb.share.video");
	        	share(video);
	        } else {
				// An explicit quality plays only that format. If its URL was not found, a toast is
				// shown and the activity finishes, with no fallback to other formats.
				switch (game.video_quality) {
				case MP4_LQ:
					if (getUrlVideoMp4LQ()!=null)
						playMediaURL(getUrlVideoMp4LQ());
					else {
						Toast.makeText(this, R.string.video_format_not_available, Toast.LENGTH_LONG).show();
						finish();
					}
					break;
				case MP4_HQ:
					if (getUrlVideoMp4HQ()!=null)
						playMediaURL(getUrlVideoMp4HQ());
					else {
						Toast.makeText(this, R.string.video_format_not_available, Toast.LENGTH_LONG).show();
						finish();
					}
					break;
				case FLV:
					// FLV needs both URLs because the player template takes the JPG and the FLV.
					// Without the Flash package, the bare FLV URL goes to an outside viewer.
					if (getUrlVideoFlv()!=null && getUrlVideoJpg()!=null) {
						if (hasFlash())
							wv.loadUrl(String.format(swfPlayer, getUrlVideoJpg(), getUrlVideoFlv()));
						else
							playMediaURL(getUrlVideoFlv());
					} else {
						Toast.makeText(this, R.string.video_format_not_available, Toast.LENGTH_LONG).show();
						finish();
					}
					break;
				default:
					// Tries the preferred format first, then LQ, then FLV, and finally the page
					// link in a browser. For example, "High" with no HQ URL but an LQ URL plays
					// LQ.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String quality = prefs.getString("quality", "Normal");
					if (quality.equals("Normal") && getUrlVideoMp4LQ()!=null)
						playMediaURL(getUrlVideoMp4LQ());
					else if (quality.equals("High") && getUrlVideoMp4HQ()!=null)
						playMediaURL(getUrlVideoMp4HQ());
					else if (quality.equals("Flash") && getUrlVideoFlv()!=null && getUrlVideoJpg()!=null) {
						if (hasFlash())
							wv.loadUrl(String.format(swfPlayer, getUrlVideoJpg(), getUrlVideoFlv()));
						else
							playMediaURL(getUrlVideoFlv());
					} else if (getUrlVideoMp4LQ()!=null)
						playMediaURL(getUrlVideoMp4LQ());
					else if (getUrlVideoFlv()!=null && getUrlVideoJpg()!=null) {
						if (hasFlash())
							wv.loadUrl(String.format(swfPlayer, getUrlVideoJpg(), getUrlVideoFlv()));
						else
							playMediaURL(getUrlVideoFlv());
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.video_link)));
						finish();
					}
				}
	        }
	        
        } catch (Exception e) {
        	// With game or its link null, nothing is started and the activity stays open.
        	if (game!=null && game.video_link!=null) {
		        try {
		        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.video_link)));
		        } catch(Exception g) {
		        	g.printStackTrace();
		        }
		        finish();
        	}
        }
    }
	
	private void share(String[] video){
		try{   		
    		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    		sharingIntent.setType("text/plain");
    		// Html.fromHtml strips markup from the title parts. video[2] is appended as a path on
    		// the ACB TV site.
    		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "ACBTV: "+Html.fromHtml(video[1])+" - "+Html.fromHtml(video[3])+"\n\n");
    		String text = Html.fromHtml(video[1])+" - "+Html.fromHtml(video[3])+"\n";
    		text += "\nACB TV: http://acbtv.acb.com"+Html.fromHtml(video[2]);
    		if (getUrlVideoMp4LQ()!=null)
    			text += "\n\nMP4 Low: "+getUrlVideoMp4LQ();
    		if (getUrlVideoMp4HQ()!=null)
    			text += "\n\nMP4 High: "+getUrlVideoMp4HQ();
    		if (getUrlVideoFlv()!=null)
    			text += "\n\nFlash: "+getUrlVideoFlv();
    		
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
    		
			try{
				String url = video[0];
				// Keeps the last path segment and cuts at the last '?'. For example,
				// "/img/a.jpg?v=2" becomes "a.jpg".
				String fileNameImage = url.substring(url.lastIndexOf("/")+1);
				if (fileNameImage.indexOf("?")!=-1)
					fileNameImage=fileNameImage.substring(0, fileNameImage.lastIndexOf("?"));
				
    			// Has its own catch, so a failed download or save still shares the text. The type
    			// only becomes image/jpeg after the save succeeds.
    			Bitmap bMap = ImageUtils.fetchBitmap("http://acbtv.acb.com"+url);
    			String imageUri = ImageUtils.saveBitmap(this, "share_"+fileNameImage, bMap);
        		sharingIntent.setType("image/jpeg");
    		    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// The activity finishes only when the chooser starts. If the outer catch runs, it
    		// stays open.
    		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
    		finish();
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	private void playMediaURL(String mp4_url){
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(mp4_url), "video/*");
        startActivity(i);
        finish();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);   
        wv.saveState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back finishes at once instead of stepping back through the WebView history.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
	        ret = true;
	    }
		else
			ret = super.onKeyDown(keyCode, event);
	    return ret;		
	}

	@Override
	protected void onPause() {
		try{
			super.onPause();
		    // pauseTimers is process-wide and affects every WebView, and onResume undoes it.
		    wv.pauseTimers();
		    // Calls the WebView's own onPause by name through reflection. A missing method is
		    // ignored.
		    callHiddenWebViewMethod("onPause");
		    // When finishing, blanks the page and swaps in an empty layout so the loaded page
		    // stops before teardown.
		    if(isFinishing()){
				wv.loadUrl("about:blank");
	            setContentView(new FrameLayout(this));
	        }
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	protected void onResume() {
		try{
			super.onResume();
		    wv.resumeTimers();
		    callHiddenWebViewMethod("onResume");
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// callHiddenWebViewMethod checks this null before using wv.
		wv = null;
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {   
	    super.onConfigurationChanged(newConfig);
	}
	
    private void callHiddenWebViewMethod(String name){
        if( wv != null )
            try {
                Method method = WebView.class.getMethod( name );
                method.invoke( wv );
            } catch( NoSuchMethodException e ) {
            } catch( IllegalAccessException e ) {
            } catch( InvocationTargetException e ) {
            }
    }
    
	private void getUrlsMedia(Game game){
		try {
			HttpHelper httpHelper = new HttpHelper();
			String webContent=null;
			String Url = game.video_link;
			
			// A null page leaves all four URL fields null.
			webContent=httpHelper.performGet(Url);

			if (webContent!=null) {
				// Each later pattern searches only the text after the previous match, so the page
				// must list LQ, then HQ, then FLV, then JPG. Match ends are relative to the
				// substring, so they are added to index. For example, LQ ending at 120 and HQ
				// ending at 50 inside the rest gives 170.
				int index=0;
				Pattern p1 = Pattern.compile("\"ANDROID\":\\s*\"(.+?_LQ\\.mp4)\"", Pattern.CASE_INSENSITIVE);
				Matcher m1 = p1.matcher(webContent);
				if (m1.find()) {
					setUrlVideoMp4LQ(m1.group(1));
					index=m1.end();
				}
	
				Pattern p2 = Pattern.compile("\"IPAD\":\\s*\"(.+?_HQ\\.mp4)\"", Pattern.CASE_INSENSITIVE);
				Matcher m2 = p2.matcher(webContent.substring(index));
				if (m2.find()) {
					setUrlVideoMp4HQ(m2.group(1));
					index+=m2.end();
				}
				
				// Matches any quoted string ending in .flv. The JPG is searched for only after an
				// FLV is found.
				Pattern p3 = Pattern.compile("\"([^\"]+?\\.flv)\"", Pattern.CASE_INSENSITIVE);
				Matcher m3 = p3.matcher(webContent.substring(index));
				if (m3.find()) {
					setUrlVideoFlv(m3.group(1));
					index+=m3.end();
					
					Pattern p4 = Pattern.compile("\"([^\"]+?\\.jpg)\"", Pattern.CASE_INSENSITIVE);
					Matcher m4 = p4.matcher(webContent.substring(index));
					if (m4.find()) {
						setUrlVideoJpg(m4.group(1));
					}
				}
			}
		} catch(Exception e){}
	}
	
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The order arguments 1, 2, 2 place the web item first.
		menu.add(0, WEB_VIDEO_ID_WEB, 1, R.string.menu_video_web);
		menu.add(0, WEB_VIDEO_ID, 2, R.string.menu_video);
		menu.add(0, GOBACK_ID, 2, R.string.menu_goback);
		return result;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			// The two web items return true and keep the activity. Any other item, including
			// GOBACK_ID, or an exception, finishes it.
			switch (item.getItemId()) {
			case WEB_VIDEO_ID:
				// Does nothing when the FLV or JPG URL is missing, but the item still counts as
				// handled.
				if (game!=null && getUrlVideoFlv()!=null && getUrlVideoJpg()!=null)
					wv.loadUrl(String.format(swfPlayer, getUrlVideoJpg(), getUrlVideoFlv()));
				return true;
			case WEB_VIDEO_ID_WEB:
				if (game!=null && game.video_link!=null)
					wv.loadUrl(game.video_link);
				return true;
			}
		}catch(Exception e){}
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only NameNotFoundException from the package lookup yields false.
	 */
	public boolean hasFlash(){
		boolean flash=true;
		try{
			getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0 );
		}catch(PackageManager.NameNotFoundException e){
			flash=false;
		}
		return flash;
	}
	
	/**
	 * Returns null until getUrlsMedia finds an FLV URL.
	 */
	public String getUrlVideoFlv() {
		return urlVideoFlv;
	}

	public void setUrlVideoFlv(String urlVideoFlv) {
		this.urlVideoFlv = urlVideoFlv;
	}

	/**
	 * Set only when a JPG appears after the FLV, otherwise null.
	 */
	public String getUrlVideoJpg() {
		return urlVideoJpg;
	}

	public void setUrlVideoJpg(String urlVideoJpg) {
		this.urlVideoJpg = urlVideoJpg;
	}

	/**
	 * The LQ URL is also the last MP4 fallback in the default quality branch.
	 */
	public String getUrlVideoMp4LQ() {
		return urlVideoMp4LQ;
	}

	public void setUrlVideoMp4LQ(String urlVideoMp4LQ) {
		this.urlVideoMp4LQ = urlVideoMp4LQ;
	}

	public String getUrlVideoMp4HQ() {
		return urlVideoMp4HQ;
	}

	public void setUrlVideoMp4HQ(String urlVideoMp4HQ) {
		this.urlVideoMp4HQ = urlVideoMp4HQ;
	}
    
}
