/*
 * Parcelable user record filled by Gson from the server's fields, holding profile text and a set
 * of int flags and counters; ApiClient's Gson reads only the fields marked @Expose. Subclasses
 * extend it by calling super.writeToParcel and the protected Parcel constructor first and then
 * handling their own fields, so the base layout is a prefix of every subclass's Parcel.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user as the server sends it; base of the login, invited and with-snaps variants.
 */
public class UserInfo implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("avatar")
    public String avatar;

    @Expose
    @SerializedName("gender")
    public int gender;

    @Expose
    @SerializedName("signature")
    public String signature;

    @Expose
    @SerializedName("verify_info")
    public String verifyInfo;

    @Expose
    @SerializedName("phone")
    public String phone;

    @Expose
    @SerializedName("judge")
    public int judge;

    @Expose
    @SerializedName("sponsor")
    public int sponsor;

    @Expose
    @SerializedName("fan_count")
    public int fanCount;

    @Expose
    @SerializedName("extra_fan_count")
    public int extraFanCount;

    @Expose
    @SerializedName("follow_count")
    public int followCount;

    @Expose
    @SerializedName("like_count")
    public int likeCount;

    @Expose
    @SerializedName("snap_count")
    public int snapCount;

    @Expose
    @SerializedName("photo_count")
    public int photoCount;

    @Expose
    @SerializedName("video_count")
    public int videoCount;

    @Expose
    @SerializedName("followed")
    public int followed;

    @Expose
    @SerializedName("followed_by")
    public int followedBy;

    @Expose
    @SerializedName("friend_status")
    public int friendStatus;

    /**
     * Not exposed to Gson: the code typed on the code login screen.
     */
    public String code;

    /**
     * Gson creates instances through this constructor, so int fields it does not find stay 0 and
     * strings it does not find stay null.
     */
    public UserInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Order must mirror the parcel constructor, which subclasses call before reading their own
        // fields.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(gender);
        dest.writeString(signature);
        dest.writeString(verifyInfo);
        dest.writeString(phone);
        dest.writeInt(judge);
        dest.writeInt(sponsor);
        dest.writeInt(fanCount);
        dest.writeInt(extraFanCount);
        dest.writeInt(followCount);
        dest.writeInt(likeCount);
        dest.writeInt(snapCount);
        dest.writeInt(photoCount);
        dest.writeInt(videoCount);
        dest.writeInt(followed);
        dest.writeInt(followedBy);
        // This is the last field written; code is left out, so a user rebuilt from a Parcel has a
        // null code.
        dest.writeInt(friendStatus);
    }

    /**
     * Reads the 19 written fields, 6 strings and 13 ints, in the same order; subclasses read their
     * own fields only after this returns.
     */
    protected UserInfo(final Parcel in) {
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
        gender = in.readInt();
        signature = in.readString();
        verifyInfo = in.readString();
        phone = in.readString();
        judge = in.readInt();
        sponsor = in.readInt();
        fanCount = in.readInt();
        extraFanCount = in.readInt();
        followCount = in.readInt();
        likeCount = in.readInt();
        snapCount = in.readInt();
        photoCount = in.readInt();
        videoCount = in.readInt();
        followed = in.readInt();
        followedBy = in.readInt();
        friendStatus = in.readInt();
    }

    /**
     * Builds plain UserInfo objects; a subclass that declared no CREATOR of its own would be
     * rebuilt through this one and lose its extra fields.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
