/*
 * Gson target for a login reply whose data object is parsed into an AuthenticatedUser.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public AuthenticatedUser data;
}
