/*
 * Base for tab screens that show live statistics of one game. updatePageMatchInfo clears the
 * cached version, match info and plays. It then schedules getJVMatchInfo on a single-thread
 * scheduler. That method fetches the game data, parses it through StatsPlays into the version,
 * match info, plays and code list, and returns a message code. mHandlerJV turns the code into a
 * toast and always hides the progress bar. Subclasses supply the game, the toolbar and the
 * progress bar calls.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.IMessageCodes;
import es.eldera.acb.utils.JVException;
import es.eldera.acb.utils.StatsPlays;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class StatsBase extends TabActivity implements IMessageCodes {

	protected JSONObject matchInfo;
	protected String version;
	/**
	 * A successful load replaces this table with a new one rather than filling the old one.
	 */
	protected Hashtable<String, JSONObject> plays = new Hashtable<String, JSONObject>();
	protected JSONArray codeList;
	
	/**
	 * Created lazily by getScheduler and set back to null by shutdownNow.
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Counts consecutive failed loads; a successful load resets it.
	 */
	private int numErrors = 0;
	
    final Runnable progressTitleBarStart = new Runnable() {
        public void run() {
        	StatsBase.this.setProgressBarIndeterminateVisibility(true);
        	StatsBase.this.showProgressBar();
        }
    };

    /**
     * Synchronized so that two callers can't create two executors. A shut-down executor rejects
     * new tasks, so it is replaced.
     */
    synchronized public ScheduledExecutorService getScheduler() {
    	if (scheduler == null || scheduler.isShutdown())
    		scheduler = Executors.newSingleThreadScheduledExecutor();
    	return scheduler;
    }
    
    public void shutdownNow() {
    	try {
    		// shutdownNow drops pending loads and interrupts a running one; the null lets
    		// getScheduler build a new executor later.
    		if (scheduler != null)
    			scheduler.shutdownNow();
    		scheduler = null;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Receives the code returned by getJVMatchInfo as msg.what. Codes with no case, such as
     * PAGE_NOT_MODIFIED, only hide the progress bar.
     */
    final Handler mHandlerJV = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case PAGE_GAMES_NOT_AVAILABLE: // estadísticas no disponibles
		    		Toast.makeText(StatsBase.this, R.string.pagenotavailable,
		    				Toast.LENGTH_LONG).show();
		    		// Data unavailable triggers a fresh load after 3 seconds. The other error
		    		// codes show a toast and start no reload.
		    		updatePageMatchInfo(3);
					break;
	            case DATA_INVALID_FORMAT: // formato inválido
	        		Toast.makeText(StatsBase.this, R.string.invalidformat,
	        				Toast.LENGTH_LONG).show();
	        		break;
	            case UNEXPECTED_ERROR: // error inesperado
	        		Toast.makeText(StatsBase.this, R.string.unexpectederror,
	        				Toast.LENGTH_LONG).show();
	        		break;
	            default:
	            	break;
            }
            // Quito las barra de progreso sea cual sea el caso
            StatsBase.this.setProgressBarIndeterminateVisibility(false);
            StatsBase.this.hideProgressBar();
        }
    };
    
    protected static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_view, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @Override
    protected void onDestroy()
    {
          super.onDestroy();
          // Stops pending loads so that none runs for a destroyed screen.
          shutdownNow();
    }
  
    public int getJVMatchInfo() {
    	int error = UPDATE_TICKER;
	    try {
	    	// Once numErrors has passed five, the next call fetches nothing, resets the count and
	    	// reports the data unavailable; the handler then retries in 3 seconds.
	    	if (numErrors > 5) {
	    		numErrors = 0;
	    		error = PAGE_GAMES_NOT_AVAILABLE; 
	    	}
	    	else {
	    		String datosJornada = StatsPlays.getDatosJornada(getGame(), version);
	    		
	    		// Both fields are overwritten even with null, so a bad response leaves no stale
	    		// match info.
	    		version = StatsPlays.extractVersion(datosJornada);
			    matchInfo = StatsPlays.extractMatchInfo(datosJornada);
	    		// A missing version or match info retries after 1 second itself and returns a code
	    		// the handler only uses to hide the progress bar.
	    		if (version == null || matchInfo == null) {
	    			numErrors++;
	    			// Encolo otra vez la tarea con un retraso corto
	    			updatePageMatchInfo(1);
	    			return PAGE_NOT_MODIFIED;
	    		}
	    		Hashtable<String, JSONObject> extractPlays = StatsPlays.extractPlays(datosJornada);
			    // populateStats gets the plays table held before this load along with the ids in
			    // order and the new plays; the new table replaces the old one only afterwards.
			    StatsPlays.populateStats(getMatchInfo(), getPlays(),
			    		StatsPlays.extractPlaysIdsOrdered(datosJornada), extractPlays);
				plays = extractPlays;
			    codeList = StatsPlays.extractCodeList(datosJornada);
			    numErrors = 0;
		    }
	    } catch(JVException e) {
	    	numErrors++;
	    	e.printStackTrace();
	    	error = e.getErrorCode();
	    } catch(Exception e) {
	    	numErrors++;
	    	e.printStackTrace();
	    	error = DATA_INVALID_FORMAT;
	    }
	    
	    return error;
	}
    
    /**
     * State is cleared before the delayed load, so readers see null or empty data until it
     * completes. d is in seconds. A closing screen loads nothing more, so no scheduler is made
     * again after onDestroy has shut it down.
     */
    public void updatePageMatchInfo(long d) {
    	if (isFinishing())
    		return;
    	
    	version = null;
    	matchInfo = null;
    	plays.clear();
    	
    	try {
        	getScheduler().schedule(new Runnable() {
		        public void run() {
		        	mHandlerJV.post(progressTitleBarStart);
		           	// The returned code becomes the message's what, so mHandlerJV reacts to it on
		           	// the main thread.
		           	mHandlerJV.sendMessage(Message.obtain(mHandlerJV,getJVMatchInfo()));
		        }
		    },d,TimeUnit.SECONDS);
        } catch (Exception e) {
        	e.printStackTrace();
        }    	
    }
    
	/**
	 * Called from getJVMatchInfo on the scheduler thread.
	 */
	public abstract Game getGame();
	
	public abstract void recreateToolbarMenu(Activity a);
	
	public abstract void showProgressBar();
	
	public abstract void hideProgressBar();
	
	public JSONObject getMatchInfo() {
		return matchInfo;
	}

	public void setMatchInfo(JSONObject matchInfo) {
		this.matchInfo = matchInfo;
	}

	public JSONArray getCodeList() {
		return codeList;
	}

	public void setCodeList(JSONArray codeList) {
		this.codeList = codeList;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the live table, so a caller sees it cleared by updatePageMatchInfo but not swapped
	 * by a later load.
	 */
	public Hashtable<String, JSONObject> getPlays() {
		return plays;
	}

	public void setPlays(Hashtable<String, JSONObject> plays) {
		this.plays = plays;
	}
}
