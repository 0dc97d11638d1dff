package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The data field is a single Track.
 */
public class TrackResponse extends BaseResponse {
    /**
     * Null when the answer's data is missing or JSON null.
     */
    @Expose
    @SerializedName("data")
    public Track track;
}
