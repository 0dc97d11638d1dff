/*
 * Extends UserInfo with an int read from the invited key.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvitedUser extends UserInfo {
    @Expose
    @SerializedName("invited")
    public int invited;
}
