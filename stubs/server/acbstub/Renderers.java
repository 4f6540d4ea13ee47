// Stand-in for the remote servers: renders each endpoint that the app calls, in the shape that
// its parser or pattern reads, from the data set; the request's parameters choose what is shown.
package acbstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import acbstub.StubServer.Answer;
import acbstub.StubServer.Request;

class Renderers {

    static final String COMPETITION = "LACB";

    static Answer render(Data data, Request r) throws Exception {
        String p = r.path;
        // Any host's picture path gets a generated one-colour picture here, where the real sites
        // serve their stored pictures.
        if (p.matches(".*\\.(jpg|png|gif)")) {
            return image(p);
        }
        switch (r.host) {
            case "ws.acb.com":
                if (p.equals("/rss")) {
                    return conditional(r, data.file("news.tsv"), news(data));
                }
                return "/mobile".equals(p) ? Acb.mobile(data, r) : null;
            case "jvfeeder.acb.com":
                return "/feeder/data.js".equals(p) ? Acb.feeder(data, r) : null;
            case "jornadavirtual.acb.com":
                return Acb.jornadaVirtual(data, r);
            case "www.acb.com":
                if (p.equals("/stsindiv.php")) {
                    return conditional(r, data.file("players.tsv"), Acb.leaders(data));
                }
                return p.equals("/jugador.php") ? Acb.playerPage(data, r.param("id")) : null;
            case "www.fibalivestats.com":
                return p.equals("/data/competition/25190.json") ? Acb.fibaGames(data) : null;
            case "acbtv.acb.com":
                return Media.acbtv(data, r);
            case "www.googleapis.com":
                return p.equals("/youtube/v3/playlistItems") ? Media.playlistItems(data, r) : null;
            case "fotoclick.acb.com":
                return Media.fotoclick(data, r);
            case "api-app.espn.com":
            case "feeds.espn.go.com":
                return Nba.espn(data, r);
            case "www.euroleague.net":
                return p.endsWith("/LiveScoreProxy.aspx") ? Nba.euroLive(data) : null;
            // A host not listed here gets 404 from this proxy instead of being passed on to the
            // real server.
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- shared helpers

    /** A plain picture: one solid colour, chosen from its path. */
    static Answer image(String path) throws Exception {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean png = path.endsWith(".png");
        ImageIO.write(image, png ? "png" : "jpg", out);
        return new Answer(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /**
     * A conditional GET: the file's time is the Last-Modified and ETag validator, and a request
     * that sends the current one gets 304.
     */
    static Answer conditional(Request r, java.io.File source, Answer answer) {
        String lastModified = httpDate(new Date(source.lastModified() / 1000 * 1000));
        String eTag = "\"" + Long.toHexString(source.lastModified()) + "\"";
        if (eTag.equals(r.headers.get("if-none-match")) || lastModified.equals(r.headers.get("if-modified-since"))) {
            answer = new Answer(304, "text/plain", new byte[0]);
        }
        return answer.header("Last-Modified", lastModified).header("ETag", eTag);
    }

    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** An RSS date with a numeric zone, as the ACB feeds give it. */
    static String rssDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return format.format(date);
    }

    /** An ESPN date: ISO in GMT with a literal Z. */
    static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String json(String text) {
        return org.json.JSONObject.quote(text);
    }

    static String el(String name, String value) {
        return "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    static Answer news(Data data) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>ACB</title>");
        for (Map<String, String> item : data.table("news.tsv")) {
            rss.append("<item>").append(el("title", item.get("title"))).append(el("link", item.get("link")))
                    .append(el("description", item.get("description"))).append(el("pubDate", rssDate(Data.date(item.get("date")))))
                    .append("</item>\n");
        }
        return Answer.text("text/xml", rss.append("</channel></rss>").toString());
    }

    static int number(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    static double decimal(String value) {
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }




    /** The day that is offset days from today, as yyyyMMdd. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime());
    }
}
