package es.eldera.acb.utils;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * An ActivityGroup that shows one child at a time and keeps the ones started before it: a
 * child's finish() goes back to the previous child, and the last child's finishes the group.
 */
public class TabGroupActivity extends ActivityGroup {

	private final ArrayList<String> idList = new ArrayList<String>();

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (window != null) {
			idList.remove(id);
			idList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int last = idList.size() - 1;
		if (last < 1) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(idList.remove(last), true);
		String previousId = idList.get(last - 1);
		Window window = manager.startActivity(previousId, manager.getActivity(previousId).getIntent());
		setContentView(window.getDecorView());
	}
}
