// Stand-in for ESPN's NBA feeds (a day's games, the news, the conference standings) and the
// Euroleague live-score feed, rendered from the data set.
package acbstub;

import static acbstub.Renderers.el;
import static acbstub.Renderers.json;
import static acbstub.Renderers.number;

import java.util.Map;

import acbstub.StubServer.Answer;
import acbstub.StubServer.Request;

/**
 * Serves ESPN's events, news and standings paths and the Euroleague feed. Each call rebuilds JSON
 * or RSS text from the data set, and an unknown path or a missing day gives null. Events keeps
 * only the games whose day offset renders to the requested date. Standings reads its group twice:
 * first to find the best wins minus losses, then to work out how far each team is behind that
 * leader, so with a 40–20 leader a 35–25 team is 5.0 games behind.
 */
class Nba {

    static Answer espn(Data data, Request r) throws Exception {
        switch (r.path) {
            case "/v1/sports/basketball/nba/events":
                return events(data, r.param("dates"));
            case "/v1/sports/basketball/nba/news":
                return news(data);
            case "/nba/widgets/s":
                return standings(data, r.param("group_id"));
            default:
                return null;
        }
    }

    /** The games of a day; the data set gives each day as an offset from today. */
    static Answer events(Data data, String day) throws Exception {
        if (day == null) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"sports\":[{\"leagues\":[{\"events\":[");
        boolean first = true;
        for (Map<String, String> g : data.table("nba_games.tsv")) {
            if (!day.equals(Renderers.day(number(g.get("day"))))) {
                continue;
            }
            String date = json(Renderers.isoDate(Data.date(g.get("date"))));
            json.append(first ? "" : ",").append("{\"id\":").append(json(g.get("id"))).append(",\"date\":").append(date)
                    .append(",\"competitions\":[{\"date\":").append(date).append(",\"period\":").append(number(g.get("period")))
                    .append(",\"clock\":").append(json(g.get("clock"))).append(",\"status\":{\"id\":").append(json(g.get("status")))
                    .append(",\"shortDetail\":").append(json(g.get("detail"))).append("},\"competitors\":[")
                    .append(competitor(g, "away")).append(",").append(competitor(g, "home")).append("]}],")
                    .append("\"links\":{\"mobile\":{\"boxscore\":{\"href\":").append(json("http://m.espn.go.com/nba/boxscore?gameId=" + g.get("id")))
                    .append("},\"recap\":{\"href\":").append(json("http://m.espn.go.com/nba/recap?gameId=" + g.get("id"))).append("}}}}");
            first = false;
        }
        return Answer.text("application/json", json.append("]}]}]}").toString());
    }

    static String competitor(Map<String, String> g, String side) {
        return "{\"score\":" + json(g.get(side + "_score")) + ",\"team\":{\"location\":" + json(g.get(side + "_location"))
                + ",\"name\":" + json(g.get(side + "_name")) + ",\"record\":{\"summary\":" + json(g.get(side + "_record")) + "}}}";
    }

    static Answer news(Data data) throws Exception {
        StringBuilder json = new StringBuilder();
        int count = 0;
        for (Map<String, String> n : data.table("nba_news.tsv")) {
            json.append(count++ == 0 ? "" : ",").append("{\"id\":").append(n.get("id")).append(",\"headline\":").append(json(n.get("headline")))
                    .append(",\"title\":").append(json(n.get("title"))).append(",\"description\":").append(json(n.get("description")))
                    .append(",\"published\":").append(json(Renderers.isoDate(Data.date(n.get("date")))))
                    .append(",\"links\":{\"mobile\":{\"href\":").append(json("http://m.espn.go.com/nba/story?id=" + n.get("id"))).append("}}")
                    .append(n.get("image").isEmpty() ? "" : ",\"images\":[{\"url\":" + json("http://a.espncdn.com/photo/" + n.get("image")) + "}]")
                    .append("}");
        }
        return Answer.text("application/json", "{\"resultsCount\":" + count + ",\"headlines\":[" + json + "]}");
    }

    static final String[] STANDING_FIELDS = {"teamId", "teamLocation", "teamName", "rank", "wins", "losses", "homeWins", "homeLosses",
        "roadWins", "roadLosses", "divisionWins", "divisionLosses", "conferenceWins", "conferenceLosses", "avgPointsFor", "avgPointsAgainst", "streak"};

    /** A conference's standings (group 5 East, 6 West); games played, percentage and games behind are worked out. */
    static Answer standings(Data data, String group) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:espn=\"http://espn.go.com/rss\"><channel><title>NBA Standings</title>\n");
        int leaderDiff = Integer.MIN_VALUE;
        for (Map<String, String> t : data.rows("nba_standings.tsv", "group", group)) {
            leaderDiff = Math.max(leaderDiff, number(t.get("wins")) - number(t.get("losses")));
        }
        for (Map<String, String> t : data.rows("nba_standings.tsv", "group", group)) {
            int wins = number(t.get("wins"));
            int losses = number(t.get("losses"));
            double behind = (leaderDiff - (wins - losses)) / 2.0;
            rss.append("<item>").append(el("title", t.get("teamLocation") + " " + t.get("teamName"))).append(el("description", t.get("description")))
                    .append(el("link", "http://espn.go.com/nba/team/_/id/" + t.get("teamId")));
            for (String field : STANDING_FIELDS) {
                rss.append(el("espn:" + field, t.get(field)));
            }
            rss.append(el("espn:gamesPlayed", String.valueOf(wins + losses)))
                    .append(el("espn:winPercent", String.format(java.util.Locale.ENGLISH, "%.3f", wins / (double) Math.max(1, wins + losses)).replaceFirst("^0", "")))
                    .append(el("espn:gamesBehind", behind == 0 ? "-" : String.valueOf(behind))).append("</item>\n");
        }
        return Answer.text("text/xml", rss.append("</channel></rss>").toString());
    }

    /** www.euroleague.net: the live scores of the European games. */
    static Answer euroLive(Data data) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><games>\n");
        for (Map<String, String> g : data.table("euro_games.tsv")) {
            xml.append("<game>");
            for (Map.Entry<String, String> field : g.entrySet()) {
                xml.append(el(field.getKey(), field.getValue()));
            }
            xml.append(el("liveUrl", "http://www.euroleague.net/live/" + g.get("idgame"))).append("</game>\n");
        }
        return Answer.text("text/xml", xml.append("</games>").toString());
    }
}
