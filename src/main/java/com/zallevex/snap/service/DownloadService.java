/*
 * Queues file downloads on a background worker and records their progress, in percent, in one
 * static map keyed by URL. The static entry points set a URL to 0 and start the service only when
 * that URL is absent from the map or already at 100, so a repeat request for a download still in
 * flight is dropped. The worker writes to the target path with ".tmp" appended and updates the map
 * from the progress callbacks. It then renames the finished file to the target path and, if asked,
 * has the media scanner index it. Bound clients read the same map through the binder.
 */
package com.zallevex.snap.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.IBinder;

import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadService extends IntentService {
    // Download progress in percent, keyed by URL.
    private static Map<String, Integer> downloadProgress;

    static {
        downloadProgress = new HashMap<>();
    }

    public static void download(Context context, String url, String localPath) {
        downloadWithMediaScan(context, url, localPath, false);
    }

    public static void startDownload(Context context, String url, String localPath) {
        download(context, url, localPath);
    }

    public static void downloadWithMediaScan(Context context, String url, String localPath, boolean scanMedia) {
        // Example: an entry of 40 means the download is running, so nothing happens; an entry of
        // 100 means it is finished, so it is started again from 0. An entry removed by onError
        // also lets it start again.
        if (!downloadProgress.containsKey(url) || downloadProgress.get(url) == 100) {
            // The entry is written before the service starts so that a second call arriving before
            // the worker runs already sees it in flight.
            downloadProgress.put(url, 0);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("com.zallevex.snap.service.extra.DOWNLOAD_URL", url);
            intent.putExtra("com.zallevex.snap.service.extra.SAVE_PATH", localPath);
            intent.putExtra("com.zallevex.snap.service.extra.MEDIA_SCAN", scanMedia);
            context.startService(intent);
        }
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("com.zallevex.snap.service.extra.DOWNLOAD_URL");
            String savePath = intent.getStringExtra("com.zallevex.snap.service.extra.SAVE_PATH");
            boolean scanMedia = intent.getBooleanExtra("com.zallevex.snap.service.extra.MEDIA_SCAN", false);
            downloadFile(url, savePath, scanMedia);
        }
    }

    private void downloadFile(final String url, String savePath, final boolean scanMedia) {
        ApiClient.download(this, url, savePath + ".tmp", new ApiClient.DownloadCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long downloaded, long total, boolean isDone) {
                if (isDone) {
                    downloadProgress.put(url, 100);
                } else {
                    // The multiplication comes first and is done in long arithmetic, so small
                    // ratios are not truncated to zero: 512 of 2048 bytes gives 100*512/2048 = 25.
                    downloadProgress.put(url, (int) (100 * downloaded / total));
                }
            }

            @Override
            public void onComplete(String url, File file) {
                // Recovers the requested path by deleting ".tmp" from the path of the temporary
                // file.
                File desFile = new File(file.getPath().replace(".tmp", ""));
                boolean result = file.renameTo(desFile);
                // The scan and the "saved to album" toast happen only when the rename worked and
                // the caller asked for a media scan.
                if (result && scanMedia) {
                    MediaScannerConnection.scanFile(DownloadService.this, new String[] { desFile.getAbsolutePath() }, null, null);
                    ToastHelper.showLongToast(DownloadService.this, "已保存到相册");
                }
            }

            @Override
            public void onError(String targetURL) {
                // Dropping the entry, rather than leaving the last percentage, lets a later
                // request for this URL start a new download.
                downloadProgress.remove(url);
            }
        });
    }

    /**
     * Returns the shared static map itself, so callers see live updates from the worker.
     */
    public Map<String, Integer> getDownloadProgress() {
        return downloadProgress;
    }

    public Map<String, Integer> getProgressMap() {
        return downloadProgress;
    }

    /**
     * Hands in-process clients the running service instance, from which they read the progress
     * map.
     */
    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }
}
