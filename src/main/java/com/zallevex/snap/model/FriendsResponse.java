/*
 * Gson target for a data object that carries a friends array of UserInfo. It does not extend
 * BaseResponse, so no result string is parsed.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsResponse {
    @Expose
    @SerializedName("data")
    public FriendsData data;

    public class FriendsData {
        @Expose
        @SerializedName("friends")
        public List<UserInfo> friends;
    }
}
