/*
 * Wraps one shared OkHttpClient. get and post enqueue requests; enqueue then reads each answer's
 * "result" field and either maps the whole answer into the callback's class, using a Gson that
 * reads only @Expose fields, or builds an ApiError. Every callback is posted to the main thread
 * through one Handler. download streams a URL into a file, posting start, progress, and then
 * completion or an error. ApiCallback's default failure handling toasts the error message, so
 * callers override onSuccess and override onFailure or onError only when they need more.
 */
package com.zallevex.snap.util.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallevex.snap.util.ErrorMessages;
import com.zallevex.snap.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP client. Answers are {"result": ..., "data": ...}; "success" goes to onSuccess
 * parsed into the callback's class, any other result goes to onFailure with its ErrorMessages text.
 * Callbacks run on the main thread.
 */
public class ApiClient {

    private static final String RESULT_SUCCESS = "success";

    /**
     * A single client serves all requests, so connections and thread pools are shared.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Gson getGson() {
        return gson;
    }

    public static Gson gson() {
        return gson;
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs later, after the
     * current message finishes.
     */
    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void get(Context context, String url, ApiCallback<?> callback) {
        enqueue(context, new Request.Builder().url(url).build(), callback);
    }

    public static void post(Context context, String url, ApiCallback<?> callback) {
        post(context, url, null, callback);
    }

    public static void post(Context context, String url, List<? extends Pair<String, ?>> params, ApiCallback<?> callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Pair<String, ?> param : params) {
                // Each value goes through String.valueOf, so the int 5 is sent as "5" and a null
                // value as the text "null".
                form.add(param.first, String.valueOf(param.second));
            }
        }
        enqueue(context, new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    public static void request(Context context, String url, ApiCallback<?> callback) {
        get(context, url, callback);
    }

    public static void request(Context context, String url, List<? extends Pair<String, ?>> params, ApiCallback<?> callback) {
        post(context, url, params, callback);
    }

    private static <T> void enqueue(final Context context, Request request, final ApiCallback<T> callback) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ApiError error = new ApiError();
                error.message = "网络连接失败";
                deliverFailure(context, callback, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    // Reads the whole body into memory; a read failure is reported the same way as
                    // a network failure.
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                ApiError error = new ApiError();
                error.json = text;
                error.body = text;
                try {
                    JsonObject answer = new JsonParser().parse(text).getAsJsonObject();
                    JsonElement result = answer.get("result");
                    // A missing or JSON-null result leaves code null, which is not "success", so
                    // the answer goes down the failure path.
                    error.code = (result == null || result.isJsonNull()) ? null : result.getAsString();
                    if (RESULT_SUCCESS.equals(error.code)) {
                        if (callback != null) {
                            // The whole answer object, not only data, is mapped into
                            // callback.type, so response classes extend BaseResponse and declare
                            // data themselves. With no callback nothing is parsed. If Gson throws
                            // here, control reaches the catch below and the code becomes the HTTP
                            // status, such as "200".
                            final T data = gson.fromJson(answer, callback.type);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(context, data);
                                }
                            });
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    // Not a JSON object: the HTTP status stands for the result code.
                    error.code = String.valueOf(response.code());
                }
                // Example: an HTML error page served with status 502 fails to parse, so code
                // becomes "502" before ErrorMessages turns it into text; a JSON answer keeps its
                // own result string.
                error.message = ErrorMessages.getErrorMessage(error.code);
                deliverFailure(context, callback, error);
            }
        });
    }

    /**
     * A null callback means the caller ignores the outcome, so nothing is posted.
     */
    private static void deliverFailure(final Context context, final ApiCallback<?> callback, final ApiError error) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(context, error);
                }
            });
        }
    }

    /**
     * Saves url to destPath; every callback runs on the main thread.
     */
    public static void download(Context context, final String url, final String destPath, final DownloadCallback callback) {
        // onStart is posted before the call is enqueued, so it reaches the main thread ahead of
        // any progress; callback must not be null, since no step here checks it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverDownloadError(url, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx status reports an error without creating the file.
                if (!response.isSuccessful()) {
                    body.close();
                    deliverDownloadError(url, callback);
                    return;
                }
                final File file = new File(destPath);
                // OkHttp gives -1 when the length is unknown, and that -1 is passed as total to
                // every progress call.
                final long total = body.contentLength();
                long done = 0;
                byte[] buf = new byte[8192];
                InputStream is = body.byteStream();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            done += len;
                            // Posts one progress update per read of up to 8192 bytes, so a 1 MiB
                            // file posts at least 128 updates.
                            deliverProgress(callback, done, total, false);
                        }
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    deliverDownloadError(url, callback);
                    return;
                } finally {
                    body.close();
                }
                // Posts a final progress with isDone true, then onComplete; both go through the
                // same Handler, so they arrive in this order after all the chunk updates.
                deliverProgress(callback, done, total, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(url, file);
                    }
                });
            }
        });
    }

    private static void deliverProgress(final DownloadCallback callback, final long done, final long total, final boolean isDone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(done, total, isDone);
            }
        });
    }

    private static void deliverDownloadError(final String url, final DownloadCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(url);
            }
        });
    }

    /**
     * The answer of a request whose result is not "success", or a request that did not get through
     * (code null). json and body both hold the raw answer.
     */
    public static class ApiError {
        /**
         * Holds the server's result string, or the HTTP status when the answer could not be
         * parsed.
         */
        public String code;
        public String message;
        public String json;
        public String body;
    }

    public abstract static class ApiCallback<T> {
        private final Class<T> type;

        public ApiCallback(Class<T> type) {
            this.type = type;
        }

        public abstract void onSuccess(Context context, T response);

        public void onError(Context context, ApiError error) {
            ToastHelper.showShortToast(context, error.message);
        }

        /**
         * Delegates to onError, so an onFailure override that calls super still gets the toast, as
         * HahaPointFragment's does.
         */
        public void onFailure(Context context, ApiError error) {
            onError(context, error);
        }
    }

    public abstract static class JsonCallback<T> extends ApiCallback<T> {
        public JsonCallback(Class<T> type) {
            super(type);
        }
    }

    public interface DownloadCallback {
        void onStart();

        /**
         * total is -1 when the server sends no length; isDone is true only on the final call.
         */
        void onProgress(long downloaded, long total, boolean isDone);

        void onComplete(String url, File file);

        void onError(String url);
    }
}
