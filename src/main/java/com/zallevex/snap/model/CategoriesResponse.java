/*
 * Gson shape of an answer whose data object carries the track category list; ApiClient's Gson
 * reads only the fields marked @Expose.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public CategoriesData data;

    /**
     * Holds the track category list found under data.categories.
     */
    public class CategoriesData {
        @Expose
        @SerializedName("categories")
        public List<TrackCategory> categories;
    }
}
