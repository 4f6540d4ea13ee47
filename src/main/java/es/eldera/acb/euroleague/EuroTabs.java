package es.eldera.acb.euroleague;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TabHost;

import es.eldera.acb.MediaTabs;
import es.eldera.acb.R;

/**
 * The Europe tab of MainTabs: the web browser and its bookmarks, in EuroTabGroupActivity. Back
 * goes on up to MainTabs. A screen that the group starts for a result is started from here, so
 * that MainTabs hands the result to this tab, which passes it on to the group.
 */
public class EuroTabs extends TabActivity {

	public TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		mTabHost.addTab(mTabHost.newTabSpec("Web")
				.setIndicator(MediaTabs.createTabView(mTabHost.getContext(), "Web"))
				.setContent(new Intent(this, EuroTabGroupActivity.class)));
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((EuroTabGroupActivity) getLocalActivityManager().getActivity("Web")).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
