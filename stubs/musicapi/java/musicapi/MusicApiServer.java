// A stand-in for the music API server used by the mod: a small loopback HTTP server that answers the
// endpoints the mod calls from the catalogue in resources/musicapi/catalogue.json and serves its MP3s.
package musicapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicApiServer {
    private static final int BITRATE = 32000; // the catalogue's MP3s are 32 kbps
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;

    private final Map<Long, JsonObject> songs = new LinkedHashMap<>();
    private final Map<Long, JsonObject> playlists = new LinkedHashMap<>();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, byte[]> mp3s = new HashMap<>();
    private final JsonArray categories;
    private final long loginUser;
    private final byte[] placeholderPng = makePlaceholderPng();

    private final Map<String, Integer> qrChecks = new ConcurrentHashMap<>(); // key -> checks so far
    private final Map<String, String> qrTokens = new ConcurrentHashMap<>();  // key -> token once signed in
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();    // MUSIC_U token -> userId
    private final SecureRandom random = new SecureRandom();

    /** Starts the server on 127.0.0.1; port 0 picks any free port. Its threads are daemons. */
    public static MusicApiServer start(int port) {
        try {
            MusicApiServer server = new MusicApiServer(port);
            // Started from a daemon thread so the dispatcher thread is a daemon too: the server
            // never keeps the JVM alive on its own.
            Thread starter = new Thread(server.http::start, "music-api-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** e.g. "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private MusicApiServer(int port) throws IOException {
        JsonObject cat;
        try (InputStream in = resource("musicapi/catalogue.json")) {
            cat = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : cat.getAsJsonArray("songs")) {
            long id = e.getAsJsonObject().get("id").getAsLong();
            songs.put(id, e.getAsJsonObject());
            try (InputStream in = resource("musicapi/" + id + ".mp3")) {
                mp3s.put(id, in.readAllBytes());
            } catch (IOException missing) {
                // a song without an MP3 simply has no url
            }
        }
        for (JsonElement e : cat.getAsJsonArray("playlists")) {
            playlists.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : cat.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("userId").getAsLong(), e.getAsJsonObject());
        }
        categories = cat.getAsJsonArray("categories");
        loginUser = cat.get("loginUser").getAsLong();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "music-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = MusicApiServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("missing resource " + name);
        return in;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            if (path.startsWith("/mp3/")) {
                Long id = parseId(path.substring(5).replace(".mp3", ""));
                byte[] mp3 = id == null ? null : mp3s.get(id);
                if (mp3 == null) sendJson(ex, 404, error(404, "未找到音频"));
                else sendBytes(ex, "audio/mpeg", mp3);
                return;
            }
            if (path.startsWith("/img/")) {
                sendBytes(ex, "image/png", placeholderPng);
                return;
            }
            JsonObject body = switch (path) {
                case "/search", "/cloudsearch" -> search(q);
                case "/song/url" -> songUrl(q);
                case "/song/detail" -> songDetail(q);
                case "/lyric" -> lyric(q);
                case "/playlist/detail" -> playlistDetail(q);
                case "/playlist/track/all" -> playlistTracks(q);
                case "/playlist/catlist" -> catlist();
                case "/top/playlist" -> topPlaylists(q);
                case "/login/qr/key" -> qrKey();
                case "/login/qr/create" -> qrCreate(q);
                case "/login/qr/check" -> qrCheck(q);
                case "/user/account", "/user/playlist", "/recommend/resource", "/logout" -> withLogin(ex, q, path);
                default -> null;
            };
            if (body == null) sendJson(ex, 404, error(404, "接口不存在: " + path));
            else sendJson(ex, 200, body);
        } catch (RuntimeException e) {
            sendJson(ex, 500, error(500, "服务器错误: " + e));
        }
    }

    private JsonObject search(Map<String, String> q) {
        String keywords = q.getOrDefault("keywords", "").trim();
        if (keywords.isEmpty()) return error(400, "缺少参数 keywords");
        int limit = intParam(q, "limit", 30);
        int offset = intParam(q, "offset", 0);
        String[] tokens = keywords.toLowerCase(Locale.ROOT).split("\\s+");
        JsonObject result = new JsonObject();
        // Only type 1000 gives playlists. Any other type, including those the imitated service
        // uses for albums or artists, is answered with songs.
        if (intParam(q, "type", 1) == 1000) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : playlists.values()) {
                if (matches(p.get("name").getAsString(), tokens)) found.add(p);
            }
            JsonArray arr = new JsonArray();
            page(found, offset, limit).forEach(p -> arr.add(playlistSummary(p)));
            result.add("playlists", arr);
            result.addProperty("playlistCount", found.size());
        } else {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : songs.values()) {
                StringBuilder text = new StringBuilder(s.get("name").getAsString());
                s.getAsJsonArray("ar").forEach(a -> text.append(' ').append(a.getAsString()));
                text.append(' ').append(s.get("al").getAsString());
                if (matches(text.toString(), tokens)) found.add(s);
            }
            // songs whose own name holds the whole query come first
            String whole = keywords.toLowerCase(Locale.ROOT);
            found.sort(Comparator.comparingInt(s -> s.get("name").getAsString().toLowerCase(Locale.ROOT).contains(whole) ? 0 : 1));
            JsonArray arr = new JsonArray();
            page(found, offset, limit).forEach(s -> arr.add(song(s)));
            result.add("songs", arr);
            result.addProperty("songCount", found.size());
        }
        JsonObject body = ok();
        body.add("result", result);
        return body;
    }

    private static boolean matches(String text, String[] tokens) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (!t.contains(token)) return false;
        }
        return true;
    }

    private JsonObject songUrl(Map<String, String> q) {
        JsonArray data = new JsonArray();
        for (String part : q.getOrDefault("id", "").split(",")) {
            Long id = parseId(part);
            if (id == null) continue;
            byte[] mp3 = mp3s.get(id);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            if (mp3 != null && songs.containsKey(id)) {
                o.addProperty("url", baseUrl + "/mp3/" + id + ".mp3");
                o.addProperty("br", BITRATE);
                o.addProperty("size", mp3.length);
            } else {
                o.add("url", null);
                o.addProperty("br", 0);
                o.addProperty("size", 0);
            }
            data.add(o);
        }
        if (data.isEmpty()) return error(400, "缺少参数 id");
        JsonObject body = ok();
        body.add("data", data);
        return body;
    }

    private JsonObject songDetail(Map<String, String> q) {
        String ids = q.getOrDefault("ids", q.getOrDefault("id", "")).replace("[", "").replace("]", "");
        JsonArray arr = new JsonArray();
        for (String part : ids.split(",")) {
            Long id = parseId(part);
            if (id != null && songs.containsKey(id)) arr.add(song(songs.get(id)));
        }
        JsonObject body = ok();
        body.add("songs", arr);
        return body;
    }

    private JsonObject lyric(Map<String, String> q) {
        JsonObject s = songs.get(parseId(q.get("id")));
        if (s == null) return error(404, "歌曲不存在");
        JsonObject body = ok();
        body.add("lrc", lyricObject(s.get("lrc").getAsString()));
        body.add("tlyric", lyricObject(s.get("tlyric").getAsString()));
        return body;
    }

    private static JsonObject lyricObject(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("lyric", text);
        return o;
    }

    private JsonObject playlistDetail(Map<String, String> q) {
        JsonObject p = playlists.get(parseId(q.get("id")));
        if (p == null) return error(404, "歌单不存在");
        JsonObject pl = playlistSummary(p);
        JsonArray trackIds = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("trackIds")) {
            JsonObject t = new JsonObject();
            t.addProperty("id", id.getAsLong());
            trackIds.add(t);
        }
        pl.add("trackIds", trackIds);
        JsonObject body = ok();
        body.add("playlist", pl);
        return body;
    }

    private JsonObject playlistTracks(Map<String, String> q) {
        JsonObject p = playlists.get(parseId(q.get("id")));
        if (p == null) return error(404, "歌单不存在");
        List<JsonObject> tracks = new ArrayList<>();
        for (JsonElement id : p.getAsJsonArray("trackIds")) {
            JsonObject s = songs.get(id.getAsLong());
            if (s != null) tracks.add(s);
        }
        JsonArray arr = new JsonArray();
        page(tracks, intParam(q, "offset", 0), intParam(q, "limit", 1000)).forEach(s -> arr.add(song(s)));
        JsonObject body = ok();
        body.add("songs", arr);
        return body;
    }

    private JsonObject catlist() {
        JsonObject all = new JsonObject();
        all.addProperty("name", "全部");
        JsonObject names = new JsonObject();
        names.addProperty("0", "语种");
        names.addProperty("1", "风格");
        JsonObject body = ok();
        body.add("all", all);
        body.add("sub", categories.deepCopy());
        body.add("categories", names);
        return body;
    }

    private JsonObject topPlaylists(Map<String, String> q) {
        String cat = q.getOrDefault("cat", "").trim();
        boolean any = cat.isEmpty() || cat.equals("全部");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : playlists.values()) {
            if (p.get("hot").getAsBoolean() && (any || p.get("cat").getAsString().equalsIgnoreCase(cat))) found.add(p);
        }
        found.sort(Comparator.comparingLong((JsonObject p) -> p.get("playCount").getAsLong()).reversed());
        JsonArray arr = new JsonArray();
        page(found, intParam(q, "offset", 0), intParam(q, "limit", 50)).forEach(p -> arr.add(playlistSummary(p)));
        JsonObject body = ok();
        body.add("playlists", arr);
        body.addProperty("total", found.size());
        body.addProperty("cat", any ? "全部" : cat);
        return body;
    }

    // ---- QR sign-in and the signed-in endpoints ----

    private JsonObject qrKey() {
        String key = randomHex(16);
        // Keys are never removed or timed out here, so code 800 is returned only for a key this
        // server never handed out. In the imitated service, 800 also marks a key that has expired.
        qrChecks.put(key, 0);
        JsonObject data = new JsonObject();
        data.addProperty("code", 200);
        data.addProperty("unikey", key);
        JsonObject body = ok();
        body.add("data", data);
        return body;
    }

    private JsonObject qrCreate(Map<String, String> q) {
        String key = q.getOrDefault("key", "");
        JsonObject data = new JsonObject();
        data.addProperty("qrurl", baseUrl + "/login?codekey=" + key);
        // The image is the blank placeholder PNG, not a QR code of qrurl, so nothing can be
        // scanned from it.
        data.addProperty("qrimg", "data:image/png;base64," + Base64.getEncoder().encodeToString(placeholderPng));
        JsonObject body = ok();
        body.add("data", data);
        return body;
    }

    private JsonObject qrCheck(Map<String, String> q) {
        String key = q.getOrDefault("key", "");
        // Status moves on by the count of checks alone: the first check gives 801, the second 802,
        // and the third and later ones 803 with a session token. Sign-in therefore completes after
        // three polls with no scan, while the imitated service waits for the code to be scanned
        // and confirmed on a phone.
        Integer checks = qrChecks.computeIfPresent(key, (k, n) -> n + 1);
        JsonObject body = new JsonObject();
        if (checks == null) {
            body.addProperty("code", 800);
            body.addProperty("message", "二维码不存在或已过期");
        } else if (checks == 1) {
            body.addProperty("code", 801);
            body.addProperty("message", "等待扫码");
        } else if (checks == 2) {
            body.addProperty("code", 802);
            body.addProperty("message", "待确认");
        } else {
            String token = qrTokens.computeIfAbsent(key, k -> {
                String t = randomHex(32);
                sessions.put(t, loginUser);
                return t;
            });
            body.addProperty("code", 803);
            body.addProperty("message", "授权登陆成功");
            body.addProperty("cookie", "MUSIC_U=" + token + "; Path=/");
        }
        return body;
    }

    private JsonObject withLogin(HttpExchange ex, Map<String, String> q, String path) {
        String token = token(q.get("cookie"));
        if (token == null) token = token(ex.getRequestHeaders().getFirst("Cookie"));
        Long userId = token == null ? null : sessions.get(token);
        JsonObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            JsonObject body = new JsonObject();
            body.addProperty("code", 301);
            body.addProperty("msg", "需要登录");
            return body;
        }
        JsonObject body = ok();
        switch (path) {
            case "/user/account" -> {
                JsonObject account = new JsonObject();
                account.addProperty("id", userId);
                JsonObject profile = new JsonObject();
                profile.addProperty("userId", userId);
                profile.addProperty("nickname", user.get("nickname").getAsString());
                // Avatar and cover URLs point at /img/, which answers every path with the same
                // blank PNG.
                profile.addProperty("avatarUrl", baseUrl + "/img/avatar-" + userId + ".png");
                profile.addProperty("signature", user.get("signature").getAsString());
                profile.addProperty("followeds", user.get("followeds").getAsInt());
                profile.addProperty("follows", user.get("follows").getAsInt());
                body.add("account", account);
                body.add("profile", profile);
            }
            case "/user/playlist" -> {
                Long uid = parseId(q.get("uid"));
                JsonObject owner = users.get(uid == null ? userId : uid);
                List<JsonObject> list = new ArrayList<>();
                if (owner != null) {
                    for (JsonElement id : owner.getAsJsonArray("playlists")) list.add(playlists.get(id.getAsLong()));
                }
                JsonArray arr = new JsonArray();
                page(list, intParam(q, "offset", 0), intParam(q, "limit", 30)).forEach(p -> arr.add(playlistSummary(p)));
                body.addProperty("more", intParam(q, "offset", 0) + arr.size() < list.size());
                body.add("playlist", arr);
            }
            case "/recommend/resource" -> {
                JsonArray arr = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("recommend")) arr.add(playlistSummary(playlists.get(id.getAsLong())));
                body.add("recommend", arr);
            }
            default -> sessions.remove(token); // /logout
        }
        return body;
    }

    private static String token(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("MUSIC_U=")) return part.substring("MUSIC_U=".length());
        }
        return null;
    }

    // ---- JSON shapes ----

    private static JsonObject song(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.get("id").getAsLong());
        o.addProperty("name", s.get("name").getAsString());
        JsonArray ar = new JsonArray();
        for (JsonElement a : s.getAsJsonArray("ar")) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", a.getAsString());
            ar.add(artist);
        }
        o.add("ar", ar);
        JsonObject al = new JsonObject();
        al.addProperty("name", s.get("al").getAsString());
        o.add("al", al);
        o.addProperty("dt", s.get("dt").getAsLong());
        return o;
    }

    private JsonObject playlistSummary(JsonObject p) {
        long id = p.get("id").getAsLong();
        long creatorId = p.get("creator").getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", p.get("name").getAsString());
        o.addProperty("description", p.get("description").getAsString());
        o.addProperty("coverImgUrl", baseUrl + "/img/playlist-" + id + ".png");
        o.addProperty("trackCount", p.getAsJsonArray("trackIds").size());
        o.addProperty("playCount", p.get("playCount").getAsLong());
        o.addProperty("subscribedCount", p.get("subscribedCount").getAsLong());
        JsonObject creator = new JsonObject();
        creator.addProperty("userId", creatorId);
        JsonObject user = users.get(creatorId);
        creator.addProperty("nickname", user == null ? "" : user.get("nickname").getAsString());
        o.add("creator", creator);
        o.addProperty("createTime", p.get("createTime").getAsLong());
        o.addProperty("updateTime", p.get("updateTime").getAsLong());
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        return o;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = Math.min(from + Math.max(limit, 0), list.size());
        return list.subList(from, to);
    }

    private static Long parseId(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return Integer.parseInt(q.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseInto(q, ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseInto(q, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void parseInto(Map<String, String> q, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        sendBody(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        sendBody(ex, 200, type, bytes);
    }

    private static void sendBody(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small blank white PNG, used for the QR image, covers and avatars. */
    private static byte[] makePlaceholderPng() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
