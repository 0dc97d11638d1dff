/*
 * Describes one audio track as Gson parses it from keys such as track_url, singer and duration,
 * together with the unannotated local fields declared after them. writeToParcel and the parcel
 * constructor move all fifteen fields, the local ones included, in the same sequence. CREATOR
 * rebuilds a Track from a parcel when the framework asks for one.
 */
package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track implements Parcelable {
    @Expose
    @SerializedName("track_id")
    public String trackId;

    @Expose
    @SerializedName("track_url")
    public String url;

    @Expose
    @SerializedName("track_title")
    public String title;

    @Expose
    @SerializedName("singer")
    public String singer;

    /**
     * The JSON duration is an int and is separate from the three long fields below; this class
     * does no conversion between them.
     */
    @Expose
    @SerializedName("duration")
    public int duration;

    @Expose
    @SerializedName("cover")
    public String cover;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose
    @SerializedName("user_name")
    public String userName;

    @Expose
    @SerializedName("collected")
    public int collected;

    @Expose
    @SerializedName("special")
    public int special;

    @Expose
    @SerializedName("original")
    public int original;

    /**
     * The rest are not exposed to Gson: the downloaded file and the clip picked on the trim screen.
     */
    public String localPath;

    public long startMs;

    public long clipDurationMs;

    public long totalDurationMs;

    /**
     * Declaring the parcel constructor removes Java's implicit default constructor, so this
     * no-argument one is declared explicitly to let code build an empty Track.
     */
    public Track() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(trackId);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(singer);
        dest.writeInt(duration);
        dest.writeString(cover);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(collected);
        dest.writeInt(special);
        dest.writeInt(original);
        // The local fields are parcelled as well, so a Track handed to another component keeps
        // localPath and the three long values.
        dest.writeString(localPath);
        dest.writeLong(startMs);
        dest.writeLong(clipDurationMs);
        dest.writeLong(totalDurationMs);
    }

    /**
     * Reads in writeToParcel's sequence. The last three values must stay readLong so that their
     * eight-byte width matches what writeLong produced.
     */
    protected Track(final Parcel in) {
        trackId = in.readString();
        url = in.readString();
        title = in.readString();
        singer = in.readString();
        duration = in.readInt();
        cover = in.readString();
        userId = in.readString();
        userName = in.readString();
        collected = in.readInt();
        special = in.readInt();
        original = in.readInt();
        localPath = in.readString();
        startMs = in.readLong();
        clipDurationMs = in.readLong();
        totalDurationMs = in.readLong();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
