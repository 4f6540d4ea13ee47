/*
 * Tab group that opens NbaNewsActivity as its first child and adds the refresh menu item. It
 * forwards that item to the child that is showing, whose handler starts an immediate fetch.
 */
package es.eldera.acb.nba;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import es.eldera.acb.R;
import es.eldera.acb.utils.TabGroupActivity;

public class NbaNewsTabGroupActivity extends TabGroupActivity {
	public static final int UPDATE_ID = 1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("NbaNewsActivity", new Intent(this,
				NbaNewsActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, UPDATE_ID, Menu.FIRST, R.string.menu_getnews);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == UPDATE_ID) {
			// Delegates to whichever child is current, which must handle id 1 itself.
			result = getLocalActivityManager().getCurrentActivity()
					.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two levels up from here is the same activity that NbaNewsActivity sends Back to from
			// three levels down.
			return getParent().getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
