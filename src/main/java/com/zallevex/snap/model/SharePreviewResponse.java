/*
 * Gson target for a response whose data object gives two strings, picture_url and wap_url, read as
 * data.pictureUrl and data.wapUrl.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SharePreviewResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public SharePreview data;

    public class SharePreview {
        @Expose
        @SerializedName("picture_url")
        public String pictureUrl;
        @Expose
        @SerializedName("wap_url")
        public String wapUrl;
    }
}
