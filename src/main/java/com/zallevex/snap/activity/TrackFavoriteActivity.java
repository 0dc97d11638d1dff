/*
 * Shows the member's favorite tracks as a paged list and lets them be previewed through one
 * MediaPlayer. A chosen track is returned to the caller once its audio file has been downloaded
 * through a bound download service. Refresh resets the player and the list and reloads from page
 * 1, and the load-more listener fetches the following pages. Each response is accepted only if the
 * page counter still matches the page it asked for.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.adapter.TrackListAdapter;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.FavoritesResponse;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passed to TrackListAdapter as its PlaybackController, so preview, download and selection from a
 * favorite row run through the methods below.
 */
public class TrackFavoriteActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener, PlaybackController {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView trackRecycler;
    private TrackListAdapter trackAdapter;
    private MediaPlayer mediaPlayer;
    private LoadingDialog progressDialog;
    private DownloadService downloadService;
    private AsyncTask<String, Integer, String> downloadTask;
    /**
     * Next page to request, starting at 1; it also serves as the token that tells which response
     * is still current.
     */
    private int page = 1;
    private int pageSize = 20;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
            // Until this runs, downloadService is null and progress is reported as 0.
            downloadService = downloadBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public Activity getActivity() {
        return self();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_favorite);

        // Bound with BIND_AUTO_CREATE and unbound in onDestroy.
        bindService(new Intent(context, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

        mediaPlayer = new MediaPlayer();
        // setAudioAttributes needs API 21; earlier versions use the stream-type call instead, both
        // for music playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);

        progressDialog = new LoadingDialog(context);

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        trackRecycler = (CustomRecyclerView) findViewById(R.id.recycler_view);
        trackRecycler.setLayoutManager(new LinearLayoutManager(context));
        trackRecycler.setAdapter(trackAdapter = new TrackListAdapter(this));
        // Supplies the layout the adapter uses for its empty state.
        trackAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_track_favorite_empty));
        trackRecycler.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadFavorites();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The spinner is turned on here because refresh() called from code does not display it.
        refreshLayout.setRefreshing(true);
        refresh();
    }

    private void refresh() {
        // Stops preview, clears the list and restarts at page 1; resetting page also makes any
        // in-flight response for a later page stale.
        resetPlayer();
        trackAdapter.reset();
        page = 1;
        loadFavorites();
    }

    private void loadFavorites() {
        // Captured so the callback can check the page counter has not moved; e.g. a page-3
        // response arriving after a refresh reset page to 1 fails 3 != 1 and is ignored.
        final int requestPage = page;
        ApiClient.request(context, ApiUrls.build(context, String.format(Locale.US, "member/track/collection?p=%d&per=%d", page, pageSize)), new ApiClient.JsonCallback<FavoritesResponse>(FavoritesResponse.class) {
            @Override
            public void onSuccess(Context context, FavoritesResponse response) {
                if (requestPage != page) {
                    return;
                }
                List<Track> tracks = response.tracks;
                if (tracks == null) {
                    tracks = new ArrayList<>();
                }
                for (Track track : tracks) {
                    // Every row here is a favorite, so the collected flag is set on each before
                    // display.
                    track.collected = 1;
                }
                // A response to a page asked for before a refresh is dropped above, so it never
                // counts as page 1 or as an appended page.
                if (page == 1) {
                    trackAdapter.setItems(tracks);
                    // Passes this page's own item count, not a server total, together with the
                    // page size.
                    trackAdapter.onFirstPageLoaded(tracks.size(), pageSize);
                    refreshLayout.setRefreshing(false);
                } else {
                    trackAdapter.addItems(tracks);
                    trackAdapter.onNextPageLoaded(tracks.size(), pageSize);
                }

                trackAdapter.notifyDataSetChanged();
                // Moves to the next page only after success; a failure leaves page unchanged so
                // the same page is asked for again.
                page++;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                if (requestPage != page) {
                    return;
                }
                // A first-page failure stops the spinner; a later-page failure restores HAS_MORE
                // so loading can be triggered again.
                if (page == 1) {
                    refreshLayout.setRefreshing(false);
                } else {
                    trackAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
            }
        });
    }

    /**
     * null means the service holds no entry for url, which the poll in downloadTrack reads as not
     * yet started or failed.
     */
    public Integer getDownloadProgress(String url) {
        // The service binds asynchronously; until it connects, 0 keeps the poll waiting for it.
        if (downloadService == null) {
            return 0;
        }
        return downloadService.getProgressMap().get(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses preview and the adapter whenever the screen goes to the background.
        mediaPlayer.pause();
        trackAdapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the polling sleep so the background loop sees isCancelled() and
        // stops; the player is released last.
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync in playUrl completes, so playback begins without a separate
        // play call.
        mp.start();
    }

    @Override
    public void playUrl(String src) {
        // reset puts the player back to idle so a new source can replace one already playing; an
        // IOException is logged and leaves nothing playing.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(src);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public TrackFavoriteActivity self() {
        return this;
    }

    @Override
    public void play() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    public void resetPlayer() {
        mediaPlayer.reset();
    }

    @Override
    public void downloadTrack(final Track track, final boolean select) {
        final String url = track.url;
        // Path keyed by a hash of the URL, matching the path selectTrack assigns to localPath.
        final String dest = StorageUtils.getAudioDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";

        downloadTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                // Poll the download service every second until the file is complete, the download
                // fails (the service drops its entry) or the screen is destroyed
                boolean requested = false;
                while (!isCancelled()) {
                    Integer progress = getDownloadProgress(url);
                    // The first null triggers startDownload, and any later null ends the task as
                    // failed; values such as 0 or 55 update the dialog, and 100 returns the path.
                    if (progress == null) {
                        if (requested) {
                            return null;
                        }
                        DownloadService.startDownload(context, url, dest);
                        requested = true;
                    } else {
                        publishProgress(progress);
                        if (progress == 100) {
                            return dest;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();
                // A null result means the download failed; the toast reports it and the screen
                // stays open.
                if (s == null) {
                    ToastHelper.showShortToast(context, "下载失败");
                    return;
                }
                selectTrack(track, select);
            }
        };
        downloadTask.execute(url, dest);
    }

    @Override
    public void selectTrack(Track track, boolean select) {
        // The track goes back to the caller with RESULT_OK and its localPath set, then this screen
        // closes.
        track.localPath = StorageUtils.getAudioDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        setResult(RESULT_OK, new Intent().putExtra("track", track));
        finish();
    }
}
