/*
 * Hosts the news screen as the first child of a tab group, started under the name "NewsActivity"
 * in onCreate. It adds one menu entry and hands that entry to whichever child is currently shown;
 * for NewsActivity the shared id triggers a refresh that ignores the cached feed headers. The back
 * key is passed two parents up.
 */
package es.eldera.acb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import es.eldera.acb.utils.TabGroupActivity;

public class NewsTabGroupActivity extends TabGroupActivity {
	public static final int UPDATE_ID = Menu.FIRST;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("NewsActivity",new Intent(this,NewsActivity.class));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, UPDATE_ID, 1, R.string.menu_getnews);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == UPDATE_ID) {
			return getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);
        } else { 
        	return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return getParent().getParent().onKeyDown(keyCode, event);	
		}
		return super.onKeyDown(keyCode, event);
	}
}
