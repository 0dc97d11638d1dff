/*
 * Shares a link to QQ with a title and summary, adding the app name and QQ app id from
 * configuration. When external storage is mounted it first copies the bundled launcher icon into
 * the external cache directory and passes that file's path as the share image. The bundle then
 * goes to the Tencent SDK with the caller's listener, with or without an image.
 */
package com.zallevex.snap.util;

import android.app.Activity;
import android.os.Bundle;

import com.zallevex.snap.App;
import com.zallevex.snap.prefs.AppConfig;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class QqShareHelper {
    public static final void shareToQq(Activity activity, Tencent tencent, String url, String title, String summary, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("appName", ((App) activity.getApplication()).getAppName());
        params.putString("appid", AppConfig.getQqAppid(activity));

        if (StorageUtils.isSdCardMounted()) {
            // copy the launcher icon from assets to a local file so it can be shared as the image
            try {
                File cacheDir = activity.getExternalCacheDir();
                File imageLocalFile = new File(cacheDir, "launch_icon_for_qq_share");
                InputStream in = activity.getResources().getAssets().open("ic_launcher.png");
                FileOutputStream fos = new FileOutputStream(imageLocalFile);
                byte[] buffer = new byte[10];
                int count = 0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The whole asset is gathered in memory first and then written to the cache file
                // in a single call.
                while ((count = in.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                fos.write(os.toByteArray());
                os.close();
                in.close();
                fos.flush();
                fos.close();

                // Reached only if every read and write above succeeded; an exception skips this
                // line, so the share still goes out but without an image.
                params.putString("imageLocalUrl", imageLocalFile.getPath());
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        tencent.shareToQQ(activity, params, listener);
    }
}
