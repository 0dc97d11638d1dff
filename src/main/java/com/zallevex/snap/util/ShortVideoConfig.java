/*
 * Holds shared short-video constants: the allowed recording length in milliseconds and fixed file
 * paths in a ShortVideo folder on external storage.
 */
package com.zallevex.snap.util;

import android.os.Environment;

public class ShortVideoConfig {
    /**
     * These limits are not final, so other code can change them at runtime; the defaults are 3000
     * and 15000 ms.
     */
    public static long minRecordMs = 3 * 1000L;
    public static long maxRecordMs = 15 * 1000L;

    public static final String baseDir = Environment.getExternalStorageDirectory() + "/ShortVideo";
    public static final String recordPath = baseDir + "/record.mp4";
    public static final String editedPath = baseDir + "/edited.mp4";
    public static final String trimmedPath = baseDir + "/trimmed.mp4";
    public static final String transcodedPath = baseDir + "/transcoded.mp4";
    public static final String capturedFramePath = baseDir + "/captured_frame.jpg";
    public static final String screenRecordPath = baseDir + "/screen_record.mp4";
}
