/*
 * Gson model whose data key holds one Snap, extending BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnapResponse2 extends BaseResponse {
    @SerializedName("data")
    @Expose
    public Snap data;
}
