/*
 * Gson model whose data key directly holds a UserInfo, extending BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserResponse extends BaseResponse {
    @SerializedName("data")
    @Expose
    public UserInfo data;
}
