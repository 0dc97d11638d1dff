/*
 * Gson target for a user profile nested under data, mapping keys such as openid, unionid and
 * headimgurl onto camel-case fields. Every mapped value is held as a string, including sex and
 * privilege.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WechatUserResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public WechatUserInfo data;

    public class WechatUserInfo {
        @Expose
        @SerializedName("nickname")
        public String nickname;
        @Expose
        @SerializedName("openid")
        public String openId;
        @Expose
        @SerializedName("country")
        public String country;
        @Expose
        @SerializedName("province")
        public String province;
        @Expose
        @SerializedName("city")
        public String city;
        @Expose
        @SerializedName("language")
        public String language;
        @Expose
        @SerializedName("headimgurl")
        public String avatarUrl;
        @Expose
        @SerializedName("sex")
        public String sex;
        @Expose
        @SerializedName("unionid")
        public String unionId;
        @Expose
        @SerializedName("privilege")
        public String privilege;

        @Expose
        public String extraId;
    }
}
