// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting):
// not the real SDK.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

/**
 * Only stores the settings; unlike the SDK's encoder, nothing in this stub reads them.
 */
public class PLVideoEncodeSetting {
    public enum BitrateMode {
        QUALITY_PRIORITY
    }

    private int width;
    private int height;
    private int bitrate;
    private BitrateMode bitrateMode;
    private int fps;

    public PLVideoEncodeSetting(Context context) {
    }

    public void setPreferredEncodingSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setEncodingBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setEncodingBitrateMode(BitrateMode mode) {
        bitrateMode = mode;
    }

    public void setEncodingFps(int fps) {
        this.fps = fps;
    }
}
