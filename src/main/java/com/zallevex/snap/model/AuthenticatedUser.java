/*
 * Extends UserInfo with the fields read from the register, access_token, vip and state keys.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthenticatedUser extends UserInfo {
    @Expose
    @SerializedName("register")
    public boolean registered;

    @Expose
    @SerializedName("access_token")
    public String accessToken;

    @Expose
    @SerializedName("vip")
    public int vip;

    @Expose
    @SerializedName("state")
    public int state;

    public String localId;
}
