/*
 * Holds an image's byte size and pixel width and height, which Gson fills from the JSON keys named
 * in each annotation.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageInfo {

    @SerializedName("size")
    @Expose
    public long size;

    @SerializedName("width")
    @Expose
    public int width;

    @SerializedName("height")
    @Expose
    public int height;
}
