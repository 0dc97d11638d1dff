/*
 * Measures and clears the app's cache storage in three locations: the internal cache dir, the
 * external cache dir when storage is mounted, and the short-video dir from StorageUtils.
 * getCacheSize sums the recursive folder sizes and formats them as a readable string. clearCache
 * deletes those same locations.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {

    /**
     * 获取cache文件夹大小
     */
    public static String getCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        // external cache
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        // getShortVideoDir returns null when storage is unmounted. getFolderSize then fails inside
        // its try block and adds 0; a null external cache dir is handled the same way.
        size += getFolderSize(StorageUtils.getShortVideoDir(context));
        return formatSize(size);
    }

    /**
     * 清除缓存，包括内部和外部缓存
     */
    public static void clearCache(Context context) {
        // internal cache
        deleteRecursive(context.getCacheDir());
        // external cache
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteRecursive(context.getExternalCacheDir());
        }
        // deleteRecursive accepts null and removes the directory itself, not just its contents.
        // The StorageUtils getters recreate the folder through ensureDir on their next call.
        deleteRecursive(StorageUtils.getShortVideoDir(context));
    }

    /**
     * Deletes depth first, children before their parent, because File.delete only removes empty
     * directories. It stops at the first child that fails and returns false, leaving the rest in
     * place. A null argument returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
                    return false;
                }
            }
        }
        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Sums file lengths recursively. For a null file, a plain file (where listFiles gives null) or
     * any other error, the exception is caught and the size counted so far is returned, so passing
     * a plain file yields 0.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化单位
     */
    public static String formatSize(double size) {
        // Each tier divides by 1024 and is used only when the next tier would fall below 1;
        // anything under 1 KB prints as 0K. Example: 1,572,864 bytes gives kb 1536, then mb 1.5,
        // and gb is below 1, so the result is 1.50MB.
        double kb = size / 1024;
        String formatted = "";
        if (kb < 1) {
            formatted = "0K";
        } else {
            double mb = kb / 1024;
            if (mb < 1) {
                // setScale(2, 4) keeps two decimals with rounding mode 4, ROUND_HALF_UP. Going
                // through Double.toString first makes the BigDecimal hold the double's short
                // decimal text rather than its exact binary value.
                formatted = new BigDecimal(Double.toString(kb))
                        .setScale(2, 4).toPlainString()
                        + "KB";
            } else {
                double gb = mb / 1024;
                if (gb < 1) {
                    formatted = new BigDecimal(Double.toString(mb))
                            .setScale(2, 4).toPlainString()
                            + "MB";
                } else {
                    double tb = gb / 1024;
                    if (tb < 1) {
                        formatted = new BigDecimal(Double.toString(gb))
                                .setScale(2, 4).toPlainString()
                                + "GB";
                    } else {
                        // This tier builds the BigDecimal from the double itself instead of from
                        // its decimal string.
                        formatted = new BigDecimal(tb).setScale(2, 4)
                                .toPlainString() + "TB";
                    }
                }
            }
        }
        return formatted;
    }
}
