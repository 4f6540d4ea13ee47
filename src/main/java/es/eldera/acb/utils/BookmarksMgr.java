/*
 * Keeps the user's bookmarks in a private SharedPreferences file, with each URL as a key and its
 * title as the value. The chosen home bookmark is stored separately, under "defaultBookmark" in
 * the app's default preferences. loadBookmarks seeds a fixed set of entries whenever the file is
 * empty and then returns all entries as a list. The edit dialog and deleteBookmark write through
 * the editor and, when called from BookmarksActivity, reload that activity's bookmarks field.
 * Every operation catches and prints its own exceptions instead of passing them on.
 */
package es.eldera.acb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.BookmarksActivity;
import es.eldera.acb.R;

import java.util.ArrayList;
import java.util.Map;

public class BookmarksMgr extends Activity{

	/**
	 * Name of the bookmarks preferences file; every access below opens it with mode 0, which is
	 * MODE_PRIVATE.
	 */
	public final static String BOOKMARKS_FILE = "BookMarksAcbJv";
	
	/**
	 * Seeds six bookmarks when the file is empty; because loadBookmarks calls this on each load,
	 * deleting every bookmark brings these six back.
	 */
	private static void checkCreateBookmarks(Context context){
		
		try{
				SharedPreferences settings = context.getSharedPreferences(BOOKMARKS_FILE, 0);
				@SuppressWarnings("unchecked")
				Map<String, String> mp = (Map<String, String>) settings.getAll();
				if (mp.size() == 0)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("http://www.euroleague.net", "Turkish Airlines EuroLeague");
					editor.putString("http://www.eurocupbasketball.com", "7DAYS EuroCup");					
					editor.putString("http://www.basketballcl.com", "Basketball Champions League");
					editor.putString("http://www.fiba.com/europecup/16-17", "FIBA Europe Cup");
					editor.putString("http://www.nba.com", "NBA");
					editor.putString("http://www.acb.com", "Liga Endesa");
					// commit writes synchronously, so the getAll that follows in loadBookmarks
					// already sees the seeded entries.
					editor.commit();
				}
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	public static void deleteBookmark(Context context, String key){
		
		try{
				SharedPreferences settings = context.getSharedPreferences(BOOKMARKS_FILE, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove(key);
				editor.commit();
				// Only BookmarksActivity keeps a cached list, so that list is replaced with a
				// fresh load; other contexts just get the removal.
				if (context instanceof BookmarksActivity)
				{
					((BookmarksActivity)context).bookmarks = BookmarksMgr.loadBookmarks(context);
				}
		}catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Since the URL is the key, saving an existing URL replaces its title instead of adding a
	 * second entry; passing false does not clear a default already saved.
	 */
	private static void addBookmark(Context context, String url, String title, boolean defaultBookmark){
		
		try{
				SharedPreferences settings = context.getSharedPreferences(BOOKMARKS_FILE, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(url, title);
				editor.commit();
				
				if(defaultBookmark)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					editor = prefs.edit();
					editor.putString("defaultBookmark", url);
					editor.commit();
				}
		}catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Returns the URL/title entries in the map's iteration order, or null if anything throws; the
	 * unchecked cast holds because only putString writes this file.
	 */
	public static ArrayList<Map.Entry<String, String>> loadBookmarks(Context context)
	{
		ArrayList<Map.Entry<String, String>> lBookmarks = null;
			
		try	{
				checkCreateBookmarks(context);
				SharedPreferences settings = context.getSharedPreferences(BOOKMARKS_FILE, 0);
				@SuppressWarnings("unchecked")
				Map<String, String> mp = (Map<String, String>) settings.getAll();
				lBookmarks = new ArrayList<Map.Entry<String,String>>(mp.entrySet());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return lBookmarks;
	}
	
	/**
	 * Falls back to a fixed URL when no home bookmark has been saved yet.
	 */
	public static String loadDefaultBookmark(Context context)
	{    		    		
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("defaultBookmark", "http://www.euroleague.net");                
	}
	
	public static void setDefaultBookmark(Context ctx, String url){
		
		try{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("defaultBookmark", url);
				editor.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}						
	}
	
	/**
	 * A null url means a new bookmark, so the URL field stays blank and the home checkbox keeps
	 * its layout default.
	 */
	public static void editBookmarkDialog(final Context context, String url, String title) {
		
		try	{		
				LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = factory.inflate(R.layout.bookmark_layout, null);
				
				if(title!=null){
					TextView et = (TextView)view.findViewById(R.id.title);
					et.setText(title);			
				}

				if(url!=null)
				{
					TextView et = (TextView)view.findViewById(R.id.url);
					et.setText(url);
					CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox_home);
					String defaultBookmark = BookmarksMgr.loadDefaultBookmark(context);
					// Ticks the box when this URL matches the saved home URL, ignoring case.
					cb.setChecked(defaultBookmark.equalsIgnoreCase(url));
				}

				new AlertDialog.Builder(context).setTitle(R.string.bookmarks_title).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{				
						/* User clicked OK: save the bookmark if both fields are filled */
						TextView et = (TextView)view.findViewById(R.id.url);
						String url = et.getText().toString();

						et = (TextView)view.findViewById(R.id.title);
						String title = et.getText().toString();

						// If either field is empty, only a toast is shown and nothing is stored.
						if ( (url.length() == 0) || (title.length() == 0) )
						{
							Toast.makeText(context, R.string.title_url_empty, Toast.LENGTH_LONG).show();
						}
						else
						{
							CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox_home);
							BookmarksMgr.addBookmark(context, url, title, cb.isChecked());
                            // The list is reloaded before notifyDataSetChanged so the refresh sees
                            // the entry just saved.
                            if (context instanceof BookmarksActivity)
                            {
                            	 ((BookmarksActivity)context).bookmarks = BookmarksMgr.loadBookmarks(context);
                            	 ((BookmarksActivity)context).efficientAdapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
							
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked Cancel */
						dialog.dismiss();
					}
				}).show();		
		}catch (Exception e) {
			e.printStackTrace();
		}				
	}
}
