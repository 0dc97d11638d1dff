/*
 * Stand-in for the app's HTTP API server: not the real service, which can't be had. It listens on
 * 127.0.0.1 only, answers every endpoint the app calls (/v1/<path>?...&token=<t>, GET or POST form)
 * from in-memory state, and serves the media (/media/<name>) and share pages (/wap/...) its answers
 * point at. Operator-made content (music, themes, adverts, config, a few accounts with snaps) comes
 * from seed.json beside this file. Tests start it in-process; main() starts it on port 18081.
 * It starts and stops QiniuStorage, the stand-in for Qiniu's storage, whose uploads it serves as media.
 */
package com.zallevex.snap.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallevex.snap.stubserver.Store.Snap;
import com.zallevex.snap.stubserver.Store.Tag;
import com.zallevex.snap.stubserver.Store.User;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final int DEFAULT_PORT = 18081;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Gson gson = new Gson();
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    private final QiniuStorage qiniu;
    private Store store;
    private Api api;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        qiniu = new QiniuStorage(this::saveFile);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with fresh seed data. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        s.qiniu.start();
        System.out.println("[stub-server] listening on " + s.base);
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        qiniu.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the manifest's API_BASE_URL. */
    public String baseUrl() {
        return base;
    }

    /** Drops everything the app sent and reloads the seed data. */
    public synchronized void reset() {
        store = new Store(base, readSeed());
        api = new Api(store);
    }

    /** Keeps a file uploaded to QiniuStorage; it is served under /media/<key> until reset. */
    private synchronized void saveFile(String key, byte[] data) {
        store.files.put(key, data);
    }

    /** The last SMS captcha "sent" to the phone (user/sendsms), or null. */
    public synchronized String captchaFor(String phone) {
        return api.lastCaptcha(phone);
    }

    /** Adds an account with a completed profile; returns its member id. */
    public synchronized String createUser(String phone, String password, String realname) {
        User u = new User();
        u.id = store.nextId(store.users, 10001);
        u.phone = phone;
        u.password = password;
        u.realname = realname;
        u.avatar = "avatar-" + u.id + ".png";
        store.users.put(u.id, u);
        return u.id;
    }

    /** Publishes a newer Android release (config/update/android); its APK is served under /media/. */
    public synchronized void release(int versionCode, String versionName, String description) {
        JsonObject v = store.seed.getAsJsonObject("version");
        v.addProperty("version_code", versionCode);
        v.addProperty("version_name", versionName);
        v.addProperty("description", description);
        v.addProperty("file", "release-" + versionName + ".apk");
    }

    /** The member id of the account with this phone, or null. */
    public synchronized String memberId(String phone) {
        User u = store.userByPhone(phone);
        return u == null ? null : u.id;
    }

    /** Signs the account in as user/signin would and returns the new access token. */
    public synchronized String signIn(String phone, String password) {
        Object out = api.call("user/signin", Map.of("phone", phone, "password", password), null);
        return ((JsonObject) out).get("access_token").getAsString();
    }

    /** Number of unread messages waiting for the member (likes, comments, follows, ...). */
    public synchronized int unreadMessages(String memberId) {
        return (int) store.messages.stream().filter(m -> m.to.equals(memberId) && m.read == 0).count();
    }

    /** Whether the member follows the other one (relationship/follow, relationship/cancel). */
    public synchronized boolean follows(String memberId, String otherId) {
        return store.follows.contains(memberId + ">" + otherId);
    }

    /** Whether the member made the other one a friend (friend/build, friend/cancel). */
    public synchronized boolean friends(String memberId, String otherId) {
        return store.friends.contains(memberId + ">" + otherId);
    }

    /** Calls an API path as the account with this phone (password 123456) would; returns the answer's data. */
    public synchronized JsonElement callAs(String phone, String path, Map<String, String> params) {
        return (JsonElement) api.call(path, new LinkedHashMap<>(params), signIn(phone, "123456"));
    }

    /** Reports received (report/illegal), each as {reporter id, reason id, type (1 account, 2 snap), reported id}. */
    public synchronized List<String[]> reports() {
        return new ArrayList<>(store.reports);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static String readSeed() {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Path p = Paths.get(System.getProperty("stubserver.seed", "stubs/server/com/zallevex/snap/stubserver/seed.json"));
            return Files.readString(p);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read seed.json", e);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/media/")) {
                media(ex, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8), query);
            } else if (path.startsWith("/wap/")) {
                wap(ex, path.substring(5), query);
            } else {
                api(ex, path.replaceAll("^/+|/+$", "").replaceFirst("^v\\d+/", ""), query);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"result\":\"500\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(query, params);
        if ("POST".equals(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String token = params.remove("token");
        JsonObject answer = new JsonObject();
        int status = 200;
        synchronized (this) {
            try {
                Object data = api.call(path, params, token);
                if (data == null) {
                    status = 404;
                    answer.addProperty("result", "404");
                } else {
                    answer.addProperty("result", "success");
                    answer.add("data", (JsonElement) data);
                }
            } catch (Api.Fail f) {
                answer.addProperty("result", f.code);
                if (f.data != null) {
                    answer.add("data", f.data);
                }
            }
        }
        System.out.println("[stub-server] " + ex.getRequestMethod() + " /" + path + " -> " + answer.get("result").getAsString());
        send(ex, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- media and share pages

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static boolean portrait(String name) {
        return name.startsWith("snap-") || name.startsWith("advert-") || name.contains("cover");
    }

    /** Small generated files: a one-colour PNG, a short MP4 stub, silent MP3 frames, an empty APK. */
    private byte[] mediaBytes(String name) {
        return mediaCache.computeIfAbsent(name, n -> {
            switch (ext(n)) {
                case "mp4": case "mov": case "3gp": {
                    byte[] b = new byte[4096];
                    byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                            0, 0, 15, (byte) 0xe8, 'f', 'r', 'e', 'e'};
                    System.arraycopy(head, 0, b, 0, head.length);
                    return b;
                }
                case "mp3": case "m4a": case "aac": {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
                    for (int i = 0; i < 40; i++) {
                        byte[] frame = new byte[417];
                        frame[0] = (byte) 0xff;
                        frame[1] = (byte) 0xfb;
                        frame[2] = (byte) 0x90;
                        out.writeBytes(frame);
                    }
                    return out.toByteArray();
                }
                case "apk":
                    return new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                default: {
                    BufferedImage img = portrait(n) ? new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB)
                            : new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                    int rgb = Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
                    for (int y = 0; y < img.getHeight(); y++) {
                        for (int x = 0; x < img.getWidth(); x++) {
                            img.setRGB(x, y, rgb);
                        }
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        ImageIO.write(img, "png", out);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    return out.toByteArray();
                }
            }
        });
    }

    /**
     * Also answers Qiniu's "?avinfo" and "?imageInfo" queries on the same names, from the file itself:
     * its size, the length that the stand-in recorder's sections record, an image's pixel size.
     */
    private void media(HttpExchange ex, String name, String query) throws IOException {
        byte[] uploaded;
        synchronized (this) {
            uploaded = store.files.get(name);
        }
        byte[] bytes = uploaded != null ? uploaded : mediaBytes(name);
        String e = ext(name);
        boolean video = e.equals("mp4") || e.equals("mov") || e.equals("3gp");
        if ("avinfo".equals(query)) {
            long ms = 0;
            Matcher m = Pattern.compile("stand-in camera section: (\\d+) ms")
                    .matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            while (m.find()) {
                ms += Long.parseLong(m.group(1));
            }
            // Qiniu's avinfo format object also carries fields such as format_name. This one gives
            // only size, plus duration and bit_rate when the recorder's sections are found.
            JsonObject format = new JsonObject();
            format.addProperty("size", bytes.length);
            if (ms > 0) {
                format.addProperty("duration", ms / 1000.0);
                format.addProperty("bit_rate", bytes.length * 8000L / ms);
            }
            JsonObject o = new JsonObject();
            o.add("format", format);
            // the frame size is recorded nowhere in the file, so no stream is described
            o.add("streams", new com.google.gson.JsonArray());
            send(ex, 200, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        } else if ("imageInfo".equals(query)) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                send(ex, 400, "application/json", "{\"error\":\"unsupported format\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Qiniu's imageInfo answer also carries the image format and colour model. This one
            // gives only size, width and height.
            JsonObject o = new JsonObject();
            o.addProperty("size", bytes.length);
            o.addProperty("width", img.getWidth());
            o.addProperty("height", img.getHeight());
            send(ex, 200, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        } else {
            String type = video ? "video/mp4" : e.equals("apk") ? "application/vnd.android.package-archive"
                    : e.equals("mp3") || e.equals("m4a") || e.equals("aac") ? "audio/mpeg" : "image/png";
            send(ex, 200, type, "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : bytes);
        }
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Share pages: index/snapview?snap_id=, index/tag?tag_id=, index/download. */
    private void wap(HttpExchange ex, String page, String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(query, params);
        String body;
        int status = 200;
        synchronized (this) {
            if (page.equals("index/snapview") && store.snaps.containsKey(params.get("snap_id"))) {
                Snap s = store.snaps.get(params.get("snap_id"));
                body = "<h1>" + html(s.title) + "</h1><p>@" + html(store.users.get(s.memberId).realname) + "</p>"
                        + "<video src=\"" + store.media(s.url) + "\" poster=\"" + store.media(s.cover) + "\" controls></video>";
            } else if (page.equals("index/tag") && store.tags.containsKey(params.get("tag_id"))) {
                Tag t = store.tags.get(params.get("tag_id"));
                body = "<h1>#" + html(t.name) + "</h1><p>" + html(t.description) + "</p>";
            } else if (page.equals("index/download")) {
                body = "<h1>下载</h1><a href=\"" + store.media(store.seed.getAsJsonObject("version").get("file").getAsString()) + "\">APK</a>";
            } else {
                status = 404;
                body = "<h1>404</h1>";
            }
        }
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>snap</title></head><body>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }
}
