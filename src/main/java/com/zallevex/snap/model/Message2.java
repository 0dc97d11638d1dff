/*
 * Gson model for one message entry: its type, the sending user, creation time, read flag, text,
 * reply id, an optional linked tag or snap, a flow string and an action code. The JSON key "do"
 * maps to operation because do is a Java keyword and cannot be a field name.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message2 {

    @SerializedName("type")
    @Expose
    public int type;

    @SerializedName("user")
    @Expose
    public UserInfo user;

    @SerializedName("create_time")
    @Expose
    public long createTime;

    @SerializedName("read")
    @Expose
    public int read;

    @SerializedName("content")
    @Expose
    public String content;

    @SerializedName("reply_id")
    @Expose
    public int replyId;

    @SerializedName("tag")
    @Expose
    public Tag tag;

    @SerializedName("snap")
    @Expose
    public Snap snap;

    @SerializedName("flow")
    @Expose
    public String flow;

    @SerializedName("do")
    @Expose
    public String operation;

    @SerializedName("action")
    @Expose
    public int action;

}
