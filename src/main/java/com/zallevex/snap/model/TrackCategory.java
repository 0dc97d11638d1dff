/*
 * Parcelable track category, an id and a name, that Gson reads from category lists and screens
 * pass in Parcels.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A music track category.
 */
public class TrackCategory implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    /**
     * Lets code build a category directly; Gson does not call constructors that take arguments.
     */
    public TrackCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes in the order the Parcel constructor reads them: id, then name.
        dest.writeString(id);
        dest.writeString(name);
    }

    protected TrackCategory(final Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    /**
     * Rebuilds categories from Parcels and Intent extras.
     */
    public static final Creator<TrackCategory> CREATOR = new Creator<TrackCategory>() {
        @Override
        public TrackCategory createFromParcel(Parcel in) {
            return new TrackCategory(in);
        }

        @Override
        public TrackCategory[] newArray(int size) {
            return new TrackCategory[size];
        }
    };
}
