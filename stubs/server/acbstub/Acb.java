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

    /** The last round that has begun (a game dated at or before now), or the first round when none has. */
    static String currentRound(Data data) throws Exception {
        int current = 0;
        int first = Integer.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (Map<String, String> game : data.table("games.tsv")) {
            int round = number(game.get("round"));
            first = Math.min(first, round);
            if (Data.date(game.get("date")).getTime() <= now) {
                current = Math.max(current, round);
            }
        }
        return String.valueOf(current == 0 ? first : current);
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

    /** The results feed, or the TV guide: the same items, only the guide with the channel and without game IDs. */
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
                    .append(tvGuide ? el("TV", game.get("tv")) : "")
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
                    .append(",\"stats_link\":").append(json("http://www.acb.com/fichas/" + g.get("id") + ".php"))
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
        String[] parts = r.path.split("/");
        if (parts.length == 5 && "jornada".equals(parts[1]) && !games(data, parts[4]).isEmpty()) {
            return roundPage(data, r.path, games(data, parts[4]));
        }
        return null;
    }

    static final String[][] BEST_TABLES = {{"Valoración", "rating"}, {"Anotación", "points"}, {"Rebotes", null}, {"Asistencias", "assists"}};

    static double stat(Map<String, String> p, String column) {
        return column == null ? rebounds(p) : decimal(p.get(column));
    }

    /** The players of the teams (null: all), best first by a statistic (a null column: rebounds). */
    static List<Map<String, String>> best(Data data, List<String> teams, String column) throws Exception {
        List<Map<String, String>> players = new ArrayList<>();
        for (Map<String, String> p : data.table("players.tsv")) {
            if (!"E".equals(p.get("category")) && (teams == null || teams.contains(p.get("team")))) {
                players.add(p);
            }
        }
        players.sort(Comparator.comparingDouble(p -> -stat(p, column)));
        return players;
    }

    /**
     * A round's page: each game's leaders (points, rebounds, rating of either side), the two
     * teams' head-to-head record, and the round's five best players in four statistics.
     */
    static Answer roundPage(Data data, String path, List<Map<String, String>> games) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><ul class=\"games\">\n");
        List<String> teams = new ArrayList<>();
        for (Map<String, String> g : games) {
            teams.add(g.get("local"));
            teams.add(g.get("visitor"));
            html.append("<li>\n<a href=\"").append(path).append("/").append(g.get("id")).append("\" class=\"button-more\">Más</a>\n<ul class=\"player-stats\">\n");
            for (String column : new String[] {"points", null, "rating"}) {
                for (String side : new String[] {"local", "visitor"}) {
                    Map<String, String> leader = best(data, java.util.Collections.singletonList(g.get(side)), column).get(0);
                    String cls = "local".equals(side) ? "home" : "visitor";
                    html.append("<dd class=\"").append(cls).append("-name\">").append(xml(leader.get("name"))).append("</dd><dd class=\"")
                            .append(cls).append("-value\">").append(stat(leader, column)).append("</dd>\n");
                }
            }
            html.append("</ul>\n</li>\n");
            html.append(headToHead(data, g.get("local"), g.get("visitor")));
        }
        html.append("</ul>\n<div class=\"best-ones\">\n");
        for (String[] table : BEST_TABLES) {
            List<Map<String, String>> players = best(data, teams, table[1]);
            html.append("<h3>").append(table[0]).append("</h3><img src=\"").append(photo(players.get(0))).append("\"><ul>\n");
            for (Map<String, String> p : players.subList(0, Math.min(5, players.size()))) {
                html.append("<li><span class=\"name\">").append(xml(p.get("name"))).append("</span><span class=\"points\">")
                        .append(stat(p, table[1])).append("</span></li>\n");
            }
            html.append("</ul>\n");
        }
        return Answer.text("text/html", html.append("</div>\n</body></html>").toString());
    }

    /** The finished games between two teams: each side's last win and the balance of wins. */
    static String headToHead(Data data, String local, String visitor) throws Exception {
        String lastLocal = "";
        String lastVisitor = "";
        int localWins = 0;
        int visitorWins = 0;
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        for (Map<String, String> g : data.table("games.tsv")) {
            boolean same = g.get("local").equals(local) && g.get("visitor").equals(visitor);
            boolean swapped = g.get("local").equals(visitor) && g.get("visitor").equals(local);
            if (status(g) != 3 || !(same || swapped)) {
                continue;
            }
            boolean localWon = (number(g.get("local_pts")) > number(g.get("visitor_pts"))) == same;
            String date = day.format(Data.date(g.get("date")));
            if (localWon) {
                localWins++;
                lastLocal = date;
            } else {
                visitorWins++;
                lastVisitor = date;
            }
        }
        return "<li>\n<a href=\"/precedentes.php?cod_local=" + local + "&cod_visitante=" + visitor + "\" class=\"button-more\">Ver más</a>\n"
                + "<ul class=\"last_local_won\">\n<dd>" + lastLocal + "</dd><dd></dd><dd>" + localWins + "-" + visitorWins + "</dd><dd>"
                + lastVisitor + "</dd>\n</ul>\n</li>\n";
    }

    /** www.acb.com/stsindiv.php: the leaders of each statistic, 15 a table. */
    static Answer leaders(Data data) throws Exception {
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int t = 0; t < BEST_TABLES.length; t++) {
            String column = BEST_TABLES[t][1];
            List<Map<String, String>> players = best(data, null, column);
            html.append("<a name=\"").append(t + 1).append("\"></a><b>").append(BEST_TABLES[t][0]).append("</b>\n<table class=\"estadisticas\">\n")
                    .append("<tr class=\"cabecera\"><td class=\"c\">#</td><td class=\"c\">Eq</td><td class=\"c\">Jugador</td><td class=\"c\">Media</td><td class=\"c\">PJ</td><td class=\"c\">Min</td></tr>\n");
            for (int i = 0; i < Math.min(15, players.size()); i++) {
                Map<String, String> p = players.get(i);
                html.append("<tr class=\"fila\"><td class=\"c\">").append(i + 1).append("</td><td class=\"c\">").append(p.get("team"))
                        .append("</td><td class=\"c\"><a href=\"jugador.php?id=").append(p.get("id")).append("\">").append(xml(p.get("name")))
                        .append("</a> (").append(p.get("team")).append(")</td><td class=\"c\">").append(stat(p, column))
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

    /** The FIBA live-stats feed: the games of the current round that it follows, with its own names and scores. */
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
                    .append(",\"homescore\":").append(number(g.get("fiba_local_pts"))).append(",\"awayscore\":").append(number(g.get("fiba_visitor_pts")))
                    .append(fibaTeam(data, "home", g.get("local"))).append(fibaTeam(data, "away", g.get("visitor"))).append("}");
        }
        return Answer.text("application/json", json.append("]").toString());
    }

    static String fibaTeam(Data data, String side, String code) throws Exception {
        Map<String, String> team = data.row("teams.tsv", "code", code);
        return ",\"" + side + "name\":" + json(team.get("fiba_name")) + ",\"" + side + "logo\":" + json("http://www.fibalivestats.com/logos/" + code + ".png")
                + ",\"" + side + "code\":" + json(team.get("fiba"));
    }
}
