/*
 * Gson target for a search reply whose data.search_result array is parsed into Tag objects.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchTagResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public SearchTagData data;

    public class SearchTagData {
        @Expose
        @SerializedName("search_result")
        public List<Tag> searchResult;
    }
}
