package com.zallevex.snap.activity;

import android.app.Activity;

import com.zallevex.snap.model.Track;

/**
 * What a track list needs from the screen that hosts it: one shared player for the previews, and
 * the download or selection of the track the user confirms.
 */
public interface PlaybackController {

    Activity getActivity();

    /**
     * Plays a preview from the given path on the host's one shared player.
     */
    void playUrl(String path);

    void play();

    void pause();

    void downloadTrack(Track track, boolean select);

    void selectTrack(Track track, boolean select);

}
