package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Here data is a bare list of highlights.
 */
public class HighlightListResponse extends BaseResponse {
    /**
     * Stays null when the answer carries no data field.
     */
    @Expose
    @SerializedName("data")
    public List<Highlight> list;
}
