/*
 * Extends UserWithSnaps with the tag name and tag id a user was recommended under, as sent in
 * recommendation lists.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A recommended user with snaps, plus the category (tag) it was recommended for.
 */
public class UserInfo2 extends UserWithSnaps {
    @Expose
    @SerializedName("tag")
    public String tag;

    @Expose
    @SerializedName("tag_id")
    public String tagId;

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Parent fields go first, so the Parcel constructor can read them through super(in) before
        // reading tag and tagId.
        super.writeToParcel(dest, flags);
        dest.writeString(tag);
        dest.writeString(tagId);
    }

    protected UserInfo2(final Parcel in) {
        super(in);
        tag = in.readString();
        tagId = in.readString();
    }

    /**
     * Has its own CREATOR so that Parcels rebuild a UserInfo2 with its tag fields rather than a
     * parent type.
     */
    public static final Parcelable.Creator<UserInfo2> CREATOR = new Parcelable.Creator<UserInfo2>() {
        @Override
        public UserInfo2 createFromParcel(Parcel in) {
            return new UserInfo2(in);
        }

        @Override
        public UserInfo2[] newArray(int size) {
            return new UserInfo2[size];
        }
    };
}
