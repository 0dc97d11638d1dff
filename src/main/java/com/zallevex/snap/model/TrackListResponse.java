/*
 * Gson target for a response whose data object carries a tracks array, each element parsed into a
 * Track.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackListResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public TrackData data;

    public class TrackData {
        @Expose
        @SerializedName("tracks")
        public List<Track> tracks;
    }
}
