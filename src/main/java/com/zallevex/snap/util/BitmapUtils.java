/*
 * Resizes bitmaps and writes them to disk as JPEG. scaleBitmap applies one uniform factor so the
 * result covers both target bounds, and saveAsJpeg encodes at full quality. Exceptions from
 * creating, opening or writing the file are printed and swallowed, so callers get no failure
 * signal.
 */
package com.zallevex.snap.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        int srcImageWidth = src.getWidth();
        int srcImageHeight = src.getHeight();

        Matrix matrix = new Matrix();
        float scaleX = maxWidth / (float) srcImageWidth;
        float scaleY = maxHeight / (float) srcImageHeight;
        // The larger factor wins, so the output is at least maxWidth by maxHeight and keeps its
        // aspect ratio. Example: a 1000x500 source with 200x200 limits gives factors 0.2 and 0.4,
        // so it scales by 0.4 to 400x200.
        float scaleRatio = Math.max(scaleX, scaleY);
        matrix.postScale(scaleRatio, scaleRatio);

        Bitmap dst = Bitmap.createBitmap(src, 0, 0, srcImageWidth, srcImageHeight, matrix, true);

        // The source is recycled here unless it is returned as is; callers must not use src after this call.
        if (dst != src) {
            src.recycle();
        }
        return dst;
    }

    public static void saveAsJpeg(Bitmap bitmap, String path) {
        File dest = new File(path);
        FileOutputStream out = null;
        try {
            // createNewFile just returns false when the file already exists; the FileOutputStream
            // below then truncates it, so an existing file is overwritten.
            dest.createNewFile();
            out = new FileOutputStream(dest);
            // Quality 100 is the top of the 0 to 100 range.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
