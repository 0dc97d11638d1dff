package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Here data is an object holding tracks and a count, not a bare list.
 */
public class TrackPageResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public TrackPageData data;

    /**
     * One page of tracks under data.tracks; count is the number of tracks on this page.
     */
    public class TrackPageData {
        @Expose
        @SerializedName("tracks")
        public List<Track> tracks;

        @Expose
        @SerializedName("count")
        public int count;
    }
}
