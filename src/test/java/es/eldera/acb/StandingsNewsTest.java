/*
 * Robolectric tests of the ACB tab's standings, leaders list, player card and news list, reached
 * through the App helpers and fed from data files in the AppHost directory. The update tests
 * rewrite players.tsv or news.tsv but set the file's old modification time back. A reload that
 * sends the app's validators then keeps the old content, while the explicit update menu item shows
 * the new data. The @After method restores both files so every test starts from the same data.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ACB standings, leaders, the player card and the news. */
@RunWith(RobolectricTestRunner.class)
public class StandingsNewsTest {

    /**
     * Runs after every test, even a failed one, so edits to news.tsv and players.tsv never leak
     * into the next test.
     */
    @After
    public void restoreData() throws Exception {
        AppHost.restore("news.tsv");
        AppHost.restore("players.tsv");
    }

    /**
     * All visible texts of the activity's window, in the form App.texts gives them; the assertions
     * below match them as newline-separated values.
     */
    private static String screen(android.app.Activity activity) {
        return App.texts(activity.getWindow().getDecorView());
    }

    /**
     * Switches the ACB tab's host to the named sub-tab and returns that sub-tab's ActivityGroup,
     * whose own LocalActivityManager holds the screens inside it.
     */
    private static ActivityGroup group(MainTabs main, String tab) throws Exception {
        AcbTabs acb = (AcbTabs) main.getLocalActivityManager().getActivity("ACB");
        return App.tab(acb, tab);
    }

    @Test
    public void standingsByRoundAndTheirNavigation() throws Exception {
        MainTabs main = App.start().get();
        StandingsActivity standings = (StandingsActivity) group(main, "Clasificación").getLocalActivityManager().getActivity("StandingsActivity");
        String table = screen(standings);
        // After round 17, from the finished games: Estudiantes 2-0, then Madrid (its live game
        // does not count yet) ahead of Barcelona on points.
        assertTrue(table, table.contains("Jornada 17\n") && table.indexOf("Real Madrid") < table.indexOf("FC Barcelona"));
        // One team's line read down its cells: 2 played, 2 won, 0 lost, 176 points for and 170
        // against.
        assertTrue(table, table.contains("2\n2\n0\n176\n170"));

        // The previous-round menu item moves to round 16; ">" then returns to 17.
        App.menu(StandingsActivity.PREV_ID);
        assertTrue(screen(standings).contains("Jornada 16\n"));
        App.click(standings.getWindow().getDecorView(), ">");
        assertEquals(17, standings.currentRound);

        App.click(standings.getWindow().getDecorView(), "Jornada 17");
        // Rows of the round list map to rounds one higher, so row 15 selects round 16.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 15, 15);
        App.idle();
        assertEquals(16, standings.currentRound);
        // The season items of the shared round list are not rounds.
        App.click(standings.getWindow().getDecorView(), "Jornada 16");
        // Row 47 is one of the season items, so selecting it leaves the round at 16.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 47, 47);
        App.idle();
        assertEquals(16, standings.currentRound);
    }

    @Test
    public void leadersAndAPlayerCardFromARow() throws Exception {
        MainTabs main = App.start().get();
        ActivityGroup group = group(main, "Clasificación");
        // The button opens the leaders screen inside the same group, where it can be looked up
        // under its class name.
        App.touch(group.getLocalActivityManager().getActivity("StandingsActivity").findViewById(R.id.standingsPlayersBtn));
        StandingsPlayersActivity leaders = (StandingsPlayersActivity) group.getLocalActivityManager().getActivity("StandingsPlayersActivity");
        String tables = App.rows(leaders.getListView());
        assertTrue(tables, tables.startsWith("Valoración\n"));
        assertTrue(tables, tables.contains("Rebotes\n") && tables.contains("L. Doncic (MAD)"));

        // Doncic's rating changes on a page that still answers "not modified": the tables stay.
        File players = new File(AppHost.start(), "players.tsv");
        long time = players.lastModified();
        // The edit is made on the file text with UTF-8 kept on both ways, changing only Doncic's
        // "18.4" to "30.5".
        Files.write(players.toPath(), new String(Files.readAllBytes(players.toPath()), StandardCharsets.UTF_8).replace("18.4", "30.5").getBytes(StandardCharsets.UTF_8));
        // Restoring the old modification time makes the edited file look unchanged, so a
        // conditional request gets "not modified".
        players.setLastModified(time);
        AcbTabs acb = (AcbTabs) main.getLocalActivityManager().getActivity("ACB");
        App.tab(acb, "Jornada");
        // Leaving the sub-tab and coming back makes the screen reload, which keeps the cached
        // 18.4.
        App.tab(acb, "Clasificación");
        tables = App.rows(leaders.getListView());
        assertTrue(tables, tables.contains("18.4") && !tables.contains("30.5"));
        // Actualizar on the leaders' toolbar downloads afresh; the app's own items still work.
        App.menu(StandingsPlayersActivity.UPDATE_ID);
        assertTrue(App.rows(leaders.getListView()).contains("30.5"));
        // The main settings item is still handled from the leaders screen and starts the
        // Preferences activity.
        App.menu(MainTabs.SETTINGS_ID);
        assertEquals(Preferences.class.getName(), App.started().getComponent().getClassName());
        // Restored here so the player card opened next shows the original 18.4.
        AppHost.restore("players.tsv");

        android.view.View row = leaders.getListView().getAdapter().getView(0, null, leaders.getListView());
        // click_player receives the cell that holds player1Val2 in row 0, the same view a tap on
        // that player would pass.
        leaders.click_player((android.view.View) row.findViewById(R.id.player1Val2).getParent());
        App.idle();
        Intent card = App.started();
        PlayerInfoActivity player = App.launch(card);
        String shown = screen(player);
        // The card joins data from more than one source: the long name, the season average and the
        // nationality.
        assertTrue(shown, shown.contains("Luka Doncic") && shown.contains("18.4") && shown.contains("Eslovenia"));
        assertEquals("Base", ((android.widget.TextView) player.findViewById(R.id.role)).getText().toString());

        App.menu(player, PlayerInfoActivity.WEB_STATISTICS_ID);
        // The web statistics item opens the player page for id 101, the player shown on the card.
        assertEquals("http://www.acb.com/jugador.php?id=101", App.started().getDataString());
        App.menu(player, PlayerInfoActivity.SHARE_ID);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Luka Doncic"));
        // The share chooser wraps an intent whose text names the player and whose stream points to
        // a non-empty file.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // Back to the teams: the group shows the standings again.
        App.touch(leaders.findViewById(R.id.twitterBtn));
        // The button finishes the leaders screen, and the group falls back to the standings
        // beneath it.
        assertTrue(leaders.isFinishing());
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof StandingsActivity);
    }

    @Test
    public void newsListOpenShareRefreshAndTwitter() throws Exception {
        MainTabs main = App.start().get();
        ActivityGroup group = group(main, "Noticias");
        NewsActivity news = (NewsActivity) group.getLocalActivityManager().getActivity("NewsActivity");
        ListView list = news.getListView();
        String items = App.rows(list);
        assertTrue(items, items.contains("El Madrid gana el clásico"));

        // A tap opens the first news item's link in an intent with that URL as data.
        list.performItemClick(null, 0, 0);
        assertEquals("http://www.acb.com/noticia/1001", App.started().getDataString());
        // A long press on item 1 opens a dialog; its row 0 shares that item's link inside a
        // chooser.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = App.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.acb.com/noticia/1002"));

        // New news whose feed still answers "not modified" to the app's validators: the list stays.
        File feed = new File(AppHost.start(), "news.tsv");
        long time = feed.lastModified();
        // A fifth tab-separated line is appended with title, link, text and date fields, matching
        // the layout the list reads.
        Files.write(feed.toPath(), "Nueva noticia\thttp://www.acb.com/noticia/1004\tTexto\tnow\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Same trick as with players.tsv: the old time makes the app's validators get a "not
        // modified" answer, so the new line stays hidden.
        feed.setLastModified(time);
        App.tab((AcbTabs) main.getLocalActivityManager().getActivity("ACB"), "Jornada");
        // Switching away and back forces a reload, which must still show only the old items.
        App.tab((AcbTabs) main.getLocalActivityManager().getActivity("ACB"), "Noticias");
        items = App.rows(list);
        assertTrue(items, items.contains("El Madrid gana el clásico"));
        assertFalse(items.contains("Nueva noticia"));
        // The refresh asks without them.
        App.menu(NewsTabGroupActivity.UPDATE_ID);
        App.idle();
        // After the refresh and an idle pass to finish it, the appended item is listed.
        assertTrue(App.rows(list).contains("Nueva noticia"));

        App.touch(news.findViewById(R.id.twitterBtn));
        // The Twitter button swaps the group's current screen for TwitterActivity.
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof TwitterActivity);
    }
}
