/*
 * Publishes a recorded video as a new snap or saves it as a draft. generateCover runs a background
 * task that saves the given bitmap or the video's first frame as a JPEG, then calls uploadMedia,
 * which gets upload tokens and sends the video and the cover to Qiniu storage in parallel. Each
 * result, whether a key or a failure, goes into uploadedUrls and triggers publishSnap. publishSnap
 * waits until both entries exist, then posts the URLs, title, mentions, tag and location to the
 * draft or publish endpoint. On success it starts the info service, clears the record directory
 * and returns to the main screen.
 */
package com.zallevex.snap.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.model.AuthResponse;
import com.zallevex.snap.model.DraftIdResponse;
import com.zallevex.snap.model.NameData;
import com.zallevex.snap.model.SnapIdResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.service.SnapInfoService;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.dialog.LoadingDialog;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer;
import com.qiniu.pili.droid.shortvideo.PLVideoFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoPublisher {

    private Activity activity;
    private PLShortVideoTrimmer trimmer;
    private String videoPath;
    private Bitmap coverBitmap;
    /**
     * Used only to pass on to SnapInfoService, together with isDraft.
     */
    private boolean saveLocal;
    /**
     * Sent as the type parameter; after publishing, the values "0" and "1" decide which session
     * flag is set.
     */
    private String snapType;
    private String title;
    private Tag tag;
    private Location location;
    /**
     * When true, a successful publish returns to the main screen with the tag instead of the
     * self-refresh extras.
     */
    private boolean openTagPage;
    /**
     * Chooses the draft/save endpoint instead of snap/publish and changes the success toast and
     * navigation.
     */
    private boolean isDraft;

    /**
     * Set by the cover task; uploadMedia uses it as both a map key and the upload file, so it must
     * not run before the task sets it.
     */
    private String snapCoverPath;
    // local file path -> uploaded key; a null value means the upload failed
    private Map<String, String> uploadedUrls = new HashMap<>();

    public VideoPublisher(Activity activity, PLShortVideoTrimmer trimmer, String videoPath, Bitmap coverBitmap, boolean saveLocal, String snapType, String title, Tag tag, Location location, boolean openTagPage, boolean isDraft) {
        this.activity = activity;
        this.trimmer = trimmer;
        this.videoPath = videoPath;
        this.coverBitmap = coverBitmap;
        this.saveLocal = saveLocal;
        this.snapType = "1";
        this.title = title;
        this.tag = tag;
        this.location = location;
        this.openTagPage = openTagPage;
        this.isDraft = isDraft;
    }

    /**
     * This is the normal entry point, because cover generation ends by calling uploadMedia.
     */
    public void generateCover() {
        new CoverTask().execute();
    }

    /**
     * Empty hook that uploadMedia calls first; it does nothing unless overridden.
     */
    public void onUploadStart() {

    }

    public void uploadMedia() {
        onUploadStart();
        // Null entries, which are the cover placeholder or earlier failures, are removed so that
        // only those files are uploaded again; an entry that holds a key is kept and its upload is
        // skipped.
        if (uploadedUrls.get(videoPath) == null) {
            uploadedUrls.remove(videoPath);
        }

        if (uploadedUrls.get(snapCoverPath) == null) {
            uploadedUrls.remove(snapCoverPath);
        }

        // The video and cover uploads run independently, and publishSnap does not depend on which
        // one finishes first.
        if (!uploadedUrls.containsKey(videoPath)) {
            // Video uploads use a token of type video, while cover uploads use one of type snap.
            String requestUrl = UrlBuilder.build(activity, String.format("config/qiniu/auth?type=%s", "video"));
            ApiClient.get(activity, requestUrl, new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
                @Override
                public void onSuccess(Context context, AuthResponse response) {
                    String qiniuToken = response.data.auth;
                    // Uses the same client settings as the cover upload: automatic zone, and 256
                    // KB chunks for files over 2 MB.
                    Configuration config = new Configuration.Builder()
                            .zone(new AutoZone(true, null))
                            .chunkSize(256 * 1024)
                            .putThreshhold(2 * 1024 * 1024)
                            .build();

                    UploadManager uploadManager = new UploadManager(config);

                    uploadManager.put(new File(videoPath), null, qiniuToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                            // Success stores the name from the response, while failure stores
                            // null, so publishSnap can tell a finished but failed upload from one
                            // still running.
                            if (info.isOK()) {
                                NameData data = ApiClient.getGson().fromJson(response.toString(), NameData.class);
                                uploadedUrls.put(videoPath, data.name);
                            } else {
                                uploadedUrls.put(videoPath, null);
                            }

                            publishSnap();
                        }
                    }, new UploadOptions(null, null, false, null, null));
                }

                @Override
                public void onFailure(Context context, ApiClient.ApiError error) {
                    super.onFailure(context, error);
                    // A failed token request counts as a failed video upload.
                    uploadedUrls.put(videoPath, null);
                    publishSnap();
                }
            });
        }

        // If both entries already hold keys, neither branch runs and nothing here calls
        // publishSnap.
        if (!uploadedUrls.containsKey(snapCoverPath)) {
            String requestUrl = UrlBuilder.build(activity, String.format("config/qiniu/auth?type=%s", "snap"));
            ApiClient.get(activity, requestUrl, new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
                @Override
                public void onSuccess(Context context, AuthResponse response) {
                    String qiniuToken = response.data.auth;
                    Configuration config = new Configuration.Builder()
                            .zone(new AutoZone(true, null))
                            .chunkSize(256 * 1024)
                            .putThreshhold(2 * 1024 * 1024)
                            .build();

                    UploadManager uploadManager = new UploadManager(config);

                    uploadManager.put(new File(snapCoverPath), null, qiniuToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                            if (info.isOK()) {
                                NameData data = ApiClient.getGson().fromJson(response.toString(), NameData.class);
                                uploadedUrls.put(snapCoverPath, data.name);
                            } else {
                                uploadedUrls.put(snapCoverPath, null);
                            }

                            publishSnap();
                        }
                    }, new UploadOptions(null, null, false, null, null));
                }

                @Override
                public void onFailure(Context context, ApiClient.ApiError error) {
                    super.onFailure(context, error);
                    uploadedUrls.put(snapCoverPath, null);
                    publishSnap();
                }
            });
        }
    }

    /**
     * Empty hook called after a successful publish or draft save, before navigation.
     */
    public void onPublished() {

    }

    /**
     * Empty hook called after a failed upload or a failed request.
     */
    public void onPublishFailed() {

    }

    // runs after each upload finishes; acts once both video and cover have a result
    private synchronized void publishSnap() {


        // Returns without doing anything until both keys are in the map: if the video finishes
        // first, only its entry exists and nothing happens until the cover callback arrives. The
        // method is synchronized so the two callbacks make this check one at a time.
        if (uploadedUrls.containsKey(videoPath) && uploadedUrls.containsKey(snapCoverPath)) {
            // If either upload failed, the failure toast is shown once, by whichever callback
            // arrives second.
            if (uploadedUrls.get(videoPath) != null && uploadedUrls.get(snapCoverPath) != null) {
                // Each URL is the configured picture base with the stored key appended.
                final String snapUrl = AppConfig.getPictureUrl(activity) + uploadedUrls.get(videoPath);
                final String snapAvatar = AppConfig.getPictureUrl(activity) + uploadedUrls.get(snapCoverPath);


                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair("type", "" + snapType));
                params.add(new Pair<String, String>("snap_url", snapUrl));
                params.add(new Pair<String, String>("snap_avatar", snapAvatar));
                params.add(new Pair<String, String>("snap_title", title));
                // The ids of the users mentioned in the title are sent as a JSON array.
                params.add(new Pair<String, String>("remind", ApiClient.getGson().toJson(MentionUtils.extractMentionIds(title))));
                // An empty tag_id is sent when no tag is set.
                params.add(new Pair<String, String>("tag_id", tag != null ? tag.id : ""));
                // Coordinates are sent only when a location is available.
                if (location != null) {
                    params.add(new Pair<String, String>("longitude", "" + location.getLongitude()));
                    params.add(new Pair<String, String>("latitude", "" + location.getLatitude()));
                }

                if (isDraft) {
                    String requestUrl = UrlBuilder.build(activity, "draft/save");
                    ApiClient.post(activity, requestUrl, params, new ApiClient.ApiCallback<DraftIdResponse>(DraftIdResponse.class) {
                        @Override
                        public void onSuccess(Context context, DraftIdResponse response) {
                            // The returned draft id goes to the info service in the slot that
                            // publishing fills with a snap id.
                            SnapInfoService.start(context, response.data.draftId, snapUrl, snapAvatar, saveLocal, isDraft);
                            ToastHelper.showShortToast(context, "保存草稿成功");
                            // Deletes the local record directory, including the saved cover, after
                            // the server has accepted the draft.
                            CacheUtils.deleteRecursive(StorageUtils.getRecordDir(activity));
                            onPublished();
                            // CLEAR_TOP together with SINGLE_TOP reuses an existing main activity
                            // and delivers these extras to it instead of stacking a new one;
                            // drafts pass publish type 0.
                            activity.startActivity(new Intent(activity, MainActivity.class).putExtra(MainActivity.refreshSelfExtra, true).putExtra(MainActivity.publishTypeExtra, 0).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        }

                        @Override
                        public void onFailure(Context context, ApiClient.ApiError error) {
                            super.onFailure(context, error);
                            ToastHelper.showShortToast(activity, "保存草稿失败");
                            onPublishFailed();
                        }
                    });
                } else {
                    String requestUrl = UrlBuilder.build(activity, "snap/publish");
                    ApiClient.post(activity, requestUrl, params, new ApiClient.ApiCallback<SnapIdResponse>(SnapIdResponse.class) {
                        @Override
                        public void onSuccess(Context context, SnapIdResponse response) {
                            SnapInfoService.start(context, response.data.snapId, snapUrl, snapAvatar, saveLocal, isDraft);
                            ToastHelper.showShortToast(context, "发布成功");
                            CacheUtils.deleteRecursive(StorageUtils.getRecordDir(activity));
                            onPublished();

                            if (openTagPage) {
                                // commit writes the flag synchronously, so it is stored before the
                                // main screen is started.
                                PrefsHelper.getSessionEditor(activity).putBoolean("show_add_topic_in_tag_detail", true).commit();
                                activity.startActivity(new Intent(activity, MainActivity.class).putExtra("tag", tag).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else {
                                // Only types "0" and "1" set a session flag; any other type goes
                                // straight to the main screen.
                                if ("0".equals(snapType)) {
                                    PrefsHelper.getSessionEditor(activity).putBoolean("show_add_topic_in_main_self_0", true).commit();
                                } else if ("1".equals(snapType)) {
                                    PrefsHelper.getSessionEditor(activity).putBoolean("show_add_topic_in_main_self_1", true).commit();
                                }
                                activity.startActivity(new Intent(activity, MainActivity.class).putExtra(MainActivity.refreshSelfExtra, true).putExtra(MainActivity.publishTypeExtra, snapType).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }

                        }

                        @Override
                        public void onFailure(Context context, ApiClient.ApiError error) {
                            super.onFailure(context, error);
                            ToastHelper.showShortToast(activity, "发布失败");
                            onPublishFailed();
                        }
                    });
                }
            } else {
                ToastHelper.showShortToast(activity, "上传失败");
                onPublishFailed();
            }
        }
    }

    private class CoverTask extends AsyncTask<Void, Void, String> {
        private LoadingDialog loadingDialog;

        public CoverTask() {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setProgressStyle(0);
            loadingDialog.setMessage("封面处理中...");
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CoverTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return generateCoverImage(params);
        }

        protected String generateCoverImage(Void... voids) {

            // The path is fixed to cover.jpg in the record directory and is returned even when no
            // file was written.
            String coverImagePath = StorageUtils.getRecordDir(activity) + "/cover.jpg";
            if (coverBitmap == null) {
                if (trimmer == null) {
                    trimmer = new PLShortVideoTrimmer(activity, videoPath, StorageUtils.getRecordDir(activity).getPath() + "/edit.mp4");
                }

                // use the first frame of the video as the cover
                PLVideoFrame frame = trimmer.getVideoFrameByTime(0, false);
                if (frame != null) {
                    // The same step as in the snap cover task, but with 540 instead of 300 passed
                    // to scaleBitmap.
                    coverBitmap = BitmapUtils.scaleBitmap(frame.toBitmap(), 540, 0);
                }
            }


            if (coverBitmap != null) {
                BitmapUtils.saveAsJpeg(coverBitmap, coverImagePath);
            }
            return coverImagePath;
        }

        @Override
        protected void onPostExecute(String path) {
            // A missing file, from a null frame or a failed save, stops the flow here with a
            // toast, so nothing is uploaded.
            if (!new File(path).exists()) {
                loadingDialog.dismiss();
                ToastHelper.showLongToast(activity, "封面保存失败");
            } else {
                loadingDialog.dismiss();
                onCoverSaved(path);
            }
        }

        protected void onCoverSaved(String coverPath) {
            snapCoverPath = coverPath;
            // The null placeholder makes uploadMedia treat the cover as not yet uploaded and start
            // its upload.
            uploadedUrls.put(snapCoverPath, null);
            uploadMedia();
        }
    }


}
