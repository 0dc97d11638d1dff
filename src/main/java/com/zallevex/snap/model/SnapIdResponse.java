/*
 * Gson model for a reply whose data object carries only the snap_id string, plus the fields
 * inherited from BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnapIdResponse extends BaseResponse {

    @SerializedName("data")
    @Expose
    public SnapIdData data;

    public class SnapIdData {
        @SerializedName("snap_id")
        @Expose
        public String snapId;
    }

}
