/*
 * Gson target for a response whose data object returns one draft_id string, read as data.draftId.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DraftIdResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public DraftIdData data;

    public class DraftIdData {
        @Expose
        @SerializedName("draft_id")
        public String draftId;
    }
}
