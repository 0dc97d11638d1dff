/*
 * Gson target for a response whose data object carries a tags array, each element parsed into a
 * Tag.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public TagListData data;
    public class TagListData {
        @Expose
        @SerializedName("tags")
        public List<Tag> tags;
    }
}
