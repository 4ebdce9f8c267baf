/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * The push API (the app's PushApi): hands out token identifiers, keeps each identifier's token and
 * topic subscriptions in memory, and answers the topics (with the "subscribed" flag per
 * identifier) and the last messages from data/push.json.
 */
package server;

import static server.Json.obj;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Push {
    /** What the server keeps per token identifier. */
    static final class Registration {
        final String applicationName;
        volatile String token;
        final Set<String> topicIds = ConcurrentHashMap.newKeySet();

        Registration(String applicationName, String token) {
            this.applicationName = applicationName;
            this.token = token;
        }
    }

    private final String base;
    private final Radio radio;
    private final List<Map<String, Object>> topics;
    private final List<Map<String, Object>> messages;
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    Push(Map<String, Object> data, String base, Radio radio) {
        this.base = base;
        this.radio = radio;
        this.topics = Json.maps(data.get("topics"));
        this.messages = Json.maps(data.get("messages"));
    }

    /** registerToken: a new identifier for the token (push/models/TokenIdentifier.kt). */
    Map<String, Object> register(String applicationName, String token) {
        String identifier = UUID.randomUUID().toString();
        registrations.put(identifier, new Registration(applicationName, token));
        return obj("tokenIdentifier", identifier);
    }

    /** updateToken: false when the identifier is unknown. */
    boolean update(String identifier, String token) {
        Registration r = identifier == null ? null : registrations.get(identifier);
        if (r == null) return false;
        r.token = token;
        return true;
    }

    Registration registration(String identifier) {
        return identifier == null ? null : registrations.get(identifier);
    }

    /** Whether a topic (leaf, not a group) with this id exists. */
    boolean isLeafTopic(String topicId) {
        for (Map<String, Object> t : topics) {
            List<Map<String, Object>> children = Json.maps(t.get("childTopics"));
            if (children.isEmpty() && topicId.equals(Json.str(t, "id"))) return true;
            for (Map<String, Object> c : children) {
                if (topicId.equals(Json.str(c, "id"))) return true;
            }
        }
        return false;
    }

    /** getTopics (push/models/PushTopic.kt): groups carry childTopics and no subscribed flag. */
    List<Object> topics(String identifier) {
        Registration r = registration(identifier);
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> t : topics) result.add(topicJson(t, null, r));
        return result;
    }

    private Map<String, Object> topicJson(Map<String, Object> t, String parentId, Registration r) {
        String id = Json.str(t, "id");
        List<Map<String, Object>> children = Json.maps(t.get("childTopics"));
        List<Object> childJson = null;
        Boolean subscribed = null;
        if (children.isEmpty()) {
            subscribed = r != null && r.topicIds.contains(id);
        } else {
            childJson = new ArrayList<>();
            for (Map<String, Object> c : children) childJson.add(topicJson(c, id, r));
        }
        return obj(
                "id", id,
                "key", Json.str(t, "key"),
                "name", Json.str(t, "name"),
                "description", Json.str(t, "description"),
                "isSubscribed", subscribed,
                "parentTopicId", parentId,
                "childTopics", childJson);
    }

    /** getLastPushMessages (push/models/PushMessage.kt), newest first, dated relative to now. */
    List<Object> lastMessages() {
        ZonedDateTime now = radio.now();
        List<Map<String, Object>> sorted = new ArrayList<>(messages);
        sorted.sort(Comparator.comparingInt(m -> Json.integer(m, "hoursAgo", 0)));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> m : sorted) {
            ZonedDateTime created = now.minusHours(Json.integer(m, "hoursAgo", 0));
            String storyId = Json.str(m, "storyId");
            result.add(obj(
                    "id", Json.str(m, "id"),
                    "creationDate", Radio.iso(created),
                    "utcDateTimeToSend", created.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    "title", Json.str(m, "title"),
                    "content", Json.str(m, "content"),
                    "imageUrl", Json.bool(m, "image") ? base + "images/push-" + Json.str(m, "id") + ".png?w=400" : null,
                    "urlName", Json.str(m, "urlName"),
                    "url", storyId == null ? null : base + "feeds/story/" + storyId,
                    "topicKey", Json.str(m, "topicKey")));
        }
        return result;
    }
}
