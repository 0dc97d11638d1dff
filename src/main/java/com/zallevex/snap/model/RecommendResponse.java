package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Here data is a bare list of recommended users.
 */
public class RecommendResponse extends BaseResponse {
    /**
     * Items are read as UserInfo2, which adds the recommendation tag fields.
     */
    @Expose
    @SerializedName("data")
    public List<UserInfo2> users;
}
