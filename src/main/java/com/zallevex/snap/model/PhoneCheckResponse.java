/*
 * Gson target for a response whose data object holds phone_exists, read as an int at
 * data.phoneExists.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhoneCheckResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public PhoneCheckData data;

    public class PhoneCheckData {
        @Expose
        @SerializedName("phone_exists")
        public int phoneExists;
    }
}
