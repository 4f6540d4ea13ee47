/*
 * Exercises the NBA tab reached through MainTabs. It covers the day's scoreboard in
 * NbaJornadaVirtual with navigation by menu, swipe and date picker, plus the game actions of a
 * click and a long press. It also covers the news list with its open, share and wallpaper actions,
 * and the standings table. Days are compared with date(offset), which formats today plus the
 * offset, so the assertions follow the test's own clock. day joins the date header and the list
 * rows into one string.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.eldera.acb.nba.NbaJornadaVirtual;
import es.eldera.acb.nba.NbaNewsActivity;
import es.eldera.acb.nba.NbaStandingsActivity;
import es.eldera.acb.nba.NbaTabs;
import es.eldera.acb.utils.DateUtils;

/** NBA: the day's scoreboard and its navigation, the news and the standings. */
@RunWith(RobolectricTestRunner.class)
public class NbaTest {

    /**
     * Starts the app and returns the NBA tab's activity.
     */
    private static NbaTabs nba() throws Exception {
        return App.tab(App.start().get(), "NBA");
    }

    private static String day(NbaJornadaVirtual jv) {
        // The header text comes first, so a day with no games reads as just the date and a
        // newline.
        return App.texts(jv.findViewById(R.id.jornada)) + App.rows(jv.getListView());
    }

    private static String date(int offset) {
        Calendar calendar = Calendar.getInstance();
        // add with DAY_OF_MONTH rolls over month and year ends, so an offset of 1 on a month's
        // last day gives the first of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return DateUtils.formatDate(calendar);
    }

    @Test
    public void dayScoreboardNavigationAndGameActions() throws Exception {
        NbaTabs nba = nba();
        NbaJornadaVirtual jv = (NbaJornadaVirtual) nba.getLocalActivityManager().getActivity("Jornada");
        String shown = day(jv);
        // The live game first, then the others in the feed's order.
        assertTrue(shown, shown.startsWith(date(0) + "\n"));
        assertTrue(shown, shown.indexOf("Golden State Warriors") < shown.indexOf("Boston Celtics"));
        // Under the team name a row shows either a record such as 14-17 or a score such as 104.
        assertTrue(shown, shown.contains("Boston Celtics\n14-17") && shown.contains("San Antonio Spurs\n104"));

        // Menu item 2 moves back one day and item 3 forward, so after both the screen is on today
        // again, as the later swipe to date(1) relies on.
        App.menu(2);
        assertTrue(day(jv), day(jv).startsWith(date(-1) + "\nChicago Bulls\n92"));
        App.menu(3);
        // A swipe from right to left: the next day, which has no games.
        ListView list = jv.getListView();
        // The finger moves from x 450 to 20 at a constant y within 40 ms, a leftward fling.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 450, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 100, 0));
        App.idle();
        assertEquals(date(1) + "\n", day(jv));
        // A day with no games shows only its header and a toast built from week_num_notavailable
        // with that date.
        assertEquals(jv.getString(R.string.week_num_notavailable, date(1)), ShadowToast.getTextOfLatestToast());

        // The date picker.
        App.click(jv.getWindow().getDecorView(), date(1));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Setting today and pressing the positive button reloads the scoreboard for today.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(day(jv).startsWith(date(0) + "\n"));

        // A live game opens its gamecast; a long press offers its box score and share.
        list.performItemClick(null, 0, 0);
        assertEquals("http://scores.espn.go.com/nba/gamecast?version=mobile&gameId=400489002", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 opens the box score of the same game ID.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("http://m.espn.go.com/nba/boxscore?gameId=400489002", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Row 2's game is 400489003, and item 2 opens its recap. Item 3 then shares it with a
        // subject that starts with NBA JV: and the two teams.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals("http://m.espn.go.com/nba/recap?gameId=400489003", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("NBA JV: San Antonio Spurs - Houston Rockets"));

        // A day that fails to load shows none of the games of the day before.
        App.offline(() -> App.menu(2));
        assertEquals(date(-1) + "\n", day(jv));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsListOpenShareAndWallpapers() throws Exception {
        // The Noticias tab is a group hosting NbaNewsActivity.
        ActivityGroup group = App.tab(nba(), "Noticias");
        NbaNewsActivity news = (NbaNewsActivity) group.getLocalActivityManager().getActivity("NbaNewsActivity");
        ListView list = news.getListView();
        String rows = App.rows(list);
        assertTrue(rows, rows.contains("Warriors lead Cavaliers at the half") && rows.contains("Knicks win in Chicago"));
        // Every news is laid out whole under the tabs once the first one's picture has arrived.
        assertEquals(3, list.getChildCount());
        // The third row's bottom falls within the list height, so all rows fit under the tabs.
        // Native graphics mode gives real measurements for this check.
        assertTrue(list.getChildAt(2).getBottom() <= list.getHeight());

        list.performItemClick(null, 1, 1);
        // A click opens the story by its id, 1002 for row 1.
        assertEquals("http://m.espn.go.com/nba/story?id=1002", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://m.espn.go.com/nba/story?id=1001"));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // homeScreen is static and may still hold a picture from another test, so it is cleared
        // before the wallpaper item is chosen.
        HostShadows.DeviceWallpaper.homeScreen = null;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Idling lets the picture finish loading before the wallpaper is checked.
        App.idle();
        assertNotNull(HostShadows.DeviceWallpaper.homeScreen);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 2 saves the picture to a file for a wallpaper app and keeps its path in
        // wallpaperApp.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        App.idle();
        assertTrue(new File(PreferenceManager.getDefaultSharedPreferences(news).getString("wallpaperApp", "")).exists());
    }

    @Test
    public void eastAndWestStandingsAndATeamsPage() throws Exception {
        NbaStandingsActivity standings = App.tab(nba(), "Clasificación");
        String tables = App.texts(standings.getWindow().getDecorView());
        // Boston's table is laid out above Golden State's.
        assertTrue(tables, tables.indexOf("Boston Celtics") < tables.indexOf("Golden State Warriors"));
        // A row lists 30 wins and 10 losses, making 40 games and 30/40 = .750, then - for the
        // leader's games behind. It ends with two records, 17-3 and 13-7, which add up to 30-10.
        assertTrue(tables, tables.contains("30\n10\n40\n.750\n-\n17-3\n13-7"));
        App.rowWith(standings.getWindow().getDecorView(), "Golden State Warriors").performClick();
        // A click opens the team's page by teamId 9 and shows a toast with the team's note.
        assertEquals("http://m.espn.go.com/nba/clubhouse?teamId=9", App.started().getDataString());
        assertEquals("Clinched playoffs", ShadowToast.getTextOfLatestToast());
    }
}
