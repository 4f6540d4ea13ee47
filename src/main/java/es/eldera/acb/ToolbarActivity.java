/*
 * Hosts a toolbar that stands in as the support action bar and fills its options menu from
 * whichever activity was last passed to recreateToolbarMenu. Child screens register themselves on
 * resume. Menu creation and item selection are then forwarded to that activity. A progress spinner
 * from the same layout can be shown or hidden by callers, and both methods do nothing if the
 * spinner was never found.
 */
package es.eldera.acb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class ToolbarActivity extends AppCompatActivity {
	
	private ProgressBar progressBar=null;
	/**
	 * Activity whose menu items the toolbar currently shows; it stays null until the first
	 * recreateToolbarMenu call, and the menu stays empty while it is null.
	 */
	private Activity currentActivity = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	    	setContentView(R.layout.toolbar_layout);
	    	
	        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
	        toolbar.getOverflowIcon();

	    	progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
	    	
	    	toolbar.setTitleTextAppearance(this, R.style.TToolbar_Title);
	        toolbar.setLogo(R.drawable.launch_icon);
	        toolbar.setBackgroundResource(R.drawable.window_title_gradient);
	        // Both absolute and relative insets are zeroed so the logo and menu sit against the
	        // toolbar edges with no start or end gap.
	        toolbar.setContentInsetsAbsolute(0, 0);
	        toolbar.setContentInsetsRelative(0, 0);
            
            toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.jv_menu_moreoverflow_mtrl_alpha));
            setSupportActionBar(toolbar);
            
            // The menu view is the toolbar's first child: getOverflowIcon() added it before the logo
            ActionMenuView am = (ActionMenuView) toolbar.getChildAt(0); 
            ((Toolbar.LayoutParams) am.getLayoutParams()).gravity = Gravity.FILL;
        } catch (Exception e) {
			e.printStackTrace();
		}	    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Delegates to the registered activity so its items are added to this toolbar's menu; with
    	// none registered, true is returned so the toolbar still shows its (empty) menu.
    	try {
	    	if (currentActivity != null)
	    		return currentActivity.onCreateOptionsMenu(menu);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
    		// Selections are routed to the registered activity because that activity added the
    		// items; true marks the event handled even when nothing is registered.
    		if (currentActivity != null) {
    			return currentActivity.onOptionsItemSelected(item);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return true;
    }
    
    public void showProgressBar() {
    	if (progressBar!=null)
    		progressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideProgressBar() {
    	if (progressBar!=null)
    		progressBar.setVisibility(View.GONE);
    }
    
    public void recreateToolbarMenu(Activity curActivity) {
        try {
	    	// Only a change of activity calls invalidateOptionsMenu, so repeated resumes of the
	    	// same screen don't rebuild the menu; the rebuild runs onCreateOptionsMenu again,
	    	// which now delegates to curActivity.
	    	if (curActivity != currentActivity) {
	        	currentActivity = curActivity;
	        	invalidateOptionsMenu();
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
