/*
 * Parcelable holder for a snap's three recommenders and a vest string, deserialized by Gson and
 * carried in Parcels.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Recommendation state of a snap, sent only to judges; each recommender stays null until someone
 * recommends the snap there.
 */
public class Judge implements Parcelable {
    @Expose
    @SerializedName("topic_recommender")
    public UserInfo topicRecommender;

    @Expose
    @SerializedName("discovery_recommender")
    public UserInfo discoveryRecommender;

    @Expose
    @SerializedName("home_recommender")
    public UserInfo homeRecommender;

    @Expose
    @SerializedName("vest")
    public String vest;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeParcelable records each user's class name along with its fields, and records a null
        // recommender as null, so a slot nobody has recommended comes back null.
        dest.writeParcelable(topicRecommender, flags);
        dest.writeParcelable(discoveryRecommender, flags);
        dest.writeParcelable(homeRecommender, flags);
        dest.writeString(vest);
    }

    protected Judge(final Parcel in) {
        // Reads the three users in write order; the class loader given here is used to find each
        // written class's CREATOR.
        topicRecommender = in.readParcelable(UserInfo.class.getClassLoader());
        discoveryRecommender = in.readParcelable(UserInfo.class.getClassLoader());
        homeRecommender = in.readParcelable(UserInfo.class.getClassLoader());
        // vest is written last, so it is read last.
        vest = in.readString();
    }

    public static final Creator<Judge> CREATOR = new Creator<Judge>() {
        @Override
        public Judge createFromParcel(Parcel in) {
            return new Judge(in);
        }

        @Override
        public Judge[] newArray(int size) {
            return new Judge[size];
        }
    };
}
