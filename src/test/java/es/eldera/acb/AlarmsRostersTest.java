/*
 * Drives the app through Robolectric from its launcher intent to check three flows: setting,
 * firing and cancelling an ACB game alarm, rebuilding an NBA game alarm after a boot broadcast,
 * and showing both teams' rosters with a player's card, share and web page. Each test reaches its
 * screen through the App helpers, turns the intent the app asked to start into a live activity
 * with App.launch, and waits with App.idle after each step that runs on a background pool or the
 * main looper. Alarm state is read back from the shadow AlarmManager, the shadow
 * NotificationManager and the round list's rows.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import es.eldera.acb.nba.NbaJornadaVirtual;
import es.eldera.acb.nba.NbaTabs;
import es.eldera.acb.utils.Game;

/** Game alarms (set, notify, cancel, rebuilt after a reboot, marked in the lists) and team rosters. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsRostersTest {

    /**
     * Row of the ACB round list that these tests open. The same number is passed as both position
     * and id to performItemClick, and the screen it opens shows Baskonia against Valencia Basket.
     */
    private static final int TO_COME = 2;

    /**
     * The Robolectric application, from which each system service below is fetched.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Clicking the row makes the list ask Android to start the game's screen. App.started takes
     * that recorded intent and App.launch builds and sets up the activity, so the caller gets the
     * alarm and roster tabs ready to use.
     */
    private static AlarmTabs alarmScreen(JornadaVirtualBeta jv) throws Exception {
        jv.getListView().performItemClick(null, TO_COME, TO_COME);
        return App.launch(App.started());
    }

    /**
     * Asks the adapter for a fresh row with no view to recycle, so the row is drawn from the
     * list's current state. The row counts as marked when its gameAlarm view is VISIBLE.
     */
    private static boolean marked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.gameAlarm).getVisibility() == View.VISIBLE;
    }

    @Test
    public void acbGameAlarmNotifiesRepeatsAndIsCancelled() throws Exception {
        // The row must start unmarked, or the checks after creating and cancelling the alarm would
        // prove nothing.
        JornadaVirtualBeta jv = App.round(App.start().get());
        assertFalse(marked(jv.getListView(), TO_COME));
        AlarmTabs screen = alarmScreen(jv);
        // The alarm tab's child activity, looked up by its tag in the tab host's
        // LocalActivityManager.
        GameAlarmActivity alarm = (GameAlarmActivity) screen.getLocalActivityManager().getActivity("Alarma");
        String shown = App.texts(alarm.getWindow().getDecorView());
        // App.texts puts each shown text on its own line in view order, so this checks the round,
        // home team and away team in that order.
        assertTrue(shown, shown.contains("Jornada 17\nBaskonia\nValencia Basket"));

        alarm.findViewById(R.id.btnCreateAlarm).performClick();
        ShadowAlarmManager.ScheduledAlarm set = alarms().peekNextScheduledAlarm();
        // The alarm repeats every 10000 ms, that is every 10 s.
        assertEquals(10000, set.getIntervalMs());
        // The game's day and the picker's hour and minute.
        Game game = (Game) screen.getIntent().getSerializableExtra("es.eldera.acb.game");
        // Both times are cut to whole minutes. For example, 20:30:00.000 and 20:30:45.120 give the
        // same quotient, because the picker sets only the hour and the minute.
        assertEquals(new java.util.Date(game.status).getTime() / 60000, set.getTriggerAtMs() / 60000);
        assertTrue(marked(jv.getListView(), TO_COME));

        // The alarm goes off: the receiver raises the notification, again at each repeat.
        set.operation.send();
        // Lets the receiver that the broadcast reached post its notification before the
        // notifications are read.
        App.idle();
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Baskonia - Valencia Basket", shadowOf(notification).getContentText().toString());
        assertEquals(alarm.getString(R.string.alarm_service_label), shadowOf(notification).getContentTitle().toString());

        // Its tap opens the alarm screen with the cancel button.
        GameAlarmActivity again = App.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnCancelAlarm).getVisibility());
        again.findViewById(R.id.btnCancelAlarm).performClick();
        // Cancelling must clear the scheduled alarm, its notification and the row's mark together.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(marked(jv.getListView(), TO_COME));
    }

    @Test
    public void nbaGameAlarmIsRebuiltAfterAReboot() throws Exception {
        MainTabs main = App.start().get();
        NbaTabs nba = App.tab(main, "NBA");
        NbaJornadaVirtual day = (NbaJornadaVirtual) nba.getLocalActivityManager().getActivity("Jornada");
        ListView list = day.getListView();
        // Row of the NBA day list whose game is Boston Celtics against Miami Heat, as the check
        // below shows.
        int scheduled = 1;
        list.performItemClick(null, scheduled, scheduled);
        GameAlarmActivity alarm = App.launch(App.started());
        assertTrue(App.texts(alarm.getWindow().getDecorView()).contains("Boston Celtics\nMiami Heat"));
        alarm.findViewById(R.id.btnCreateAlarm).performClick();
        // Kept so the alarm set after the boot can be compared with this one.
        long time = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(marked(list, scheduled));

        // After a reboot the device has no alarms until the app sets them again.
        PendingIntent operation = alarms().peekNextScheduledAlarm().operation;
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // App.idle lets the app's boot receiver run before the alarms are read again.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        // The same trigger time means the alarm came back for the same game time, not at a new
        // one.
        assertEquals(time, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void rostersOfBothTeamsPlayerCardShareAndWeb() throws Exception {
        AlarmTabs screen = alarmScreen(App.round(App.start().get()));
        // Each team's roster is a tab tagged with the team's name. App.tab selects it and waits
        // for its rows to load.
        TeamPlayersActivity local = App.tab(screen, "Baskonia");
        String roster = App.rows(local.getListView());
        // App.rows builds every row through the adapter, so players who would be off screen are
        // checked too.
        assertTrue(roster, roster.contains("Marcelinho Huertas") && roster.contains("Base") && roster.contains("191 cm"));
        TeamPlayersActivity visitor = App.tab(screen, "Valencia Basket");
        assertTrue(App.rows(visitor.getListView()).contains("Bojan Dubljevic"));

        local.getListView().performItemClick(null, 0, 0);
        App.idle();
        Intent card = App.started();
        assertEquals(PlayerInfoActivity.class.getName(), card.getComponent().getClassName());
        // The card is handed the player's data as a JSON string extra, and the test looks for its
        // season rating field in it.
        assertTrue(card.getStringExtra("es.eldera.acb.playerInfo").contains("\"season_avg_rating\":\"12.0\""));

        ListView list = local.getListView();
        // The listener is called directly, with no row view, to open the long-press menu of the
        // first player.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The share goes out wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Brasil"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The menu's second item opens the player's page, keyed by id 301, in the browser.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("http://www.acb.com/jugador.php?id=301", App.started().getDataString());
    }
}
