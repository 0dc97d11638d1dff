/*
 * Shows a screen for picking the music for a new recording: a four-column grid of special tagged
 * snaps and a paged list of tracks, both fetched from the API, plus buttons that open search,
 * favorites, local media and category screens. A refresh runs loadSpecials and, only when it
 * succeeds, loadTracks; further pages come from the track list's loading listener, and a shared
 * page counter lets late responses be dropped. Tracks are previewed through a single MediaPlayer
 * and downloaded by polling a bound DownloadService from an AsyncTask. selectTrack stores the
 * choice in a capped history in preferences and passes a PublishConfig on to MakeSnapActivity.
 * Child screens that return RESULT_OK with a "track" extra go through the same selectTrack path.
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
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.adapter.TrackListAdapter;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapListResponse;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackCategory;
import com.zallevex.snap.model.FavoritesResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the PlaybackController given to TrackListAdapter, so list rows drive preview, download
 * and selection through the overrides below.
 */
public class TrackSelect1Activity extends BaseActivity implements MediaPlayer.OnPreparedListener, PlaybackController {

    private AppBarLayout appBarLayout;
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView creativeRecyclerView;
    private TrackSelectAdapter snapAdapter;
    private CustomRecyclerView trackRecyclerView;
    private TrackListAdapter trackAdapter;
    private MediaPlayer mediaPlayer;
    private LoadingDialog progressDialog;
    private DownloadService downloadService;
    /**
     * Holds only the most recently started download task, which onDestroy cancels.
     */
    private AsyncTask<String, Integer, String> downloadTask;

    /**
     * Comes from the launching intent and may be null; selectTrack creates a fresh one in that
     * case.
     */
    private PublishConfig publishConfig;

    public TrackSelect1Activity getSelf() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return getSelf();
    }

    /**
     * The screen opens only while the static shooting flag is off; otherwise a toast is shown and
     * nothing is started.
     */
    public static void startSelect(Activity activity, PublishConfig publishConfig) {
        if (!PublishConfig.shootingInProgress) {
            activity.startActivity(new Intent(activity, TrackSelect1Activity.class)
                    .putExtra("PUBLISH_CONFIG_PARAMS", publishConfig));
        } else {
            ToastHelper.show(activity, "请返回拍摄页面进行拍摄");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one written in startSelect; getParcelableExtra yields null when
        // the extra is absent.
        publishConfig = getSelf().getIntent().getParcelableExtra("PUBLISH_CONFIG_PARAMS");

        setContentView(R.layout.activity_track_select1);

        // Binding completes asynchronously, so downloadService stays null until onServiceConnected
        // runs, and getDownloadProgress allows for that.
        bindService(new Intent(context, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

        mediaPlayer = new MediaPlayer();
        // API 21 and above take AudioAttributes carrying the legacy music stream type; older
        // versions set the stream type directly, so both route to the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Playback begins in onPrepared once prepareAsync finishes, so playUrl returns without
        // waiting for the media.
        mediaPlayer.setOnPreparedListener(this);

        progressDialog = new LoadingDialog(context);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        appBarLayout = findViewById(R.id.appBarLayout);
        // Pull-to-refresh is enabled only while the app bar is fully expanded, so a downward swipe
        // starts a reload only from the top of the screen.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        creativeRecyclerView = findViewById(R.id.creative_haha_point_recycler_view);
        // Four columns match the four items loadSpecials requests and the position % 4 padding in
        // the grid adapter.
        creativeRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        creativeRecyclerView.setAdapter(snapAdapter = new TrackSelectAdapter());

        trackRecyclerView = findViewById(R.id.track_haha_point_recycler_view);
        trackRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        trackRecyclerView.setAdapter(trackAdapter = new TrackListAdapter(this));
        // Each call asks for the current page, which advances only after a successful response.
        trackRecyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadTracks();
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request codes: 2 search, 1 favorites, 3 category, 4 local video or audio;
                // onActivityResult handles all four the same way.
                startActivityForResult(new Intent(context, TrackSearchActivity.class)
                        .putExtra("title", "选择表演音乐"), 2);
            }
        });

        findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, TrackFavoriteActivity.class), 1);
            }
        });

        findViewById(R.id.local_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getSelf(), view);
                popupMenu.inflate(R.menu.local_music_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Both local choices share request code 4; returning false for any other
                        // id leaves the item unhandled.
                        if (menuItem.getItemId() == R.id.video) {
                            startActivityForResult(new Intent(context, LocalVideoActivity.class), 4);
                        } else if (menuItem.getItemId() == R.id.audio) {
                            startActivityForResult(new Intent(context, LocalAudioActivity.class), 4);
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Each category button passes a TrackCategory built from a fixed id, "2" to "5", and a
        // label, all under request code 3.
        findViewById(R.id.cate_dkx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, TrackCategoryActivity.class)
                        .putExtra("category", new TrackCategory("2", "对口型")), 3);
            }
        });
        findViewById(R.id.cate_bhh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, TrackCategoryActivity.class)
                        .putExtra("category", new TrackCategory("3", "北海话")), 3);
            }
        });
        findViewById(R.id.cate_yxby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, TrackCategoryActivity.class)
                        .putExtra("category", new TrackCategory("4", "音效表演")), 3);
            }
        });
        findViewById(R.id.cate_tw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(context, TrackCategoryActivity.class)
                        .putExtra("category", new TrackCategory("5", "跳舞")), 3);
            }
        });

        findViewById(R.id.creative_haha_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, CreativeHahaPointActivity.class));
            }
        });

        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping passes a null track, which selectTrack stores as the config's track.
                selectTrack(null, false);
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first load is started directly rather than by a pull, so the spinner is switched on
        // by hand.
        refreshLayout.setRefreshing(true);
        reloadData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1 :
                onPermissionGranted();
                break;
        }
    }

    private void onPermissionGranted() {

    }

    /**
     * page is the next 1-based page to request; pageSize is sent with each request and passed to
     * the adapter with the number of items received.
     */
    private int page = 1, pageSize = 20;

    /**
     * Stops any preview, empties the list and rewinds to page 1 before the chained loads; if the
     * specials request fails, no tracks are requested and the spinner is stopped.
     */
    private void reloadData() {
        resetPlayer();
        trackAdapter.clear();
        page = 1;
        loadSpecials();
    }

    private void loadSpecials() {
        // Always asks for page 1 with four items, so the grid is never paged.
        ApiClient.request(context, ApiUrls.build(context, String.format(Locale.US, "tags/special?p=%d&per=%d", 1, 4)),
                new ApiClient.JsonCallback<SnapListResponse>(SnapListResponse.class) {
            @Override
            public void onSuccess(Context context, SnapListResponse response) {
                snapAdapter.setItems(response.data.snaps);
                snapAdapter.notifyDataSetChanged();

                loadTracks();
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadTracks() {
        // Captures the page this request is for. If a refresh resets page to 1 while page 3 is
        // loading, the page 3 response sees 3 != 1 and is ignored.
        final int requestPage = page;
        ApiClient.request(context, ApiUrls.build(context, String.format(Locale.US, "track/special?p=%d&per=%d", page, pageSize)),
                new ApiClient.JsonCallback<FavoritesResponse>(FavoritesResponse.class) {
                    @Override
                    public void onSuccess(Context context, FavoritesResponse response) {
                        if (requestPage != page) {
                            return;
                        }
                        List<Track> itemList = response.tracks;
                        // A missing list is treated as an empty page, so the adapter is told zero
                        // items arrived.
                        if (itemList == null) {
                            itemList = new ArrayList<>();
                        }
                        // The first page replaces the items and ends the refresh spinner; later
                        // pages are appended. Either way the adapter gets the count received and
                        // the page size.
                        if (page == 1) {
                            trackAdapter.setItems(itemList);
                            trackAdapter.onRefreshLoaded(itemList.size(), pageSize);
                            refreshLayout.setRefreshing(false);
                        } else {
                            trackAdapter.addItems(itemList);
                            trackAdapter.onMoreLoaded(itemList.size(), pageSize);
                        }
                        trackAdapter.notifyDataSetChanged();
                        // The counter moves only on success, so a failed page is asked for again
                        // under the same number.
                        page++;
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                        if (requestPage != page) {
                            return;
                        }
                        if (page == 1) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            // A failed later page sets the load state back to HAS_MORE so the same
                            // page can be requested again.
                            trackAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any of the four request codes with RESULT_OK is accepted; a result without a "track"
        // extra gives null, and selectTrack then behaves as if the user skipped.
        if ((requestCode == 2 || requestCode == 1 || requestCode == 3 || requestCode == 4) && resultCode == RESULT_OK) {
            Track track = data.getParcelableExtra("track");
            selectTrack(track, false);
        }
    }

    /**
     * Returns the service's progress value for url, or null when its map has no entry; the polling
     * loop treats 100 as complete.
     */
    public Integer getDownloadProgress(String url) {
        // The service binds asynchronously; until it connects, 0 keeps the poll waiting for it.
        if (downloadService == null) {
            return 0;
        }
        return downloadService.getProgressMap().get(url);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the binder is a DownloadService.DownloadBinder; from here on
            // getDownloadProgress reads the live service.
            downloadService = ((DownloadService.DownloadBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview when the screen leaves the foreground and notifies the track adapter.
        mediaPlayer.pause();
        trackAdapter.onHostPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the polling thread's sleep, and the loop then exits on
        // isCancelled; the player is released last because nothing may use it after this.
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void play() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void playUrl(String mediaFile) {
        // reset returns the player to idle so a new data source can be set even while a previous
        // one is loaded or playing.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(mediaFile);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // On an IOException the player stays without a prepared source, so nothing plays and
            // onPrepared is not called.
            e.printStackTrace();
        }
    }

    public void resetPlayer() {
        // Returns the player to idle, which stops any preview that is playing.
        mediaPlayer.reset();
    }

    @Override
    public void downloadTrack(Track track, boolean playAtOnce) {

        String url = track.url;
        // The file name comes from the hashed URL in the BGM directory with an .mp3 suffix, the
        // same rule selectTrack uses for localPath, so a finished download sits where the selected
        // track points.
        String path = StorageUtils.getBgmDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";

        downloadTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before the background work, so the dialog is
                // up before any progress arrives.
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... urls) {
                // Poll the download service every second until the file is complete, the download
                // fails or the screen is destroyed
                boolean requested = false;
                // Example: the first pass gets null, starts the download and sets requested; later
                // passes publish values such as 45, and 100 returns the path. A second null after
                // the request means the entry vanished, so the task fails. Before the service
                // binds, 0 is published and no download is requested yet.
                while(!isCancelled()) {

                    Integer progress = getDownloadProgress(url);
                    if (progress == null) {
                        // A null progress means the service has no entry for this url: none yet, so
                        // the download is started, or none any more, as a failed download is dropped.
                        if (requested) {
                            return null;
                        }
                        DownloadService.startDownload(context, url, path);
                        requested = true;
                    } else {

                        publishProgress(progress);

                        if (progress == 100) {
                            return path;
                        }
                    }

                    try {
                        // One second between polls; an interrupt from cancel(true) is caught here
                        // and the loop condition then ends the task.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progresses) {
                super.onProgressUpdate(progresses);

                // Runs on the UI thread, so the dialog can be updated directly.
                progressDialog.setProgress(progresses[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // A null result means failure or a finished loop, and the user sees a toast;
                // otherwise the same track is selected, and playAtOnce is passed through
                // unchanged.
                progressDialog.dismiss();
                if (s == null) {
                    ToastHelper.showShortToast(context, "下载失败");
                    return;
                }
                selectTrack(track, playAtOnce);
            }
        }.execute(url, path);

    }

    @Override
    public void selectTrack(Track track, boolean playAtOnce) {

        if (track != null) {
            // An empty localPath is filled with the download path rule, so the track points at its
            // cached file whether or not it was downloaded here.
            if (TextHelper.isEmpty(track.localPath)) {
                track.localPath = StorageUtils.getBgmDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
            }

            // Only tracks with a non-empty trackId enter the history, so every stored entry has an
            // id for the comparison below.
            if (!TextHelper.isEmpty(track.trackId)) {
                String trackSelectHistory = PrefsHelper.getNormalPrefs(context).getString("track_select_history", null);

                List<Track> trackList = null;
                if (trackSelectHistory != null && !trackSelectHistory.isEmpty()) {
                    // The history is a Gson-encoded list of Track; a missing or empty preference,
                    // or a null parse, starts an empty list.
                    trackList = ApiClient.getGson().fromJson(trackSelectHistory, new TypeToken<List<Track>>(){}.getType());
                }
                if (trackList == null) {
                    trackList = new ArrayList<>();
                }

                // Move the selected track to the front of the history, keeping at most 30 entries
                for (Track item : trackList) {
                    if (item.trackId.equals(track.trackId)) {
                        // Breaking right after the removal is needed, because going on with the
                        // for-each loop after changing the list would throw
                        // ConcurrentModificationException.
                        trackList.remove(item);
                        break;
                    }
                }
                trackList.add(0, track);

                // Example: 30 stored entries plus a new id make 31, and only the first 30 are
                // saved, dropping the oldest. Re-selecting a stored track keeps the count at 30.
                List<Track> subTrackList = trackList.size() > 30 ? trackList.subList(0, 30) : trackList;
                PrefsHelper.getNormalEditor(context).putString("track_select_history", ApiClient.getGson().toJson(subTrackList)).apply();

                if (TextHelper.isEmpty(track.localPath)) {
                    track.localPath = StorageUtils.getBgmDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
                }
            }

        }

        if (publishConfig == null) {
            publishConfig = new PublishConfig();
        }

        // The duration is fixed at 15000 ms and overwrites any incoming value; the track may be
        // null after a skip.
        publishConfig.maxDuration = 15 * 1000L;
        publishConfig.track = track;

        // This screen stays open after handing the config on.
        MakeSnapActivity.start(context, publishConfig);
    }

    /**
     * Feeds the specials grid; items is replaced on each load and may be null before the first
     * one, which getDataCount counts as zero.
     */
    private class TrackSelectAdapter extends LoadMoreAdapter {

        private List<Snap> items;

        public void setItems(List<Snap> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup, int viewType) {
            return new TrackSelectViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_track_select1_snap_item, viewGroup, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            TrackSelectViewHolder holder = (TrackSelectViewHolder) viewHolder;

            Snap item = items.get(position);

            ImageLoader.loadThumbnail(context, item.avatarUrl, holder.cover);
            // A snap without a tag shows an empty label; otherwise the tag name is prefixed with
            // "#".
            holder.tagName.setText(item.tag != null ? "#" + item.tag.name : "");
            // The sample badge shows only when sample equals 1.
            holder.sampleLabel.setVisibility(item.sample == 1 ? View.VISIBLE : View.GONE);
            // Every column but the first gets a 1 dp left gap: positions 0, 4 and 8 give 0, while
            // position 5 gives 5 % 4 = 1 and so 1 dp.
            holder.itemView.setPadding(position % 4 == 0 ? 0 : DensityUtils.dp2px(context, 1.0F), 0, 0, 0);
        }

        @Override
        public int getDataCount() {
            return items == null ? 0 : items.size();
        }

        private class TrackSelectViewHolder extends RecyclerView.ViewHolder {

            public ImageView cover, sampleLabel;
            public TextView tagName;

            public TrackSelectViewHolder(View itemView) {
                super(itemView);

                cover = itemView.findViewById(R.id.cover);
                tagName = itemView.findViewById(R.id.tag_name);
                sampleLabel = itemView.findViewById(R.id.sample_label);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION appears while the adapter is changing; such clicks and snaps
                        // without a tag open nothing.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            Snap item = items.get(pos);
                            if (item.tag != null) {
                                startActivity(new Intent(context, TagDetailsActivity.class)
                                        .putExtra("tag", item.tag));
                            }
                        }
                    }
                });
            }
        }

    }

}
