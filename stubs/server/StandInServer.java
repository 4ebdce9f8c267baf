/*
 * The stand-in server (stubs/server): a small local HTTP server on a free loopback port that
 * answers the app's calls to the servers that can't be reached here - the radio API (RadioApi),
 * the feeds API (RabApi and its Frontpage page), the push API (PushApi), the remote config file
 * (ConfigRepository) - and serves the audio streams (live, on demand, podcast episodes) as WAV
 * tones it makes itself, plus placeholder images. Not app code: tests and the start command run it
 * in-process; main() runs it alone for a manual check.
 *
 * Every answer is computed from the request, the data in stubs/server/data (relative to the working
 * directory, or the folder in the system property standin.server.data) and the current time
 * (Europe/Vienna); any path prefix works, the routes match the end of the path:
 *   radio   .../live  .../broadcast/{programKey}[?broadcastDay=yyyyMMdd]  .../broadcasts  .../featured  .../search?q=
 *   feeds   .../getpodcasts[?feedUrl=]  .../videonews[?area=]  .../trafficInfo  .../liveRadioInfo  .../Frontpage
 *           .../podcast/{id}.xml  .../story/{id}  .../video/{id}  .../spotify/{id}
 *   push    POST .../tokens?applicationName=&token=   PUT .../tokens?tokenIdentifier=&token=
 *           GET .../topics?applicationName=&tokenIdentifier=   GET .../messages?tokenIdentifier=
 *           POST|DELETE .../subscriptions?tokenIdentifier=&topicId=
 *   config  .../{variant}/android/config.json
 *   audio   .../audio/live.wav  .../audio/shoutcast.wav  (1 hour, ?userid= ignored)
 *           .../audio/ondemand?id={loopStreamId}&offset={ms}[&userid=]  .../audio/podcast/{id}/{n}.wav
 *           (Range supported)
 *   images  .../images/{name}.png[?w=]
 *   message POST .../message (multipart form; stored by Messages, 400 unless complete)
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StandInServer {
    /** System property naming the data folder; default stubs/server/data. */
    public static final String DATA_PROPERTY = "standin.server.data";
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";

    private static final long LIVE_MILLIS = 60L * 60 * 1000;
    private static final int SEARCH_LIMIT = 100;
    private static final int MAX_LOG = 2000;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final Radio radio;
    private final Feeds feeds;
    private final Push push;
    private final String configTemplate;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Messages messages = new Messages();
    private volatile boolean verbose;

    private StandInServer(Path dataDir, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        radio = new Radio(Json.map(readJson(dataDir.resolve("radio.json"))), base);
        feeds = new Feeds(Json.map(readJson(dataDir.resolve("feeds.json"))), base, radio);
        push = new Push(Json.map(readJson(dataDir.resolve("push.json"))), base, radio);
        configTemplate = Files.readString(dataDir.resolve("config.json"), StandardCharsets.UTF_8);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    private static Object readJson(Path file) throws IOException {
        return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    // ---- public API for tests and the start command ----

    /** Starts on a free loopback port with the data folder of the system property or the default. */
    public static StandInServer start() {
        return start(Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR)));
    }

    public static StandInServer start(Path dataDir) {
        return start(dataDir, 0);
    }

    public static StandInServer start(Path dataDir, int port) {
        try {
            return new StandInServer(dataDir, port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start (data: " + dataDir.toAbsolutePath() + ")", e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return base;
    }

    public String radioApiBaseUrl() {
        return base + "radio/";
    }

    public String rabApiBaseUrl() {
        return base + "feeds/";
    }

    public String pushApiBaseUrl() {
        return base + "push/";
    }

    /** The config file is this + "tirol/android/config.json". */
    public String configBaseUrl() {
        return base + "config/";
    }

    public String liveStreamUrl() {
        return base + "audio/live.wav";
    }

    public String shoutcastStreamUrl() {
        return base + "audio/shoutcast.wav";
    }

    /**
     * The on-demand base the config gives; the app appends its string on_demand_stream_url_post,
     * "?id=" + loopStreamId + "&offset=" + millis + "&userid=" + session.
     */
    public String onDemandStreamUrlPre() {
        return base + "audio/ondemand";
    }

    /**
     * The app's default-preference settings that point it at this server; write them before the
     * app (Koin's singles, ConfigRepository.loadConfig) reads them.
     */
    public Map<String, String> preferenceSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("KEY_RADIO_API_BASEURL", radioApiBaseUrl());
        settings.put("KEY_RAB_API_BASEURL", rabApiBaseUrl());
        settings.put("KEY_PUSH_API_BASEURL", pushApiBaseUrl());
        settings.put("KEY_CONFIG_BASEURL", configBaseUrl());
        settings.put("KEY_MESSAGE_API_BASEURL", base + "message-api/");
        return settings;
    }

    /** The requests seen so far, each as "METHOD /path?query" (the last 2000). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** From now on, answer every path that ends with pathSuffix with this status (for error cases). */
    public void fail(String pathSuffix, int status) {
        failures.put(pathSuffix, status);
    }

    public void clearFailures() {
        failures.clear();
    }

    /** The topic ids a token identifier has subscribed, empty if unknown. */
    public List<String> subscriptions(String tokenIdentifier) {
        Push.Registration r = push.registration(tokenIdentifier);
        return r == null ? List.of() : new ArrayList<>(r.topicIds);
    }

    /** The token last registered or updated for an identifier, null if unknown. */
    public String token(String tokenIdentifier) {
        Push.Registration r = push.registration(tokenIdentifier);
        return r == null ? null : r.token;
    }

    /** The folders of the messages stored so far (NAME.txt per text field, the files by name). */
    public List<Path> messages() {
        return messages.stored();
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            String line = method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            synchronized (requests) {
                requests.add(line);
                if (requests.size() > MAX_LOG) requests.remove(0);
            }
            if (verbose) System.out.println(line);
            String path = uri.getPath() == null ? "/" : uri.getPath();
            for (Map.Entry<String, Integer> f : failures.entrySet()) {
                if (path.endsWith(f.getKey())) {
                    sendText(ex, f.getValue(), "text/plain", "failure asked for by the test\n");
                    return;
                }
            }
            route(ex, method, path, query(uri.getRawQuery()));
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendText(ex, 500, "text/plain", "stand-in server error: " + e + "\n");
            } catch (IOException | RuntimeException ignored) {
                // headers may be sent already
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) segments.add(part);
        }
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        String prev = segments.size() >= 2 ? segments.get(segments.size() - 2) : "";
        boolean read = method.equals("GET") || method.equals("HEAD");

        // audio
        if (prev.equals("audio") && (last.equals("live.wav") || last.equals("shoutcast.wav"))) {
            if (!read) {
                methodNotAllowed(ex);
                return;
            }
            sendWav(ex, new Wav(LIVE_MILLIS, last.equals("live.wav") ? 440 : 523.25, 0));
            return;
        }
        if (prev.equals("audio") && last.equals("ondemand")) {
            if (!read) {
                methodNotAllowed(ex);
                return;
            }
            long[] stream = radio.stream(q.get("id"));
            if (stream == null) {
                notFound(ex);
                return;
            }
            long offset = Math.max(0, parseLong(q.get("offset"), 0));
            sendWav(ex, new Wav(Math.max(0, stream[0] - offset), stream[1], offset));
            return;
        }
        if (segments.size() >= 4 && segments.get(segments.size() - 4).equals("audio") && segments.get(segments.size() - 3).equals("podcast") && last.endsWith(".wav")) {
            int number = (int) parseLong(last.substring(0, last.length() - 4), -1);
            int seconds = feeds.episodeSeconds(prev, number);
            if (!read) {
                methodNotAllowed(ex);
            } else if (seconds < 0) {
                notFound(ex);
            } else {
                sendWav(ex, new Wav(seconds * 1000L, 600 + number * 50, 0));
            }
            return;
        }
        if (prev.equals("images") && last.endsWith(".png")) {
            int width = (int) Math.max(16, Math.min(800, parseLong(q.get("w"), 200)));
            send(ex, 200, "image/png", png(last.substring(0, last.length() - 4), width));
            return;
        }

        // config
        if (last.equals("config.json")) {
            String text = configTemplate.replace("${base}", base);
            Map<String, Object> config = Json.map(Json.parse(text));
            config.keySet().removeIf(k -> k.startsWith("_"));
            sendJson(ex, 200, config);
            return;
        }

        // message upload
        if (last.equals("message")) {
            if (!method.equals("POST")) methodNotAllowed(ex);
            else if (messages.store(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()) == null) sendText(ex, 400, "text/plain", "message incomplete\n");
            else emptyOk(ex);
            return;
        }

        // push
        switch (last) {
            case "tokens" -> {
                if (method.equals("POST")) {
                    if (isBlank(q.get("token"))) sendText(ex, 400, "text/plain", "token missing\n");
                    else sendJson(ex, 200, push.register(q.get("applicationName"), q.get("token")));
                } else if (method.equals("PUT")) {
                    if (isBlank(q.get("token"))) sendText(ex, 400, "text/plain", "token missing\n");
                    else if (push.update(q.get("tokenIdentifier"), q.get("token"))) emptyOk(ex);
                    else notFound(ex);
                } else {
                    methodNotAllowed(ex);
                }
                return;
            }
            case "topics" -> {
                sendJson(ex, 200, push.topics(q.get("tokenIdentifier")));
                return;
            }
            case "messages" -> {
                sendJson(ex, 200, push.lastMessages());
                return;
            }
            case "subscriptions" -> {
                Push.Registration r = push.registration(q.get("tokenIdentifier"));
                String topicId = q.get("topicId");
                if (!method.equals("POST") && !method.equals("DELETE")) {
                    methodNotAllowed(ex);
                } else if (r == null || topicId == null || !push.isLeafTopic(topicId)) {
                    notFound(ex);
                } else {
                    if (method.equals("POST")) r.topicIds.add(topicId);
                    else r.topicIds.remove(topicId);
                    emptyOk(ex);
                }
                return;
            }
            default -> {
            }
        }

        // radio
        switch (last) {
            case "live" -> {
                sendJson(ex, 200, radio.live());
                return;
            }
            case "broadcasts" -> {
                sendJson(ex, 200, radio.broadcastDays());
                return;
            }
            case "featured" -> {
                sendJson(ex, 200, radio.featured());
                return;
            }
            case "search" -> {
                sendJson(ex, 200, radio.search(q.get("q"), SEARCH_LIMIT));
                return;
            }
            default -> {
            }
        }
        if (prev.equals("broadcast")) {
            Map<String, Object> broadcast = radio.details(last, q.get("broadcastDay"));
            if (broadcast == null) notFound(ex);
            else sendJson(ex, 200, broadcast);
            return;
        }

        // feeds
        switch (last) {
            case "getpodcasts" -> {
                if (q.containsKey("feedUrl")) {
                    Map<String, Object> podcast = feeds.podcastOf(q.get("feedUrl"));
                    if (podcast == null) notFound(ex);
                    else sendJson(ex, 200, feeds.podcastDetail(podcast));
                } else {
                    sendJson(ex, 200, feeds.podcasts());
                }
                return;
            }
            case "videonews" -> {
                sendJson(ex, 200, feeds.videoNews(q.get("area")));
                return;
            }
            case "trafficInfo" -> {
                sendJson(ex, 200, feeds.trafficInfo());
                return;
            }
            case "liveRadioInfo" -> {
                sendJson(ex, 200, feeds.liveRadioInfo());
                return;
            }
            case "Frontpage" -> {
                sendText(ex, 200, "text/html", feeds.frontpage());
                return;
            }
            default -> {
            }
        }
        String page = null;
        String type = "text/html";
        if (prev.equals("podcast") && last.endsWith(".xml")) {
            Map<String, Object> podcast = feeds.podcastOf(last);
            page = podcast == null ? null : feeds.rss(podcast);
            type = "application/rss+xml";
        } else if (prev.equals("story")) {
            page = feeds.story(last);
        } else if (prev.equals("video")) {
            page = feeds.video(last);
        } else if (prev.equals("spotify")) {
            page = feeds.spotify(last);
        }
        if (page != null) sendText(ex, 200, type, page);
        else notFound(ex);
    }

    // ---- answers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(key, value);
        }
        return q;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * 200 with an empty body: Retrofit (2.9) hands a 204 to a suspend function returning Unit as a
     * null body and throws, so the calls the app declares as Unit get 200.
     */
    private static void emptyOk(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, -1);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendText(ex, 404, "text/plain", "not found\n");
    }

    private static void methodNotAllowed(HttpExchange ex) throws IOException {
        sendText(ex, 405, "text/plain", "method not allowed\n");
    }

    /** Sends a WAV whole or the single byte range the Range header asks for. */
    private static void sendWav(HttpExchange ex, Wav wav) throws IOException {
        long total = wav.length();
        long from = 0;
        long to = total - 1;
        int status = 200;
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "audio/wav");
        headers.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            long a = dash > 0 ? parseLong(spec.substring(0, dash), -1) : -1;
            long b = dash >= 0 && dash < spec.length() - 1 ? parseLong(spec.substring(dash + 1), -1) : -1;
            if (dash == 0 && b > 0) {
                from = Math.max(0, total - b);
            } else if (a >= 0) {
                from = a;
                if (b >= 0) to = Math.min(b, total - 1);
            } else {
                from = -1;
            }
            if (from < 0 || from >= total || from > to) {
                headers.set("Content-Range", "bytes */" + total);
                sendText(ex, 416, "text/plain", "range not satisfiable\n");
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            headers.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            wav.write(out, from, to);
        }
    }

    /** A square PNG in one solid colour that the name picks. */
    static byte[] png(String name, int size) {
        int hash = name.hashCode();
        byte r = (byte) (64 + (hash & 0x7f));
        byte g = (byte) (64 + ((hash >> 8) & 0x7f));
        byte b = (byte) (64 + ((hash >> 16) & 0x7f));
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + 3 * size);
            raw[row] = 0;
            for (int x = 0; x < size; x++) {
                raw[row + 1 + 3 * x] = r;
                raw[row + 2 + 3 * x] = g;
                raw[row + 3 + 3 * x] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        int32(ihdr, 0, size);
        int32(ihdr, 4, size);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void int32(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        int32(length, 0, data.length);
        out.writeBytes(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] c = new byte[4];
        int32(c, 0, (int) crc.getValue());
        out.writeBytes(c);
    }

    /** Runs the server alone for a manual check: java server.StandInServer [port]. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = start(Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR)), port);
        server.verbose = true;
        System.out.println("stand-in server at " + server.baseUrl());
        server.preferenceSettings().forEach((k, v) -> System.out.println("  " + k + " = " + v));
        System.out.println("  live stream: " + server.liveStreamUrl());
        System.out.println("  on demand:   " + server.onDemandStreamUrlPre() + "?id=<loopStreamId>&offset=<ms>&userid=<any>");
        Thread.currentThread().join();
    }
}
