/*
 * Gson target for a search reply whose data.search_result array is parsed into InvitedUser, so
 * each hit also carries its invited value.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchInvitedResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public SearchInvitedData data;

    public class SearchInvitedData {
        @Expose
        @SerializedName("search_result")
        public List<InvitedUser> searchResult;
    }
}
