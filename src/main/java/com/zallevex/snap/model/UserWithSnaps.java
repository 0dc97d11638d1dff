/*
 * Extends UserInfo with a snaps list and extends its parcelling: the superclass writes and reads
 * its own fields first, and the list follows.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserWithSnaps extends UserInfo {
    @Expose
    @SerializedName("snaps")
    public ArrayList<Snap> snaps;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList stores the item count before the items and writes -1 for a null list;
        // createTypedArrayList reads that back as null.
        dest.writeTypedList(snaps);
    }

    protected UserWithSnaps(final Parcel in) {
        // super(in) has to run first so the read position is already past UserInfo's fields when
        // the list is read.
        super(in);
        snaps = in.createTypedArrayList(Snap.CREATOR);
    }

    public static final Parcelable.Creator<UserWithSnaps> CREATOR = new Parcelable.Creator<UserWithSnaps>() {
        @Override
        public UserWithSnaps createFromParcel(Parcel in) {
            return new UserWithSnaps(in);
        }

        @Override
        public UserWithSnaps[] newArray(int size) {
            return new UserWithSnaps[size];
        }
    };
}
