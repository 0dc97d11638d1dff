/*
 * Replaces the cover image of an existing snap. generateCover starts a background task that saves
 * either the supplied bitmap or the video's first frame as a JPEG, then, back on the UI thread,
 * records that path and calls uploadCover. uploadCover gets an upload token from the server, sends
 * the file to Qiniu storage and stores the returned key in uploadedUrls. publishSnap then posts
 * the new cover URL and title to the server and finishes the activity with the URL as its result.
 * uploadCover reads coverPath, so it must not run before the cover task has set it.
 */
package com.zallevex.snap.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import com.zallevex.snap.model.AuthResponse;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.NameData;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.AppConfig;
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

public class SnapPublisher {

    private Activity activity;
    private PLShortVideoTrimmer trimmer;
    /**
     * Supplies the snap id and title sent in the modify request.
     */
    private Snap snapInfo;

    private String videoPath;
    private String coverPath;
    /**
     * If this is null when the cover task runs, the task fills it from the video's first frame.
     */
    private Bitmap coverBitmap;
    // local file path -> uploaded key; a null value means the upload failed
    private Map<String, String> uploadedUrls = new HashMap<>();


    public SnapPublisher(Activity activity, PLShortVideoTrimmer trimmer, Snap snapInfo, String videoPath, Bitmap coverBitmap) {
        this.activity = activity;
        this.trimmer = trimmer;
        this.snapInfo = snapInfo;

        this.videoPath = videoPath;
        this.coverBitmap = coverBitmap;
    }

    /**
     * Each call starts a new task, which shows a cancellable loading dialog until the cover file
     * is written.
     */
    public void generateCover() {
        new CoverTask().execute();
    }

    /**
     * Empty hook that uploadCover calls first; it does nothing unless a subclass overrides it.
     */
    public void onUploadStart() {

    }

    public void uploadCover() {
        onUploadStart();
        // A null entry, either the placeholder left by the cover task or an earlier failure, is
        // removed so the check below starts a fresh upload; a stored key is kept, the upload is
        // skipped and a retry goes straight to publishing.
        if (uploadedUrls.get(coverPath) == null) {
            uploadedUrls.remove(coverPath);
        }

        if (!uploadedUrls.containsKey(coverPath)) {
            // The file upload can start only after the server has returned a token of the snap
            // type.
            String requestUrl = UrlBuilder.build(activity, String.format("config/qiniu/auth?type=%s", "snap"));
            ApiClient.get(activity, requestUrl, new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
                @Override
                public void onSuccess(Context context, AuthResponse response) {
                    String qiniuToken = response.data.auth;
                    // Files larger than 2 MB are uploaded in 256 KB chunks, and the storage zone
                    // is chosen automatically.
                    Configuration config = new Configuration.Builder()
                            .zone(new AutoZone(true, null))
                            .chunkSize(256 * 1024)
                            .putThreshhold(2 * 1024 * 1024)
                            .build();

                    UploadManager uploadManager = new UploadManager(config);

                    // No object key is given here, so the stored name is read back from the JSON
                    // response into NameData.
                    uploadManager.put(new File(coverPath), null, qiniuToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                            // Either outcome is written to the map before publishSnap runs, and a
                            // null value makes publishSnap report the upload failure.
                            if (info.isOK()) {
                                NameData data = ApiClient.getGson().fromJson(response.toString(), NameData.class);
                                uploadedUrls.put(coverPath, data.name);
                            } else {
                                uploadedUrls.put(coverPath, null);
                            }

                            publishSnap();
                        }
                    }, new UploadOptions(null, null, false, null, null));
                }

                @Override
                public void onFailure(Context context, ApiClient.ApiError error) {
                    super.onFailure(context, error);
                    // A failed token request is handled like a failed upload: null is recorded and
                    // publishSnap reports it.
                    uploadedUrls.put(coverPath, null);
                    publishSnap();
                }
            });
        } else {
            publishSnap();
        }
    }

    /**
     * Empty hook called on any upload or publish failure; it does nothing unless overridden.
     */
    public void onPublishFailed() {

    }

    /**
     * Called from the token and upload callbacks; it needs a non-null key for coverPath and
     * otherwise shows the upload-failed toast and calls onPublishFailed.
     */
    private synchronized void publishSnap() {


        if (uploadedUrls.containsKey(coverPath) && uploadedUrls.get(coverPath) != null) {
            // The stored key is appended directly to the configured picture base, so the base must
            // already end with any separator it needs.
            final String avatarUrl = AppConfig.getPictureUrl(activity) + uploadedUrls.get(coverPath);

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair("snap_id", snapInfo.snapId));
            params.add(new Pair("snap_avatar", avatarUrl));
            params.add(new Pair("snap_title", snapInfo.title));


            String requestUrl = UrlBuilder.build(activity, "snap/modify");
            ApiClient.post(activity, requestUrl, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    ToastHelper.showShortToast(context, "发布成功");

                    // The caller receives the new cover URL under snap_avatar before this activity
                    // closes.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("snap_avatar", avatarUrl));
                    activity.finish();
                }

                @Override
                public void onFailure(Context context, ApiClient.ApiError error) {
                    super.onFailure(context, error);
                    ToastHelper.showShortToast(activity, "发布失败");
                    onPublishFailed();
                }
            });
        } else {
            ToastHelper.showShortToast(activity, "上传失败");
            onPublishFailed();
        }
    }

    private class CoverTask extends AsyncTask<Void, Void, String> {
        private LoadingDialog loadingDialog;

        public CoverTask() {
            // Cancelling the dialog cancels the task; a cancelled AsyncTask does not get
            // onPostExecute, so no upload starts.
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

            // The path is fixed to cover.jpg in the record directory and is returned even when
            // nothing was written; onPostExecute checks whether the file exists.
            String coverImagePath = StorageUtils.getRecordDir(activity) + "/cover.jpg";
            if (coverBitmap == null) {
                if (trimmer == null) {
                    // A trimmer is built only when none was passed in and a frame has to be read
                    // from the video.
                    trimmer = new PLShortVideoTrimmer(activity, videoPath, StorageUtils.getRecordDir(activity).getPath() + "/edit.mp4");
                }

                // use the first frame of the video as the cover
                PLVideoFrame frame = trimmer.getVideoFrameByTime(0, false);
                if (frame != null) {
                    coverBitmap = BitmapUtils.scaleBitmap(frame.toBitmap(), 300, 0);
                }
            }


            if (coverBitmap != null) {
                BitmapUtils.saveAsJpeg(coverBitmap, coverImagePath);
            }
            return coverImagePath;
        }

        @Override
        protected void onPostExecute(String path) {
            // A missing file covers both a null frame and a failed save; in that case only a toast
            // is shown and nothing is uploaded.
            if (!new File(path).exists()) {
                loadingDialog.dismiss();
                ToastHelper.showLongToast(activity, "封面保存失败");
            } else {
                loadingDialog.dismiss();
                onCoverSaved(path);
            }
        }

        protected void onCoverSaved(String coverPath) {
            SnapPublisher.this.coverPath = coverPath;
            // The null placeholder marks the cover as not yet uploaded, so uploadCover removes it
            // and starts a fresh upload.
            uploadedUrls.put(SnapPublisher.this.coverPath, null);
            uploadCover();
        }
    }


}
