/*
 * Gson model wrapping a single string read from the name key.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NameData {
    @SerializedName("name")
    @Expose
    public String name;
}
