/*
 * Collects technical metadata about an uploaded video and its cover image and posts it to the
 * server as an "extends" JSON string for a snap or a draft. The worker thread queues an OkHttp
 * request for the video info at the snap URL with "?avinfo" appended. Only once that request
 * answers or fails is the cover URL queried with "?imageInfo", so the two lookups run one after
 * the other on OkHttp's callback threads. A failed request, an unreadable body or unparsable JSON
 * passes null onward instead of stopping the report. reportSnapInfo formats each available value,
 * leaves empty strings for missing ones, and posts the result with no callback.
 */
package com.zallevex.snap.service;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.zallevex.snap.App;
import com.zallevex.snap.model.ImageInfo;
import com.zallevex.snap.model.VideoInfo;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SnapInfoService extends IntentService {

    /**
     * isRecord picks the recorded or uploaded label, and isDraft picks both the id parameter name
     * and the endpoint.
     */
    public static void start(Context context, String id, String snapUrl, String coverUrl, boolean isRecord, boolean
            isDraft) {
        Intent intent = new Intent(context, SnapInfoService.class);
        intent.putExtra("com.zallevex.snap.service.extra.ID", id);
        intent.putExtra("com.zallevex.snap.service.extra.SNAP_URL", snapUrl);
        intent.putExtra("com.zallevex.snap.service.extra.COVER_URL", coverUrl);
        intent.putExtra("com.zallevex.snap.service.extra.IS_RECORD", isRecord);
        intent.putExtra("com.zallevex.snap.service.extra.IS_DRAFT", isDraft);
        context.startService(intent);
    }

    public SnapInfoService() {
        super("SnapInfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String id = intent.getStringExtra("com.zallevex.snap.service.extra.ID");
            final String snapUrl = intent.getStringExtra("com.zallevex.snap.service.extra.SNAP_URL");
            final String coverUrl = intent.getStringExtra("com.zallevex.snap.service.extra.COVER_URL");
            // A missing IS_RECORD extra counts as a recorded clip.
            final boolean isRecord = intent.getBooleanExtra("com.zallevex.snap.service.extra.IS_RECORD", true);
            final boolean isDraft = intent.getBooleanExtra("com.zallevex.snap.service.extra.IS_DRAFT", false);
            fetchMediaInfo(id, snapUrl, coverUrl, isRecord, isDraft);
        }
    }

    /**
     * Queries the video info and then the cover image info, and reports both.
     */
    private void fetchMediaInfo(final String id, final String snapUrl, final String coverUrl, final boolean isRecord,
                                final boolean isDraft) {

        // The "?avinfo" query on the media URL returns stream and format details, which are parsed
        // into VideoInfo.
        final Request videoInfoRequest = new Request.Builder().url(snapUrl + "?avinfo").build();
        // The call is queued asynchronously, so onHandleIntent returns before any result arrives.
        ApiClient.getHttpClient().newCall(videoInfoRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reportSnapInfo(id, isRecord, isDraft, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // final because the nested cover callback captures it; the temporary t is needed
                // because a final variable cannot be assigned in both the try and the catch.
                final VideoInfo videoInfo;
                if (response.isSuccessful()) {
                    String info;
                    try {
                        info = response.body().string();
                    } catch (IOException e) {
                        // A body that cannot be read is treated like a network failure: the report
                        // is sent without video info, and the return skips the cover lookup.
                        onFailure(call, e);
                        return;
                    }
                    VideoInfo t;
                    try {
                        t = ApiClient.getGson().fromJson(info, VideoInfo.class);
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON leaves the video info null, but the cover lookup still
                        // runs.
                        t = null;
                    }
                    videoInfo = t;
                } else {
                    // A non-2xx answer also gives null video info and still goes on to the cover
                    // lookup.
                    videoInfo = null;
                }

                // Started inside the video callback so the cover lookup comes after it and can
                // pass the captured videoInfo along.
                final Request imgInfoRequest = new Request.Builder().url(coverUrl + "?imageInfo").build();
                ApiClient.getHttpClient().newCall(imgInfoRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportSnapInfo(id, isRecord, isDraft, videoInfo, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ImageInfo imageInfo = null;
                        if (response.isSuccessful()) {
                            String info;
                            try {
                                info = response.body().string();
                            } catch (IOException e) {
                                // A cover body that cannot be read reports the video info with no
                                // image info.
                                onFailure(call, e);
                                return;
                            }
                            try {
                                imageInfo = ApiClient.getGson().fromJson(info, ImageInfo.class);
                            } catch (JsonSyntaxException ignore) {
                            }
                        }

                        reportSnapInfo(id, isRecord, isDraft, videoInfo, imageInfo);
                    }
                });
            }
        });
    }

    private void reportSnapInfo(String id, boolean isRecord, boolean isDraft, VideoInfo videoInfo, ImageInfo
            imgInfo) {
        String device_model = Build.MODEL;
        String device_os = "android " + Build.VERSION.RELEASE;

        String cover_ratio = "";
        String cover_size = "";

        String video_ratio = "";
        String video_size = "";
        String video_duration = "";

        // Labels the clip as recorded ("拍摄") or uploaded ("上传").
        String is_upload = isRecord ? "拍摄" : "上传";
        String app_version = ((App) getApplication()).getVersionName();

        String frame_rate = "";
        String bit_rate = "";

        if (imgInfo != null) {
            // The resolution is filled only when both dimensions are positive, e.g. 720 and 1280
            // give "720 x 1280"; Locale.CHINA fixes the digit format.
            if (imgInfo.width > 0 && imgInfo.height > 0) {
                cover_ratio = String.format(Locale.CHINA, "%d x %d", imgInfo.width, imgInfo.height);
            }
            if (imgInfo.size > 0) {
                // A size of 34567 becomes "34567B"; zero or negative leaves it empty.
                cover_size = imgInfo.size + "B";
            }
        }

        if (videoInfo != null) {
            if (videoInfo.streams != null) {
                // Only the first stream with positive width and height is used; the labelled break
                // leaves the loop after it, whether or not a frame rate was found.
                all:
                for (VideoInfo.VideoStream stream : videoInfo.streams) {
                    if (stream.width > 0 && stream.height > 0) {
                        video_ratio = String.format(Locale.CHINA, "%d x %d", stream.width, stream.height);
                        if (stream.avgFrameRate != null) {
                            // Example: "30000/1001" gives 30000 / 1001 = 29 by integer division,
                            // so "29fps"; "25/1" gives "25fps"; "30" with no slash is used as is,
                            // "30fps"; "30/", "0/0" or non-numeric parts leave the rate empty.
                            int parserPos = stream.avgFrameRate.indexOf("/");
                            if (parserPos >= 0) {
                                try {
                                    int len = stream.avgFrameRate.length();
                                    if (len > parserPos + 1) {
                                        long x = Long.parseLong(stream.avgFrameRate.substring(0, parserPos));
                                        long y = Long.parseLong(stream.avgFrameRate.substring(parserPos + 1, len));
                                        if (y != 0) {
                                            frame_rate = x / y + "fps";
                                        }
                                    }
                                } catch (NumberFormatException ignore) {
                                }
                            } else {
                                frame_rate = stream.avgFrameRate + "fps";
                            }
                        }
                        break all;
                    }
                }
            }

            // Duration and bit rate are reported only when a format is present with a positive
            // size, e.g. a bit rate of 1500000 gives "1500000bps".
            if (videoInfo.format != null && videoInfo.format.size > 0L) {
                if (videoInfo.format.size > 0L) {
                    video_size = videoInfo.format.size + "B";
                }
                if (videoInfo.format.duration > 0) {
                    video_duration = videoInfo.format.duration + "s";
                }
                if (videoInfo.format.bitRate > 0L) {
                    bit_rate = videoInfo.format.bitRate + "bps";
                }
            }
        }

        // Every key is always present, holding an empty string when its value is unknown, so the
        // server gets a fixed set of fields.
        JsonObject jo = new JsonObject();
        jo.addProperty("deviceModel", device_model);
        jo.addProperty("deviceOS", device_os);
        jo.addProperty("coverRatio", cover_ratio);
        jo.addProperty("coverSize", cover_size);
        jo.addProperty("videoRatio", video_ratio);
        jo.addProperty("videoSize", video_size);
        jo.addProperty("videoDuration", video_duration);
        jo.addProperty("isUpload", is_upload);
        jo.addProperty("appVersion", app_version);
        jo.addProperty("frameRate", frame_rate);
        jo.addProperty("bitRate", bit_rate);

        List<Pair<String, String>> params = new ArrayList<>();
        // The id goes under "draft_id" or "snap_id", matching the endpoint chosen below from the
        // same flag.
        params.add(new Pair<>(isDraft ? "draft_id" : "snap_id", id));
        params.add(new Pair<>("extends", jo.toString()));
        // Posted with a null callback, so the server's answer is not read.
        ApiClient.post(this, UrlBuilder.build(this, isDraft ? "draft/save/extends" : "snap/save/extends"), params,
                null);
    }
}
