/*
 * Builds a three-tab screen in the media_layout TabHost, where each tab hosts a child activity
 * started from its Intent and is labelled by a view inflated from tab_view. The extra
 * "es.eldera.acb.mediaCurrentTab" picks the opening tab, and the first tab opens when that extra
 * is absent. createTabView is static, so other tab screens reuse the same label view.
 */
package es.eldera.acb;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The Media tab of MainTabs: ACB TV videos, YouTube playlists and photos.
 */
public class MediaTabs extends TabActivity {

	public TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_layout);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		setupTab("ACB TV", new Intent(this, VideosActivity.class));
		setupTab("YouTube", new Intent(this, YoutubeActivity.class));
		setupTab("Foto Click", new Intent(this, FotoClickActivity.class));
		// The tab is selected only after all three tabs exist, so the indexes 0 to 2 name real
		// tabs.
		mTabHost.setCurrentTab(getIntent().getIntExtra("es.eldera.acb.mediaCurrentTab", 0));
	}

	/**
	 * The text is used both as the TabSpec tag and as the label, so two tabs with the same text
	 * would share a tag.
	 */
	private void setupTab(final String tag, final Intent activity) {
		View tabview = createTabView(mTabHost.getContext(), tag);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(activity));
	}

	public static View createTabView(final Context context, final CharSequence text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_view, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
}
