/*
 * Gson target for a response whose data object carries a snaps array and, under the draft key, one
 * more Snap kept apart from that list.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SnapListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public SnapListData data;

    public class SnapListData {
        @Expose
        @SerializedName("snaps")
        public List<Snap> snaps;

        @Expose
        @SerializedName("draft")
        public Snap draft;
    }
}
