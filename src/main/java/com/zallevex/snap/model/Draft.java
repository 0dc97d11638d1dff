/*
 * Gson target for one draft: its draft_id plus the snap_title, snap_avatar and snap_url keys that
 * Snap also uses, and a tags key parsed into a single Tag, not a list.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Draft {
    @Expose
    @SerializedName("draft_id")
    public String draftId;

    @Expose
    @SerializedName("snap_title")
    public String title;

    @Expose
    @SerializedName("snap_avatar")
    public String avatarUrl;

    @Expose
    @SerializedName("snap_url")
    public String url;

    @Expose
    @SerializedName("tags")
    public Tag tags;
}
