/*
 * Gson target for a reply whose single Snap sits one level below data, inside a SnapWrapper.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnapResponse extends BaseResponse {
    // data: { "snap": {} }
    @Expose
    @SerializedName("data")
    public SnapWrapper data;

    public class SnapWrapper {
        @Expose
        @SerializedName("snap")
        public Snap snap;
    }
}
