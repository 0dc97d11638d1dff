// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer):
// not the real SDK. The stand-in codec cannot cut media, so trim() writes the destination file as
// a copy of the source; facts and frames come from PLMediaFile.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.util.Collections;

public class PLShortVideoTrimmer {
    private final String srcPath;
    private final String dstPath;
    private final PLMediaFile mediaFile;
    private SaveJob trimJob;

    public PLShortVideoTrimmer(Context context, String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        mediaFile = new PLMediaFile(srcPath);
    }

    public long getSrcDurationMs() {
        return mediaFile.getDurationMs();
    }

    public int getVideoFrameCount(boolean keyFrame) {
        return mediaFile.getVideoFrameCount(keyFrame);
    }

    public PLVideoFrame getVideoFrameByTime(long timeMs, boolean keyFrame) {
        return mediaFile.getVideoFrameByTime(timeMs, keyFrame);
    }

    /**
     * beginMs and endMs are ignored here, so the whole source is kept; the real trimmer keeps only
     * that span.
     */
    public void trim(long beginMs, long endMs, PLVideoSaveListener listener) {
        trimJob = new SaveJob(Collections.singletonList(new File(srcPath)), dstPath, listener);
        trimJob.start();
    }

    public void cancelTrim() {
        if (trimJob != null) {
            trimJob.cancel();
        }
    }

    public void destroy() {
        mediaFile.release();
    }
}
