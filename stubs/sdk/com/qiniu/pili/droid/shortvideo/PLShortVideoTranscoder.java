// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder):
// not the real SDK. The stand-in codec cannot re-encode, so transcode() writes the destination
// file as a copy of the source; the source's facts come from PLMediaFile.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.util.Collections;

public class PLShortVideoTranscoder {
    private final String srcPath;
    private final String dstPath;
    private final PLMediaFile mediaFile;
    private SaveJob transcodeJob;

    public PLShortVideoTranscoder(Context context, String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        mediaFile = new PLMediaFile(srcPath);
    }

    public int getSrcBitrate() {
        return mediaFile.getVideoBitrate();
    }

    public int getSrcWidth() {
        return mediaFile.getVideoWidth();
    }

    public int getSrcHeight() {
        return mediaFile.getVideoHeight();
    }

    /**
     * Width, height and bitrate are ignored here; the real transcoder encodes to them.
     */
    public void transcode(int width, int height, int bitrate, PLVideoSaveListener listener) {
        transcodeJob = new SaveJob(Collections.singletonList(new File(srcPath)), dstPath, listener);
        transcodeJob.start();
    }

    public void cancelTranscode() {
        if (transcodeJob != null) {
            transcodeJob.cancel();
        }
    }
}
