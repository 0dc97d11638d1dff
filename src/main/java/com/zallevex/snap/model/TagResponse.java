/*
 * Gson target for a response whose data object is a single Tag.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TagResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public Tag data;
}
