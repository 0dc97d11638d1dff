/*
 * Gson target whose data.snap is an ExtendedSnap, which is a Snap plus one string read from the
 * extends key. It does not extend BaseResponse.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnapDetailResponse {
    @Expose
    @SerializedName("data")
    public SnapData data;

    public class SnapData {
        @Expose
        @SerializedName("snap")
        public ExtendedSnap snap;
    }

    public class ExtendedSnap extends Snap {
        @Expose
        @SerializedName("extends")
        public String extra;

        // Snap only offers the parcel constructor
        protected ExtendedSnap() {
            super(null);
        }
    }
}
