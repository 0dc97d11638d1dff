/*
 * Drives ApiClient over real HTTP on loopback. Each test starts a JDK HttpServer on a free port;
 * it answers any path with status 200 and the JSON in answer, and records the method, path, raw
 * query, content type and body of the latest request. Callbacks arrive on the main looper, so
 * await pumps that looper until an AtomicReference is filled. The two failure tests connect to a
 * port where nothing listens, or to a raw socket that cuts the body short. The POST test also
 * writes the base URL, API version and token to prefs, so UrlBuilder and ApiUrls build URLs
 * against the local server.
 */
package com.zallevex.snap.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.zallevex.snap.model.SnapIdResponse;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ErrorMessages;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ApiClient against a local HTTP server that answers with a fixed body and records the request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {

    private HttpServer server;
    /**
     * The test writes answer before a request and the handler thread reads it; the seen fields go
     * the other way. Marking them volatile makes each write visible across those two threads.
     */
    private volatile String answer;
    private volatile String seenMethod;
    private volatile String seenPath;
    private volatile String seenQuery;
    private volatile String seenBody;
    private volatile String seenContentType;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path; each request overwrites the seen fields, so only
        // the latest is kept.
        server.createContext("/", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenPath = exchange.getRequestURI().getPath();
            seenQuery = exchange.getRequestURI().getRawQuery();
            seenContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The request body is read to its end before the answer goes out.
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is counted in UTF-8 bytes, not chars, and a positive length makes this a
            // fixed-length response.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        // No executor is set, so handlers run on the server's own dispatcher thread, not the test
        // thread.
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String base() {
        // The real port is read back from the bound address because 0 was asked for. The trailing
        // slash lets tests append "v1/..." directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the holder is filled (callbacks are posted there). */
    private static <T> T await(AtomicReference<T> holder) throws InterruptedException {
        // After 10 seconds the loop gives up and returns null, so the caller's assertNotNull fails
        // rather than the test hanging. Each pass runs callbacks already posted to the main
        // looper, then sleeps 10 ms so the network thread can progress.
        long end = System.currentTimeMillis() + 10000;
        while (holder.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return holder.get();
    }

    @Test
    public void successAnswerReachesOnSuccessParsed() throws Exception {
        // The key snap_id comes back as response.data.snapId, and the callback checks that it runs
        // on the main thread.
        answer = "{\"result\":\"success\",\"data\":{\"snap_id\":\"42\"}}";
        final AtomicReference<SnapIdResponse> got = new AtomicReference<>();
        ApiClient.get(context, base() + "v1/snap/publish?token=t", new ApiClient.ApiCallback<SnapIdResponse>(SnapIdResponse.class) {
            @Override
            public void onSuccess(Context context, SnapIdResponse response) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                got.set(response);
            }
        });
        SnapIdResponse response = await(got);
        assertNotNull(response);
        assertEquals("success", response.result);
        assertEquals("42", response.data.snapId);
        assertEquals("GET", seenMethod);
    }

    @Test
    public void errorResultReachesOnErrorWithItsMessage() throws Exception {
        // A result other than "success" goes to onError. Its code is the result string, its
        // message is ErrorMessages' text for that code, and json and body both carry the raw
        // answer.
        answer = "{\"result\":\"2000\"}";
        final AtomicReference<ApiClient.ApiError> got = new AtomicReference<>();
        ApiClient.request(context, base() + "v1/snap/1?token=t", new ApiClient.ApiCallback<SnapIdResponse>(SnapIdResponse.class) {
            @Override
            public void onSuccess(Context context, SnapIdResponse response) {
                throw new AssertionError("no success expected");
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                got.set(error);
            }
        });
        ApiClient.ApiError error = await(got);
        assertNotNull(error);
        assertEquals("2000", error.code);
        assertEquals(ErrorMessages.getErrorMessage("2000"), error.message);
        assertEquals(answer, error.json);
        assertEquals(answer, error.body);
    }

    /** The error a GET to the local port hands to onFailure; it must not succeed. */
    private ApiClient.ApiError failureOfGet(int port) throws InterruptedException {
        final AtomicReference<ApiClient.ApiError> got = new AtomicReference<>();
        // The token is left empty. A transport failure reaches onFailure of a JsonCallback, and
        // onSuccess must never run.
        ApiClient.get(context, "http://127.0.0.1:" + port + "/v1/config?token=", new ApiClient.JsonCallback<SnapIdResponse>(SnapIdResponse.class) {
            @Override
            public void onSuccess(Context context, SnapIdResponse response) {
                throw new AssertionError("no success expected");
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                got.set(error);
            }
        });
        return await(got);
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        int port;
        // Binding port 0 and closing the socket again leaves a port that was free a moment ago
        // with nothing listening, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient.ApiError error = failureOfGet(port);
        assertNotNull(error);
        // A null code marks a failure with no server answer, unlike the "2000" code of a server
        // error.
        assertNull(error.code);
        assertNotNull(error.message);
    }

    @Test
    public void bodyCutShortReachesOnFailure() throws Exception {
        // A backlog of 1 and a loopback bind are enough for the single connection the thread
        // accepts.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // One read takes whatever has arrived of the request, up to 4096 bytes, before
                    // the reply is written.
                    client.getInputStream().read(new byte[4096]);
                    // The header promises 100 bytes, but only the 9 bytes of {"result" follow
                    // before the socket closes, so the client hits end of stream mid-body.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"result\"".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            ApiClient.ApiError error = failureOfGet(socket.getLocalPort());
            assertNotNull(error);
            assertNull(error.code);
        }
    }

    @Test
    public void postSendsPairsAsFormFieldsWithToken() throws Exception {
        // commit() writes at once, so the values are in place before UrlBuilder reads them. The
        // asserts below show the URL is base, version, "/", path, then the token added with '?',
        // or with '&' when the path already has a query.
        PrefsHelper.getNormalEditor(context).putString("config_api_base_url", base()).putString("config_api_version", "v1").commit();
        PrefsHelper.getSessionEditor(context).putString("access_token", "tok123").commit();
        answer = "{\"result\":\"success\",\"data\":{}}";
        List<Pair<String, Object>> params = new ArrayList<>();
        // The (Object) casts fix the pair type; a String 7 and an Integer 0 are both sent as text,
        // in list order.
        params.add(new Pair<>("snap_id", (Object) "7"));
        params.add(new Pair<>("reply_id", (Object) 0));
        final AtomicReference<SnapIdResponse> got = new AtomicReference<>();
        String url = UrlBuilder.build(context, "snap/comment");
        assertEquals(base() + "v1/snap/comment?token=tok123", url);
        assertEquals(base() + "v1/search/user?s=a&token=tok123", ApiUrls.fullUrl(context, "search/user?s=a"));
        ApiClient.post(context, url, params, new ApiClient.ApiCallback<SnapIdResponse>(SnapIdResponse.class) {
            @Override
            public void onSuccess(Context context, SnapIdResponse response) {
                got.set(response);
            }
        });
        assertNotNull(await(got));
        assertEquals("POST", seenMethod);
        assertEquals("/v1/snap/comment", seenPath);
        // The token stays in the query string, and only the pairs go in the form body.
        assertEquals("token=tok123", seenQuery);
        assertTrue(seenContentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("snap_id=7&reply_id=0", seenBody);
    }

    @Test
    public void downloadSavesTheFileAndReportsProgress() throws Exception {
        // The answer doubles as the file content, 10 bytes long.
        answer = "0123456789";
        final File dest = File.createTempFile("download", ".tmp");
        final AtomicReference<File> got = new AtomicReference<>();
        final AtomicReference<Boolean> done = new AtomicReference<>(false);
        ApiClient.download(context, base() + "media/a.mp3", dest.getPath(), new ApiClient.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloaded, long total, boolean isDone) {
                if (isDone) {
                    // Set only from the final progress call, so done stays false unless that call
                    // reports all 10 of 10 bytes.
                    done.set(downloaded == total);
                }
            }

            @Override
            public void onComplete(String url, File file) {
                got.set(file);
            }

            @Override
            public void onError(String url) {
                throw new AssertionError("no error expected");
            }
        });
        File file = await(got);
        // File equality compares paths, so this checks the download went to dest.
        assertEquals(dest, file);
        assertTrue(done.get());
        assertEquals(answer, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The temp file is deleted only when every assertion before has passed.
        file.delete();
    }
}
