/*
 * Gson target for a response whose data object holds one auth string, read as data.auth next to
 * the inherited result.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public AuthData data;

    public class AuthData {
        @Expose
        @SerializedName("auth")
        public String auth;
    }
}
