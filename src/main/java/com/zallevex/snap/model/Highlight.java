package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A highlight label that can be set on a snap; Serializable so a picked list fits in an Intent.
 */
public class Highlight implements Serializable {
    /**
     * Java serialization carries both fields; the Expose marks matter only to Gson.
     */
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;
}
