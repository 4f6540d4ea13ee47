package es.eldera.acb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.BookmarksMgr;
import es.eldera.acb.utils.GAStats;

import java.util.ArrayList;
import java.util.Map.Entry;

public class BookmarksActivity extends ListActivity implements
		AdapterView.OnItemLongClickListener {

	public final static int ADD_BMK_ID = Menu.FIRST;
	public final static int BACK_ID = Menu.FIRST + 1;

	public ArrayList<Entry<String, String>> bookmarks = new ArrayList<Entry<String, String>>(
			0);

	public EfficientAdapter efficientAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setTitle(getResources().getText(R.string.bookmarks_title));
		setContentView(R.layout.news_layout);
		
		// Twitter button disable
		View twitterBtn = findViewById(R.id.twitterBtn);
		twitterBtn.setVisibility(View.GONE);
		//CustomAdapter (Reduce use of FindViewById in getView)
		efficientAdapter = new EfficientAdapter(this);
		// Bind to our new adapter.
		this.setListAdapter(efficientAdapter);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bookmarks = BookmarksMgr.loadBookmarks(this);
		efficientAdapter.notifyDataSetChanged();
		GAStats.getTracker(this).trackPageView("/Bookmarks");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Entry<String,String> bmk = bookmarks.get(position);
		GAStats.getTracker(this).trackEvent("Bookmark", "", bmk.getKey() , 0);
		
		Toast.makeText(this, bmk.getValue(), Toast.LENGTH_SHORT).show();
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("bookmark",bmk.getKey());
		setResult(RESULT_OK,returnIntent);     
		
		// Finish activity
		finish();
	}

	// ----------------------
	// Option Menu
	// ----------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ADD_BMK_ID, 1,
				R.string.menu_add_bmk);
		menu.add(1, BACK_ID, 0, R.string.menu_back);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case ADD_BMK_ID:
			GAStats.getTracker(this).trackEvent("Menu", "Nuevo", "bookmark" , 0);
			BookmarksMgr.editBookmarkDialog(this, null, null);
			break;
		case BACK_ID:
			// Back
			this.finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	static class ViewHolder {
		public ImageView tvImage;
		TextView tvTitle;
		TextView tvNews;
	}

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context ctx;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			ctx = context;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * bookmarks.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return bookmarks.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {

				// Get bookmark
				ViewHolder holder;
				// When convertView is not null, we can reuse it directly, there
				// is no need
				// to reinflate it. We only inflate a new View when the
				// convertView supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.bookmark_item,
							null);

					// Creates a ViewHolder and store references to the three
					// children views.
					holder = new ViewHolder();
					holder.tvImage = (ImageView) convertView
							.findViewById(R.id.bmkSelected);
					holder.tvTitle = (TextView) convertView
							.findViewById(R.id.title);
					holder.tvNews = (TextView) convertView
							.findViewById(R.id.news);

					// Bind the data efficiently with the holder.
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the
					// child views.
					holder = (ViewHolder) convertView.getTag();
				}

				// Show selected or not
				final Entry<String, String> bmk = bookmarks.get(position);
				// id img selected
				if (BookmarksMgr.loadDefaultBookmark(ctx).equals(bmk.getKey())) {
					holder.tvImage.setImageResource(android.R.drawable.btn_star_big_on);
				} else {
					holder.tvImage.setImageResource(android.R.drawable.btn_star_big_off);
				}

				holder.tvTitle.setText(bmk.getValue());
				holder.tvNews.setText(bmk.getKey());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
	// ----------------------
	// Context Menu
	// ----------------------
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {

			final Entry<String,String> bmk = bookmarks.get(position);
			new AlertDialog.Builder(this)
					.setTitle(R.string.menu_video_press)
					.setItems(R.array.bmk_dialog_items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {

										switch (which) {
										case 0:
											// Set default
											BookmarksMgr.setDefaultBookmark(
													BookmarksActivity.this, bmk.getKey());
											efficientAdapter.notifyDataSetChanged();
											break;
										case 1:
											// Edit
											GAStats.getTracker(BookmarksActivity.this).trackEvent("Menu", "Edit", bmk.getKey() , 0);
											BookmarksMgr.editBookmarkDialog(
													BookmarksActivity.this, bmk.getKey(),
													bmk.getValue());
											break;
										case 2:
											// Delete
											GAStats.getTracker(BookmarksActivity.this).trackEvent("Menu", "Delete", bmk.getKey() , 0);
											BookmarksMgr.deleteBookmark(
													BookmarksActivity.this, bmk.getKey());
											efficientAdapter.notifyDataSetChanged();
											break;
										case 3:
											// Share
											GAStats.getTracker(BookmarksActivity.this).trackEvent("Menu", "Share", bmk.getKey() , 0);
											share(bmk);
										default:
											break;
										}
										dialog.dismiss();

									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									/* User clicked Cancel */
									dialog.dismiss();
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void share(Entry<String,String> bmk) {
		try {
			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String subject = "ACB JV Bookmark: "+Html.fromHtml(bmk.getValue())+"\n\n";
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			String text = Html.fromHtml(bmk.getValue())+"\n\n";
			text = text + Html.fromHtml(bmk.getKey())+"\n\n";
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			sharingIntent.putExtra(Intent.EXTRA_TITLE, "ACB JV Bookmark: "+Html.fromHtml(bmk.getValue()));

			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title_dialog)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
