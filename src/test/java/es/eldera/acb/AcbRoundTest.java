/*
 * Drives the ACB round screen under Robolectric. Each test starts the app through App, reaches the
 * round screen, and checks the shown text or the intents the screen starts. score rewrites
 * games.tsv to change one game's clock and scores between refreshes, and restoreData puts the file
 * back after every test so each test starts from the same data. waitFor polls the screen text and
 * lets queued work run, because refreshed data reaches the views only after that work runs.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import es.eldera.acb.utils.Game;

/** The ACB round: scoreboard, navigation, calendar, game actions and spoken scores. */
@RunWith(RobolectricTestRunner.class)
public class AcbRoundTest {

    /**
     * round() sets this, and the calendar test uses it to hand a result back through the main
     * tabs.
     */
    private MainTabs main;

    private JornadaVirtualBeta round() throws Exception {
        main = App.start().get();
        return App.round(main);
    }

    private static String screen(JornadaVirtualBeta jv) {
        // The header text and the list rows are joined into one string, so a check can match a
        // team and its score across lines, such as a name, a newline, then the points.
        return App.texts(jv.findViewById(R.id.jornada)) + App.rows(jv.getListView());
    }

    /** Changes a game of the stand-in's data: its clock and both feeds' scores. */
    private static void score(String id, String time, String points) throws Exception {
        // The file is rewritten in place, so restoreData must restore it after each test.
        File games = new File(AppHost.start(), "games.tsv");
        StringBuilder changed = new StringBuilder();
        for (String line : Files.readAllLines(games.toPath(), StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so each line is written back with the same
            // number of columns.
            String[] f = line.split("\t", -1);
            if (f[3].equals(id)) {
                f[5] = time;
                // For example, "50-44" puts 50 into f[8] and f[16] and 44 into f[9] and f[17], the
                // same two numbers in both feeds' columns.
                f[8] = f[16] = points.split("-")[0];
                f[9] = f[17] = points.split("-")[1];
            }
            changed.append(String.join("\t", f)).append('\n');
        }
        Files.write(games.toPath(), changed.toString().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restoreData() throws Exception {
        AppHost.restore("games.tsv");
    }

    private static void waitFor(JornadaVirtualBeta activity, String text, int seconds) throws Exception {
        // The deadline is wall-clock time, such as 25 seconds for the refresh check, and the
        // failure message carries the last screen text so it shows what was there instead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        String shown;
        while (!(shown = screen(activity)).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(text + " not in\n" + shown);
            }
            App.idle();
        }
    }

    @Test
    public void scoreboardMergesTvLiveScoresAndBestPlayers() throws Exception {
        JornadaVirtualBeta jv = round();
        String shown = screen(jv);
        // The FIBA feed's names and its higher score replace the mobile feed's.
        assertTrue(shown, shown.contains("Real Madrid Baloncesto\n47\nFC Barcelona Lassa\n40"));
        assertTrue(shown, shown.contains("Teledeporte\nBaskonia"));
        // The round's page gives each game its leaders and the round its best players.
        assertTrue(shown.contains("L. Doncic\n15.2\nA. Tomic\n13.3"));
        ListView list = jv.getListView();
        // The list has three game rows, with the best-players row at position 3.
        assertEquals(4, list.getAdapter().getCount());
        View best = list.getAdapter().getView(3, null, list);
        assertEquals("L. Doncic", ((android.widget.TextView) best.findViewById(R.id.playerNameVal1)).getText().toString());

        // Tapping the player's picture starts PlayerInfoActivity with the player's data as JSON
        // text.
        best.findViewById(R.id.playerImageVal).performClick();
        App.idle();
        Intent card = App.started();
        assertEquals(PlayerInfoActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("es.eldera.acb.playerInfo").contains("\"long_name\":\"Luka Doncic\""));

        // The periodic refresh brings the new score.
        score("1701", "00:25:10", "50-44");
        // The periodic refresh must fire within 25 seconds for this check to pass.
        waitFor(jv, "Real Madrid Baloncesto\n50\nFC Barcelona Lassa\n44", 25);
    }

    @Test
    public void roundNavigationByMenuSwipeListAndCalendar() throws Exception {
        JornadaVirtualBeta jv = round();
        // Menu items 2 and 3 step one round back and one forward, from round 17 to 16 and back to
        // 17.
        App.menu(2);
        waitFor(jv, "Jornada 16\n", 1);
        waitFor(jv, "FC Barcelona\n88\nBaskonia\n80", 3);
        App.menu(3);
        waitFor(jv, "Real Madrid Baloncesto\n47", 3);

        // A swipe from right to left goes on to the next round.
        ListView list = jv.getListView();
        long t = android.os.SystemClock.uptimeMillis();
        // The touch moves 430 pixels to the left, from x 450 to 20, within 40 ms, and the list
        // takes this as a swipe.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 450, 100, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 250, 100, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 20, 100, 0));
        App.idle();
        assertEquals("/jornada/LACB/62/18", jv.jornada);

        // The round list: a round of this season, or the first round of the one before.
        App.click(jv.getWindow().getDecorView(), "Jornada 18");
        // Position 15 picks round 16, so list positions count rounds from 0.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 15, 15);
        waitFor(jv, "FC Barcelona\n88\nBaskonia\n80", 3);
        assertEquals("/jornada/LACB/62/16", jv.jornada);

        // The calendar screen picks a round and hands it back.
        App.click(jv.getWindow().getDecorView(), "Cal");
        Intent calendarIntent = App.started();
        // The calendar intent carries the round now shown, which is 16 after the pick above.
        assertEquals("/jornada/LACB/62/16", calendarIntent.getStringExtra("es.eldera.acb.jornada"));
        CalendarActivity calendar = App.launch(calendarIntent);
        String days = App.rows(calendar.getListView());
        assertTrue(days, days.contains("Jornada 16") && days.contains("Jornada 17"));
        // Item 1 is round 17, and picking it finishes the calendar with that round as its result.
        calendar.getListView().performItemClick(null, 1, 1);
        assertTrue(calendar.isFinishing());
        // The result is handed to the main tabs directly, with the ACB tab and request code 1, as
        // if the finished calendar had returned it.
        App.result(main, "ACB", 1, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
        waitFor(jv, "Real Madrid Baloncesto\n47", 3);
        assertEquals("/jornada/LACB/62/17", jv.jornada);

        // The last items of the round list change the season.
        App.click(jv.getWindow().getDecorView(), "Jornada 17");
        // Position 47 lies past this season's rounds and picks round 1 of season 61.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 47, 47);
        assertEquals("/jornada/LACB/61/1", jv.jornada);
    }

    @Test
    public void gameTapAndLongPressActions() throws Exception {
        JornadaVirtualBeta jv = round();
        ListView list = jv.getListView();
        // Row positions of the three games: 0 is in play, 1 has finished, and 2 is still to come.
        int live = 0;
        int finished = 1;
        int toCome = 2;

        // Tapping a game that is still to come opens the alarm screen for game 1702.
        list.performItemClick(null, toCome, toCome);
        Intent alarm = App.started();
        assertEquals(AlarmTabs.class.getName(), alarm.getComponent().getClassName());
        assertEquals("1702", ((Game) alarm.getSerializableExtra("es.eldera.acb.game")).idGame);

        list.performItemClick(null, live, live);
        // Tapping the live game shows its TV channel in a toast and opens the FIBA summary with
        // both feed links set.
        assertEquals("TV:    Movistar", ShadowToast.getTextOfLatestToast());
        Intent summary = App.started();
        Game game = (Game) summary.getSerializableExtra("es.eldera.acb.game");
        assertEquals(FibaMobileSummaryTabs.class.getName(), summary.getComponent().getClassName());
        assertEquals("http://www.fibalivestats.com/u/ACBS/900001", game.jv3_game_link);
        assertEquals("http://ws.acb.com/mobile?action=getGame&id=1701", game.mobile_game_link);

        list.getOnItemLongClickListener().onItemLongClick(list, null, live, live);
        // Long-press items are positions in the dialog list, and their meaning depends on the
        // game's state: item 0 gives a preview toast for the live game but opens the game page for
        // the finished one.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(jv.getString(R.string.preview_not_published), ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, live, live);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        // The share goes through a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ACB JV: Real Madrid Baloncesto - FC Barcelona Lassa", share.getStringExtra(Intent.EXTRA_SUBJECT).trim());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("47"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, finished, finished);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("http://jornadavirtual.acb.com//jornada/LACB/62/17/1703", App.started().getDataString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, finished, finished);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(jv.getString(R.string.article_not_published), ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, finished, finished);
        // Item 5 opens SummaryTabs with the finished game.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        Intent statistics = App.started();
        assertEquals(SummaryTabs.class.getName(), statistics.getComponent().getClassName());
        Game finishedGame = (Game) statistics.getSerializableExtra("es.eldera.acb.game");
        assertEquals("finalizado", finishedGame.status);
        // The round's feed has no video for it: the statistics offer none.
        assertNull(finishedGame.video_link);
    }

    @Test
    public void spokenScoresOfTheLiveGames() throws Exception {
        JornadaVirtualBeta jv = round();
        // Menu item 5 turns on spoken scores, which creates the TextToSpeech instance checked
        // below.
        App.menu(5);
        App.idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech engine, a service of the device, says it is ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(jv.getString(R.string.audio_started), ShadowToast.getTextOfLatestToast());

        score("1701", "00:26:00", "52-44");
        // Menu item 1 brings the changed data, and the live score is then spoken team by team,
        // with the visitor last.
        App.menu(1);
        App.idle();
        assertEquals("FC Barcelona Lassa 44", shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Real Madrid Baloncesto 52"));
    }
}
