/*
 * Gson target that carries its own retCode and retDesc status fields plus data.video as a string.
 * It does not extend BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoParseResponse {
    @Expose
    @SerializedName("retCode")
    public int retCode;

    @Expose
    @SerializedName("retDesc")
    public String retDesc;

    @Expose
    @SerializedName("data")
    public VideoData data;

    public class VideoData {
        @Expose
        @SerializedName("video")
        public String video;
    }
}
