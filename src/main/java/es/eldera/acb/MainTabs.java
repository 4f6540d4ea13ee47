/*
 * Hosts the app's top-level tab bar, with an embedded toolbar activity above four child tab
 * activities (ACB, media, NBA, Europe) whose order comes from the "home" preference. Before a
 * restart it saves the current top tab index and, for the visible child, that child's sub-tab,
 * week or round. On recreate onCreate hands those values to the children as
 * "es.eldera.acb."-prefixed intent extras. It also answers the launcher's create-shortcut request
 * and, when started from such a shortcut, jumps to the matching tab in onResume. It manages a
 * user-chosen background image from the camera or gallery and forwards lifecycle events to a
 * shared static ad config.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.euroleague.EuroTabs;
import es.eldera.acb.nba.NbaTabs;
import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;
import es.eldera.acb.utils.ShortCutBuilder;

import java.io.File;

public class MainTabs extends TabActivity {
	
	/**
	 * Menu item ids, matched in onOptionsItemSelected; display order is set separately by the
	 * order argument in onCreateOptionsMenu.
	 */
	public static final int WALLAPP_ID = 6;
	public static final int SETTINGS_ID = 7;
	public static final int ACB_ID = 8;
	public static final int EXIT_ID = 9;
	
	/**
	 * Id passed to showDialog and onCreateDialog; it lives in a different namespace from the
	 * activity-result request codes below, so sharing the value 1 with PICK_FROM_CAMERA does not
	 * clash.
	 */
	public static final int SHORTCUT_DIALOG = 1;
	
    private TabHost mTabHost;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast instead of exiting.
     */
    private long timeStampBackExit;
    
    /**
     * Set in onCreate to the embedded toolbar activity; being static, it is reachable without a
     * MainTabs instance.
     */
    public static ToolbarActivity tb = null;
    /**
     * Created in onCreate only when null and set back to null in onDestroy, so each new MainTabs
     * after a destroy builds a fresh instance.
     */
    public static AdServerConfig ad = null;
    
    /**
     * Cached so that onCreateDialog builds the shortcut chooser only once per activity instance.
     */
    Dialog shortcutDialog = null;
    
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    /**
     * Set to the camera output file when the camera is chosen, and overwritten with the picked
     * content URI on a gallery result.
     */
    private Uri mImageCaptureUri;
    
    @Override 
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before setContentView, or the framework throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabs_layout);
    	
        // The toolbar runs as a child activity under the id "Toolbar"; its decor view is placed
        // inside menu_toolbar, and the same id is used on the next statement to fetch the
        // instance.
        Window w = getLocalActivityManager().startActivity("Toolbar",new Intent(this, ToolbarActivity.class));    
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout ll = (LinearLayout)findViewById(R.id.menu_toolbar);
        ll.addView(w.getDecorView(), lp);
        
        tb = (ToolbarActivity) getLocalActivityManager().getActivity("Toolbar");
        
        Intent intent = getIntent();
        String action = intent.getAction();
        // When the launcher asks to create a shortcut, the chooser dialog is shown; its choice
        // ends in saveShortcut, which returns the result and finishes.
        if(action != null && action.equals(Intent.ACTION_CREATE_SHORTCUT)){
			showDialog(SHORTCUT_DIALOG);
        }
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    	
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
        // Defaults to "JV"; any value other than "JV", "News", "Euroleague" or "Media" falls to
        // the last branch, which puts NBA first.
        String home = preferences.getString("home", "JV");
        Intent acb, nba, media, web;
        acb = new Intent(this, AcbTabs.class);
        nba = new Intent(this, NbaTabs.class);
        media = new Intent(this, MediaTabs.class);
        web = new Intent(this, EuroTabs.class);
        
        // Saved child state is forwarded to each child activity as intent extras with the
        // "es.eldera.acb." prefix, because the children are recreated from these intents.
        if(savedInstanceState != null){
        	if(savedInstanceState.containsKey("acbCurrentTab"))
        		acb.putExtra("es.eldera.acb.acbCurrentTab", savedInstanceState.getInt("acbCurrentTab"));
        	if(savedInstanceState.containsKey("currentWeek"))
        		acb.putExtra("es.eldera.acb.currentWeek", savedInstanceState.getString("currentWeek"));
        	if(savedInstanceState.containsKey("currentRound"))
        		acb.putExtra("es.eldera.acb.currentRound", savedInstanceState.getInt("currentRound"));
        	if(savedInstanceState.containsKey("mediaCurrentTab"))
        		media.putExtra("es.eldera.acb.mediaCurrentTab", savedInstanceState.getInt("mediaCurrentTab"));
        	if(savedInstanceState.containsKey("twitterCurrentTab"))
        		media.putExtra("es.eldera.acb.twitterCurrentTab", savedInstanceState.getInt("twitterCurrentTab"));        		
        	// Checks for a value above zero instead of containsKey: getLong gives 0 for a missing
        	// key, so both an absent and a zero week are left out.
        	if(savedInstanceState.getLong("nbaCurrentWeek") > 0)
        		nba.putExtra("es.eldera.acb.nbaCurrentWeek", savedInstanceState.getLong("nbaCurrentWeek"));
        	if(savedInstanceState.containsKey("nbaCurrentTab"))
        		nba.putExtra("es.eldera.acb.nbaCurrentTab", savedInstanceState.getInt("nbaCurrentTab"));
        }
        
        // The tag strings are the same in every branch, so tag lookups in onSaveInstanceState and
        // checkShortCut work whatever the order. The saved "currentTab" is only an index, so it
        // maps back to the same tab only while the order is unchanged.
        if(home.equals("JV") || home.equals("News"))
        {
        	setupTab("ACB", acb);
        	setupTab(getResources().getText(R.string.media).toString(), media);
        	setupTab(getResources().getText(R.string.nba).toString(), nba);
        	setupTab("Europe", web);
        }
        else if(home.equals("Euroleague"))
        {
        	setupTab("Europe", web);
        	setupTab("ACB", acb);
        	setupTab(getResources().getText(R.string.media).toString(), media);
        	setupTab(getResources().getText(R.string.nba).toString(), nba);
        }
        else if(home.equals("Media"))
        {
        	setupTab(getResources().getText(R.string.media).toString(), media);
        	setupTab("ACB", acb);
        	setupTab(getResources().getText(R.string.nba).toString(), nba);
        	setupTab("Europe", web);
        }
        else{
        	setupTab(getResources().getText(R.string.nba).toString(), nba);
        	setupTab("ACB", acb);
        	setupTab(getResources().getText(R.string.media).toString(), media);
        	setupTab("Europe", web);
        }
        
        if(savedInstanceState != null){
        	// getInt returns 0 when "currentTab" is missing, selecting the first tab.
        	mTabHost.setCurrentTab(savedInstanceState.getInt("currentTab"));  
        	try{
				Bundle extras = getIntent().getExtras();
				if(extras != null){
					// On recreate, the shortcut extra is cleared so that checkShortCut in onResume
					// does not override the restored tab by jumping to the shortcut target again.
					if (extras.containsKey("es.acb.eldera.shortcut")) {
						    extras.remove("es.acb.eldera.shortcut");
						    getIntent().replaceExtras((Bundle)null);
					} 
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        setWallAppImage();
        updateNumberAccessingStats(this);
        
        // The ad config outlives a single activity instance; onResume is called here directly
        // after creation or reuse.
        if(ad == null)
        	ad = new AdServerConfig(this);
        ad.onResume();
    }
    
    @Override 
    protected void onSaveInstanceState(Bundle outState){
    	try{
	    	// Key names must match those read back in onCreate.
	    	outState.putInt("currentTab", mTabHost.getCurrentTab());
	    	String tag = mTabHost.getCurrentTabTag();
	    	if(getResources().getText(R.string.nba).toString().equals(tag)){
	    		NbaTabs nt = (NbaTabs)getLocalActivityManager().getActivity(tag);
	    		// The week is saved only when positive, which matches the > 0 test applied on
	    		// restore.
	    		if(nt != null && nt.nbaCurrentWeek > 0)
	    			outState.putLong("nbaCurrentWeek", nt.nbaCurrentWeek);
	    		outState.putInt("nbaCurrentTab", nt.mTabHost.getCurrentTab());
	    	}
	    	else if(!"Europe".equals(tag)){
	    		if(getResources().getText(R.string.media).toString().equals(tag)){
	    			MediaTabs mt = (MediaTabs)getLocalActivityManager().getActivity(getResources().getText(R.string.media).toString());
	    			if(mt != null){
	    				outState.putInt("mediaCurrentTab", mt.mTabHost.getCurrentTab());	    				
	    			}
	    		}
	    		else if("Twitter".equals(tag)){
    				TwitterTabs t = (TwitterTabs)getLocalActivityManager().getActivity("Twitter");
    				if(t != null){
    					outState.putInt("twitterCurrentTab", t.mTabHost.getCurrentTab());
    				}
    			}
	    		else{
		    		AcbTabs at = (AcbTabs)getLocalActivityManager().getActivity(tag);
		    		JornadaVirtualBeta jv = (JornadaVirtualBeta)at.getLocalActivityManager().getActivity(getResources().getText(R.string.jv).toString());
		    		if(jv != null && jv.jornada != null)
		    			outState.putString("currentWeek", jv.jornada);
		    		// StandingsActivity lives in the standings tab's own group.
		    		ActivityGroup sg = (ActivityGroup)at.getLocalActivityManager().getActivity(getResources().getText(R.string.menu_standings).toString());
		    		// A missing standings group yields null rather than an exception, so the ACB
		    		// sub-tab index is still saved.
		    		StandingsActivity sa = sg == null ? null : (StandingsActivity)sg.getLocalActivityManager().getActivity("StandingsActivity");
		    		if(sa != null && sa.currentRound > 0)
		    			outState.putInt("currentRound", sa.currentRound);
		    		outState.putInt("acbCurrentTab", at.mTabHost.getCurrentTab());
	    		}
	    	}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Applies the image path stored under "wallpaperApp" as a centred, clipped background, or
     * clears the background when no path is stored.
     */
    private void setWallAppImage(){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uriWallpaperApp = preferences.getString("wallpaperApp", null);
        View v = findViewById(R.id.relative);
    	if(uriWallpaperApp != null){
	        BitmapDrawable background = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(uriWallpaperApp));
	        background.setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
	        String transparency = preferences.getString("transparency", "75");
	       
	        // The "transparency" string is parsed as an integer alpha on the drawable's 0–255
	        // scale; the default "75" gives about 29% opacity. A non-numeric value throws
	        // NumberFormatException.
	        background.setAlpha(new Integer(transparency));
	        v.setBackgroundDrawable(background);
    	}
    	else{
    		v.setBackgroundDrawable(null);
    	}
    }
    
    /**
     * The tag is both the indicator text and, for intent content, the id of the child activity,
     * which is why getLocalActivityManager().getActivity(tag) finds the child elsewhere in this
     * class.
     */
    private void setupTab(String tag, Intent intent){
    	View tabview = createTabView(mTabHost.getContext(), tag);

    	TabSpec setContent = mTabHost.newTabSpec(tag)
    			.setIndicator(tabview)
    			.setContent(intent);
    	mTabHost.addTab(setContent);
    }
    
    /**
     * Inflated without a parent; the TabHost attaches the view when it adds the indicator.
     */
    private static View createTabView(final Context context, final String text) {
    	View view = LayoutInflater.from(context).inflate(R.layout.tab_view, null);
    	TextView tv = (TextView) view.findViewById(R.id.tabsText);
    	tv.setText(text);
    	return view;
    }
	
	@Override
	protected void onResume() {
		try{			
			AdServerConfig.interstitialAd(this);
			
			if(ad != null)
	            ad.changeActivity(this);
			
			// Runs on every resume, but the shortcut extra is cleared after one use, so the jump
			// happens only once per launch.
			checkShortCut();
			
			super.onResume();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			// Destroying the main activity also stops the shared Scheduler and analytics tracker.
			// Clearing the ad afterwards makes the next onCreate build a new one.
			super.onDestroy();
			Scheduler.shutdownNow();
			
			GAStats.getTracker(this).stop();
			
			if(ad != null)
	            ad.onDestroy();
			ad = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}   
	
	@Override
	protected void onPause() {
		try{
			super.onPause();	
			if(ad != null)
	            ad.onPause();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
			if(ad != null)
	            ad.onConfigurationChanged();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order values put the wallpaper item first and Exit last, whatever the order of these
		// add calls.
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, EXIT_ID, 5, R.string.menu_exit);
		menu.add(0, ACB_ID, 4, "ACB");
		menu.add(0, SETTINGS_ID, 3, R.string.menu_settings);
		menu.add(0, WALLAPP_ID, 2, R.string.menu_wallapp);
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case WALLAPP_ID: 
			GAStats.getTracker(this).trackEvent("Menu","Wallpaper App","Image Selector", 0);
			AlertDialog imageSelector = createImageSelectorWallApp();
			imageSelector.show();
			return true;
		case SETTINGS_ID:
			GAStats.getTracker(this).trackEvent("Menu","Settings","ajustes", 0);
			i = new Intent(this, Preferences.class);
			startActivity(i);
			return true; 
		case ACB_ID:
			GAStats.getTracker(this).trackEvent("Menu","ACB","acb app", 0);
			i = null;
			try{
				// Returns null when that package has no launcher entry. Both null and a failed
				// start leave i null, which leads to the dialog offering the store page.
				i = getPackageManager().getLaunchIntentForPackage("com.acb");
				if(i != null)
					startActivity(i);
			}catch (Exception e) {
				i = null;
			}
			if(i == null){
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.menu_getacb)
					.setMessage(R.string.dlg_install_acb_msg)
					.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							GAStats.getTracker(MainTabs.this).trackEvent("Menu","ACB","Market", 0);
								try{
									// If no app handles the market: scheme, starting it throws,
									// and the web URL is opened instead.
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.acb"));
								    startActivity(myIntent);
								}catch (Exception e) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.acb"));
								    startActivity(myIntent);
								}
								dialog.dismiss();
						}
					}).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
			}
			return true;
		case EXIT_ID:
			GAStats.getTracker(this).trackEvent("Menu","Exit","salir", 0);
			finish();
			return  true;  
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			backPressed();
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Exits only on a second back press within 2000 ms. With a first press at t=10000, a press at
	 * 11500 gives a gap of 1500 and the activity finishes; a press at 12500 gives 2500, which
	 * shows the toast again and resets the timestamp.
	 */
	public void backPressed(){
		long currentTimeStamp = System.currentTimeMillis();
		
		if (System.currentTimeMillis() - timeStampBackExit < 2000)
			finish();
		else {
			timeStampBackExit = currentTimeStamp;
			Toast.makeText(this, R.string.clicktoexit, 2).show();
		}
	}
	
	
	
	/**
	 * Builds the create-shortcut result: an intent that restarts MainTabs with
	 * "es.acb.eldera.shortcut" set to the chosen position, which checkShortCut reads as 0–5. The
	 * launcher receives it through setResult, then this instance finishes.
	 */
	public void saveShortcut(String sc, int position) {
        Intent shortcutIntent = new Intent(this, MainTabs.class);
        shortcutIntent.putExtra("es.acb.eldera.shortcut", position);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sc);

        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.launch_icon);

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        setResult(RESULT_OK, intent);
        finish();
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dlg = null;
	    switch(id) {
	        case SHORTCUT_DIALOG:
		        if(shortcutDialog == null){
		        	AlertDialog.Builder builder = new ShortCutBuilder(this);
			        shortcutDialog = builder.create();
		        }
		        dlg = shortcutDialog;
		        break;
	    default:
	        break;
	    }
	    // Unknown ids return null.
	    return dlg;
	}
	
	/**
	 * Positions 0–2 select the ACB tab and then a sub-tab by its string-resource tag (standings,
	 * jv, news). Positions 3–5 select a top-level tab. Other values do nothing except clear the
	 * extras.
	 */
	private void checkShortCut(){
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("es.acb.eldera.shortcut")){
			int shortcutTabPosition = extras.getInt("es.acb.eldera.shortcut");
			
			switch (shortcutTabPosition) {
			case 0:
				mTabHost.setCurrentTabByTag("ACB");
				// setCurrentTabByTag on the line above starts the ACB child if needed, so the
				// lookup by tag finds it.
				AcbTabs acb = (AcbTabs)getLocalActivityManager().getActivity("ACB");
				acb.mTabHost.setCurrentTabByTag(getResources().getText(R.string.menu_standings).toString());
				break;
			case 1:
				mTabHost.setCurrentTabByTag("ACB");
				acb = (AcbTabs)getLocalActivityManager().getActivity("ACB");
				acb.mTabHost.setCurrentTabByTag(getResources().getText(R.string.jv).toString());
				break;
			case 2:
				mTabHost.setCurrentTabByTag("ACB");
				acb = (AcbTabs)getLocalActivityManager().getActivity("ACB");
				acb.mTabHost.setCurrentTabByTag(getResources().getText(R.string.news).toString());
				break;
			case 3:
				mTabHost.setCurrentTabByTag(getResources().getText(R.string.media).toString());
				break;
				
			case 4:
				mTabHost.setCurrentTabByTag(getResources().getText(R.string.nba).toString());
				break;
			case 5:
				mTabHost.setCurrentTabByTag("Europe");
				break;
			default:
				break;
			}
			 // Dropping all extras stops later resumes from repeating the jump.
			 getIntent().replaceExtras((Bundle)null);
		}
	}
	
	/***************************************************
	 * 			 IMAGE APP MY PICKER
	 ***************************************************/
	 public  AlertDialog createImageSelectorWallApp(){
		 // Dialog items by position: 0 takes a photo, 1 picks from a gallery or file manager, and
		 // any later item removes the custom background.
		 String[] items = getResources().getStringArray(R.array.app_wallpaper_dialog_options);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.app_wallpaper_select_dialog_tile);
			builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int item ) {
					try{
						if(item == 0){
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							// The camera writes to a fixed file in the image folder;
							// onActivityResult looks for the same name.
							File f = new File(ImageUtils.getImgFolder(MainTabs.this), "imgCapture.jpg");
				            mImageCaptureUri = Uri.fromFile(f);
				            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				            intent.putExtra("return-data", true);
				            startActivityForResult(intent, PICK_FROM_CAMERA);
						}
						else if(item == 1){
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent, getText(R.string.app_wallpaper_dialog_tile)), PICK_FROM_FILE);
						}
						else{
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainTabs.this);
							// The old path is read before the preference is removed, so that file
							// can still be deleted after the background has been cleared.
							String uriWallpaperApp = preferences.getString("wallpaperApp", null);
						    SharedPreferences.Editor  editor = preferences.edit();
				            editor.remove("wallpaperApp");
				            editor.commit();
				            setWallAppImage();
							
							if(uriWallpaperApp != null){
						    	File wapp = new File(uriWallpaperApp);
						    	wapp.delete();
						    }
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			} );
			
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			return builder.create();
	 }	
	 
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Any other result code, such as a cancel, leaves the current background unchanged.
	        if (resultCode == RESULT_OK) {
	        	try{
	        		Bitmap bitmap = null;
	        		String path = "";
	        		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
	        		Display display = wm.getDefaultDisplay(); 
	        		// The screen's width and height are passed to ImageUtils.decodeFile with the
	        		// chosen path.
	        		int width = display.getWidth();
	        		int height = display.getHeight();  
	        		if (requestCode == PICK_FROM_FILE) {
	                    mImageCaptureUri = data.getData();
	                    // A MediaStore lookup is tried first; when it gives null, the URI's own
	                    // path is used.
	                    path = getRealPathFromURI(mImageCaptureUri); //from Gallery
	                    if (path == null)
	                        path = mImageCaptureUri.getPath(); //from File Manager
	                    if (path != null)
	                        bitmap  = ImageUtils.decodeFile(path, width, height);
	        		}
	                else {
	                    File fileImgCapture = new File(ImageUtils.getImgFolder(this), "imgCapture.jpg");
	                    if(fileImgCapture.exists()){
		                    path = fileImgCapture.getPath();
		                    bitmap = ImageUtils.decodeFile(fileImgCapture.getPath(), width, height);
		                    // The capture file is deleted once decoded; only the decoded bitmap
		                    // goes on to be saved.
		                    fileImgCapture.delete();
	                    }
	                }	   
	        		
	        		// The name is the text after the last slash, so "/sdcard/DCIM/a.jpg" gives
	        		// "a.jpg". With no slash, lastIndexOf returns -1, and adding 1 gives 0, so the
	        		// whole string is used; a missing capture file leaves path as "" and so an
	        		// empty name.
	        		String fileImgName = path.substring(path.lastIndexOf("/") + 1);
	        		
	        		ImageUtils.saveBitmapAndWallApp(this, fileImgName, bitmap);
	        		setWallAppImage();
	        	}catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	    
	    /**
	     * Maps a content URI to a file path through the DATA column. getColumnIndexOrThrow throws
	     * when the column is absent, and that exception is caught by the try block in
	     * onActivityResult.
	     */
	    public String getRealPathFromURI(Uri contentUri) {
	    	String res = null;
	        String[] proj = { MediaStore.Images.Media.DATA };
	        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	        if(cursor != null){
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        // No row gives null, so the caller falls back to the URI's own path.
		        if (cursor.moveToFirst())
		        	res = cursor.getString(column_index);
	        }
	        return res;
	    }
	    
	    /**
	     * Counts app starts in preferences. The default of 1 means the first call stores 2, and
	     * each later call adds one.
	     */
	    public void updateNumberAccessingStats(Activity ctx){
	    	try{
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    		int num = prefs.getInt("numberAccessingStats", 1);
	    		num++;
	    	    SharedPreferences.Editor  editor = prefs.edit();
	        	editor.putInt("numberAccessingStats", num);
	        	editor.commit();
	    	}catch (Exception e) {
				e.printStackTrace();
			}
	    }
}
