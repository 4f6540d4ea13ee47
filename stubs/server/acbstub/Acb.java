// Stand-in for the ACB servers (ws.acb.com, jvfeeder.acb.com, jornadavirtual.acb.com, www.acb.com)
// and the FIBA live-stats feed. Games, teams, players and plays come from the data set; the
// standings and the leaders are worked out from them.
package acbstub;

import static acbstub.Renderers.decimal;
import static acbstub.Renderers.el;
import static acbstub.Renderers.json;
import static acbstub.Renderers.number;
import static acbstub.Renderers.rssDate;
import static acbstub.Renderers.xml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import acbstub.StubServer.Answer;
import acbstub.StubServer.Request;

class Acb {

    static final int SEASON_OFFSET = 1955;

    /** 1 not started, 2 live, 3 finished, from the game clock as the mobile feed gives it. */
    static int status(Map<String, String> game) {
        String time = game.get("time");
        if ("00:00:00".equals(time)) {
            return 1;
        }
        return time.matches("00:(40|45|50|55|60):00") ? 3 : 2;
    }

    static List<Map<String, String>> games(Data data, String round) throws Exception {
        return data.rows("games.tsv", "round", round);
    }

    static String currentRound(Data data) throws Exception {
        int current = 0;
        for (Map<String, String> game : data.table("games.tsv")) {
            current = Math.max(current, number(game.get("round")));
        }
        return String.valueOf(current);
    }

    static String teamName(Data data, String code) throws Exception {
        return data.row("teams.tsv", "code", code).get("name");
    }

    static Answer mobile(Data data, Request r) throws Exception {
        String action = r.param("action");
        if ("getResults".equals(action) || "getMatchTVGuide".equals(action)) {
            String round = r.param("round");
            if (round == null || "current".equals(round)) {
                round = currentRound(data);
            }
            return rss(data, games(data, round), "getMatchTVGuide".equals(action));
        }
        if ("getCalendar".equals(action)) {
            return calendar(data, r.param("season"));
        }
        if ("getPlacings".equals(action)) {
            return placings(data, r.param("round"));
        }
        if ("getTeam".equals(action)) {
            return roster(data, r.param("team"));
        }
        if ("getGame".equals(action)) {
            Map<String, String> game = data.row("games.tsv", "id", r.param("id"));
            return game == null ? null : Answer.text("text/html", "<h3>" + xml(teamName(data, game.get("local"))) + " "
                    + game.get("local_pts") + " - " + game.get("visitor_pts") + " " + xml(teamName(data, game.get("visitor")))
                    + "</h3><p>" + game.get("time").substring(3) + "</p>");
        }
        return null;
    }

    /** The results feed, or the TV guide: the same items, whose TV side only keeps team IDs. */
    static Answer rss(Data data, List<Map<String, String>> games, boolean tvGuide) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>ACB</title>\n");
        for (Map<String, String> game : games) {
            if (tvGuide && game.get("tv").isEmpty()) {
                continue;
            }
            int edition = number(game.get("edition"));
            rss.append("<item>").append(el("title", teamName(data, game.get("local")) + " - " + teamName(data, game.get("visitor"))))
                    .append(el("description", "Jornada " + game.get("round")))
                    .append(el("link", "http://ws.acb.com/mobile?action=getGame&id=" + game.get("id")))
                    .append(el("pubDate", rssDate(Data.date(game.get("date")))))
                    .append(tvGuide ? "" : el("ID", game.get("id")))
                    .append(el("competition", game.get("competition"))).append(el("edition", game.get("edition")))
                    .append(el("round", game.get("round"))).append(el("season", String.valueOf(edition + SEASON_OFFSET)))
                    .append(el("time", game.get("time"))).append(el("status", String.valueOf(status(game))))
                    .append(el("TV", game.get("tv")))
                    .append(team(data, "localTeam", game.get("local"), game.get("local_pts")))
                    .append(team(data, "visitorTeam", game.get("visitor"), game.get("visitor_pts")))
                    .append("</item>\n");
        }
        return Answer.text("text/xml", rss.append("</channel></rss>").toString());
    }

    static String team(Data data, String element, String code, String points) throws Exception {
        return "<" + element + ">" + el("ID", code) + el("name", teamName(data, code)) + el("points", points)
                + el("image", "http://www.acb.com/img/logos/" + code + ".png") + "</" + element + ">";
    }

    static Answer calendar(Data data, String season) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Calendario</title>\n");
        TreeSet<Integer> rounds = new TreeSet<>();
        String competition = Renderers.COMPETITION;
        for (Map<String, String> game : data.table("games.tsv")) {
            String gameSeason = String.valueOf(number(game.get("edition")) + SEASON_OFFSET);
            if ("current".equals(season) || gameSeason.equals(season)) {
                rounds.add(number(game.get("round")));
                season = gameSeason;
                competition = game.get("competition");
            }
        }
        for (int round : rounds) {
            Map<String, String> first = games(data, String.valueOf(round)).get(0);
            rss.append("<item>").append(el("title", "Jornada " + round))
                    .append(el("description", rssDate(Data.date(first.get("date")))))
                    .append(el("link", "http://www.acb.com/calendario.php?competition=" + competition + "&season=" + season + "&round=" + round))
                    .append("</item>\n");
        }
        return Answer.text("text/xml", rss.append("</channel></rss>").toString());
    }

    /** The standings after a round, worked out from the finished games up to it. */
    static Answer placings(Data data, String roundParam) throws Exception {
        int round = number(roundParam);
        if (round < 1) {
            return null;
        }
        StringBuilder html = new StringBuilder("<table><tr><th>Pos</th><th>Equipo</th><th>J</th><th>G</th><th>P</th><th>PF</th><th>PC</th></tr>\n");
        if (round > number(currentRound(data))) {
            return Answer.text("text/html", html.append("</table>").toString());
        }
        List<int[]> table = new ArrayList<>();
        List<Map<String, String>> teams = data.table("teams.tsv");
        for (int t = 0; t < teams.size(); t++) {
            int[] line = new int[6];
            line[0] = t;
            for (Map<String, String> game : data.table("games.tsv")) {
                boolean local = game.get("local").equals(teams.get(t).get("code"));
                if (status(game) != 3 || number(game.get("round")) > round || !(local || game.get("visitor").equals(teams.get(t).get("code")))) {
                    continue;
                }
                int own = number(game.get(local ? "local_pts" : "visitor_pts"));
                int other = number(game.get(local ? "visitor_pts" : "local_pts"));
                line[1]++;
                line[own > other ? 2 : 3]++;
                line[4] += own;
                line[5] += other;
            }
            table.add(line);
        }
        table.sort(Comparator.<int[]>comparingInt(l -> -l[2]).thenComparingInt(l -> l[5] - l[4]));
        for (int pos = 0; pos < table.size(); pos++) {
            int[] l = table.get(pos);
            html.append("<tr><td>").append(pos + 1).append("</td><td>").append(xml(teams.get(l[0]).get("name")));
            for (int i = 1; i < 6; i++) {
                html.append("</td><td>").append(l[i]);
            }
            html.append("</td></tr>\n");
        }
        return Answer.text("text/html", html.append("</table>").toString());
    }

    static Answer roster(Data data, String team) throws Exception {
        List<Map<String, String>> people = data.rows("players.tsv", "team", team);
        if (people.isEmpty()) {
            return null;
        }
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>").append(xml(teamName(data, team))).append("</title>\n");
        for (Map<String, String> p : people) {
            boolean coach = "E".equals(p.get("category"));
            rss.append("<item>").append(el("title", p.get("long_name")))
                    .append(el("link", coach ? "http://www.acb.com/entrenador.php?coach=" + p.get("id") : "http://www.acb.com/jugador.php?player=" + p.get("id")))
                    .append(el("description", coach ? "Entrenador" : "Dorsal " + p.get("dorsal"))).append(el("category", p.get("category")))
                    .append(el("age", p.get("birthday"))).append(el("nationality", p.get("nationality")))
                    .append(coach ? "" : el("height", p.get("height")) + el("position", p.get("position")))
                    .append("</item>\n");
        }
        return Answer.text("text/xml", rss.append("</channel></rss>").toString());
    }

    /** jvfeeder: the plays of a game, or the games of a round, as the feeder's script text. */
    static Answer feeder(Data data, Request r) throws Exception {
        String path = r.param("paths[0]");
        if (path == null) {
            return null;
        }
        String[] parts = path.substring(0, path.indexOf("/feed.js")).split("/");
        if (path.startsWith("/feeder/jugadas/") && parts.length == 6) {
            return plays(data, data.row("games.tsv", "id", parts[5]));
        }
        if (path.startsWith("/feeder/jornada/") && parts.length == 6) {
            return roundFeed(data, games(data, parts[5]));
        }
        return null;
    }

    static Answer plays(Data data, Map<String, String> game) throws Exception {
        if (game == null) {
            return null;
        }
        List<Map<String, String>> plays = data.table("plays/" + game.get("id") + ".tsv");
        StringBuilder js = new StringBuilder("var data = {\"version\":\"").append(plays.size()).append("\",\n");
        js.append("\"match_info\": {\"local_team\":").append(teamInfo(data, game.get("local")))
                .append(",\"visitor_team\":").append(teamInfo(data, game.get("visitor"))).append("},\n");
        StringBuilder codes = new StringBuilder();
        for (Map<String, String> play : plays) {
            js.append("r[\"").append(play.get("id")).append("\"] = {\"type\":").append(play.get("type"))
                    .append(",\"team\":").append(json(play.get("team"))).append(",\"dorsal\":").append(json(play.get("dorsal")))
                    .append(",\"calculated_time\":").append(json(play.get("calculated_time")))
                    .append(",\"match_time\":").append(json(play.get("match_time"))).append("}; insert\n");
            codes.append(codes.length() == 0 ? "" : ",").append(play.get("id"));
        }
        return Answer.text("application/javascript", js.append("\"code_list\": [").append(codes).append("]};\n").toString());
    }

    static String teamInfo(Data data, String code) throws Exception {
        StringBuilder players = new StringBuilder();
        for (Map<String, String> p : data.rows("players.tsv", "team", code)) {
            if ("E".equals(p.get("category"))) {
                continue;
            }
            players.append(players.length() == 0 ? "" : ",").append(json(p.get("dorsal"))).append(":{")
                    .append("\"name\":").append(json(p.get("name"))).append(",\"long_name\":").append(json(p.get("long_name")))
                    .append(",\"url\":").append(json("http://www.acb.com/jugador.php?id=" + p.get("id")))
                    .append(",\"image_medium\":").append(json(photo(p))).append(",\"role\":").append(json(p.get("role")))
                    .append(",\"height\":").append(json(p.get("height"))).append(",\"nationality\":").append(json(p.get("nationality")))
                    .append(",\"birthday\":").append(json(p.get("birthday"))).append(",\"season_avg_minutes\":").append(json(p.get("minutes")))
                    .append(",\"season_avg_points\":").append(json(p.get("points")))
                    .append(",\"season_avg_rebounds\":").append(json(String.valueOf(rebounds(p))))
                    .append(",\"season_avg_assistances\":").append(json(p.get("assists")))
                    .append(",\"season_avg_rating\":").append(json(p.get("rating"))).append("}");
        }
        String name = teamName(data, code);
        return "{\"name\":" + json(name) + ",\"medium_name\":" + json(name) + ",\"players\":{" + players + "}}";
    }

    static String photo(Map<String, String> p) {
        return "http://www.acb.com/fotos_cara/jugadores/J" + p.get("id") + ".jpg";
    }

    static double rebounds(Map<String, String> p) {
        return Math.round((decimal(p.get("rebounds_def")) + decimal(p.get("rebounds_off"))) * 10) / 10.0;
    }

    static Answer roundFeed(Data data, List<Map<String, String>> games) throws Exception {
        StringBuilder js = new StringBuilder("var data = {\"version\":\"1\",\n");
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
        for (Map<String, String> g : games) {
            js.append(g.get("id")).append(": {\"code\":").append(json(g.get("id"))).append(",\"status\":").append(status(g))
                    .append(",\"competition\":").append(json(g.get("competition"))).append(",\"edition\":").append(json(g.get("edition")))
                    .append(",\"round\":").append(json(g.get("round"))).append(",\"date\":").append(json(format.format(Data.date(g.get("date")))))
                    .append(",\"local_team_name\":").append(json(teamName(data, g.get("local"))))
                    .append(",\"visitor_team_name\":").append(json(teamName(data, g.get("visitor"))))
                    .append(",\"local_score\":").append(number(g.get("local_pts"))).append(",\"visitor_score\":").append(number(g.get("visitor_pts")))
                    .append(",\"fotoclick_link\":").append(json("http://fotoclick.acb.com/?cod_equipo=" + g.get("local") + "&cod_equipo2=" + g.get("visitor")))
                    .append(",\"tv\":").append(link(g.get("tv"))).append(",\"preview_link\":").append(link(g.get("preview")))
                    .append(",\"article_link\":").append(link(g.get("article"))).append(",\"video_link\":").append(link(g.get("video")))
                    .append(",\"stats_link\":").append(link(g.get("id").isEmpty() ? "" : "http://www.acb.com/fichas/" + g.get("id") + ".php"))
                    .append(",\"quarter\":").append(number(g.get("quarter"))).append(",\"minute\":").append(json(g.get("time").substring(3)))
                    .append("},\n");
        }
        return Answer.text("application/javascript", js.append("};\n").toString());
    }

    static String link(String value) {
        return value == null || value.isEmpty() ? "null" : json(value);
    }

    /** jornadavirtual.acb.com: its home page names the current round. */
    static Answer jornadaVirtual(Data data, Request r) throws Exception {
        if ("/".equals(r.path)) {
            String round = currentRound(data);
            Map<String, String> game = games(data, round).get(0);
            return Answer.text("text/html", "<html><body><a href=\"/jornada/" + game.get("competition") + "/" + game.get("edition") + "/" + round
                    + "\">Jornada " + round + "</a></body></html>");
        }
        return null;
    }

    static final String[][] LEADER_TABLES = {{"Valoración", "rating"}, {"Puntos", "points"}, {"Rebotes", null}, {"Asistencias", "assists"}};

    /** www.acb.com/stsindiv.php: the leaders of each statistic, 15 a table. */
    static Answer leaders(Data data) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int t = 0; t < LEADER_TABLES.length; t++) {
            String column = LEADER_TABLES[t][1];
            List<Map<String, String>> players = new ArrayList<>();
            for (Map<String, String> p : data.table("players.tsv")) {
                if (!"E".equals(p.get("category"))) {
                    players.add(p);
                }
            }
            players.sort(Comparator.comparingDouble(p -> -(column == null ? rebounds(p) : decimal(p.get(column)))));
            html.append("<a name=\"").append(t + 1).append("\"></a><b>").append(LEADER_TABLES[t][0]).append("</b>\n<table class=\"estadisticas\">\n")
                    .append("<tr class=\"cabecera\"><td class=\"c\">#</td><td class=\"c\">Eq</td><td class=\"c\">Jugador</td><td class=\"c\">Media</td><td class=\"c\">PJ</td><td class=\"c\">Min</td></tr>\n");
            for (int i = 0; i < Math.min(15, players.size()); i++) {
                Map<String, String> p = players.get(i);
                double value = column == null ? rebounds(p) : decimal(p.get(column));
                html.append("<tr class=\"fila\"><td class=\"c\">").append(i + 1).append("</td><td class=\"c\">").append(p.get("team"))
                        .append("</td><td class=\"c\"><a href=\"jugador.php?id=").append(p.get("id")).append("\">").append(xml(p.get("name")))
                        .append("</a> (").append(p.get("team")).append(")</td><td class=\"c\">").append(value)
                        .append("</td><td class=\"c\">").append(p.get("games")).append("</td><td class=\"c\">").append(p.get("minutes")).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        return Answer.text("text/html", html.append("</body></html>").toString());
    }

    /** www.acb.com/jugador.php: a player's page, its season averages one cell a line. */
    static Answer playerPage(Data data, String id) throws Exception {
        Map<String, String> p = data.row("players.tsv", "id", id);
        if (p == null || "E".equals(p.get("category"))) {
            return null;
        }
        String[] cells = {p.get("games"), p.get("minutes"), "0", "0", p.get("rebounds_def"), p.get("rebounds_off"), p.get("assists"),
                "0", "0", "0", p.get("points"), p.get("rating")};
        StringBuilder html = new StringBuilder("<html><body>\n<img src=\"/fotos_cara/jugadores/J" + p.get("id") + ".jpg\">\n");
        html.append("<div class=\"datojug\">").append(xml(p.get("long_name"))).append("</div>\n");
        html.append("<div class=\"datojug\">").append(xml(p.get("birthplace"))).append(", ").append(p.get("birthday")).append("</div>\n");
        html.append("<div class=\"datojug\">").append(xml(p.get("position"))).append(" | ")
                .append(String.format(Locale.ENGLISH, "%.2f", number(p.get("height")) / 100.0)).append(" m</div>\n");
        html.append("<div class=\"datojug\">").append(xml(p.get("nationality"))).append(" | ").append(p.get("team")).append("</div>\n");
        for (String cell : cells) {
            html.append("<td class=\"estadisticasr\" width=\"50%\">").append(cell).append("</td>\n");
        }
        return Answer.text("text/html", html.append("</body></html>").toString());
    }

    /** The FIBA live-stats feed: the games of the current round that it follows. */
    static Answer fibaGames(Data data) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> g : games(data, currentRound(data))) {
            if (g.get("fiba_id").isEmpty()) {
                continue;
            }
            int status = status(g);
            json.append(json.length() == 1 ? "" : ",").append("{\"matchId\":").append(json(g.get("fiba_id")))
                    .append(",\"matchTimeUTC\":").append(json(Renderers.isoDate(Data.date(g.get("date")))))
                    .append(",\"matchStatus\":").append(json(status == 3 ? "COMPLETE" : status == 2 ? "IN_PROGRESS" : "SCHEDULED"))
                    .append(",\"period\":").append(number(g.get("quarter"))).append(",\"periodType\":\"REGULAR\"")
                    .append(",\"clock\":").append(json(status == 2 ? g.get("time").substring(3) + ":00" : ""))
                    .append(",\"homescore\":").append(number(g.get("local_pts"))).append(",\"awayscore\":").append(number(g.get("visitor_pts")))
                    .append(fibaTeam(data, "home", g.get("local"))).append(fibaTeam(data, "away", g.get("visitor"))).append("}");
        }
        return Answer.text("application/json", json.append("]").toString());
    }

    static String fibaTeam(Data data, String side, String code) throws Exception {
        Map<String, String> team = data.row("teams.tsv", "code", code);
        return ",\"" + side + "name\":" + json(team.get("name")) + ",\"" + side + "logo\":" + json("http://www.fibalivestats.com/logos/" + code + ".png")
                + ",\"" + side + "code\":" + json(team.get("fiba"));
    }
}
