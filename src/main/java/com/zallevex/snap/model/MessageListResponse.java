/*
 * Gson model for a message reply whose data object holds an amount value and the list read from
 * the msg key, plus the fields inherited from BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageListResponse extends BaseResponse {

    @SerializedName("data")
    @Expose
    public MessageListData data;

    public class MessageListData {
        @SerializedName("amount")
        @Expose
        public int amount;
        @SerializedName("msg")
        @Expose
        public List<Message2> messages;
    }

}
