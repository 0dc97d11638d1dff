/*
 * Gson target for a version check reply whose data object gives an int version_code and three
 * strings: version_name, description and download_url.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public VersionInfo data;

    public class VersionInfo {
        @Expose
        @SerializedName("version_code")
        public int versionCode;
        @Expose
        @SerializedName("version_name")
        public String versionName;
        @Expose
        @SerializedName("description")
        public String description;
        @Expose
        @SerializedName("download_url")
        public String downloadUrl;
    }
}
