/*
 * Parcelable tag with a name, description, join and snap counts, and a partner URL;
 * HahaPointFragment hands one to TagDetailsActivity as the "tag" extra.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tag (challenge) that snaps can join.
 */
public class Tag implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("description")
    public String description;

    /**
     * A missing join_count or snap_count stays 0 after Gson parsing, since instances start from
     * the no-argument constructor.
     */
    @Expose
    @SerializedName("join_count")
    public int joinCount;

    @Expose
    @SerializedName("snap_count")
    public int snapCount;

    @Expose
    @SerializedName("partner_url")
    public String partnerUrl;

    public Tag() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The strings and ints must be read back in exactly this sequence; swapping two writes
        // would shift every later field.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(joinCount);
        dest.writeInt(snapCount);
        dest.writeString(partnerUrl);
    }

    protected Tag(final Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        joinCount = in.readInt();
        snapCount = in.readInt();
        partnerUrl = in.readString();
    }

    /**
     * Lets Intent extras rebuild a Tag from the Parcel.
     */
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
