/*
 * Schedules, cancels and restores per-game alarms. createAlarm registers a repeating AlarmManager
 * broadcast to RepeatingAlarmReceiver that carries the game, and stores its start time in shared
 * preferences under the game id. cancelAlarm removes both the alarm and the stored time.
 * rebootAlarms replays that file, and checkAlarm reads it. The game id must parse as an int,
 * because it is used as the PendingIntent request code.
 */
package es.eldera.acb.alarms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import es.eldera.acb.utils.Game;

import java.util.Iterator;
import java.util.Map;

public class AlarmController extends Activity {

	/**
	 * Preferences file that maps each game id to its alarm start time in milliseconds.
	 */
	public static final String PREFS_ALARMS = "PrefsAlarmsFile";
	
	public static void createAlarm(Context ctx, long time, Game game)
    {
        try {
        	Intent intent = new Intent(ctx, RepeatingAlarmReceiver.class);
        	intent.putExtra("game", game);
            // The numeric game id is the request code, so each game gets its own PendingIntent; a
            // non-numeric id throws NumberFormatException here, before anything is scheduled or
            // stored.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, Integer.valueOf(game.idGame), intent, 0);
            
            AlarmManager am = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
            // Schedule the alarm!
            am.setRepeating(AlarmManager.RTC_WAKEUP, time, 10000, sender);
            
            SharedPreferences settings = ctx.getSharedPreferences(PREFS_ALARMS, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(game.idGame, time);
			editor.commit();
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }
	
	public static void cancelAlarm(Context ctx, String idGame)
    {
        try {
            Intent intent = new Intent(ctx, RepeatingAlarmReceiver.class);
            // Rebuilding the same component and request code matches the PendingIntent from
            // createAlarm, because extras are not compared when PendingIntents are matched.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, Integer.valueOf(idGame), intent, 0);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Activity.ALARM_SERVICE);
            
             am.cancel(sender);
            
            SharedPreferences settings = ctx.getSharedPreferences(PREFS_ALARMS, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(idGame);
			editor.commit();
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }
	
	public static void rebootAlarms(Context ctx) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences(PREFS_ALARMS, 0);
			Map<String, Long> games = (Map<String, Long>) settings.getAll();
			Iterator<String> iterator = games.keySet().iterator();
			while (iterator.hasNext()) {
				String idGame = iterator.next();
				Long time = games.get(idGame);
				// A stored time equal to or after now is scheduled again; older entries are
				// cancelled and removed from the file.
				if (time >= System.currentTimeMillis()) {
					//TODO: Añadir el resto de campos vacíos
					Game game = new Game(null, idGame, null, null, null);
					createAlarm(ctx, time, game);
				} else {
					cancelAlarm(ctx, idGame);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean checkAlarm(Context ctx, String idGame) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_ALARMS, 0);
        long value = settings.getLong(idGame, 0);
		
		// An id with no entry reads as 0, so the result is false unless an alarm time was stored.
		return (value > 0);
	}
}
