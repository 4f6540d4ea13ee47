/*
 * Starts StandingsActivity as the first child of this tab group, passing on all of the group's own
 * intent extras, and hands the back key to the activity two levels up.
 */
package es.eldera.acb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import es.eldera.acb.utils.TabGroupActivity;

public class StandingsTabGroupActivity extends TabGroupActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The round that AcbTabs put on this group's intent goes on to StandingsActivity.
        startChildActivity("StandingsActivity", new Intent(this,StandingsActivity.class).putExtras(getIntent()));
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	return getParent().getParent().onKeyDown(keyCode, event);
	    else
	    	return super.onKeyDown(keyCode, event);
	}
}
