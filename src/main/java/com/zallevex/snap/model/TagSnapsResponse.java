/*
 * Gson target whose data key is an array of groups, each pairing one Tag with the snaps array
 * listed under it.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagSnapsResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public List<TagSnaps> tagSnaps;

    public class TagSnaps {
        @Expose
        @SerializedName("tag")
        public Tag tag;
        @Expose
        @SerializedName("snaps")
        public List<Snap> snaps;
    }
}
