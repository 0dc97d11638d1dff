/*
 * Maps a JSON reply shaped like data.items into a list of Snap objects through Gson field
 * annotations.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemListResponse {

    @SerializedName("data")
    @Expose
    public ItemListData data;

    public class ItemListData {
        @SerializedName("items")
        @Expose
        public List<Snap> items;
    }
}
