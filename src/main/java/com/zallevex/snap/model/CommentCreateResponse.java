/*
 * Gson target for a response whose data object returns one comment_id string, read as
 * data.commentId.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentCreateResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public CommentIdData data;

    public class CommentIdData {
        @Expose
        @SerializedName("comment_id")
        public String commentId;
    }
}
