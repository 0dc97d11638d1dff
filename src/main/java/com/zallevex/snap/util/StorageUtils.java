/*
 * Resolves and creates the app's media directories and files on external storage, and turns files
 * into shareable Uris. Each directory getter returns null when external storage is not mounted;
 * otherwise it creates the folder on demand through ensureDir. Most folders sit under a
 * package-named tree at the storage root, the cache folder sits in the app's external cache dir,
 * and new images go to a public Pictures subfolder.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageUtils {

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unmounted.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Root of the record, record_kp and bgm folders below. CacheUtils sizes and deletes this whole
     * tree, and these getters recreate folders on their next call.
     */
    public static File getShortVideoDir(Context context) {
        if (isSdCardMounted()) {
            return ensureDir(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/short_video");
        } else {
            return null;
        }
    }

    public static File getRecordDir(Context context) {
        if (isSdCardMounted()) {
            return ensureDir(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/short_video/record");
        } else {
            return null;
        }
    }

    public static File getRecordKpDir(Context context) {
        if (isSdCardMounted()) {
            return ensureDir(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/short_video/record_kp");
        } else {
            return null;
        }
    }

    /**
     * Returns null in two cases: storage unmounted, or getExternalCacheDir itself returning null.
     * This folder lives inside the app's external cache dir, so CacheUtils clearing the external
     * cache also removes it.
     */
    public static File getCacheDir(Context context) {
        if (isSdCardMounted()) {
            File cache = context.getExternalCacheDir();
            if (cache == null) {
                return null;
            }
            return ensureDir(cache.getAbsolutePath() + "/short_video/cache");
        } else {
            return null;
        }
    }

    public static File getBgmDir(Context context) {
        if (isSdCardMounted()) {
            return ensureDir(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/short_video/bgm");
        } else {
            return null;
        }
    }

    /**
     * Music, audio and audio-cache all resolve to the bgm folder, so those files share one
     * directory.
     */
    public static File getMusicDir(Context context) {
        return getBgmDir(context);
    }

    public static File getAudioDir(Context context) {
        return getBgmDir(context);
    }

    public static File getAudioCacheDir(Context context) {
        return getBgmDir(context);
    }

    /**
     * Existing folders are left alone. The File is returned whether or not mkdirs succeeds, so
     * callers that need the folder must check exists themselves.
     */
    public static File ensureDir(String dir) {
        File destDir = new File(dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return destDir;
    }

    /**
     * Returns null if the Pictures subfolder cannot be created. Only a path is built here; the
     * file itself is not created.
     */
    public static File getNewImageFile() {
        return createMediaFile(MEDIA_TYPE_IMAGE);
    }

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Type codes accepted by createMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Create a File for saving an image or video
     */
    private static File createMediaFile(int type) {
        File mediaFile = null;

        // Files go to a bee folder in the shared Pictures directory, outside the package-named
        // tree, so CacheUtils never sizes or clears them.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "bee");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("FileUtils", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Copies the whole source through a channel transfer, creating or truncating fileDst.
     * IOExceptions are printed and swallowed, so the caller cannot tell whether the copy
     * succeeded.
     */
    public static void copyFile(File fileSrc, File fileDst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel source = null;
        FileChannel destination = null;

        try {
            in = new FileInputStream(fileSrc);
            out = new FileOutputStream(fileDst);
            source = in.getChannel();
            destination = out.getChannel();
            source.transferTo(0, source.size(), destination);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a stream also closes the channel taken from it, so the later channel closes
            // have nothing left to do.
            try {
                if (in != null) {
                    in.close();
                }
                if (source != null) {
                    source.close();
                }
                if (out != null) {
                    out.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
