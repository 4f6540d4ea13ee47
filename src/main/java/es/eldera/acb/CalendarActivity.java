/*
 * Shows the rounds of a competition calendar as a list and hands the chosen round back to the
 * caller. onResume fetches the feed for the round path in the "es.eldera.acb.jornada" extra and
 * replaces calendarItems. The inner adapter reads calendarItems by position for both the row count
 * and the row contents. A click parses competition, season and round from the item's link, returns
 * them as a "/jornada/..." path in the result intent and finishes.
 */
package es.eldera.acb;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.mobile.RSSJVFeed;
import es.eldera.acb.mobile.RSSJVItem;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.JVFeeder;

import java.util.ArrayList;
import java.util.List;

public class CalendarActivity extends ListActivity{	
	/**
	 * Starts empty so the adapter reports zero rows before the first fetch; a failed fetch leaves
	 * the previous list in place.
	 */
	public List<RSSJVItem> calendarItems = new ArrayList<RSSJVItem>(0);
	public EfficientAdapter efficientAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.calendar_title));

		setContentView(R.layout.news_layout);		

		// The shared news layout carries a Twitter button that this screen hides.
		findViewById(R.id.twitterBtn).setVisibility(View.GONE);

		efficientAdapter = new EfficientAdapter(this);
		setListAdapter(efficientAdapter);

	}	

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Fetches on every resume, not only on create, so returning to the screen reloads the
			// calendar; any failure shows a toast and keeps the old items.
			RSSJVFeed calendar = JVFeeder.getMobileCalendar(getIntent().getStringExtra("es.eldera.acb.jornada"));
			calendarItems = calendar.getItems();
		} catch (Exception e) {
			Toast.makeText(this, R.string.jvnotavailable, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		// Runs even after a failure so the list redraws from whatever calendarItems now holds.
		efficientAdapter.notifyDataSetChanged();

		GAStats.getTracker(this).trackPageView("/Calendar");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch();		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{			
			RSSJVItem bmk = calendarItems.get(position);

			GAStats.getTracker(this).trackEvent("Calendar", "Go", bmk.getTitle(), 0);

			Toast.makeText(this, bmk.getTitle(), Toast.LENGTH_SHORT).show();

			// Uppercased so the parameter and competition matches below work whatever the case of
			// the link.
			String link = bmk.getLink().toString().toUpperCase();

			String round = "1";
			if(link.contains("ROUND=")){
				// Takes everything after the last '=' in the link, which is the round value when
				// ROUND is the final parameter.
				round = link.substring(link.lastIndexOf("=")+1);
			}		

			String season = "2016";
			if(link.contains("SEASON=")){
				// Reads exactly four characters after SEASON=, a four-digit year.
				season = link.substring(link.indexOf("SEASON=")+7, link.indexOf("SEASON=")+7+4); 
			}

			// Map the competition and convert the season year to its edition number
			String competition = "LACB";
			int iSeason=Integer.parseInt(season);
			if(link.contains("LACB")){
				competition="LACB";
				iSeason = iSeason - 1955;
			}else if(link.contains("CREY")){
				competition="CREY";
				iSeason = iSeason - 1935;
			}else if(link.contains("SCOPA")){
				competition="SCOPA";
				iSeason = iSeason - 1999;				
			}
			
			// For a link containing LACB and SEASON=2016 and ending ROUND=5, the extra becomes
			// /jornada/LACB/61/5, since 2016 - 1955 = 61; a link naming none of the three
			// competitions keeps LACB but leaves the year unconverted.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("es.eldera.acb.jornada","/jornada/"+competition+"/"+iSeason+"/"+round);
			setResult(RESULT_OK,returnIntent);

		}catch (Exception e) {
			e.printStackTrace();
		}
		// Finishes on success and failure alike; if parsing threw, no result was set, so the
		// caller receives RESULT_CANCELED.
		finish();
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvNews;
	}	

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The row count follows calendarItems, which onResume replaces wholesale.
			return calendarItems.size();
		}

		public Object getItem(int position) {
			// Returns the position itself; getView looks items up in calendarItems directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			try {
				// When convertView is not null, we can reuse it directly, there is
				// no need
				// to re-inflate it. We only inflate a new View when the convertView
				// supplied
				// by ListView is null.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.bookmark_item, null);

					// Creates a ViewHolder and store references to the two children
					// views
					// we want to bind data to.
					holder = new ViewHolder();

					// Hides the selection marker of the shared bookmark row layout; this is done
					// once on inflation, so recycled rows keep it hidden.
					convertView.findViewById(R.id.bmkSelected).setVisibility(View.GONE);

					holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
					holder.tvNews = (TextView) convertView.findViewById(R.id.news);
					holder.tvNews.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);

					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextViews.
					holder = (ViewHolder) convertView.getTag();
				}		

				// Bind the data efficiently with the holder.

				RSSJVItem item =  calendarItems.get(position);
				// The description goes in the title view and the title in the centred news view.
				holder.tvTitle.setText(item.getDescription());
				holder.tvNews.setText(item.getTitle());			



			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

}
