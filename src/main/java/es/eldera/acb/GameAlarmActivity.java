/*
 * Lets the user set or cancel an alarm for one game, which arrives as a serialized Game in the
 * intent. onCreate fills in the round and team labels, then looks up any stored alarm time for the
 * game under idGame in AlarmController.PREFS_ALARMS. setCurrentTimeOnView then chooses the time to
 * show and which of the create and cancel buttons is visible. Creating an alarm combines the
 * picker's hour and minute with the day already in calDate and passes the result to
 * AlarmController. Cancelling resets the view and removes both the alarm and any notification for
 * it. An idGame longer than four characters switches the round label and the date parsing to a
 * different format.
 */
package es.eldera.acb;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import es.eldera.acb.alarms.AlarmController;
import es.eldera.acb.utils.Game;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GameAlarmActivity extends Activity {
	private TimePicker timePicker;
	private Button btnCreateAlarm, btnCancelAlarm;
	private TextView tvDisplayTime;
    private Calendar calDate;
    private Game game;
    private String strYear;
    
    /**
     * Shows the abbreviated day and the 24-hour time in the device's default locale.
     */
    SimpleDateFormat fmt = new SimpleDateFormat("E. HH:mm");
	SimpleDateFormat fmtYear = new SimpleDateFormat("dd/MM/yy");
	SimpleDateFormat espnDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.gamealarm_layout);

        try {
    		// initiate widget
    		timePicker = (TimePicker) findViewById(R.id.timePicker);

    		// buttons and time label
        	btnCreateAlarm = (Button) findViewById(R.id.btnCreateAlarm);
        	btnCancelAlarm = (Button) findViewById(R.id.btnCancelAlarm);
    		tvDisplayTime = (TextView) findViewById(R.id.tvTime);
    		
    		game = (Game) this.getIntent().getSerializableExtra("es.eldera.acb.game");
    		if(game.jornada != null) {	        	
	        	TextView wnumtext = (TextView) findViewById(R.id.jornada);
	        	// Shorter ids show the number after the last '/'; for example, "2012/07" gives 7,
	        	// shown after the week_num string.
	        	if(game.idGame.length() > 4)//eurocup
	        		wnumtext.setText(game.jornada);
	        	else {				        	
		        	int pos = game.jornada.lastIndexOf("/");
		        	int jornadaInt = Integer.parseInt(game.jornada.substring(pos+1));
		        	wnumtext.setText(getString(R.string.week_num) + " " + jornadaInt);        		
	        	}
    		}
    		
    		if(game.local != null) {
	        	TextView localteamtext = (TextView) findViewById(R.id.localteamtext);
	        	localteamtext.setText(Html.fromHtml(game.local));
    		}

    		if(game.away != null) {
	    		TextView awayteamtext = (TextView) findViewById(R.id.awayteamtext);
	    		awayteamtext.setText(Html.fromHtml(game.away));
    		}

    		SharedPreferences settings = getSharedPreferences(AlarmController.PREFS_ALARMS, 0);
            // -1 means no alarm is stored for this game.
            long gameDateAlarm = settings.getLong(game.idGame, -1);
    		setCurrentTimeOnView(game.status, gameDateAlarm);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        // The buttons work even when the game's date or round could not be read.
        addListenersOnButtons();
    }

    public void setCurrentTimeOnView(String dateStr, long gameDateAlarm) throws ParseException {
		Date date = new Date();
    	// A stored alarm takes priority over the game time and shows the cancel button instead of
    	// the create button.
    	if(gameDateAlarm > 0) {
    		date = new Date(gameDateAlarm);

            btnCreateAlarm.setVisibility(View.GONE);
            btnCancelAlarm.setVisibility(View.VISIBLE);
    	} else if(dateStr != null) {
	        Date dateAux;
	        
	        if(game.idGame.length() > 4) {//eurocup
	        	// The trailing 'Z' is a literal in the pattern, so the timezone is set to GMT for
	        	// the time to be read as UTC.
	        	espnDate.setTimeZone(TimeZone.getTimeZone("GMT"));
	        	dateAux = espnDate.parse(dateStr);
	        } else
	        	dateAux = new Date(dateStr);
	        
	        // A game time in the past is replaced by the current time, so the picker never starts
	        // earlier than now.
	        if(dateAux.after(date))
	        	date = dateAux;
    	}
		// calDate keeps the day that the create button later combines with the picker's hour and
		// minute.
		calDate = Calendar.getInstance();
		calDate.setTime(date);
		
		String strDate = fmt.format(date);
		strYear = fmtYear.format(date);
		
		tvDisplayTime.setText(strDate + "     " + strYear);
		
		timePicker.setIs24HourView(true);
		//set current time into timepicker
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
    }

    public void addListenersOnButtons() {
		// Creamos los botones y sus listners
		btnCreateAlarm = (Button) findViewById(R.id.btnCreateAlarm);
		btnCreateAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only the hour and minute change, so the alarm stays on the day shown in
					// calDate.
					calDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					Date date = calDate.getTime();
					String strDate = fmt.format(date);
					strYear = fmtYear.format(date);
					tvDisplayTime = (TextView) findViewById(R.id.tvTime);
					tvDisplayTime.setText(strDate + "     " + strYear);
					AlarmController.createAlarm(GameAlarmActivity.this, calDate.getTimeInMillis(), game);				

					btnCreateAlarm.setVisibility(View.GONE);
					btnCancelAlarm.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		btnCancelAlarm = (Button) findViewById(R.id.btnCancelAlarm);
		btnCancelAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Passing -1 ignores the stored alarm, so the view goes back to the game time
					// or to now.
					setCurrentTimeOnView(game.status, -1);

					btnCreateAlarm.setVisibility(View.VISIBLE);
					btnCancelAlarm.setVisibility(View.GONE);

					AlarmController.cancelAlarm(GameAlarmActivity.this, game.idGame);
							
					// Nos aseguramos de que la alarma desaparezca de la barra de estado en caso de que aparezca al cancel
					NotificationManager notifManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					// The notification id is idGame as an int; a non-numeric id throws here, after
					// the alarm itself was already cancelled.
					notifManager.cancel(Integer.parseInt(game.idGame));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Listener para salir del ajuste
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
 
	@Override
	protected void onDestroy() {
	    try {
			//El problema es: que el onDestroy tambien se invoca al rotar la pantalla
		    if(isTaskRoot() && getParent()==null) {//Condicion A&B, tb pasa al rotar la pantalla
				Intent intent = new Intent(this, MainTabs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
