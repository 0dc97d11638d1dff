package com.zallevex.snap.adapter;

import com.zallevex.snap.activity.PlaybackController;
import com.zallevex.snap.fragment.TrackAdapter;
import com.zallevex.snap.model.Track;

import java.util.List;

/**
 * The track list of the picker screens. It is TrackAdapter under the names those screens call:
 * the first page goes through refreshState, later pages through updateLoadMoreState, and the
 * pause calls show the selected row as paused.
 */
public class TrackListAdapter extends TrackAdapter {

    public TrackListAdapter(PlaybackController controller) {
        super(controller);
    }

    /**
     * Drops the list and the selection.
     */
    public void reset() {
        // The list is dropped first, then the selection.
        setTracks(null);
        clearSelection();
    }

    public void clear() {
        reset();
    }

    public void setItems(List<Track> tracks) {
        setTracks(tracks);
    }

    public void addItems(List<Track> tracks) {
        addTracks(tracks);
    }

    /**
     * These four names make the same call; a first or refreshed page always goes to refreshState.
     */
    public void onFirstPageLoaded(int dataCount, int pageSize) {
        refreshState(dataCount, pageSize);
    }

    public void onRefreshLoaded(int dataCount, int pageSize) {
        refreshState(dataCount, pageSize);
    }

    public void setPaging(int dataCount, int pageSize) {
        refreshState(dataCount, pageSize);
    }

    public void setPageResult(int dataCount, int pageSize) {
        refreshState(dataCount, pageSize);
    }

    /**
     * These four names make the same call for a later page, which goes to updateLoadMoreState.
     */
    public void onNextPageLoaded(int dataCount, int pageSize) {
        updateLoadMoreState(dataCount, pageSize);
    }

    public void onMoreLoaded(int dataCount, int pageSize) {
        updateLoadMoreState(dataCount, pageSize);
    }

    public void addPaging(int dataCount, int pageSize) {
        updateLoadMoreState(dataCount, pageSize);
    }

    public void addPageResult(int dataCount, int pageSize) {
        updateLoadMoreState(dataCount, pageSize);
    }

    public void setHasMore(boolean hasMore) {
        setLoadMoreEnabled(hasMore);
    }

    /**
     * Ends (false) or marks (true) a running load of the next page.
     */
    public void setLoadingMore(boolean loadingMore) {
        // false sets HAS_MORE, whatever the state was before the load began.
        loadState = loadingMore ? LoadState.LOADING : LoadState.HAS_MORE;
    }

    /**
     * All three pause names make the same call.
     */
    public void onPause() {
        pauseSelection();
    }

    public void pause() {
        pauseSelection();
    }

    public void onHostPause() {
        pauseSelection();
    }
}
