/*
 * Gson target for a response whose data object carries an adverts array of Advert, next to the
 * result string inherited from BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdvertListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public AdvertListData data;

    public class AdvertListData {
        @Expose
        @SerializedName("adverts")
        public List<Advert> adverts;
    }
}
