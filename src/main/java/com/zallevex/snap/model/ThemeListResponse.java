/*
 * Gson target whose data key is directly an array, parsed into Channel objects.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public List<Channel> themes;
}
