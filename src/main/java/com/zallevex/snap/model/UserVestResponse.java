/*
 * Gson target that pairs a UserInfo with an account object read from the vest key, using
 * third_platform, third_id and similar keys. It does not extend BaseResponse, so no result string
 * is parsed.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserVestResponse {
    @Expose
    @SerializedName("data")
    public UserVestData data;

    public class UserVestData {
        @Expose
        @SerializedName("user")
        public UserInfo user;
        @Expose
        @SerializedName("vest")
        public ThirdPartyAccount vest;
    }

    public class ThirdPartyAccount {
        @Expose
        @SerializedName("third_platform")
        public String platform;
        @Expose
        @SerializedName("third_id")
        public String thirdId;
        @Expose
        @SerializedName("third_name")
        public String thirdName;
        /**
         * third_fans and third_index are held as strings, so any numeric use has to parse them
         * first.
         */
        @Expose
        @SerializedName("third_fans")
        public String fans;
        @Expose
        @SerializedName("third_index")
        public String index;
    }
}
