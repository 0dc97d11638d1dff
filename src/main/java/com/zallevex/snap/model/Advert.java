/*
 * Holds one advert as Gson parses it from keys such as type, cover and redirect, and carries it
 * between Android components as a Parcelable. writeToParcel and the parcel constructor move the
 * same seven fields in one shared sequence. CREATOR is what the framework calls to rebuild an
 * Advert from that parcel.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Advert implements Parcelable {
    @Expose
    @SerializedName("type")
    public int kind;

    @Expose
    @SerializedName("cover")
    public String coverUrl;

    @Expose
    @SerializedName("theme")
    public Channel theme;

    @Expose
    @SerializedName("tag")
    public Tag tag;

    @Expose
    @SerializedName("redirect")
    public String redirectUrl;

    @Expose
    @SerializedName("user")
    public UserInfo user;

    @Expose
    @SerializedName("snap")
    public Snap snap;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(kind);
        dest.writeString(coverUrl);
        // writeParcelable also records a null tag, theme, snap or user, and readParcelable then
        // returns null, so missing nested objects survive the round trip.
        dest.writeParcelable(tag, flags);
        dest.writeParcelable(theme, flags);
        dest.writeParcelable(snap, flags);
        dest.writeParcelable(user, flags);
        dest.writeString(redirectUrl);
    }

    /**
     * Reads kind, coverUrl, tag, theme, snap, user and redirectUrl in exactly the order they were
     * written; a parcel holds no field names, so one line out of place shifts every later read.
     */
    protected Advert(final Parcel in) {
        kind = in.readInt();
        coverUrl = in.readString();
        tag = in.readParcelable(Tag.class.getClassLoader());
        theme = in.readParcelable(Channel.class.getClassLoader());
        snap = in.readParcelable(Snap.class.getClassLoader());
        user = in.readParcelable(UserInfo.class.getClassLoader());
        redirectUrl = in.readString();
    }

    public static final Creator<Advert> CREATOR = new Creator<Advert>() {
        @Override
        public Advert createFromParcel(Parcel in) {
            return new Advert(in);
        }

        @Override
        public Advert[] newArray(int size) {
            return new Advert[size];
        }
    };
}
