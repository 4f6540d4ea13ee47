/*
 * Shows a scrolling grid of photos fetched one at a time from a remote photo service, with each
 * grid position sent to the service as the photo index. A session cookie is fetched first on a
 * scheduler thread. After that, each idle scroll requests every visible position missing from the
 * shared fotos cache, parses a caption and an image address out of the reply, and stores them.
 * Results return to the UI thread through mHandler, which shows an error toast or refreshes the
 * adapter. The adapter then downloads each cached entry's bitmap on demand. A long press offers
 * sharing the image or setting it as wallpaper.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import es.eldera.acb.utils.Foto;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FotoClickActivity extends Activity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	static final int PICK_CURRENT_FOTO = 0;
	public static final int UPDATE_ID = Menu.FIRST + 0;
	/**
	 * The photo position is appended right after this prefix, followed by a timestamp parameter.
	 */
	private static final String FOTO_CLICK_URL = "http://fotoclick.acb.com/?xajax=damefoto&xajaxargs[]=";
	/**
	 * Captures the first two bracketed A[...] values after "piedefoto", using lazy matching.
	 * Without DOTALL, the whole match must sit on one line of the reply.
	 */
	private static final Pattern linePatternFotos = Pattern.compile("piedefoto.+?A\\[(.+?)\\].+?A\\[(.+?)\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * A ring cache of HASH_SIZE slots keyed by position % HASH_SIZE. Positions 17, 47 and 77 share
	 * slot 17, so every reader must check foto.position before trusting an entry. The scheduler's
	 * threads fill it while the UI thread reads it.
	 */
	public static Map<Integer,Foto> fotos = new ConcurrentHashMap<Integer,Foto>(100);
	/**
	 * Placeholder drawn faded, at alpha 75, in cells that have no photo yet. It is decoded again
	 * on every onCreate.
	 */
	private static Bitmap jvBitmap = null;
	/**
	 * Null means no session yet; onResume uses this to decide whether to fetch cookies first.
	 */
	public static String phpSessionid = null;
	ProgressDialog progressDialog = null;
	/**
	 * For example, position 45 lands in slot 15.
	 */
	public static final int HASH_SIZE = 30;
	/**
	 * Full cell size, including a 12 px margin. getView compares it with a recycled view's width
	 * plus 12 to decide whether the view can be reused.
	 */
	int imageWidthHeight = 150;
	GridView mGrid;
	EfficientAdapter efficientAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jvBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launch_icon);
		setContentView(R.layout.fotos_layout);
		mGrid = (GridView)findViewById(R.id.myGrid);
		efficientAdapter = new EfficientAdapter();
		mGrid.setAdapter(efficientAdapter);  	         
		mGrid.setOnScrollListener(this);
		mGrid.setOnItemLongClickListener(this);
		mGrid.setOnItemClickListener(this);
		mGrid.setLongClickable(true);
		// Must run after mGrid is assigned, because it sets the grid's column width.
		calculateImageSize();
	}
	@Override
	protected void onResume() {
		super.onResume();
		GAStats.getTracker(this).trackPageView("/FotoClick");
		// Without a session, the cookie fetch later posts hideTextLoading itself. With a session,
		// that runnable is posted directly, which requests the visible photos.
		if(phpSessionid == null)
			updateCookies(0);
		else
			mHandler.postDelayed(hideTextLoading, 100);
		MainTabs.tb.recreateToolbarMenu(this);
	}
	/**
	 * updateCookies
	 */
	private void updateCookies(long delay){
		// The dialog is attached to the parent activity and is dismissed when getCookies posts
		// hideTextLoading.
		progressDialog = ProgressDialog.show(getParent(), "", getString(R.string.loading), true);
		try {
			// getCookies posts hideTextLoading before returning, so the handler queue runs it
			// before the result message built from the return value.
			Scheduler.getScheduler().schedule(new Runnable(){ public void run() { 
				mHandler.post(progressTitleBarStart);
				mHandler.sendMessage(Message.obtain(mHandler, getCookies())); 
			}}, delay, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateFotos(long delay,final int position){
		Scheduler.getScheduler().schedule(new Runnable(){ public void run() { 
			mHandler.post(progressTitleBarStart);
			mHandler.sendMessage(Message.obtain(mHandler, getFotos(position))); 
		}}, delay, TimeUnit.SECONDS);
	}
	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GAStats.getTracker(this).dispatch(); 
	}

	/**
	 * getCookies
	 */
	private int getCookies() {
		// Returns 0 on success and -1 if the request throws; the value becomes msg.what.
		int errorsupdating = 0;
		try {

			HttpHelper httpHelper = new HttpHelper();
			// Appending the current milliseconds makes each request URL distinct.
			httpHelper.performGet("http://fotoclick.acb.com/?xajax=buscafoto&xajaxargs[]=0&xajaxr="+System.currentTimeMillis());

			FotoClickActivity.phpSessionid = httpHelper.getCookies();
			// Keeps the text up to and including the last ';', so "A=1; path=/" becomes "A=1;".
			// With no ';' at all, the result is an empty string rather than null.
			if (phpSessionid!=null)
				FotoClickActivity.phpSessionid = FotoClickActivity.phpSessionid.substring(0, FotoClickActivity.phpSessionid.lastIndexOf(';')+1);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorsupdating = -1;
		}
		// A failed request also closes the dialog; the next resume asks for a session again.
		mHandler.post(hideTextLoading);
		return errorsupdating;
	}

	/**
	 * getFotos
	 */
	private int getFotos(int position) {
		// Returns 0 when there is no session, no page or no match, and nothing is stored, so that
		// position is requested again on the next idle scroll. A positive value means parsing
		// threw; -1 means the request failed.
		int errorsupdating = 0;
		try {		
			if(phpSessionid == null) return 0;
			HttpHelper httpHelper = new HttpHelper();	
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Cookie", phpSessionid);
			String page = httpHelper.performGet(FOTO_CLICK_URL+position+"&xajaxr="+System.currentTimeMillis(), null, null, headers);	
			if(page == null) return 0;
			try{
				Matcher matcher = linePatternFotos.matcher(page);
				if (matcher.find()) {
					// Replaces whatever older position held this slot; position 47 overwrites 17.
					fotos.put(position%HASH_SIZE,new Foto(position,matcher.group(2),matcher.group(1)));
				}
			}catch(Exception e){
				errorsupdating++;
			}
		} catch (Exception ex) {
			errorsupdating = -1;
		}
		return errorsupdating;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v,  int position, long id) {
		
		Foto foto = fotos.get(position%HASH_SIZE);
		// Clicks on cells whose slot is empty or holds another position are ignored.
		if(foto == null) return;
		if(foto.position != position) return;
		GAStats.getTracker(this).trackEvent("Foto",  "Default",
				foto.url+"_"+foto.description, 0);
		try {
			Intent myIntent = new Intent(getParent(), FotoViewActivity.class);
			myIntent.putExtra("es.eldera.acb.foto", position);
			startActivity(myIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int pos, long id) {
		
		// Every path returns true, which consumes the long press so onItemClick does not also
		// fire.
		Foto foto = fotos.get(pos%HASH_SIZE);
		if(foto == null) return true;
		if(foto.position != pos) return true;
		final int position = pos;
		try {
			new AlertDialog.Builder(getParent())
			.setTitle(R.string.menu_foto_dialog)
			.setItems(R.array.foto_dialog_items, 
					new DialogInterface.OnClickListener() {

		           public void onClick(DialogInterface dialog, int which) {
		               try{
		            	   // which indexes R.array.foto_dialog_items: 0 shares, 1 sets the system
		            	   // wallpaper, and 2 saves the image through saveBitmapAndWallApp.
		            	   switch (which) {
							case 0:
								GAStats.getTracker(FotoClickActivity.this).trackEvent("Menu", "Share",
										"foto", 0);
								share(position);
								break;
							case 1:
								GAStats.getTracker(FotoClickActivity.this).trackEvent("Menu", "Wallpaper",
										"foto", 0);
								wallpaper(position);
								break;
							case 2:
								GAStats.getTracker(FotoClickActivity.this).trackEvent("Menu", "Wallpaper App",
										"foto", 0);
								wallpaperApp(position);
								break;
							default:
								break;
							}
		            	   dialog.dismiss();
			           }catch(Exception e){
			        	   e.printStackTrace();
			           }
		              }
			          })
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					dialog.dismiss();

				}
			}).show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	private void share(int position){
		try {
			Foto foto = fotos.get(position%HASH_SIZE);

			// Takes the last path segment of the address; ".../x/abc.jpg" gives "abc.jpg", saved
			// as "share_abc.jpg".
			String title = foto.url.substring(foto.url.lastIndexOf("/")+1);

			String imageUri = ImageUtils.saveBitmap(this,"share_"+title,foto.bitmap);
			Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
			picMessageIntent.setType("image/jpeg");

			picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri))); 
			// The description is HTML, so it is converted to plain text for both the subject and
			// the body.
			picMessageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  
					Html.fromHtml(foto.description).toString()); 
			picMessageIntent.putExtra(android.content.Intent.EXTRA_TEXT,  
					Html.fromHtml(foto.description).toString()); 
			startActivity(Intent.createChooser(picMessageIntent, getString(R.string.share_title_dialog)));

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void wallpaper(int position){
		try{
			Foto foto = fotos.get(position%HASH_SIZE);
			setWallpaper(foto.bitmap);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void wallpaperApp(int position){
		try{
			Foto foto = fotos.get(position%HASH_SIZE);
			String title = foto.url.substring(foto.url.lastIndexOf("/")+1);
			
			String imageUri = ImageUtils.saveBitmapAndWallApp(this,title,foto.bitmap);
			// The restart hint appears only when saving returned a path.
			if(imageUri!=null)
				Toast.makeText(this, R.string.restart_changes, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,
				UPDATE_ID,
				1,
				R.string.menu_getfotos);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			switch (item.getItemId()) {
			case UPDATE_ID:
				GAStats.getTracker(this).trackEvent("Menu", "Actualizar",
						"fotos", 0);
				// Clearing the cache and then simulating an idle scroll refetches every visible
				// position.
				efficientAdapter.notifyDataSetChanged();
				FotoClickActivity.fotos.clear();
				onScrollStateChanged(mGrid, SCROLL_STATE_IDLE);
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Handler
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Carries the return code of getCookies or getFotos, or 0 from the bitmap loader. For
			// example, -1 shows "page not available" and 2 shows "invalid format". Only 0
			// refreshes the grid, but every message hides the progress indicators.
			int errorsupdating = msg.what;
			if(errorsupdating == -1)
				Toast.makeText(FotoClickActivity.this,
						R.string.pagenotavailable,
						Toast.LENGTH_LONG).show();
			else if (errorsupdating > 0)
				Toast.makeText(FotoClickActivity.this,
						R.string.invalidformat,
						Toast.LENGTH_LONG).show();
			else{
				efficientAdapter.notifyDataSetChanged();
			}
			
			// This activity sits two levels below the window whose title-bar progress is toggled.
			getParent().getParent().setProgressBarIndeterminateVisibility(false);
			MainTabs.tb.hideProgressBar();

		}
	};

	final Runnable progressTitleBarStart = new Runnable() {
		public void run() {
			getParent().getParent().setProgressBarIndeterminateVisibility(true);
			MainTabs.tb.showProgressBar();
		}
	};

	/**
	 * After the dialog closes, the simulated idle scroll requests whatever cells are visible.
	 */
	final Runnable hideTextLoading = new Runnable() {
		public void run() {
			try{
				if (progressDialog != null)
					progressDialog.dismiss();

				onScrollStateChanged(mGrid, SCROLL_STATE_IDLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	private class EfficientAdapter extends BaseAdapter {
		public EfficientAdapter() {
		}

		public int getCount() {
			// Reports a fixed 5000 cells; each item and id is simply its position.
			return 5000;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			try{
				// After a rotation, recycled views keep the old size and fail this check. For
				// example, with width 480 the cell is 160, the view is 148 wide, and 148+12==160
				// passes.
				if(convertView != null &&
						imageWidthHeight==convertView.getLayoutParams().width+12) 
				{
					imageView = (ImageView)convertView;
				}else{			
					imageView = new ImageView(FotoClickActivity.this);	
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setLayoutParams(new AbsListView.LayoutParams(
							imageWidthHeight-12, imageWidthHeight-12));
					imageView.setPadding(2, 2, 2, 2);
				}

				final Foto foto = fotos.get(position%HASH_SIZE);
				// With no matching entry, even positions show the faded placeholder and odd
				// positions stay blank.
				if(foto == null || foto.position != position){
					if(position % 2 == 0){
						imageView.setImageBitmap(jvBitmap);
						imageView.setAlpha(75);
					}else{
						imageView.setImageBitmap(null);
					}
					return imageView;
				}

				Bitmap bitmap = foto.bitmap;

				// The loading flag stops a second download for the same entry while one is
				// running. It is cleared after every attempt, including failures, so a later
				// getView can retry.
				if (bitmap==null && !foto.loading) {		
					foto.loading = true;		
					Scheduler.getScheduler().submit(new Runnable(){ public void run() { 
						try{
							Bitmap bitmap = ImageUtils.fetchBitmap(foto.url);

							if(bitmap!=null){
								foto.bitmap = bitmap;
								// Message 0 makes the handler refresh the adapter; getView then
								// finds the bitmap and draws it.
								mHandler.sendMessage(Message.obtain(mHandler,0));
							}
						} catch (Exception e) {

							e.printStackTrace();
						} 
						foto.loading = false; 
					}});

					// While a download is running, odd positions show the placeholder and even
					// positions stay blank, the reverse of the no-entry case.
					if(position % 2 == 1)
						bitmap = jvBitmap;
					else
						imageView.setImageBitmap(null);
				}
				imageView.setImageBitmap(bitmap);
				// Only the placeholder is faded; real photos are drawn fully opaque.
				if(bitmap == jvBitmap)
					imageView.setAlpha(75);
				else
					imageView.setAlpha(255);			
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure above falls back to a fresh, faded placeholder view.
				imageView = new ImageView(FotoClickActivity.this);	
				imageView.setImageBitmap(jvBitmap);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						imageWidthHeight-12, imageWidthHeight-12));
				imageView.setPadding(2, 2, 2, 2);
				imageView.setAlpha(75);
			}
			return imageView;
		}
	}

	/**
	 * onScroll
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	/**
	 * onScrollStateChanged
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetches start only when scrolling stops, so cells passing by during a fling request
		// nothing.
		switch(scrollState){
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for(int i = 0;i < count;i++){
				final Foto foto = fotos.get((first+i)%HASH_SIZE); 
				// Schedules an immediate fetch for a visible cell whose slot is empty or holds
				// another position.
				if(foto==null || foto.position != first+i) {
					updateFotos(0,first+i);
				}
			}

			break;
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		calculateImageSize();
		efficientAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses 3 columns in portrait and 5 in landscape. A 480x800 portrait screen gives 160 per cell
	 * and a 148 px column; 800 wide in landscape also gives 160.
	 */
	private void calculateImageSize(){
		Display display = getWindowManager().getDefaultDisplay(); 
		if(display.getWidth() <= display.getHeight()){
			imageWidthHeight = (display.getWidth()/3);
			mGrid.setColumnWidth(imageWidthHeight-12);
		}else{
			imageWidthHeight = (display.getWidth()/5);
			mGrid.setColumnWidth(imageWidthHeight-12);
		}
	}
	/**
	 * onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is handed to the grandparent activity instead of closing this one.
			return getParent().getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

}
