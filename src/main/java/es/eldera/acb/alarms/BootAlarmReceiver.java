/*
 * Restores stored game alarms on any broadcast it receives, through AlarmController.rebootAlarms.
 */
package es.eldera.acb.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmController.rebootAlarms(context);
	}

}
