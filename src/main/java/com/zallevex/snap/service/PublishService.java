/*
 * Publishes a recorded video clip in three chained asynchronous steps. It fetches an upload token
 * from the app server, uploads the file to Qiniu storage with that token, then posts the stored
 * file name, the title and the mentioned user ids to the save endpoint. A single state field and
 * the kept request block a second publish while one is running, and each state change is announced
 * with the same refresh broadcast so screens can re-read it. Bound clients reach the service
 * through the binder to retry or discard a failed publish. Success broadcasts the saved Snap and
 * returns to STANDBY.
 */
package com.zallevex.snap.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.util.Pair;
import android.util.Log;

import com.zallevex.snap.model.AuthResponse;
import com.zallevex.snap.model.NameData;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapResponse2;
import com.zallevex.snap.model.VideoClip;
import com.zallevex.snap.receiver.BroadcastActions;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublishService extends IntentService {
    private static final String ACTION_KP = "com.zallevex.snap.service.action.KP";

    private static final String EXTRA_KP_PUBLISH_RQ = "com.zallevex.snap.service.extra.KP_PUBLISH_RQ";

    public static void start(Context context, VideoClip clip) {
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction(ACTION_KP);
        intent.putExtra(EXTRA_KP_PUBLISH_RQ, clip);
        context.startService(intent);
    }

    /**
     * STANDBY -> PUBLISHING when a publish starts; PUBLISHING -> PUBLISH_FAILED on any failed
     * step; PUBLISHING -> STANDBY on success; PUBLISH_FAILED -> STANDBY on discard, or back to
     * PUBLISHING on retry.
     */
    public enum PublishState {
        STANDBY, PUBLISHING, PUBLISH_FAILED
    }

    /**
     * Public so that bound clients can read it. It is written from the worker thread and from the
     * network callbacks.
     */
    public PublishState state = PublishState.STANDBY;

    // Request kept so that a failed publish can be retried.
    public VideoClip publishRequest;

    public PublishService() {
        super("PublishService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_KP.equals(action)) {
                final VideoClip clip = intent.getParcelableExtra(EXTRA_KP_PUBLISH_RQ);
                publish(clip);
            }
        }
    }

    /**
     * The lock covers only this method body; the callbacks that later change the state run after
     * it has returned.
     */
    private synchronized void publish(final VideoClip clip) {
        // Cases: while PUBLISHING, any call is ignored. Otherwise a clip starts a new publish, and
        // a null clip resets to STANDBY through finishPublish(null), which is how discardFailed
        // works.
        if (state != PublishState.PUBLISHING && clip != null) {
            publishRequest = clip;
            // The state changes before any network call, so a retry or a new intent arriving
            // meanwhile is rejected by the check above.
            markPublishing();
            final String filePath = publishRequest.videoPath;
            final String title = publishRequest.title;
            // Formats to "config/qiniu/auth?type=video", asking for a token meant for video
            // uploads.
            ApiClient.get(this, UrlBuilder.build(this, String.format("config/qiniu/auth?type=%s", "video")), new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
                @Override
                public void onSuccess(Context context, AuthResponse response) {
                    String uploadToken = response.data.auth;
                    // 256 * 1024 is a 256 KiB chunk and 2048 * 1024 a 2 MiB threshold. Files
                    // larger than the threshold are uploaded in chunks instead of one request.
                    Configuration config = new Configuration.Builder()
                            .zone(new AutoZone(true, null))
                            .chunkSize(256 * 1024)
                            .putThreshhold(2048 * 1024)
                            .build();
                    UploadManager uploadManager = new UploadManager(config);

                    File file = new File(filePath);

                    // A null key leaves the stored object's name to the upload service; that name
                    // is read back from the response and sent as snap_url.
                    uploadManager.put(file, null, uploadToken, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);

                                    if (info.isOK()) {
                                        // The upload response JSON carries the stored name, which
                                        // is the only field used from it.
                                        NameData nameData = ApiClient.getGson().fromJson(response.toString(), NameData.class);

                                        List<Pair<String, String>> params = new ArrayList<>();
                                        params.add(new Pair<>("snap_url", nameData.name));
                                        params.add(new Pair<>("snap_title", title));
                                        // The ids of the users mentioned in the title are sent as a JSON array.
                                        params.add(new Pair<>("remind", ApiClient.getGson().toJson(MentionUtils.extractMentionIds(title))));

                                        ApiClient.post(PublishService.this, UrlBuilder.build(PublishService.this, "kpai/save"), params, new ApiClient.ApiCallback<SnapResponse2>(SnapResponse2.class) {
                                            @Override
                                            public void onSuccess(Context context, SnapResponse2 response) {
                                                Snap snap = response.data;
                                                // Success clears the kept request and broadcasts the
                                                // saved snap with the state change.
                                                finishPublish(snap);
                                            }

                                            @Override
                                            public void onError(Context context, ApiClient.ApiError error) {
                                                // A failed save keeps publishRequest, so
                                                // retryPublish can run the whole chain again,
                                                // starting with a fresh token.
                                                markFailed();
                                            }
                                        });
                                    } else {
                                        // A failed upload also keeps the request for a retry.
                                        markFailed();
                                    }
                                }
                            }, new UploadOptions(null, null, false, null, null)
                    );
                }

                @Override
                public void onError(Context context, ApiClient.ApiError error) {
                    // The base callback's error handling runs first, then the service is marked
                    // failed.
                    super.onError(context, error);
                    markFailed();
                }
            });
        } else if (clip == null) {
            finishPublish(null);
        }
    }

    /**
     * Works only from PUBLISH_FAILED. It resends the kept clip, which passes the guard in publish
     * because the state is not PUBLISHING.
     */
    public void retryPublish() {
        if (state == PublishState.PUBLISH_FAILED) {
            publish(publishRequest);
        }
    }

    /**
     * publish(null) outside PUBLISHING reaches finishPublish(null): the state goes to STANDBY, the
     * request is dropped, and the broadcast carries no snap.
     */
    public void discardFailed() {
        if (state == PublishState.PUBLISH_FAILED) {
            publish(null);
        }
    }

    private void markPublishing() {
        state = PublishState.PUBLISHING;
        sendBroadcast(new Intent(BroadcastActions.getKpUploadStatusRefreshAction(PublishService.this)));
    }

    /**
     * snap is null when a failed publish is discarded, so receivers must handle a missing
     * "kp_snap".
     */
    private void finishPublish(Snap snap) {
        state = PublishState.STANDBY;
        publishRequest = null;
        sendBroadcast(new Intent(BroadcastActions.getKpUploadStatusRefreshAction(PublishService.this)).putExtra("kp_snap", snap));
    }

    private void markFailed() {
        state = PublishState.PUBLISH_FAILED;
        sendBroadcast(new Intent(BroadcastActions.getKpUploadStatusRefreshAction(PublishService.this)));
    }

    /**
     * Hands in-process clients the running service instance, to read its state and call
     * retryPublish or discardFailed.
     */
    public class PublishBinder extends Binder {

        public PublishService getService() {
            return PublishService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PublishBinder();
    }
}
