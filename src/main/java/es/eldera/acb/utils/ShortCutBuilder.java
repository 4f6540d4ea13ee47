/*
 * Builds the shortcut dialog for MainTabs: a list of labels taken from a string array, with one
 * centred TextView per row. Tapping a row dismisses the dialog and passes the label and its index
 * to saveShortcut. Cancelling, as with the back key, dismisses it and finishes the activity. The
 * constructor installs that cancel behaviour by calling its own setOnCancelListener override with
 * null.
 */
package es.eldera.acb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.eldera.acb.MainTabs;
import es.eldera.acb.R;

public class ShortCutBuilder extends AlertDialog.Builder
{
	/**
	 * Filled by the adapter's constructor and read by the click listener, so the adapter must
	 * exist before any row is clicked.
	 */
	private String[] dlgItemsLabels;
	private MainTabs activity; 
	
	
	private class SCAdapter extends BaseAdapter 
	{
		
    	private Activity context;
    	
    	SCAdapter(Activity context)
    	{
    		this.context = context;
    		dlgItemsLabels = context.getResources().getStringArray(R.array.entries_list_shortcut);
    	}
    	
    	
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built for every row; convertView is not reused.
			TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(dlgItemsLabels[position]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setPadding(0, 10, 0, 10);						
			return tv;
		}

		/**
		 * Fixed at six rows, so the string array needs at least six labels or getView indexes past
		 * its end.
		 */
		public int getCount()
		{
			return 6;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}        	
    }
	
	
	public ShortCutBuilder(MainTabs activity)
	{
		
		super(activity);
		this.activity = activity;

		setTitle(activity.getResources().getText(R.string.shortcut_tile));
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListView lView = (ListView)inflater.inflate(R.layout.shortcut_dialog, (ViewGroup)activity.findViewById (R.id.shortcut_list));			
		lView.setAdapter(new SCAdapter(activity));
		
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView parent, View v, int position, long id) 			
			{
				// Closes the shortcut dialog before the chosen label and its index are saved.
				ShortCutBuilder.this.activity.dismissDialog(MainTabs.SHORTCUT_DIALOG);
				ShortCutBuilder.this.activity.saveShortcut(dlgItemsLabels[position], position);
			}	      
		});
		
		this.setView(lView);
		setOnCancelListener(null);
	}
	
	/**
	 * Any listener passed in is wrapped, so the dismiss-and-finish steps always run first and the
	 * caller's listener runs after them when it is not null.
	 */
	public AlertDialog.Builder setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
		return super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// si hacemos pulsa "back" salimos de la pantalla
				activity.dismissDialog(MainTabs.SHORTCUT_DIALOG);				
				// Closes the dialog and finishes the activity, which hands no shortcut back.
				activity.finish();
				
				if (onCancelListener != null)
					onCancelListener.onCancel(dialog);
			}
		});
	}
}
