/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * The radio API (the app's RadioApi): lays the programme of data/radio.json on the days around
 * today (Europe/Vienna) and answers live, broadcast details, the days, the featured highlights and
 * the search from it. Every answer is computed from the request, the data and the current time.
 */
package server;

import static server.Json.obj;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Radio {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");
    private static final List<String> CONTRIBUTION_TYPES = List.of("B", "BC", "NS", "PR", "DJ", "BP");

    private final String base;
    private final ZoneId zone;
    private final int days;
    private final int contributionEvery;
    private final String streamAlias;
    private final int streamLead;
    private final List<Map<String, Object>> programs;
    private final List<Map<String, Object>> songs;
    private final List<Map<String, Object>> hourly;
    private final List<Map<String, Object>> featured;

    /** A broadcast laid on a day. */
    static final class Broadcast {
        int id;
        int day;
        int slot;
        Map<String, Object> program;
        ZonedDateTime start;
        ZonedDateTime end;
        final List<Item> items = new ArrayList<>();

        String key() {
            return Json.str(program, "programKey");
        }

        String title() {
            return Json.str(program, "title");
        }

        String loopStreamId() {
            return day + "_" + start.format(HHMM) + "_" + key();
        }
    }

    /** An item of a broadcast. */
    static final class Item {
        int id;
        String type;
        String title;
        String subtitle;
        String description;
        String interpreter;
        String image;
        ZonedDateTime start;
        ZonedDateTime end;
    }

    Radio(Map<String, Object> data, String base) {
        this.base = base;
        this.zone = ZoneId.of(data.getOrDefault("zone", "Europe/Vienna").toString());
        this.days = Json.integer(data, "days", 7);
        this.contributionEvery = Math.max(1, Json.integer(data, "contributionEvery", 3));
        this.streamAlias = Json.str(data, "streamAlias");
        this.streamLead = Json.integer(data, "streamLeadSeconds", 0);
        this.programs = Json.maps(data.get("programs"));
        this.songs = Json.maps(data.get("songs"));
        this.hourly = Json.maps(data.get("hourly"));
        this.featured = Json.maps(data.get("featured"));
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS);
    }

    ZoneId zone() {
        return zone;
    }

    // ---- laying the programme ----

    /** The broadcasts of one day, in order, with their items. */
    List<Broadcast> day(LocalDate date) {
        List<Broadcast> result = new ArrayList<>();
        for (int slot = 0; slot < programs.size(); slot++) {
            Map<String, Object> program = programs.get(slot);
            ZonedDateTime start = date.atTime(LocalTime.parse(Json.str(program, "start"))).atZone(zone);
            ZonedDateTime end = slot + 1 < programs.size()
                    ? date.atTime(LocalTime.parse(Json.str(programs.get(slot + 1), "start"))).atZone(zone)
                    : date.plusDays(1).atTime(LocalTime.parse(Json.str(programs.get(0), "start"))).atZone(zone);
            if (!end.isAfter(start)) continue;
            Broadcast b = new Broadcast();
            b.id = (int) (date.toEpochDay() * 100 + slot);
            b.day = Integer.parseInt(date.format(DAY));
            b.slot = slot;
            b.program = program;
            b.start = start;
            b.end = end;
            fillItems(b, date);
            result.add(b);
        }
        return result;
    }

    /** The broadcasts of the last `days` days, today last. */
    List<Broadcast> week(LocalDate today) {
        List<Broadcast> result = new ArrayList<>();
        for (int d = days - 1; d >= 0; d--) result.addAll(day(today.minusDays(d)));
        return result;
    }

    private void fillItems(Broadcast b, LocalDate date) {
        List<Map<String, Object>> contributions = Json.maps(b.program.get("contributions"));
        int songCursor = (int) Math.floorMod(date.toEpochDay() * 7 + b.slot * 3L, (long) Math.max(1, songs.size()));
        int contributionCursor = (int) Math.floorMod(date.toEpochDay(), (long) Math.max(1, contributions.size()));
        int count = 0;
        ZonedDateTime t = b.start;
        while (t.isBefore(b.end)) {
            ZonedDateTime hourEnd = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            if (hourEnd.isAfter(b.end)) hourEnd = b.end;
            if (t.getMinute() == 0 && t.getSecond() == 0 && !hourly.isEmpty()) {
                for (Map<String, Object> h : hourly) {
                    if (!t.isBefore(hourEnd)) break;
                    t = add(b, Json.str(h, "type"), Json.str(h, "title"), Json.str(h, "subtitle"), null, null, null,
                            t, Json.integer(h, "seconds", 60), hourEnd);
                }
                continue;
            }
            if (Duration.between(t, hourEnd).getSeconds() < 30 || songs.isEmpty()) {
                t = add(b, "J", "Jingle", null, null, null, null, t, Integer.MAX_VALUE, hourEnd);
                continue;
            }
            count++;
            if (!contributions.isEmpty() && count % contributionEvery == 0) {
                Map<String, Object> c = contributions.get(contributionCursor++ % contributions.size());
                t = add(b, Json.str(c, "type"), Json.str(c, "title"), Json.str(c, "subtitle"), Json.str(c, "description"), null,
                        "item-" + b.key().toLowerCase(Locale.ROOT) + "-" + slug(Json.str(c, "title")),
                        t, Json.integer(c, "seconds", 300), hourEnd);
            } else {
                int songIndex = songCursor++ % songs.size();
                Map<String, Object> s = songs.get(songIndex);
                t = add(b, "M", Json.str(s, "title"), null, null, Json.str(s, "interpreter"), "cover-" + songIndex,
                        t, Json.integer(s, "seconds", 200), hourEnd);
            }
        }
    }

    private ZonedDateTime add(Broadcast b, String type, String title, String subtitle, String description, String interpreter,
                              String image, ZonedDateTime start, int seconds, ZonedDateTime limit) {
        ZonedDateTime end = seconds >= Duration.between(start, limit).getSeconds() ? limit : start.plusSeconds(seconds);
        Item item = new Item();
        item.id = (int) (b.start.toLocalDate().toEpochDay() * 10000 + b.slot * 500L + b.items.size());
        item.type = type;
        item.title = title;
        item.subtitle = subtitle;
        item.description = description;
        item.interpreter = interpreter;
        item.image = image;
        item.start = start;
        item.end = end;
        b.items.add(item);
        return end;
    }

    private static String slug(String s) {
        return s == null ? "x" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    // ---- JSON in the app's model names (ondemand/model, ondemand/models, sevendays/models) ----

    static String iso(ZonedDateTime t) {
        return t.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    String imageUrl(String name, int width) {
        return base + "images/" + name + ".png?w=" + width;
    }

    /** An app Image (models/Image.kt) with a 400 px and a 100 px version. */
    private Map<String, Object> image(String category, String name, String text, boolean smallLast) {
        List<Object> versions = new ArrayList<>();
        versions.add(obj("width", 400, "hashCode", 0, "path", imageUrl(name, 400)));
        versions.add(obj("width", 100, "hashCode", 0, "path", imageUrl(name, 100)));
        if (!smallLast) java.util.Collections.reverse(versions);
        return obj("category", category, "copyright", "Stand-in", "versions", versions, "text", text,
                "hashCode", 0, "mode", "landscape", "alt", text);
    }

    List<Object> broadcastImages(Broadcast b) {
        String moderator = Json.str(b.program, "moderator");
        List<Object> images = new ArrayList<>();
        images.add(image("broadcast", "broadcast-" + b.key().toLowerCase(Locale.ROOT), b.title(), true));
        if (moderator != null) {
            // The moderator image's last version is the one the app shows.
            images.add(image("imgmod", "moderator-" + slug(moderator), moderator, false));
        }
        return images;
    }

    Map<String, Object> broadcastJson(Broadcast b, boolean withItems, ZonedDateTime now) {
        List<Object> items = null;
        if (withItems) {
            items = new ArrayList<>();
            for (Item i : b.items) items.add(itemJson(b, i, now));
        }
        long length = Duration.between(b.start, b.end).toMillis();
        // The stream begins streamLeadSeconds before the broadcast; its "in" mark is the broadcast's
        // start. A programme with "marks": false has none.
        ZonedDateTime streamStart = b.start.minusSeconds(streamLead);
        boolean marks = !Boolean.FALSE.equals(b.program.get("marks"));
        return obj(
                "id", b.id,
                "broadcastDay", b.day,
                "programKey", b.key(),
                "title", b.title(),
                "subtitle", Json.str(b.program, "subtitle"),
                "description", Json.str(b.program, "description"),
                "isOnDemand", !b.start.isAfter(now),
                "startISO", iso(b.start),
                "endISO", iso(b.end),
                "niceTimeISO", iso(b.start),
                "selected", false,
                "programTitle", b.title(),
                "images", broadcastImages(b),
                "items", items,
                "streams", List.of(obj("alias", streamAlias, "title", b.title(), "loopStreamId", b.loopStreamId(),
                        "startISO", iso(streamStart), "endISO", iso(b.end))),
                "marks", !marks ? List.of() : List.of(
                        obj("type", "in", "timestampISO", iso(b.start), "timestampOffset", streamLead * 1000),
                        obj("type", "out", "timestampISO", iso(b.end), "timestampOffset", length + streamLead * 1000)),
                "moderator", Json.str(b.program, "moderator"));
    }

    Map<String, Object> itemJson(Broadcast b, Item i, ZonedDateTime now) {
        return obj(
                "id", i.id,
                "broadcastDay", b.day,
                "programKey", b.key(),
                "title", i.title,
                "subtitle", i.subtitle,
                "description", i.description,
                "isOnDemand", !i.start.isAfter(now),
                "startISO", iso(i.start),
                "endISO", iso(i.end),
                "niceTimeISO", iso(i.start),
                "selected", false,
                "programTitle", b.title(),
                "images", i.image == null ? null : List.of(image("item", i.image, i.title, true)),
                "type", i.type,
                "interpreter", i.interpreter,
                "duration", Duration.between(i.start, i.end).toMillis(),
                "isPlaying", false,
                "isFavorite", false);
    }

    // ---- the calls ----

    /** getLive: today's broadcasts up to the one running now, and the next one, with items. */
    List<Object> live() {
        ZonedDateTime now = now();
        LocalDate today = now.toLocalDate();
        List<Broadcast> around = new ArrayList<>(day(today));
        around.addAll(day(today.plusDays(1)));
        List<Object> result = new ArrayList<>();
        boolean nextAdded = false;
        for (Broadcast b : around) {
            if (b.start.toLocalDate().equals(today) && !b.start.isAfter(now)) {
                result.add(broadcastJson(b, true, now));
            } else if (b.start.isAfter(now) && !nextAdded) {
                result.add(broadcastJson(b, true, now));
                nextAdded = true;
            }
        }
        return result;
    }

    /** The item or broadcast running now (null if none), for the live cover. */
    String currentImage() {
        ZonedDateTime now = now();
        for (Broadcast b : day(now.toLocalDate())) {
            if (b.start.isAfter(now) || !b.end.isAfter(now)) continue;
            for (Item i : b.items) {
                if (!i.start.isAfter(now) && i.end.isAfter(now) && i.image != null) return imageUrl(i.image, 400);
            }
            return imageUrl("broadcast-" + b.key().toLowerCase(Locale.ROOT), 400);
        }
        return null;
    }

    /**
     * getBroadcastDetails: the broadcast with this programKey on that day (yyyyMMdd); without a day
     * the latest one that has started. null when there is none.
     */
    Map<String, Object> details(String programKey, String broadcastDay) {
        ZonedDateTime now = now();
        if (broadcastDay != null && !broadcastDay.isEmpty()) {
            LocalDate date;
            try {
                date = LocalDate.parse(broadcastDay, DAY);
            } catch (RuntimeException e) {
                return null;
            }
            for (Broadcast b : day(date)) {
                if (b.key().equals(programKey)) return broadcastJson(b, true, now);
            }
            return null;
        }
        Broadcast latest = null;
        for (Broadcast b : week(now.toLocalDate())) {
            if (b.key().equals(programKey) && !b.start.isAfter(now)) latest = b;
        }
        return latest == null ? null : broadcastJson(latest, true, now);
    }

    /** getBroadcasts: the days of the week, oldest first, with their broadcasts (no items). */
    List<Object> broadcastDays() {
        ZonedDateTime now = now();
        List<Object> result = new ArrayList<>();
        for (int d = days - 1; d >= 0; d--) {
            LocalDate date = now.toLocalDate().minusDays(d);
            List<Object> broadcasts = new ArrayList<>();
            for (Broadcast b : day(date)) broadcasts.add(broadcastJson(b, false, now));
            result.add(obj(
                    "dateISO", iso(date.atStartOfDay(zone)),
                    "day", Integer.parseInt(date.format(DAY)),
                    "broadcasts", broadcasts));
        }
        return result;
    }

    /** getFeatured: highlights (ondemand/models/Highlight.kt) pointing at broadcasts or items of the week. */
    List<Object> featured() {
        ZonedDateTime now = now();
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> f : featured) {
            int daysAgo = Json.integer(f, "daysAgo", 1);
            if (daysAgo < 0 || daysAgo >= days) continue;
            LocalDate date = now.toLocalDate().minusDays(daysAgo);
            for (Broadcast b : day(date)) {
                if (!b.key().equals(Json.str(f, "programKey")) || b.start.isAfter(now)) continue;
                String entity = f.getOrDefault("entity", "Broadcast").toString();
                int id = b.id;
                String title = Json.str(f, "title");
                List<Object> images = broadcastImages(b);
                if (entity.equals("BroadcastItem")) {
                    Item item = null;
                    for (Item i : b.items) {
                        if (i.type.equals(Json.str(f, "itemType")) && !i.start.isAfter(now)) {
                            item = i;
                            break;
                        }
                    }
                    if (item == null) continue;
                    id = item.id;
                    if (title == null) title = item.title;
                    if (item.image != null) images = List.of(image("item", item.image, item.title, true));
                }
                result.add(obj(
                        "entity", entity,
                        "id", id,
                        "title", title == null ? b.title() : title,
                        "text", Json.str(f, "text"),
                        "programKey", b.key(),
                        "broadcastDay", b.day,
                        "expiryISO", iso(b.start.plusDays(days)),
                        "images", images));
            }
        }
        return result;
    }

    private static String state(ZonedDateTime start, ZonedDateTime end, ZonedDateTime now) {
        if (start.isAfter(now)) return "S";
        return end.isAfter(now) ? "P" : "C";
    }

    private static List<Object> highlight(String text, String queryLower) {
        if (text == null) return null;
        int at = text.toLowerCase(Locale.ROOT).indexOf(queryLower);
        if (at < 0) return null;
        return List.of(text.substring(0, at) + "<em>" + text.substring(at, at + queryLower.length()) + "</em>"
                + text.substring(at + queryLower.length()));
    }

    private static boolean matches(String queryLower, String... texts) {
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(queryLower)) return true;
        }
        return false;
    }

    private Map<String, Object> broadcastSearch(Broadcast b, ZonedDateTime now) {
        return obj(
                "entity", "Broadcast",
                "id", b.id,
                "programKey", b.key(),
                "broadcastDay", b.day,
                "title", b.title(),
                "subtitle", Json.str(b.program, "subtitle"),
                "description", Json.str(b.program, "description"),
                "state", state(b.start, b.end, now),
                "isOnDemand", !b.start.isAfter(now),
                "startISO", iso(b.start),
                "endISO", iso(b.end));
    }

    /**
     * getSearch: the broadcasts and items of the week and of tomorrow (scheduled) whose texts contain the query (ignoring case),
     * at most `limit` (search/models: SearchResponse, Hit, BroadcastSearch, Highlights).
     */
    Map<String, Object> search(String query, int limit) {
        ZonedDateTime now = now();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Object[]> found = new ArrayList<>();
        if (!q.isEmpty()) {
            List<Broadcast> broadcasts = week(now.toLocalDate());
            broadcasts.addAll(day(now.toLocalDate().plusDays(1)));
            for (Broadcast b : broadcasts) {
                if (matches(q, b.title(), Json.str(b.program, "subtitle"), Json.str(b.program, "description"),
                        Json.str(b.program, "moderator"))) {
                    found.add(new Object[]{b.start, obj(
                            "data", broadcastSearch(b, now),
                            "highlights", obj("title", highlight(b.title(), q),
                                    "subtitle", highlight(Json.str(b.program, "subtitle"), q)))});
                }
                for (Item i : b.items) {
                    if (!matches(q, i.title, i.subtitle, i.description, i.interpreter)) continue;
                    Map<String, Object> data = obj(
                            "entity", "BroadcastItem",
                            "id", i.id,
                            "programKey", b.key(),
                            "broadcastDay", b.day,
                            "title", i.title,
                            "subtitle", i.subtitle,
                            "description", i.description,
                            "interpreter", i.interpreter,
                            "type", i.type,
                            "state", state(i.start, i.end, now),
                            "isOnDemand", !i.start.isAfter(now),
                            "startISO", iso(i.start),
                            "endISO", iso(i.end),
                            "broadcast", broadcastSearch(b, now));
                    found.add(new Object[]{i.start, obj(
                            "data", data,
                            "highlights", obj("title", highlight(i.title, q), "subtitle", highlight(i.subtitle, q)))});
                }
            }
        }
        // What has started comes first, newest first; then what is scheduled, soonest first.
        found.sort(Comparator.comparing((Object[] o) -> ((ZonedDateTime) o[0]).isAfter(now))
                .thenComparing((a, b) -> {
                    ZonedDateTime x = (ZonedDateTime) a[0];
                    ZonedDateTime y = (ZonedDateTime) b[0];
                    return x.isAfter(now) ? x.compareTo(y) : y.compareTo(x);
                }));
        List<Object> hits = new ArrayList<>();
        for (Object[] o : found) {
            if (hits.size() >= limit) break;
            hits.add(o[1]);
        }
        return obj("length", hits.size(), "total", found.size(), "hits", hits);
    }

    /** The stream length and its tone for a loopStreamId, or null when no broadcast has it. */
    long[] stream(String loopStreamId) {
        if (loopStreamId == null || loopStreamId.length() < 8) return null;
        LocalDate date;
        try {
            date = LocalDate.parse(loopStreamId.substring(0, 8), DAY);
        } catch (RuntimeException e) {
            return null;
        }
        for (Broadcast b : day(date)) {
            if (b.loopStreamId().equals(loopStreamId)) {
                long tone = 330 + Math.floorMod(loopStreamId.hashCode(), 8) * 40L;
                return new long[]{Duration.between(b.start, b.end).toMillis() + streamLead * 1000L, tone};
            }
        }
        return null;
    }
}
