// Stand-in for the media servers: ACB TV's video pages, YouTube's playlist API and the photo
// site, rendered from the videos, playlists and photos of the data set.
package acbstub;

import static acbstub.Renderers.json;
import static acbstub.Renderers.number;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import acbstub.StubServer.Answer;
import acbstub.StubServer.Request;

/**
 * Serves three media sites from the data set, read again on each call, and gives null when a
 * request fits none of its cases. The ACB TV list comes in pages of five, playlist items in pages
 * of three, and a photo is found from its argument modulo the number of photos.
 */
class Media {

    static final int VIDEOS_PER_PAGE = 5;
    static final int ITEMS_PER_PAGE = 3;

    /** acbtv.acb.com: a page of the video list (a JSONP call holding HTML), or a video's page. */
    static Answer acbtv(Data data, Request r) throws Exception {
        String[] parts = r.path.split("/");
        List<Map<String, String>> videos = data.table("videos.tsv");
        if (parts.length == 5 && "component".equals(parts[1]) && "first_block_second_part".equals(parts[4])) {
            int page = number(parts[3]);
            StringBuilder html = new StringBuilder();
            for (int i = page * VIDEOS_PER_PAGE; i < Math.min(videos.size(), (page + 1) * VIDEOS_PER_PAGE); i++) {
                Map<String, String> v = videos.get(i);
                html.append("<div class=\"videos02\"><img src=\"/images/videos/").append(v.get("id")).append(".jpg\"><span>")
                        .append(v.get("date")).append("</span><a href=\"/videos/").append(v.get("id")).append("\">")
                        .append(Renderers.xml(v.get("title"))).append("</a></div>");
            }
            // A jQuery callback name of 41 characters with its parenthesis, then the closing ");".
            return Answer.text("application/javascript", "jQuery17101234567890123456_1400000000000(" + json(html.toString()) + ");");
        }
        if (parts.length == 3 && "videos".equals(parts[1]) && data.row("videos.tsv", "id", parts[2]) != null) {
            String base = "http://acbtv.acb.com/media/" + parts[2];
            return Answer.text("text/html", "<script>\nvar sources = {\"ANDROID\": \"" + base + "_LQ.mp4\", \"IPAD\": \"" + base + "_HQ.mp4\",\n"
                    + "\"FLASH\": \"" + base + ".flv\", \"IMAGE\": \"" + base + ".jpg\"};\n</script>");
        }
        return null;
    }

    /** www.googleapis.com: a page of a playlist's items, with the token of the next page. */
    static Answer playlistItems(Data data, Request r) throws Exception {
        List<Map<String, String>> items = data.rows("playlists.tsv", "playlist", r.param("playlistId"));
        if (items.isEmpty()) {
            return null;
        }
        int start = r.param("pageToken") == null ? 0 : number(r.param("pageToken").substring(1));
        // YouTube's API honours maxResults, but this stub always serves three items a page and
        // ignores the argument. Its page token is only P followed by the start index.
        int end = Math.min(items.size(), start + ITEMS_PER_PAGE);
        StringBuilder json = new StringBuilder("{\"kind\":\"youtube#playlistItemListResponse\",");
        if (end < items.size()) {
            json.append("\"nextPageToken\":\"P").append(end).append("\",");
        }
        json.append("\"items\":[");
        for (int i = start; i < end; i++) {
            Map<String, String> item = items.get(i);
            json.append(i == start ? "" : ",").append("{\"snippet\":{\"title\":").append(json(item.get("title")))
                    .append(",\"position\":").append(i).append(",\"resourceId\":{\"videoId\":").append(json(item.get("video")))
                    .append("},\"thumbnails\":{\"medium\":{\"url\":").append(json("http://i.ytimg.com/vi/" + item.get("video") + "/mqdefault.jpg"))
                    .append("}}}}");
        }
        return Answer.text("application/json", json.append("]}").toString());
    }

    /** fotoclick.acb.com: a search opens a session (a cookie); a photo needs it. */
    static Answer fotoclick(Data data, Request r) throws Exception {
        if ("buscafoto".equals(r.param("xajax"))) {
            return Answer.text("text/xml", "<xjx></xjx>").header("Set-Cookie", "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
        }
        String cookie = r.headers.get("cookie");
        if (!"damefoto".equals(r.param("xajax")) || cookie == null || !cookie.startsWith("PHPSESSID=")) {
            return null;
        }
        List<Map<String, String>> photos = data.table("photos.tsv");
        Map<String, String> photo = photos.get(number(r.param("xajaxargs[]")) % photos.size());
        return Answer.text("text/xml", "<xjx><cmd n=\"as\" id=\"piedefoto\"><![CDATA[" + photo.get("caption") + "]]></cmd>"
                + "<cmd n=\"as\" id=\"foto\"><![CDATA[http://fotoclick.acb.com/fotos/" + photo.get("id") + ".jpg]]></cmd></xjx>");
    }
}
