/*
 * Gson target for a response whose data object carries a drafts array, each element parsed into a
 * Draft.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DraftListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public DraftListData data;

    public class DraftListData {
        @Expose
        @SerializedName("drafts")
        public List<Draft> drafts;
    }
}
