/*
 * Gson target for a response whose data object carries a cates array, each element parsed into a
 * Category.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public CategoryData data;

    public class CategoryData {
        @Expose
        @SerializedName("cates")
        public List<Category> cates;
    }
}
