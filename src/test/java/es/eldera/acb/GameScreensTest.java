/*
 * Opens the game screens from the round list and checks what they show and share: the finished
 * game's box score, the live game's play-by-play as its feed grows, and the live game's tabbed
 * pages with the default-page preference. Each test starts the app, takes the round screen and
 * opens a game by a click, or by a long press and a dialog item. App.launch then brings up the
 * activity of the intent that App.started reports. The play-by-play test appends plays to a data
 * file, so restoreData puts that file back after every test.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The game screens: box score, play-by-play and the live game's pages. */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

    /**
     * Positions in the round list: the live game is row 0 and the finished game is row 1.
     */
    private static final int LIVE = 0;
    private static final int FINISHED = 1;

    @After
    public void restoreData() throws Exception {
        // The play-by-play test appends to this file, and restoring it after each test keeps the
        // other tests on the original plays.
        AppHost.restore("plays/1701.tsv");
    }

    /** Long-presses a game of the round and picks an item of its dialog. */
    private static Intent longPress(JornadaVirtualBeta jv, int position, int item) {
        ListView list = jv.getListView();
        // The listener is called directly, with the same value as position and id and a null row
        // view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Picks the given entry of the dialog the long press opened and returns the intent that
        // choice started. App.started can answer null, as the box score test shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        return App.started();
    }

    private static String screen(Activity activity) {
        return App.texts(activity.getWindow().getDecorView());
    }

    /** Checks that a share hands a text and a picture file to the chooser; gives the text. */
    private static String sharedTextAndPicture() {
        Intent chooser = App.started();
        // The send intent travels inside the chooser's EXTRA_INTENT, and its JPEG stream has to
        // point at a non-empty file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(picture.getPath()).length() > 0);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void boxScoreResumedExpandedPlayerCardAndShare() throws Exception {
        JornadaVirtualBeta jv = App.round(App.start().get());
        // Item 5 of the finished game's dialog opens SummaryTabs, and the statistics activity is
        // then fetched by its tag, Estadísticas.
        SummaryTabs summary = App.launch(longPress(jv, FINISHED, 5));
        StatisticsBeta stats = (StatisticsBeta) summary.getLocalActivityManager().getActivity("Estadísticas");
        // Idling lets the box score finish loading before its text is read.
        App.idle();
        String shown = screen(stats);
        assertTrue(shown, shown.contains("Movistar Estudiantes") && shown.contains("N. Brizuela") && shown.contains("M. Kuric"));

        // The extended view adds a threetext column to the second table, and switching back to the
        // resumed view removes it. Views found by ID therefore depend on the last menu choice.
        App.menu(SummaryTabs.tb, StatisticsBeta.EXTENDED_STATISTICS_ID);
        App.idle();
        assertTrue(stats.findViewById(R.id.statisticstable2).findViewById(R.id.threetext) != null);
        App.menu(SummaryTabs.tb, StatisticsBeta.RESUMED_STATISTICS_ID);
        App.idle();
        assertTrue(stats.findViewById(R.id.statisticstable2).findViewById(R.id.threetext) == null);

        // The row shows the short form N. Brizuela, while the player card's playerInfo extra
        // carries the full name Darío Brizuela.
        App.rowWith(stats.getWindow().getDecorView(), "N. Brizuela").performClick();
        Intent card = App.started();
        assertEquals(PlayerInfoActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("es.eldera.acb.playerInfo").contains("Darío Brizuela"));

        // A long press on a player offers the share, and opens no player card as well.
        View kuric = App.rowWith(stats.getWindow().getDecorView(), "M. Kuric");
        // The press is held by idling the main looper past the tap and long-press timeouts before
        // the up event, so the view sees a long press and not a click.
        kuric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        kuric.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        App.idle();
        // The release starts nothing by itself; the share comes only after item 0 of the dialog is
        // chosen.
        assertNull(App.started());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertTrue(sharedTextAndPicture().contains("M. Kuric"));

        // The team row has its own dialog, where item 2 shares the score line, e.g. Movistar
        // Estudiantes 3 - 3 Real Betis.
        App.rowWith(stats.getWindow().getDecorView(), "Movistar Estudiantes").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        String text = sharedTextAndPicture();
        assertTrue(text, text.startsWith("Movistar Estudiantes 3 - 3 Real Betis"));
    }

    @Test
    public void playByPlayFollowsTheLiveGameAndSharesAPlay() throws Exception {
        JornadaVirtualBeta jv = App.round(App.start().get());
        ListView games = jv.getListView();
        // A plain click on the live game starts FibaMobileSummaryTabs, whose Web tab nests another
        // tab host holding the Jugadas list.
        games.performItemClick(null, LIVE, LIVE);
        FibaMobileSummaryTabs live = App.launch(App.started());
        SummaryWebTabs web = App.tab(live, "Web");
        PlayByPlayBeta plays = App.tab(web, "Jugadas");
        String rows = App.rows(plays.getListView());
        // The first row is the text of R.string.p15 followed by the player's short name.
        assertTrue(rows, rows.startsWith(plays.getString(R.string.p15) + " A. Tomic"));

        // The game goes on: the stand-in's feed gets a higher version with new plays.
        Files.write(new File(AppHost.start(), "plays/1701.tsv").toPath(),
                "1009\t26\tL\t  \t01:07:50\t00:02:10\n1010\t9\tL\t14\t01:07:40\t00:02:20\n1011\t3\tV\t9\t01:07:20\t00:02:40\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The three appended lines are tab-separated plays, and the screen refreshes on its own.
        // The loop idles until the row of R.string.p9 appears, giving up after 30 seconds so that
        // a missed refresh fails the assertions below instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !App.rows(plays.getListView()).contains(plays.getString(R.string.p9))) {
            App.idle();
        }
        rows = App.rows(plays.getListView());
        assertTrue(rows, rows.startsWith(plays.getString(R.string.p3) + " A. Hanga - 3 pts\n5 - 6\n"));
        assertTrue(rows, rows.contains(plays.getString(R.string.p9) + " G. Ayón - 3 pts"));
        // A play with a blank dorsal shows nothing, also in a row last used for another play.
        ListView list = plays.getListView();
        // The appended play 1009 has a blank dorsal field; with the newest play first it lands at
        // row 2. Row 0 is built first and handed back as the reused view, so the adapter has to
        // clear the text that the reused row still carries.
        View recycled = list.getAdapter().getView(0, null, list);
        assertEquals("", ((TextView) list.getAdapter().getView(2, recycled, list).findViewById(R.id.playtext)).getText().toString());

        // A freshly built row 0 is passed as the view, and item 0 of its dialog shares that play.
        plays.getListView().getOnItemLongClickListener().onItemLongClick(plays.getListView(),
                plays.getListView().getAdapter().getView(0, null, plays.getListView()), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        String text = sharedTextAndPicture();
        assertTrue(text, text.contains("A. Hanga"));
    }

    @Test
    public void liveGamePagesAndTheDefaultPage() throws Exception {
        JornadaVirtualBeta jv = App.round(App.start().get());
        jv.getListView().performItemClick(null, LIVE, LIVE);
        FibaMobileSummaryTabs live = App.launch(App.started());
        // Before any default page is saved, the live game opens on its Estadísticas tab.
        assertEquals("Estadísticas", live.getTabHost().getCurrentTabTag());

        JV3Activity fiba = (JV3Activity) live.getLocalActivityManager().getActivity("Estadísticas");
        WebView page = fiba.findViewById(R.id.WebView01);
        // The statistics tab loads an outside live-stats page by URL, with the game's number at
        // the end of the path.
        assertEquals("http://www.fibalivestats.com/u/ACBS/900001", shadowOf(page).getLastLoadedUrl());

        JVMobileActivity mobile = App.tab(live, "JV Mobile");
        App.idle();
        String loaded = shadowOf((WebView) mobile.findViewById(R.id.WebView01)).getLastLoadedUrl();
        // The JV Mobile tab loads a local file. Its path is read back from disk to check the HTML
        // that holds the score 45 - 40.
        String html = new String(Files.readAllBytes(new File(Uri.parse(loaded).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<body>") && html.contains("Real Madrid 45 - 40 FC Barcelona"));

        // The menu item stores the current tab as currActivityJV = Mobile and shows the
        // restart_changes toast.
        App.menu(FibaMobileSummaryTabs.tb, FibaMobileSummaryTabs.DEFAULT_JV_ID);
        assertEquals("Mobile", PreferenceManager.getDefaultSharedPreferences(live).getString("currActivityJV", null));
        assertEquals(live.getString(R.string.restart_changes), ShadowToast.getTextOfLatestToast());

        TabActivity twitter = App.tab(live, "Twitter");
        TwitterActivity visitors = App.tab(twitter, "FC Barcelona Lassa");
        // The Twitter tab nests one tab per team. The visitors' widget HTML is passed through
        // loadDataWithBaseURL and carries the BAR ID.
        String widget = shadowOf((WebView) visitors.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL().data;
        assertTrue(widget, widget.contains("BAR"));

        // Relaunching with a copy of the same intent opens on the saved JV Mobile tab. After Web
        // is picked and saved, the next launch opens on Web.
        live = App.launch(new Intent(live.getIntent()));
        assertEquals("JV Mobile", live.getTabHost().getCurrentTabTag());
        App.tab(live, "Web");
        App.menu(FibaMobileSummaryTabs.tb, FibaMobileSummaryTabs.DEFAULT_JV_ID);
        assertEquals("Web", App.<FibaMobileSummaryTabs>launch(new Intent(live.getIntent())).getTabHost().getCurrentTabTag());
    }
}
