package com.zallevex.snap.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings handed to the shooting screen; not sent by the server.
 */
public class PublishConfig implements Parcelable {
    /**
     * True while a shooting session runs; the track picker then opens no new selection screen.
     */
    public static boolean shootingInProgress;

    /**
     * Not read from JSON; it is set locally and carried only through the parcel.
     */
    public long maxDuration;

    public Track track;

    public PublishConfig() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * shootingInProgress is static, so it is never parceled and lasts only as long as the process.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(maxDuration);
        dest.writeParcelable(track, flags);
    }

    protected PublishConfig(final Parcel in) {
        maxDuration = in.readLong();
        track = in.readParcelable(Track.class.getClassLoader());
    }

    public static final Creator<PublishConfig> CREATOR = new Creator<PublishConfig>() {
        @Override
        public PublishConfig createFromParcel(Parcel in) {
            return new PublishConfig(in);
        }

        @Override
        public PublishConfig[] newArray(int size) {
            return new PublishConfig[size];
        }
    };
}
