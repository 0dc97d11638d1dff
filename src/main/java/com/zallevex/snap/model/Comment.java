/*
 * Gson target for one comment: its own id, the id of its snap, the author, the text, a create_time
 * string, and a second UserInfo read from reply_user.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Comment {
    @Expose
    @SerializedName("comment_id")
    public String commentId;

    @Expose
    @SerializedName("snap_id")
    public String snapId;

    @Expose
    @SerializedName("user")
    public UserInfo user;

    @Expose
    @SerializedName("content")
    public String content;

    @Expose
    @SerializedName("create_time")
    public String createTime;

    @Expose
    @SerializedName("reply_user")
    public UserInfo replyUser;
}
