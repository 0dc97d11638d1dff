/*
 * Gson target for a response whose data object carries a comments array, each element parsed into
 * a Comment.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public CommentListData data;

    public class CommentListData {
        @Expose
        @SerializedName("comments")
        public List<Comment> comments;
    }
}
