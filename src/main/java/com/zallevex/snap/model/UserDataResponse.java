/*
 * Gson model for a reply nested as data.user that unwraps to a UserInfo. Unlike UserResponse, it
 * does not extend BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserDataResponse {
    @SerializedName("data")
    @Expose
    public UserData data;

    public class UserData {
        @SerializedName("user")
        @Expose
        public UserInfo user;
    }
}
