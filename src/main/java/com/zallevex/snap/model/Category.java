/*
 * Gson target for one category entry: cate_id and cate_name strings plus an int read from
 * selected.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {
    @Expose
    @SerializedName("cate_id")
    public String cateId;

    @Expose
    @SerializedName("cate_name")
    public String cateName;

    @Expose
    @SerializedName("selected")
    public int selected;
}
