/*
 * Pairs a video file path with a title, readable from the video_path and title keys and passed
 * between components as a Parcelable. Both strings are written and read back in the same order.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoClip implements Parcelable {
    @Expose
    @SerializedName("video_path")
    public String videoPath;

    @Expose
    @SerializedName("title")
    public String title;

    /**
     * The second argument is stored in title.
     */
    public VideoClip(String videoPath, String topic) {
        this.videoPath = videoPath;
        this.title = topic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(videoPath);
        dest.writeString(title);
    }

    protected VideoClip(final Parcel in) {
        videoPath = in.readString();
        title = in.readString();
    }

    public static final Creator<VideoClip> CREATOR = new Creator<VideoClip>() {
        @Override
        public VideoClip createFromParcel(Parcel in) {
            return new VideoClip(in);
        }

        @Override
        public VideoClip[] newArray(int size) {
            return new VideoClip[size];
        }
    };
}
