/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * The feeds API (the app's RabApi): podcasts and their episodes, video news per area, traffic,
 * the live radio info, and the plain HTML pages (Frontpage, stories, videos) the app's web views
 * load. Answers come from data/feeds.json, the request and the current time.
 */
package server;

import static server.Json.obj;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Feeds {
    private final String base;
    private final Radio radio;
    private final List<Map<String, Object>> podcasts;
    private final List<Map<String, Object>> videonews;
    private final List<Map<String, Object>> traffic;
    private final List<Map<String, Object>> stories;

    Feeds(Map<String, Object> data, String base, Radio radio) {
        this.base = base;
        this.radio = radio;
        this.podcasts = Json.maps(data.get("podcasts"));
        this.videonews = Json.maps(data.get("videonews"));
        this.traffic = Json.maps(data.get("traffic"));
        this.stories = Json.maps(data.get("stories"));
    }

    String feedUrl(String podcastId) {
        return base + "feeds/podcast/" + podcastId + ".xml";
    }

    String episodeUrl(String podcastId, int number) {
        return base + "audio/podcast/" + podcastId + "/" + number + ".wav";
    }

    /** podcasts/models/Image.kt */
    private Map<String, Object> image(String name, String alt) {
        return obj("alttext", alt, "copyright", "Stand-in", "src", base + "images/" + name + ".png?w=400",
                "height", 400, "width", 400);
    }

    /** getpodcasts: every podcast (podcasts/models/Podcast.kt) with its xml and Spotify feed. */
    List<Object> podcasts() {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> p : podcasts) {
            String id = Json.str(p, "id");
            result.add(obj(
                    "title", Json.str(p, "title"),
                    "text", Json.str(p, "text"),
                    "info", Json.str(p, "info"),
                    "image", image("podcast-" + id, Json.str(p, "title")),
                    "feeds", List.of(
                            obj("url", feedUrl(id), "kind", "xml"),
                            obj("url", base + "feeds/spotify/" + id, "kind", "Spotify"))));
        }
        return result;
    }

    /** The podcast a feed URL names (by its last path segment, <id>.xml), or null. */
    Map<String, Object> podcastOf(String feedUrl) {
        if (feedUrl == null) return null;
        String path;
        try {
            path = URI.create(feedUrl.trim()).getPath();
        } catch (IllegalArgumentException e) {
            path = feedUrl;
        }
        if (path == null) return null;
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.endsWith(".xml")) last = last.substring(0, last.length() - 4);
        for (Map<String, Object> p : podcasts) {
            if (last.equals(Json.str(p, "id"))) return p;
        }
        return null;
    }

    static String duration(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** getpodcasts?feedUrl=: that podcast's detail (PodcastDetail.kt) with its episodes (Episode.kt). */
    Map<String, Object> podcastDetail(Map<String, Object> p) {
        String id = Json.str(p, "id");
        String imageUrl = base + "images/podcast-" + id + ".png?w=400";
        List<Object> episodes = new ArrayList<>();
        int number = 1;
        for (Map<String, Object> e : Json.maps(p.get("episodes"))) {
            episodes.add(obj(
                    "podcastTitle", Json.str(p, "title"),
                    "imageUrl", imageUrl,
                    "url", episodeUrl(id, number++),
                    "title", Json.str(e, "title"),
                    "duration", duration(Json.integer(e, "seconds", 600))));
        }
        return obj(
                "title", Json.str(p, "title"),
                "text", Json.str(p, "text"),
                "info", Json.str(p, "info"),
                "image", image("podcast-" + id, Json.str(p, "title")),
                "episodes", episodes);
    }

    /** The length in seconds of episode number (1-based) of a podcast, or -1. */
    int episodeSeconds(String podcastId, int number) {
        for (Map<String, Object> p : podcasts) {
            if (!podcastId.equals(Json.str(p, "id"))) continue;
            List<Map<String, Object>> episodes = Json.maps(p.get("episodes"));
            if (number < 1 || number > episodes.size()) return -1;
            return Json.integer(episodes.get(number - 1), "seconds", 600);
        }
        return -1;
    }

    /** A minimal RSS document of the podcast, the one its xml feed URL names. */
    String rss(Map<String, Object> p) {
        String id = Json.str(p, "id");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        sb.append("<title>").append(Html.escape(Json.str(p, "title"))).append("</title>");
        sb.append("<description>").append(Html.escape(Json.str(p, "text"))).append("</description>");
        int number = 1;
        for (Map<String, Object> e : Json.maps(p.get("episodes"))) {
            sb.append("<item><title>").append(Html.escape(Json.str(e, "title"))).append("</title>")
                    .append("<enclosure url=\"").append(Html.escape(episodeUrl(id, number++)))
                    .append("\" type=\"audio/wav\"/></item>");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** videonews?area=: the videos of that area (videonews/models/VideoNews.kt), newest first; no area = tirol. */
    List<Object> videoNews(String area) {
        String wanted = area == null || area.isEmpty() ? "tirol" : area.toLowerCase(Locale.ROOT);
        ZonedDateTime now = radio.now();
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> v : videonews) {
            if (wanted.equals(Json.str(v, "area"))) selected.add(v);
        }
        selected.sort(Comparator.comparingInt(v -> Json.integer(v, "hoursAgo", 0)));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> v : selected) {
            String id = Json.str(v, "id");
            result.add(obj(
                    "title", Json.str(v, "title"),
                    "date", Radio.iso(now.minusHours(Json.integer(v, "hoursAgo", 0))),
                    "image", image("video-" + id, Json.str(v, "title")),
                    "videoUrl", base + "feeds/video/" + id));
        }
        return result;
    }

    /** trafficInfo (traffic/models): headlines first, each with its event image on this server. */
    Map<String, Object> trafficInfo() {
        List<Map<String, Object>> sorted = new ArrayList<>(traffic);
        sorted.sort(Comparator.comparing((Map<String, Object> t) -> !Json.bool(t, "isHeadline")));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : sorted) {
            List<Object> coordinates = new ArrayList<>();
            for (Map<String, Object> c : Json.maps(t.get("coordinates"))) {
                coordinates.add(obj("longitude", Json.number(c, "longitude"), "latitude", Json.number(c, "latitude")));
            }
            items.add(obj(
                    "id", Json.integer(t, "id", 0),
                    "district", Json.str(t, "district"),
                    "text", Json.str(t, "text"),
                    "street", Json.str(t, "street"),
                    "eventCode", Json.integer(t, "eventCode", 0),
                    "eventImage", base + "images/traffic-" + Json.integer(t, "eventCode", 0) + ".png?w=64",
                    "coordinates", coordinates,
                    "isHeadline", Json.bool(t, "isHeadline")));
        }
        return obj("trafficItems", items);
    }

    /** liveRadioInfo (models/LiveRadioInfo.kt): the cover of what runs now. */
    Map<String, Object> liveRadioInfo() {
        return obj("cover-url", radio.currentImage());
    }

    /** The front page: the stories, each linking to its page. */
    String frontpage() {
        StringBuilder body = new StringBuilder("<h1>Tirol</h1><ul>");
        for (Map<String, Object> s : stories) {
            body.append("<li><a href=\"").append(base).append("feeds/story/").append(Html.escape(Json.str(s, "id")))
                    .append("\">").append(Html.escape(Json.str(s, "title"))).append("</a></li>");
        }
        return Html.page("Tirol", body.append("</ul>").toString());
    }

    /** A story page, or null. */
    String story(String id) {
        for (Map<String, Object> s : stories) {
            if (Json.str(s, "id").equals(id)) {
                return Html.page(Json.str(s, "title"), "<h1>" + Html.escape(Json.str(s, "title")) + "</h1><p>"
                        + Html.escape(Json.str(s, "text")) + "</p><p><a href=\"" + base + "feeds/Frontpage\">Startseite</a></p>");
            }
        }
        return null;
    }

    /** A video page (videos, live cam), or null. */
    String video(String id) {
        for (Map<String, Object> v : videonews) {
            if (Json.str(v, "id").equals(id)) {
                return Html.page(Json.str(v, "title"), "<h1>" + Html.escape(Json.str(v, "title")) + "</h1><p>Video</p>");
            }
        }
        if (id.equals("live") || id.equals("livecam")) return Html.page("Live", "<h1>Live</h1><p>Video</p>");
        return null;
    }

    /** The page a podcast's Spotify link opens, or null. */
    String spotify(String id) {
        for (Map<String, Object> p : podcasts) {
            if (Json.str(p, "id").equals(id)) return Html.page(Json.str(p, "title"), "<h1>" + Html.escape(Json.str(p, "title")) + "</h1>");
        }
        return null;
    }
}
