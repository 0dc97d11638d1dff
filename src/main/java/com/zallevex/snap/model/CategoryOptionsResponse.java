/*
 * Gson target whose data key is itself the array of items, read from id and cateName rather than
 * the cate_id and cate_name keys that Category uses.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryOptionsResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public List<CategoryItem> categories;

    public class CategoryItem {
        @Expose
        @SerializedName("id")
        public String categoryId;

        @Expose
        @SerializedName("cateName")
        public String categoryName;

        /**
         * No annotation maps this to a JSON key, so it stays false unless code sets it.
         */
        public boolean selected;
    }
}
