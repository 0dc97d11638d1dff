/*
 * Gson target for a search reply whose data.search_result array is parsed into plain UserInfo
 * objects.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchUserResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public SearchUserData data;

    public class SearchUserData {
        @Expose
        @SerializedName("search_result")
        public List<UserInfo> searchResult;
    }
}
