/*
 * Gson target for a response whose data object is a single Advert.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdvertResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public Advert data;
}
