/*
 * Holds one snap as Gson parses it from keys such as snap_id, snap_url, view_number and theme, and
 * carries it between Android components as a Parcelable. writeToParcel flattens all twenty-one
 * fields, and the protected parcel constructor reads them back in the same sequence. CREATOR calls
 * that constructor when the framework rebuilds a Snap or allocates an array of them. The nested
 * user, tag, theme and judge objects go through their own Parcelable implementations.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Snap implements Parcelable {
    @Expose
    @SerializedName("snap_id")
    public String snapId;

    @Expose
    @SerializedName("member_id")
    public String memberId;

    @Expose
    @SerializedName("user")
    public UserInfo user;

    @Expose
    @SerializedName("snap_title")
    public String title;

    @Expose
    @SerializedName("snap_url")
    public String url;

    @Expose
    @SerializedName("snap_avatar")
    public String avatarUrl;

    @Expose
    @SerializedName("download_url")
    public String downloadUrl;

    @Expose
    @SerializedName("create_time")
    public String createTime;

    @Expose
    @SerializedName("view_number")
    public int viewCount;

    @Expose
    @SerializedName("like_number")
    public int likeCount;

    @Expose
    @SerializedName("comment_number")
    public int commentCount;

    @Expose
    @SerializedName("liked")
    public int liked;

    @Expose
    @SerializedName("rated")
    public int rated;

    @Expose
    @SerializedName("tag")
    public Tag tag;

    @Expose
    @SerializedName("theme")
    public Channel theme;

    @Expose
    @SerializedName("judge")
    public Judge judge;

    /**
     * The value is kept as a string here, while Advert reads its own type key into an int.
     */
    @Expose
    @SerializedName("type")
    public String type;

    /**
     * This is the only double field, so it must be written with writeDouble and read with
     * readDouble; a different width would throw off every later read.
     */
    @Expose
    @SerializedName("distance")
    public double distance;

    @Expose
    @SerializedName("sample")
    public int sample;

    @Expose
    @SerializedName("stream")
    public int stream;

    @Expose
    @SerializedName("readed")
    public String readed;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Order must mirror the parcel constructor.
        dest.writeString(snapId);
        dest.writeString(memberId);
        // writeParcelable also records a null user, and readParcelable then returns null, so an
        // absent nested object survives the round trip.
        dest.writeParcelable(user, flags);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(avatarUrl);
        // This sequence departs from declaration order: downloadUrl and type are deferred to near
        // the end. When adding a field, follow this method and the constructor, not the field
        // list.
        dest.writeString(createTime);
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
        dest.writeInt(liked);
        dest.writeInt(rated);
        dest.writeParcelable(tag, flags);
        dest.writeParcelable(theme, flags);
        dest.writeParcelable(judge, flags);
        dest.writeDouble(distance);
        dest.writeInt(sample);
        dest.writeString(readed);
        dest.writeString(downloadUrl);
        dest.writeString(type);
        dest.writeInt(stream);
    }

    /**
     * Reads each value in the sequence writeToParcel wrote it; a parcel holds no field names, so a
     * line out of place shifts every later field onto the wrong bytes.
     */
    protected Snap(final Parcel in) {
        snapId = in.readString();
        memberId = in.readString();
        user = in.readParcelable(UserInfo.class.getClassLoader());
        title = in.readString();
        url = in.readString();
        avatarUrl = in.readString();
        createTime = in.readString();
        viewCount = in.readInt();
        likeCount = in.readInt();
        commentCount = in.readInt();
        liked = in.readInt();
        rated = in.readInt();
        tag = in.readParcelable(Tag.class.getClassLoader());
        theme = in.readParcelable(Channel.class.getClassLoader());
        // Each nested object is read with its own class's loader, which readParcelable uses to
        // locate that type's CREATOR.
        judge = in.readParcelable(Judge.class.getClassLoader());
        distance = in.readDouble();
        sample = in.readInt();
        readed = in.readString();
        downloadUrl = in.readString();
        type = in.readString();
        stream = in.readInt();
    }

    public static final Creator<Snap> CREATOR = new Creator<Snap>() {
        @Override
        public Snap createFromParcel(Parcel in) {
            return new Snap(in);
        }

        @Override
        public Snap[] newArray(int size) {
            return new Snap[size];
        }
    };
}
