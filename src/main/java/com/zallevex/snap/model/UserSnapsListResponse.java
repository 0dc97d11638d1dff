/*
 * Gson target whose data key is an array of users, each parsed into a UserWithSnaps that also
 * carries that user's snaps.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserSnapsListResponse extends BaseResponse {
    // data: [ { user } ]
    @Expose
    @SerializedName("data")
    public ArrayList<UserWithSnaps> data;
}
