/*
 * Gson model for video metadata. The format object holds whole-file duration, byte size and bit
 * rate, and streams lists each stream's width, height and average frame rate. avg_frame_rate is
 * kept as a String, so its text stays exactly as received and any numeric use needs parsing by the
 * caller.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoInfo {

    @SerializedName("format")
    @Expose
    public VideoFormat format;

    @SerializedName("streams")
    @Expose
    public List<VideoStream> streams;

    public class VideoFormat {
        @SerializedName("duration")
        @Expose
        public double duration;
        @SerializedName("size")
        @Expose
        public long size;
        @SerializedName("bit_rate")
        @Expose
        public long bitRate;
    }

    public class VideoStream {
        @SerializedName("width")
        @Expose
        public int width;
        @SerializedName("height")
        @Expose
        public int height;
        @SerializedName("avg_frame_rate")
        @Expose
        public String avgFrameRate;
    }
}
