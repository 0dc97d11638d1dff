/*
 * Base type for server responses, holding the top-level result string that the subclasses share.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @Expose
    @SerializedName("result")
    public String result;
}
