package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Music track entry; duration is a plain int whose unit is set by the server.
 */
public class Track {
    @Expose
    @SerializedName("track_id")
    public String trackId;

    @Expose
    @SerializedName("track_url")
    public String url;

    @Expose
    @SerializedName("track_title")
    public String title;

    @Expose
    @SerializedName("singer")
    public String singer;

    @Expose
    @SerializedName("duration")
    public int duration;
}
