/*
 * Shows one photo at a time from a numbered sequence downloaded from a remote page, with swipe and
 * menu navigation plus share and wallpaper actions. Photos are cached in the shared map
 * FotoClickActivity.fotos, keyed by position modulo HASH_SIZE; each entry also records its own
 * position so getFoto can tell when a slot holds a different photo. updateFotos runs work on the
 * Scheduler thread in a fixed order: it posts progressTitleBarStart, runs getFoto to fetch the
 * page and the bitmap, then posts mUpdateResults to the main thread. mUpdateResults reads
 * errorsupdating and then retries, shows an error toast, or shows the cached photo. When there is
 * no session cookie yet, getFoto hands off to getCookieAndFoto, which stores the cookie and
 * schedules currentFoto again.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.AdServerConfig;
import es.eldera.acb.utils.Foto;
import es.eldera.acb.utils.GAStats;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.ImageUtils;
import es.eldera.acb.utils.Scheduler;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FotoViewActivity extends Activity implements GestureDetector.OnGestureListener {
	public final static int UPDATE_ID=1;
	public final static int PREV_ID=2;
	public final static int NEXT_ID=3;
	public final static int BACK_ID=4;
	public final static int SHARE_ID=5;
	public final static int WALLPAPER_ID=6;
	public final static int WALLPAPER_APP_ID=7;
	
	private final static String FOTO_CLICK_URL = "http://fotoclick.acb.com/?xajax=damefoto&xajaxargs[]=";
	/**
	 * Lazily and case-insensitively captures the first two A[...] contents after "piedefoto";
	 * getFoto passes group 2 and then group 1 to the Foto constructor.
	 */
	private final static Pattern linePatternFotos = Pattern.compile("piedefoto.+?A\\[(.+?)\\].+?A\\[(.+?)\\]", Pattern.CASE_INSENSITIVE);
	private static Bitmap jvBitmap = null;
    int currentFoto;
    ImageView image;
    TextView title;
    
    private GestureDetector gestureScanner;
    private final static int SWIPE_MIN_DISTANCE = 120;
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Created on the main thread, so posts from Scheduler threads run their Runnables on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler();
	
	private AdServerConfig ad=null;
	
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // -1 means the page or image download failed; the same photo is tried again two
            // seconds later, unless the screen is closing.
            if(errorsupdating == -1) {
                Toast.makeText(FotoViewActivity.this, R.string.pagenotavailable, Toast.LENGTH_LONG).show();
                if(!isFinishing())
                	updateFotos(2, currentFoto);
            } else if(errorsupdating > 0) {
                Toast.makeText(FotoViewActivity.this, R.string.invalidformat, Toast.LENGTH_LONG).show();
            } else {
		        // Shows whatever sits in the current slot; a photo whose bitmap fetch returned
		        // null gets the launch icon instead.
		        Foto foto = FotoClickActivity.fotos.get(currentFoto%FotoClickActivity.HASH_SIZE);
		        if(foto != null) {
			        if(foto.bitmap == null)
			        	image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.launch_icon));
			        else
			        	image.setImageBitmap(foto.bitmap);
			        title.setText(Html.fromHtml(foto.description));		        	
		        }
            }
            // Runs on every path, including the error ones, so the spinner started by
            // progressTitleBarStart is always hidden again.
            setProgressBarIndeterminateVisibility(false);
        }
    };
    
    final Runnable progressTitleBarStart = new Runnable() {
        public void run() {
            setProgressBarIndeterminateVisibility(true);
        }
    };
    
    /**
     * The delay is in seconds. Any exception thrown while scheduling is only printed, so nothing
     * runs and the spinner is never started.
     */
    private void updateFotos(long delay, final int position) {
		try {	    	
	    	Scheduler.getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
        	    	mHandler.post(progressTitleBarStart);//progress title start
                    getFoto(position);
                	mHandler.post(mUpdateResults);
                }               
            }, delay, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * Written on the Scheduler thread by getFoto and read on the main thread by mUpdateResults.
     */
    private int errorsupdating = 0; 
    /**
     * Downloads only when the slot is empty or holds another position. It leaves errorsupdating at
     * 0 on success, -1 on a network or image failure, and above 0 when the page holds no photo or
     * parsing throws; mUpdateResults reads that value afterwards.
     */
    private void getFoto(int position) {
	    errorsupdating = 0;
		String page = null;
        // With a hypothetical HASH_SIZE of 10, positions 3 and 13 share slot 3, so the position
        // check below forces a new download when the slot holds the other one.
        Foto foto = FotoClickActivity.fotos.get(position%FotoClickActivity.HASH_SIZE);
        if(foto == null || foto.position != position) {
            try {
    			if(FotoClickActivity.phpSessionid != null) {
    				HttpHelper httpHelper = new HttpHelper();
    				HashMap<String, String> headers = new HashMap<String, String>();
    				headers.put("Cookie", FotoClickActivity.phpSessionid);
    				// The session cookie goes in the request header, and the current time is
    				// appended as xajaxr so each request URL differs.
    				page = httpHelper.performGet(FOTO_CLICK_URL+position+"&xajaxr="+System.currentTimeMillis(), null, null, headers);
    			} else {
                	// With no session cookie, getCookieAndFoto gets one on a scheduler thread and
                	// schedules this position again. page stays null, so this attempt stops below.
                	Scheduler.getScheduler().submit(new Runnable() {
                        @Override
                        public void run() {
                        	getCookieAndFoto();
                        }
                    });              	
    			}
                // With no session, the method returns with errorsupdating still 0, so
                // mUpdateResults just redraws the current slot.
                if (page == null) return;	
            } catch (Exception e) {
                errorsupdating = -1;
                return;
            }
            try {
                Matcher m = linePatternFotos.matcher(page);
                if (m.find()) {
                    foto = new Foto(position, m.group(2),m.group(1));
                    // Overwrites whatever photo held this slot, including its cached bitmap.
                    FotoClickActivity.fotos.put(position%FotoClickActivity.HASH_SIZE, foto);
                } else {
                    errorsupdating++;
                    return;
                }
            } catch (Exception e) {
                errorsupdating++;
                return;
            }
        }
        // currentFoto moves only after the page parsed or the slot already held this position, so
        // a failed navigation leaves the previous photo as current.
        currentFoto = position;
        Bitmap bitmap;
        try {
            bitmap = foto.bitmap;
            // The bitmap is downloaded once per Foto and cached on it. A null result leaves
            // errorsupdating at 0, and the launch icon is shown.
            if(bitmap == null) {
                bitmap = ImageUtils.fetchBitmap(foto.url);
                if(bitmap != null)
                    foto.bitmap = bitmap;
            }
		} catch (Exception e) {
			errorsupdating = -1;
			e.printStackTrace();
		}       	
    }    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, where it takes priority over the intent extra.
        outState.putInt("currentFoto", currentFoto);
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	 
	      
	    // Window features must be requested before setContentView; Android throws if they are
	    // requested afterwards.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
	    
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    
	    this.setContentView(R.layout.foto_layout);
	    
	    try {
	    	// Ads appear only in portrait. One AdServerConfig is shared through MainTabs.ad and is
	    	// rebound to this activity when it already exists.
	    	if(orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		//inicializar el ad server
	    	    ad = MainTabs.ad;
	    	    if(ad == null) {
	    	    	ad = new AdServerConfig(this);	    	
	    		    MainTabs.ad = ad;
	    	    } else
	    	    	ad.changeActivity(this);
	    	}
    	    
	    	jvBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.launch_icon);
		    Intent mIntent = getIntent();
		    currentFoto = mIntent.getIntExtra("es.eldera.acb.foto", 0);
		    if(savedInstanceState != null) {
		        currentFoto = savedInstanceState.getInt("currentFoto", currentFoto);//recover the current photo
		    }
		    
		    image = (ImageView) findViewById(R.id.picview);
		    title = (TextView) findViewById(R.id.pictitle);
		    
	        // A filled slot is shown at once without any network call; only an empty slot triggers
	        // a download.
	        Foto foto = FotoClickActivity.fotos.get(currentFoto%FotoClickActivity.HASH_SIZE);
	        if(foto != null) {
	        	title.setText(Html.fromHtml(foto.description));
	        	if(foto.bitmap!=null)
	        		image.setImageBitmap(foto.bitmap);
	        	else
	        		image.setImageBitmap(jvBitmap);
	        } else
	            updateFotos(0, currentFoto);
		} catch (Exception e) {
			e.printStackTrace();
			image.setImageBitmap(jvBitmap);
		}
	    
	    // Gesture detection
	    gestureScanner = new GestureDetector(this);
	    
	    View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureScanner.onTouchEvent(event);
            }
	    };
	    // Touches on the image go through this listener, and onTouchEvent covers touches elsewhere
	    // in the window.
	    image.setOnTouchListener(gestureListener);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		        
		//Argumentos: grupo, id, orden, nombre
        menu.add(0, UPDATE_ID,1, R.string.menu_update);
        // Update sits alone in group 0 with order 1; the other items share group 1 with order 0.
        menu.add(1, PREV_ID,0, R.string.menu_prev);
        menu.add(1, NEXT_ID,0, R.string.menu_next);
        menu.add(1, BACK_ID,0, R.string.menu_back);
        menu.add(1, SHARE_ID,0, R.string.menu_share);
        menu.add(1, WALLPAPER_ID,0, R.string.menu_wallpaper);
        menu.add(1, WALLPAPER_APP_ID,0, R.string.menu_wallpaper_app);
		
		return result;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
		switch(item.getItemId()) {
			case UPDATE_ID:
	    		GAStats.getTracker(this).trackEvent("Menu","Actualizar","foto",0);
	        	//Lanzamos actualizar
	        	updateFotos(0, currentFoto);	    		
	    		break;
			case PREV_ID:
				prev_foto();
				break;
			case NEXT_ID:
				next_foto();
				break;
			case BACK_ID:
				finish();
				break;
			case SHARE_ID:
	    		GAStats.getTracker(this).trackEvent("Menu","Share","foto",0);
	    		share();
				break;
			case WALLPAPER_ID:
	    		GAStats.getTracker(this).trackEvent("Menu","Wallpaper","foto",0);
	    		wallpaper();
				break;
			case WALLPAPER_APP_ID:
	    		GAStats.getTracker(this).trackEvent("Menu","Wallpaper App","foto",0);
	    		wallpaperApp();
				break;
	        default:
	        	result = super.onOptionsItemSelected(item);   	
    	}
		
    	return result;
	}
	
    private void prev_foto() {
		try {
	    	// Going back stops at position 0, while next_foto has no upper bound.
	    	updateFotos(0, currentFoto == 0 ? 0 : currentFoto-1);	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void next_foto() {
		try {
	    	updateFotos(0, currentFoto+1);	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }   
    
    private void share() {
		try {
	        Foto foto = FotoClickActivity.fotos.get(currentFoto%FotoClickActivity.HASH_SIZE);
   			// Uses the text after the last '/' in the URL; for example, ".../img/p12.jpg" gives
   			// "p12.jpg", which is saved as "share_p12.jpg".
   			String fileImg = foto.url.substring(foto.url.lastIndexOf("/")+1);
	        String imagePath = ImageUtils.saveBitmap(this, "share_"+fileImg, foto.bitmap);
            
	        //Share:
            Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The type is always declared as JPEG, whatever the file's real format.
            picMessageIntent.setType("image/jpeg");
            picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            picMessageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Html.fromHtml(foto.description).toString());
            picMessageIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(foto.description).toString());
            startActivity(Intent.createChooser(picMessageIntent, getString(R.string.share_title_dialog)));   	        
        } catch (Exception e) {
            e.printStackTrace();
        }	        
    }    
    
    private void wallpaper() {
    	try {
    		// Context.setWallpaper replaces the device wallpaper with the cached bitmap of the
    		// current slot.
    		setWallpaper(FotoClickActivity.fotos.get(currentFoto%FotoClickActivity.HASH_SIZE).bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}                     
    }
    
    private void wallpaperApp() {
    	try {
	        Foto foto = FotoClickActivity.fotos.get(currentFoto%FotoClickActivity.HASH_SIZE);
   			String fileImg = foto.url.substring(foto.url.lastIndexOf("/")+1);
	        String imagePath = ImageUtils.saveBitmapAndWallApp(this, fileImg, foto.bitmap);  		
	    	// A null path from saveBitmapAndWallApp means the save failed, and no toast is shown.
	    	if(imagePath != null)
	    		Toast.makeText(this, R.string.restart_changes, Toast.LENGTH_LONG).show();    		
		} catch (Exception e) {
			e.printStackTrace();
		}                     
    }    

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        // Velocities are in pixels per second. A left swipe from x=400 to x=250 covers 150 > 120
        // px, so it goes to the next photo if it moves faster than 200 px/s; a right swipe goes
        // back.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
       		next_foto();
            return true;
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        	prev_foto();
            return true;
        }
        return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		try {
			new AlertDialog.Builder(this).setTitle(R.string.menu_foto_dialog).
			setItems(R.array.foto_dialog_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						switch(which) {
							case 0://compartir
								GAStats.getTracker(FotoViewActivity.this).trackEvent("Menu","Share","foto",0);
								share();
								break;
							case 1://fondo de pantalla
								GAStats.getTracker(FotoViewActivity.this).trackEvent("Menu","Wallpaper","foto",0);
								wallpaper();
								break;
							case 2://fondo de pantalla incluyendo la app
								GAStats.getTracker(FotoViewActivity.this).trackEvent("Menu","Wallpaper App","foto",0);
								wallpaperApp();
								break;
						}
				        dialog.dismiss();    					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).
			setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			}).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me);
    }	
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(ad!=null)
        	ad.onPause();
    }    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if(ad!=null)
    		ad.onConfigurationChanged();
    }     
	
    private int getCookieAndFoto() {
    	// This local shadows the field, so a failure here never reaches mUpdateResults; the method
    	// returns 0, or 2 when the request throws.
    	int errorsupdating = 0;
	    //Obtener el phpSessionid
        try {
			HttpHelper httpHelper = new HttpHelper();
			httpHelper.performGet("http://fotoclick.acb.com/?xajax=buscafoto&xajaxargs[]=0&xajaxr="+System.currentTimeMillis());
			FotoClickActivity.phpSessionid = httpHelper.getCookies();
		    if(FotoClickActivity.phpSessionid != null)	//Quitar lo que sigue al ultimo ';' (p.ej. path=/) para quedarse exclusivamente con la cookie
		    	FotoClickActivity.phpSessionid = FotoClickActivity.phpSessionid.substring(0, FotoClickActivity.phpSessionid.lastIndexOf(';')+1);

		    //Ahora hemos de recuperar la info pedida
		    updateFotos(0, currentFoto);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	errorsupdating = 2;
	    }
    	return errorsupdating;
    }        
}
