/*
 * Parcelable topic channel with an id, name, group and icon URL, filled by Gson from the server's
 * fields and passed between screens as a Parcel.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A topic channel; a channel with a null id is the local "nearby" entry.
 */
public class Channel implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("group")
    public String group;

    @Expose
    @SerializedName("icon_url")
    public String iconUrl;

    /**
     * Gson builds instances through this no-argument constructor.
     */
    public Channel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must match the read order in the Parcel constructor field by field;
        // any added field goes into both at the same position.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(group);
        dest.writeString(iconUrl);
    }

    protected Channel(final Parcel in) {
        id = in.readString();
        name = in.readString();
        group = in.readString();
        iconUrl = in.readString();
    }

    /**
     * Used by Parcel and Intent extras to rebuild channels.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
