/*
 * Downloads and installs an app update. onCreate builds the download dialog and requests
 * external-storage write permission if it is missing. Once permission is granted, either at once
 * or in onRequestPermissionsResult, showUpdateDialog shows the version and description from
 * AppConfig. Accepting runs downloadUpdate, which streams the package from AppConfig's download
 * URL into public Downloads, reports bytes to the dialog and then launches the installer.
 * Declining, a failed download or a failed folder creation calls AppConfig.init before finishing,
 * while cancelling either dialog only finishes.
 */
package com.zallevex.snap.activity;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.zallevex.snap.R;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ProgressListener;
import com.zallevex.snap.util.net.ProgressResponseBody;
import com.zallevex.snap.prefs.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateActivity extends BaseActivity {
    /**
     * Created in onCreate and reused for the download; it stays indeterminate until the first
     * progress report gives a total.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that cancelling the progress dialog can abort the request.
     */
    private Call updateCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Both numbers are shown as byte counts, for example "512B/4096B".
        progressDialog.setProgressNumberFormat("%1dB/%2dB");
        progressDialog.setMessage("下载中..");
        progressDialog.setCanceledOnTouchOutside(false);
        // Pressing back on the dialog cancels the request if one has started, then closes the
        // screen; no partial download state is kept.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (updateCall != null) {
                    updateCall.cancel();
                }
                dialog.dismiss();
                UpdateActivity.this.finish();
            }
        });

        // Request code 1 ties this request to the matching case in onRequestPermissionsResult.
        // Both branches make the same request, and the rationale branch shows a toast first.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ToastHelper.showShortToast(activity, "新版本更新需要开启读写外部存储的权限");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            showUpdateDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; a denial shows a toast and closes the screen.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showUpdateDialog();
                } else {
                    ToastHelper.showShortToast(activity, "新版本更新需要开启读写外部存储的权限");
                    finish();
                }
                return;
            }
        }
    }

    /**
     * The positive button starts the download. The negative button calls AppConfig.init and
     * finishes. Cancelling with back only finishes.
     */
    private void showUpdateDialog() {
        String versionName = AppConfig.getVersionName(activity);
        String description = AppConfig.getDescription(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(String.format("发现新版本 %s", versionName));
        builder.setMessage(description);
        builder.setPositiveButton("好", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadUpdate();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppConfig.init(activity);
                dialog.dismiss();
                UpdateActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdateActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Builds a one-off OkHttp client whose network interceptor wraps the response body in
     * ProgressResponseBody, so reads report completed and total bytes. Those reports move to the
     * UI thread to update the dialog. The call is queued and the dialog shown; the callbacks run
     * on OkHttp's worker thread.
     */
    private void downloadUpdate() {
        updateCall = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), new ProgressListener() {
                    @Override
                    public void onProgress(long completedBytes, long totalBytes, boolean isDone) {
                        ApiClient.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setIndeterminate(false);
                                // Byte counts are cast to int, so they match the real size only up
                                // to Integer.MAX_VALUE bytes.
                                progressDialog.setMax((int) totalBytes);
                                progressDialog.setProgress((int) completedBytes);
                            }
                        });
                    }
                })).build();
            }
        }).build().newCall(new Request.Builder().url(AppConfig.getDownloadUrl(activity)).build());
        updateCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posted to the UI thread because it touches the dialog. onResponse also calls it
                // when writing the file fails.
                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showShortToast(activity, "安装包下载异常");
                        AppConfig.init(activity);
                        progressDialog.dismiss();
                        UpdateActivity.this.finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's worker thread, so the blocking copy below, in chunks of 2048
                // bytes, stays off the UI thread.
                byte[] buf = new byte[2048];
                InputStream is = response.body().byteStream();

                // The "bee" folder under public Downloads is why onCreate asks for the write
                // permission.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bee");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        ToastHelper.showShortToast(activity, "安装包保存目录创建失败,请检查外部存储读写权限");
                        AppConfig.init(activity);
                        progressDialog.dismiss();
                        UpdateActivity.this.finish();
                        return;
                    }
                }

                String downloadUrl = AppConfig.getDownloadUrl(activity);
                // The file name is the last path segment of the download URL, so
                // ".../files/app-2.3.apk" gives "app-2.3.apk". FileOutputStream replaces any
                // existing file with that name.
                final File apk = new File(dir, downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));

                try {
                    FileOutputStream fos = new FileOutputStream(apk);
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    // A write error reuses the failure handler, so the user sees the same toast
                    // and the screen closes.
                    onFailure(call, e);
                    return;
                }

                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        final Intent intent = new Intent();
                        // NEW_TASK starts the installer in its own task, and
                        // GRANT_READ_URI_PERMISSION lets it read the URI built by
                        // StorageUtils.getUriForFile.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(StorageUtils.getUriForFile(activity, apk), "application/vnd.android.package-archive");
                        activity.startActivity(intent);
                        UpdateActivity.this.finish();
                    }
                });
            }
        });
        // Shown after the call is queued; the progress callbacks update it through the UI thread.
        progressDialog.show();
    }
}
