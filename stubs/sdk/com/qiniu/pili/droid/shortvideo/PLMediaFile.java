// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLMediaFile):
// not the real SDK. Facts about a media file are read where Android can (MediaMetadataRetriever);
// for a file Android cannot read, the stand-in values below are given, named as such. A missing
// file has no duration and no frames.
package com.qiniu.pili.droid.shortvideo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class PLMediaFile {
    /** Length of a file Android cannot read: a stand-in value, not the media's. */
    public static final long STAND_IN_CLIP_LENGTH_MS = 15000L;
    /** Frame size of a file Android cannot read: the size the app records at; a stand-in value. */
    public static final int STAND_IN_FRAME_WIDTH = 544;
    public static final int STAND_IN_FRAME_HEIGHT = 960;
    /** Frame rate of a file Android cannot read: the rate the app records at; a stand-in value. */
    public static final int STAND_IN_FRAME_RATE = 25;

    private final File file;
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private boolean readable;

    public PLMediaFile(String path) {
        file = new File(path);
        if (file.isFile()) {
            try {
                retriever.setDataSource(path);
                readable = true;
            } catch (RuntimeException e) {
                // Not a media file Android can read: the stand-in values are given.
            }
        }
    }

    private synchronized String metadata(int key) {
        return readable ? retriever.extractMetadata(key) : null;
    }

    public long getDurationMs() {
        if (!file.isFile()) {
            return 0;
        }
        String duration = metadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return duration != null ? Long.parseLong(duration) : STAND_IN_CLIP_LENGTH_MS;
    }

    public int getVideoWidth() {
        String width = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        return width != null ? Integer.parseInt(width) : STAND_IN_FRAME_WIDTH;
    }

    public int getVideoHeight() {
        String height = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return height != null ? Integer.parseInt(height) : STAND_IN_FRAME_HEIGHT;
    }

    /** Bits per second; when Android cannot tell, the file's size over its length. */
    public int getVideoBitrate() {
        String bitrate = metadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            return Integer.parseInt(bitrate);
        }
        long durationMs = getDurationMs();
        return durationMs > 0 ? (int) (file.length() * 8 * 1000 / durationMs) : 0;
    }

    /** Every frame counts, whether keyFrame asks for key frames only or not. */
    public int getVideoFrameCount(boolean keyFrame) {
        String frameCount = metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        if (frameCount != null) {
            return Integer.parseInt(frameCount);
        }
        return (int) (getDurationMs() * STAND_IN_FRAME_RATE / 1000);
    }

    /** The frame Android decodes at timeMs; when it cannot, a plain black frame of the video size. */
    public synchronized PLVideoFrame getVideoFrameByTime(long timeMs, boolean keyFrame) {
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = null;
        if (readable) {
            bitmap = retriever.getFrameAtTime(timeMs * 1000,
                    keyFrame ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST);
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
        }
        return new PLVideoFrame(bitmap);
    }

    public synchronized void release() {
        readable = false;
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
