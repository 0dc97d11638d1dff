/*
 * Gson target for a response whose data object bundles a score held as a string, a snaps array of
 * Snap, and an int amount.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScoreResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public ScoreData data;

    public class ScoreData {
        @Expose
        @SerializedName("score")
        public String score;
        @Expose
        @SerializedName("snaps")
        public List<Snap> snaps;
        @Expose
        @SerializedName("amount")
        public int amount;
    }
}
