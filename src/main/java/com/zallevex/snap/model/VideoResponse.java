/*
 * Gson target whose data object is a whole VideoParseResponse, so retCode, retDesc and video sit
 * one level down from result.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public VideoParseResponse data;
}
