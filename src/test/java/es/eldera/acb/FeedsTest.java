/*
 * Drives the app's feed readers and parsers directly, with no screens: the ACB round, TV guide and
 * calendar, the play-by-play statistics, NBA events, news and standings, the European live games,
 * and the news and roster feeds fetched with HttpHelper. Each assertion checks counts and field
 * values against the fixed data behind AppHost. The statistics test runs the StatsPlays steps in
 * order, each taking the raw feed string or what an earlier step built. The HTTP test carries one
 * helper's validators into a second request.
 */
package es.eldera.acb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.eldera.acb.euroleague.JVEuroFeeder;
import es.eldera.acb.mobile.RSSJVFeed;
import es.eldera.acb.mobile.RSSJVItem;
import es.eldera.acb.nba.JVNbaFeeder;
import es.eldera.acb.nba.rss.StandingsItem;
import es.eldera.acb.rss.TeamPlayersItem;
import es.eldera.acb.rss.TeamPlayersParser;
import es.eldera.acb.rss.news.NewsFeed;
import es.eldera.acb.rss.news.NewsParser;
import es.eldera.acb.utils.Game;
import es.eldera.acb.utils.HttpHelper;
import es.eldera.acb.utils.JVFeeder;
import es.eldera.acb.utils.StatsPlays;

/** The parsers, through the app's own feeder code, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each feeder call below has data to read.
        AppHost.start();
    }

    @Test
    public void acbResultsTvGuideAndCalendar() throws Exception {
        // getJornada answers the current round's path, and the calendar check further down passes
        // this same path.
        assertEquals("/jornada/LACB/62/17", JVFeeder.getJornada());

        List<RSSJVItem> round = JVFeeder.getMobileJornada("/jornada/LACB/62/16").getItems();
        assertEquals(3, round.size());
        RSSJVItem game = round.get(0);
        assertEquals("1601", game.getGameId());
        assertEquals("BAR", game.getLocalTeam().getId());
        assertEquals("88", game.getLocalTeam().getPoints());
        assertEquals("BAS", game.getVisitorTeam().getId());
        // The expected link puts the local ID BAR in cod_equipo and the visitor ID BAS in
        // cod_equipo2, the two IDs read just above.
        JSONObject match = JVFeeder.mobileMatchToJSON(game);
        assertEquals(3, match.getInt("status"));
        assertEquals("http://fotoclick.acb.com/?cod_equipo=BAR&cod_equipo2=BAS", match.getString("fotoclick_link"));

        RSSJVFeed tv = JVFeeder.getMobileJornadaTV();
        RSSJVItem first = tv.getItems().get(0);
        // TV guide entries come back as the same RSSJVItem type, so code reading them cannot rely
        // on getGameId.
        assertNull("the TV guide keeps only team IDs", first.getGameId());
        assertEquals("MAD", first.getLocalTeam().getId());
        assertEquals("Movistar", first.getTv());

        List<RSSJVItem> calendar = JVFeeder.getMobileCalendar("/jornada/LACB/62/17").getItems();
        assertEquals(3, calendar.size());
        // Round 17 in the path ends up as round=17 in the second entry's link, next to
        // season=2017.
        assertTrue(calendar.get(1).getLink().toString().endsWith("season=2017&round=17"));
    }

    @Test
    public void playsFeedCountsTheStatistics() throws Exception {
        // The game is built from the round path, game ID 1701, the two team names and a state
        // string. getDatosJornada, given null as its second argument, returns the feed text that
        // each extract call below parses.
        Game game = new Game("/jornada/LACB/62/17", "1701", "Real Madrid", "FC Barcelona", "empezado");
        String feed = StatsPlays.getDatosJornada(game, null);
        assertEquals("8", StatsPlays.extractVersion(feed));
        JSONObject matchInfo = StatsPlays.extractMatchInfo(feed);
        ArrayList<String> order = StatsPlays.extractPlaysIdsOrdered(feed);
        // populateStats fills matchInfo in place from the plays in the given order, with an empty
        // table as its second argument. It returns the IDs it handled: 8 of them, matching the 8
        // codes in extractCodeList.
        ArrayList<String> done = StatsPlays.populateStats(matchInfo, new Hashtable<String, JSONObject>(), order, StatsPlays.extractPlays(feed));
        assertEquals(8, done.size());
        assertEquals(8, StatsPlays.extractCodeList(feed).length());
        // Doncic 2, Ayón 1 for Madrid; Heurtel's three for Barcelona.
        assertEquals(3, matchInfo.getJSONObject("local_team").getInt("pt"));
        assertEquals(3, matchInfo.getJSONObject("visitor_team").getInt("pt"));
        // Players are keyed by their number as a string, so the local team's player 23 is looked
        // up as "23".
        assertEquals(1, matchInfo.getJSONObject("local_team").getJSONObject("players").getJSONObject("23").getInt("as"));
    }

    @Test
    public void nbaEventsNewsAndStandings() throws Exception {
        // Today's Calendar picks the day, and parseFeed turns the result into a JSONArray of
        // events, each holding a competitions array.
        JSONArray events = JVNbaFeeder.parseFeed(JVNbaFeeder.getDatosJornada(Calendar.getInstance()));
        assertEquals(3, events.length());
        JSONObject live = events.getJSONObject(1).getJSONArray("competitions").getJSONObject(0);
        // Event 1 is the one with status id 2, and its second competitor is the Warriors.
        assertEquals("2", live.getJSONObject("status").getString("id"));
        assertEquals("Warriors", live.getJSONArray("competitors").getJSONObject(1).getJSONObject("team").getString("name"));

        assertEquals(3, new JSONObject(JVNbaFeeder.getNoticias()).getInt("resultsCount"));

        // getStandings(true) gives the table whose first row is Golden State. parseStandingsFeed
        // keeps its values as strings such as 40 and 3.0.
        List<StandingsItem> west = JVNbaFeeder.parseStandingsFeed(JVNbaFeeder.getStandings(true)).getItems();
        assertEquals(3, west.size());
        assertEquals("Golden State", west.get(0).getTeamLocation());
        assertEquals("40", west.get(0).getGamesPlayed());
        assertEquals("3.0", west.get(1).getGamesBehind());
    }

    @Test
    public void europeanLiveScores() throws Exception {
        assertEquals(3, JVEuroFeeder.getDatosJornada().getItems().size());
        // hayPartidosLive returns a count, here 2 of the 3 games read on the line above.
        assertEquals("two Euroleague games against one Eurocup game", 2, JVEuroFeeder.hayPartidosLive());
    }

    @Test
    public void newsAndRosterFeeds() throws Exception {
        HttpHelper http = new HttpHelper();
        // Null Last-Modified and ETag values make a plain request. The helper keeps the response's
        // validators, which are read back below.
        String page = http.performGet("http://ws.acb.com/rss", null, null, "UTF-8");
        NewsFeed news = new NewsParser().parse(new ByteArrayInputStream(page.getBytes()));
        assertEquals(3, news.getItems().size());
        assertEquals("http://www.acb.com/noticia/1001", news.getItems().get(0).getLink().toString());
        // The publication date has to end in a time and a four-digit zone offset, e.g. 12:30:00
        // +0100.
        assertTrue(news.getItems().get(0).getPubDate().matches(".* \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));

        // Not modified: no body, the flag set, the validators kept for the next request.
        String lastModified = http.getLastModified();
        String eTag = http.geteTag();
        // A second helper is used, so the conditional request depends only on the validators
        // passed in.
        HttpHelper again = new HttpHelper();
        assertNull(again.performGet("http://ws.acb.com/rss", lastModified, eTag, "UTF-8"));
        assertTrue(again.isNotModified());
        assertEquals(eTag, again.geteTag());
        assertEquals(lastModified, again.getLastModified());

        page = http.performGet("http://ws.acb.com/mobile?action=getTeam&team=MAD", null, null, "UTF-8");
        List<TeamPlayersItem> roster = new TeamPlayersParser().parse(new ByteArrayInputStream(page.getBytes())).getItems();
        assertEquals(5, roster.size());
        // Each roster link keeps the player's query, player=101 for the first player. The fifth
        // player's first category is E.
        assertEquals("player=101", roster.get(0).getLink().getQuery());
        assertEquals("Base", roster.get(0).getPosition());
        assertEquals("E", roster.get(4).getCategories().get(0));
    }
}
