/*
 * Stand-in for Qiniu's storage servers (the zone lookup at uc.qbox.me and the form upload): not the
 * real service, which can't be had. A JDK HttpsServer on 127.0.0.1:443, started and stopped with
 * StubServer; the hosts file and trust store beside this file (named in pom.xml's argLine) point the
 * real Qiniu client here. The zone answer names this address as the upload host; a form upload whose
 * token config/qiniu/auth issued is stored under its key in the stub server's media.
 */
package com.zallevex.snap.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QiniuStorage {
    static final int PORT = 443;
    private static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();
    /** Files up to this size are hashed in one block, as Qiniu's etag does. */
    private static final int BLOCK = 4 * 1024 * 1024;
    private static final String ZONE = "{\"ttl\":86400,"
            + "\"http\":{\"up\":[\"http://127.0.0.1\",\"http://127.0.0.1\",\"-H up.qiniu.com http://127.0.0.1\"]},"
            + "\"https\":{\"up\":[\"https://127.0.0.1\"]}}";

    private final HttpsServer https;
    private final ExecutorService pool;
    private final BiConsumer<String, byte[]> save;
    private final Gson gson = new Gson();

    /** save stores an uploaded file under its key. */
    QiniuStorage(BiConsumer<String, byte[]> save) throws IOException {
        this.save = save;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        try (InputStream in = QiniuStorage.class.getResourceAsStream("qiniu-server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            // "TLS" from the default provider: under Robolectric that is Conscrypt, as on the client side
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IOException("qiniu stand-in: cannot load qiniu-server.p12", e);
        }
        pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "qiniu-stand-in");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.createContext("/", this::handle);
    }

    void start() {
        https.start();
    }

    void stop() {
        https.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The query string, which carries the access key and bucket, is ignored here, so every
            // bucket gets the same zone answer. The real lookup answers for the bucket named in
            // the query.
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/v1/query")) {
                send(ex, 200, ZONE);
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/")) {
                upload(ex);
            } else {
                send(ex, 404, "{\"error\":\"no such path\"}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"internal error\"}");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        StubServer.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** One part of a multipart form: its field name, file name, content type and bytes. */
    private static final class Part {
        String name, filename, type;
        byte[] data;
    }

    private static Map<String, Part> parts(String contentType, byte[] body) {
        Map<String, Part> out = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return out;
        }
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes come through unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Part p = new Part();
            for (String header : chunk.substring(0, split).trim().split("\r\n")) {
                Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(header);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(header);
                if (name.find()) {
                    p.name = name.group(1);
                }
                if (file.find()) {
                    p.filename = file.group(1);
                }
                if (header.toLowerCase().startsWith("content-type:")) {
                    p.type = header.substring(13).trim();
                }
            }
            String data = chunk.substring(split + 4);
            p.data = data.substring(0, Math.max(0, data.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (p.name != null) {
                out.put(p.name, p);
            }
        }
        return out;
    }

    /** Qiniu's etag: URL-safe base64 of 0x16 and the SHA-1 of a small file, or 0x96 and the SHA-1 of the 4 MiB blocks' SHA-1s. */
    private static String etag(byte[] data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte prefix = 0x16;
        byte[] digest;
        if (data.length <= BLOCK) {
            digest = sha1.digest(data);
        } else {
            prefix = (byte) 0x96;
            MessageDigest blocks = MessageDigest.getInstance("SHA-1");
            for (int off = 0; off < data.length; off += BLOCK) {
                sha1.update(data, off, Math.min(BLOCK, data.length - off));
                blocks.update(sha1.digest());
            }
            digest = blocks.digest();
        }
        byte[] tag = new byte[digest.length + 1];
        tag[0] = prefix;
        System.arraycopy(digest, 0, tag, 1, digest.length);
        return Base64.getUrlEncoder().encodeToString(tag);
    }

    private static String text(Part p) {
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    /** The form upload: checks the token, stores the file, answers with the policy's returnBody. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, Part> form = parts(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        String token = text(form.get("token"));
        Part file = form.get("file");
        String[] t = token == null ? new String[0] : token.split(":");
        if (t.length != 3 || !t[0].equals(Api.ACCESS_KEY) || !Api.sign(t[2]).equals(t[1])) {
            send(ex, 401, "{\"error\":\"bad token\"}");
            return;
        }
        JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < Store.now()) {
            send(ex, 401, "{\"error\":\"expired token\"}");
            return;
        }
        if (file == null) {
            send(ex, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        String hash;
        try {
            hash = etag(file.data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // without a key field the file is named by its hash, as Qiniu does
        String key = form.containsKey("key") ? text(form.get("key")) : hash;
        // The file is stored without checking the policy's fsizeLimit, or that the key matches a
        // scope of the form bucket:key. The real form upload rejects files that break either rule.
        save.accept(key, file.data);
        System.out.println("[qiniu-stand-in] stored " + key + " (" + file.data.length + " B)");

        Map<String, Object> vars = new LinkedHashMap<>();
        vars.put("key", key);
        vars.put("hash", hash);
        vars.put("etag", hash);
        vars.put("fsize", file.data.length);
        vars.put("bucket", policy.get("scope").getAsString().split(":")[0]);
        vars.put("fname", file.filename);
        vars.put("mimeType", file.type == null ? "application/octet-stream" : file.type);
        vars.put("endUser", policy.has("endUser") ? policy.get("endUser").getAsString() : null);
        for (Map.Entry<String, Part> e : form.entrySet()) {
            if (e.getKey().startsWith("x:")) {
                vars.put(e.getKey(), text(e.getValue()));
            }
        }
        String returnBody = policy.has("returnBody") ? policy.get("returnBody").getAsString() : "{\"hash\":$(etag),\"key\":$(key)}";
        // each $(name) becomes its value as JSON; a name not known becomes null
        Matcher m = Pattern.compile("\\$\\(([^)]+)\\)").matcher(returnBody);
        StringBuffer answer = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(answer, Matcher.quoteReplacement(gson.toJson(vars.get(m.group(1)))));
        }
        m.appendTail(answer);
        send(ex, 200, answer.toString());
    }
}
