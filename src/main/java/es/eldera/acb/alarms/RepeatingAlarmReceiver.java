package es.eldera.acb.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import es.eldera.acb.GameAlarmActivity;
import es.eldera.acb.R;
import es.eldera.acb.utils.Game;

/**
 * Runs on every tick of a game's repeating alarm. Each tick posts a notification with the same
 * game-id number, so a game's notification is replaced rather than stacked.
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {
    /**
     * The notification manager used to show the game alarm.
     */ 
	NotificationManager mNM;  

	@Override
	public void onReceive(Context context, Intent intent) {
		try
        {	
        	// A missing extra gives null and nothing is shown. An extra of another type throws and
        	// is caught below.
        	Game game = (Game) intent.getSerializableExtra("game");

    		
    		if (game != null) {
    			// Get the notification manager service.
    			mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    			
    			// Display a notification about the game.
    			showNotification(context, game);
    		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }	
	}
	
	 /**
     * Show a notification for the given game.
     */
    private void showNotification(Context context, Game game) {
        CharSequence text = context.getString(R.string.alarm_service_label);
        
    	// Games rebuilt after a reboot have null team names, so they keep the generic label.
    	if (game.local != null && game.away != null) { 
    		text = Html.fromHtml(game.local + " - " + game.away);
    	}

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(context, GameAlarmActivity.class);
		intent.putExtra("es.eldera.acb.game", game);
		// CLEAR_TOP with SINGLE_TOP reuses a GameAlarmActivity already on top instead of stacking
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A non-numeric id throws here, and the catch in onReceive drops the notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(game.idGame), intent, 0);
		
		NotificationCompat.Builder mNotiBuilder = new NotificationCompat.Builder(context);
		Notification notification = 
				mNotiBuilder.setContentTitle(context.getText(R.string.alarm_service_label))
						   .setContentText(text)
						   .setSmallIcon(R.drawable.stat_notify_alarm).setContentIntent(contentIntent)
						   .setDefaults(Notification.DEFAULT_ALL).build();
		

        // Send the notification.
        mNM.notify(Integer.parseInt(game.idGame), notification);
    }
}
