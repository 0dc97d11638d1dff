/*
 * Lets the user pick a background track and returns it to the caller as a "track" extra with
 * RESULT_OK. The track can come from a category grid, a paged list of popular tracks, or child
 * screens for search, favorites, categories and local media. reloadContent resets the player,
 * clears the list and fetches categories, and a successful category reply then fetches the first
 * popular page. Later pages come from the list's load listener, and the page field is shared
 * between each request and its callback. Tracks are previewed on one MediaPlayer through the
 * PlaybackController methods, and a track that must be downloaded first is polled from a bound
 * DownloadService in an AsyncTask. Every path that sets a result goes through finishWithTrack,
 * which fills the cache path and keeps a 30-entry selection history in preferences.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.zallevex.snap.model.CategoriesResponse;
import com.zallevex.snap.model.FavoritesResponse;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackCategory;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.FlowLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The PlaybackController methods (getActivity, playUrl, play, pause, downloadTrack, selectTrack)
 * are the activity's side of the track list, and the activity passes itself to TrackListAdapter.
 */
public class TrackSelect2Activity extends BaseActivity implements MediaPlayer.OnPreparedListener, PlaybackController {

    // views
    private CustomSwipeRefreshLayout refreshLayout;
    private AppBarLayout appBar;
    private CustomRecyclerView categoryRecycler;
    private CategoryAdapter categoryAdapter;
    private FlowLayout categoryFlowLayout;
    private CustomRecyclerView hotRecycler;
    private TrackListAdapter hotAdapter;

    // player
    private MediaPlayer mediaPlayer;

    // ui
    private LoadingDialog downloadDialog;

    // service
    private DownloadService downloadService;
    /**
     * Only the latest download task is held, so onDestroy can cancel only that one, and starting
     * another download replaces the reference.
     */
    private AsyncTask<String, Integer, String> downloadTask;
    /**
     * Until this connection fires, downloadService stays null, and getDownloadProgress reports 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to DownloadService's own binder type works only for the in-process service
            // bound in onCreate.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) iBinder;
            downloadService = binder.getService();
        }

        // downloadService keeps its last value after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    // other
    private final int[] categoryIcons = new int[]{
            R.drawable.track_cate_1, R.drawable.track_cate_2, R.drawable.track_cate_3,
            R.drawable.track_cate_4, R.drawable.track_cate_5, R.drawable.track_cate_6,
            R.drawable.track_cate_7, R.drawable.track_cate_8};
    /**
     * Next page to request from the popular endpoint. It starts at 1, reloadContent resets it, and
     * it advances only after the page for its current value succeeds.
     */
    private int page = 1;
    /**
     * Sent as the per-page count and passed to the adapter with each page's size, so each request
     * asks for up to Integer.MAX_VALUE tracks.
     */
    private int pageSize = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_select2);

        // init service
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives later, so the
        // screen can be in use while downloadService is still null.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // init player
        mediaPlayer = new MediaPlayer();
        // From API 21, AudioAttributes with a legacy stream type selects the same music stream
        // that setAudioStreamType selects on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build());
        } else {
            //noinspection deprecation
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Playback starts from onPrepared, because playUrl uses prepareAsync.
        mediaPlayer.setOnPreparedListener(this);

        // init ui
        downloadDialog = new LoadingDialog(context);

        // init list
        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts the whole chain from categories, not only the track
                // list.
                reloadContent();
            }
        });
        appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBar.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                // Refresh is enabled only while the app bar is fully expanded, so the swipe
                // gesture cannot start a refresh while the header is partly or fully collapsed.
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        // category
        categoryRecycler = (CustomRecyclerView) findViewById(R.id.track_category_recycler_view);
        // Four columns, and the adapter caps its items at the eight icons, so the grid has at most
        // two rows.
        categoryRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        categoryRecycler.setAdapter(categoryAdapter = new CategoryAdapter());
        categoryFlowLayout = (FlowLayout) findViewById(R.id.track_category_flow_layout);

        // track list
        hotRecycler = (CustomRecyclerView) findViewById(R.id.track_hot_recycler_view);
        hotRecycler.setLayoutManager(new LinearLayoutManager(context));
        hotRecycler.setAdapter(hotAdapter = new TrackListAdapter(this));
        hotRecycler.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                // Reaching the end of the list requests whatever page the page field currently
                // holds.
                loadPopularTracks();
            }
        });

        // search
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes 1 to 4 all come back to onActivityResult, which handles them the
                // same way.
                startActivityForResult(
                        new Intent(context, TrackSearchActivity.class).putExtra("title", "选择背景音乐"),
                        2);
            }
        });

        // favorite
        findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(
                        new Intent(context, TrackFavoriteActivity.class),
                        1);
            }
        });

        // local
        findViewById(R.id.local_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getSelf(), v);
                popup.inflate(R.menu.local_music_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.video) {
                            // Both local entries use request code 4, since their results are
                            // handled alike.
                            startActivityForResult(new Intent(context, LocalVideoActivity.class), 4);
                            return true;
                        }
                        if (item.getItemId() == R.id.audio) {
                            startActivityForResult(new Intent(context, LocalAudioActivity.class), 4);
                            return true;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        // skip
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping returns RESULT_OK with a null track, so the caller must accept a null
                // "track" extra.
                finishWithTrack(null, false);
            }
        });

        // back
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller gets the default RESULT_CANCELED.
                TrackSelect2Activity.this.finish();
            }
        });

        // setRefreshing(true) only shows the spinner and does not fire onRefresh, so the load is
        // started directly.
        refreshLayout.setRefreshing(true);
        reloadContent();
    }

    @Override
    public Activity getActivity() {
        return getSelf();
    }

    private void reloadContent() {
        // Stops any preview, empties the list and rewinds page to 1 before the category request.
        // The popular list is refetched only after categories succeed.
        resetPlayer();
        hotAdapter.clear();
        page = 1;
        loadCategories();
    }

    private void loadCategories() {
        ApiClient.request(context,
                ApiUrls.buildUrl(context, String.format("track/cates?fid=%s", "1")),
                new ApiClient.JsonCallback<CategoriesResponse>(CategoriesResponse.class) {
                    @Override
                    public void onSuccess(Context context, CategoriesResponse response) {
                        List<TrackCategory> categories = response.data.categories;
                        // A null category list counts as empty and hides both the grid and the
                        // flow layout.
                        int size = categories == null ? 0 : categories.size();
                        int iconSize = categoryIcons.length;
                        if (size > 0) {
                            categoryRecycler.setVisibility(View.VISIBLE);
                            categoryAdapter.setTracks(categories);
                            categoryAdapter.notifyDataSetChanged();

                            // For example, with 11 categories and 8 icons the grid shows the first
                            // 8, and the remaining 3 become text labels in the flow layout.
                            if (size > iconSize) {
                                categoryFlowLayout.setVisibility(View.VISIBLE);
                                // The flow layout is cleared first so a refresh does not add a
                                // second set of labels.
                                categoryFlowLayout.removeAllViews();
                                for (final TrackCategory category : categories.subList(iconSize, size)) {
                                    TextView view = new TextView(context);
                                    view.setMaxLines(1);
                                    view.setGravity(Gravity.CENTER);
                                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                    view.setEllipsize(TextUtils.TruncateAt.END);
                                    view.setText(category.name);
                                    view.setTextColor(Color.BLACK);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Uses the same request code 3 and extras as a grid
                                            // item, so both kinds of category open the same
                                            // screen.
                                            startActivityForResult(
                                                    new Intent(TrackSelect2Activity.this.context, TrackCategoryActivity.class).putExtra("category", category).putExtra("parent", false),
                                                    3);
                                        }
                                    });
                                    categoryFlowLayout.addView(view);
                                }
                            } else {
                                categoryFlowLayout.setVisibility(View.GONE);
                            }
                        } else {
                            categoryRecycler.setVisibility(View.GONE);
                            categoryFlowLayout.setVisibility(View.GONE);
                        }

                        if (categories != null && categories.size() > 0) {
                            categoryRecycler.setVisibility(View.VISIBLE);
                        } else {
                            categoryRecycler.setVisibility(View.GONE);
                        }

                        // The popular list is chained from here, so a failed category request
                        // leaves the list empty.
                        loadPopularTracks();
                    }

                    @Override
                    public void onError(Context context, ApiClient.ApiError error) {
                        super.onError(context, error);
                        // The spinner has to be stopped here, because the popular request that
                        // would normally stop it is never made.
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void loadPopularTracks() {
        // requestPage captures the page this request is for. If a refresh resets page to 1 while
        // page 3 is in flight, the late page-3 reply sees 3 != 1 and is dropped.
        final int requestPage = page;
        ApiClient.request(context,
                ApiUrls.buildUrl(context, String.format(Locale.US, "track/popular?fid=%s&p=%d&per=%d", "1", page, pageSize)),
                new ApiClient.JsonCallback<FavoritesResponse>(FavoritesResponse.class) {
                    @Override
                    public void onSuccess(Context context, FavoritesResponse response) {
                        if (requestPage != page) {
                            return;
                        }
                        // A null track list becomes an empty one, so the adapter always receives a
                        // list.
                        List<Track> data = response.tracks != null ? response.tracks : new ArrayList<Track>();

                        // The first page replaces the list and ends the pull-to-refresh spinner,
                        // and later pages append.
                        if (page == 1) {
                            hotAdapter.setTracks(data);
                            hotAdapter.setPageResult(data.size(), pageSize);
                            refreshLayout.setRefreshing(false);
                        } else {
                            hotAdapter.addTracks(data);
                            hotAdapter.addPageResult(data.size(), pageSize);
                        }
                        hotAdapter.notifyDataSetChanged();
                        // page advances only on success, so a failed page is requested again under
                        // the same number.
                        page += 1;
                    }

                    @Override
                    public void onError(Context context, ApiClient.ApiError error) {
                        super.onError(context, error);
                        if (requestPage != page) {
                            return;
                        }
                        // A failed first page only stops the spinner. A failed later page puts the
                        // load state back to HAS_MORE, with page unchanged for the next attempt.
                        if (page == 1) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            hotAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child screen is expected to return a Track parcelable under "track".
        // finishWithTrack then fills its localPath if empty and records it in the history.
        if ((requestCode == 2 || requestCode == 1 || requestCode == 3 || requestCode == 4) && resultCode == RESULT_OK) {
            finishWithTrack((Track) data.getParcelableExtra("track"), false);
        }
    }

    /**
     * Returns null both when there is no entry for key and when no progress is known yet;
     * downloadTrack treats null as "start the download", or, once it has, as a failed download.
     */
    public Integer getDownloadProgress(String key) {
        // The service binds asynchronously; until it connects, 0 keeps the poll waiting for it.
        if (downloadService == null) {
            return 0;
        }
        // Keys are track URLs, as used by downloadTrack, and a missing key gives null.
        return downloadService.getProgressMap().get(key);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses both the player and the adapter, and no onResume here restarts either one.
        mediaPlayer.pause();
        hotAdapter.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds and cancels the polling task before the player is released. After cancel(true),
        // AsyncTask calls onCancelled instead of onPostExecute, so finishWithTrack does not run
        // after destruction.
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
    public void playUrl(String filepath) {
        // reset returns the player to the idle state that setDataSource requires, so a new URL can
        // replace one that is playing or still preparing. On IOException the player stays idle and
        // nothing plays.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public TrackSelect2Activity getSelf() {
        return this;
    }

    @Override
    public void play() {
        // Resumes a prepared source, and only has an effect once a source has been prepared after
        // playUrl.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    public void resetPlayer() {
        // Dropping back to idle stops any preview, so playUrl is needed again before play.
        mediaPlayer.reset();
    }

    @Override
    public void downloadTrack(final Track track, final boolean isLocal) {
        final String url = track.url;
        // The cache name is the audio cache dir plus a hash of the URL and ".mp3". This is the
        // same name finishWithTrack builds, so both agree on where the file lands.
        final String filePath = StorageUtils.getAudioCacheDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        downloadTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown before polling starts, and progress updates go to this dialog until
                // onPostExecute dismisses it.
                downloadDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                // poll the download service until the file is complete, the download fails (the
                // service drops its entry) or the screen is destroyed
                boolean requested = false;
                while (!isCancelled()) {
                    Integer progress = getDownloadProgress(url);
                    // For example, a sequence of null, 0, 40, 100 starts the download once,
                    // publishes 0 and 40, then publishes 100 and breaks. With null, 20, null, the
                    // second null means the service dropped the entry, so the task fails.
                    if (progress == null) {
                        if (requested) {
                            return null;
                        }
                        DownloadService.startDownload(context, url, filePath);
                        requested = true;
                    } else {
                        publishProgress(progress);
                        if (progress == 100) {
                            break;
                        }
                    }
                    // Polls once per second. cancel(true) interrupts the sleep, which is caught,
                    // and the loop condition then ends the loop.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // onPostExecute only tells filePath from the null of a failed download; the track's
                // localPath is rebuilt from the same hash in finishWithTrack.
                return filePath;
            }

            @Override
            protected void onProgressUpdate(Integer... strings) {
                super.onProgressUpdate(strings);
                // The single published value is the percentage read from the service's progress
                // map.
                downloadDialog.setProgress(strings[0]);
            }

            @Override
            protected void onPostExecute(String str) {
                // Runs on the main thread. On failure it only toasts and keeps the screen open so
                // another track can be chosen.
                super.onPostExecute(str);
                downloadDialog.dismiss();
                if (str == null) {
                    ToastHelper.showShortToast(context, "下载失败");
                    return;
                }
                finishWithTrack(track, isLocal);
            }
        }.execute(url, filePath);
    }

    @Override
    public void selectTrack(Track track, boolean isLocal) {
        // Returns the track directly, with no download step.
        finishWithTrack(track, isLocal);
    }

    public void finishWithTrack(Track track, boolean isLocal) {
        // fill local path
        if (track != null) {
            // A track without localPath gets the hashed cache path, which matches where
            // downloadTrack saves a track with the same URL.
            if (TextHelper.isEmpty(track.localPath)) {
                track.localPath = StorageUtils.getAudioCacheDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
            }
        }

        // store history
        if (track != null && !TextHelper.isEmpty(track.trackId)) {
            // get old data
            String json = PrefsHelper.getNormalPrefs(context).getString("track_select_history", null);
            List<Track> data = null;
            // Missing or empty preferences give no history, and a new list is started.
            if (json != null && !json.isEmpty()) {
                data = ApiClient.getGson().fromJson(json, new com.google.gson.reflect.TypeToken<List<Track>>() {
                }.getType());
            }

            // merge data
            if (data == null) {
                data = new ArrayList<>();
            }
            // An earlier entry with the same trackId is removed. The loop breaks at once, so the
            // for-each iterator is not used after the list changes, and the track is then put at
            // the front.
            for (Track item : data) {
                if (item.trackId.equals(track.trackId)) {
                    data.remove(item);
                    break;
                }
            }
            data.add(0, track);

            // save to local
            List<Track> newData = data.size() > 30 ? data.subList(0, 30) : data;
            // Keeps the 30 newest entries. For example, 30 stored entries plus a new track make
            // 31, and the oldest is dropped. Reselecting a track already stored keeps the size at
            // 30.
            PrefsHelper.getNormalEditor(context).putString("track_select_history", ApiClient.getGson().toJson(newData)).apply();
            if (TextHelper.isEmpty(track.localPath)) {
                track.localPath = StorageUtils.getAudioCacheDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
            }
        }

        // return
        setResult(RESULT_OK, new Intent().putExtra("track", track));
        finish();
    }

    /**
     * Feeds the grid at most as many categories as there are icons, pairing category i with icon
     * i. Categories past the icons are shown in the flow layout instead.
     */
    private class CategoryAdapter extends LoadMoreAdapter {
        private List<TrackCategory> tracks;

        public void setTracks(List<TrackCategory> tracks) {
            // Keeps the caller's list by reference, and the caller must call notifyDataSetChanged
            // afterwards.
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_track_select2_subcategory_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder h = (CategoryViewHolder) holder;
            TrackCategory category = tracks.get(position);
            // position is always below categoryIcons.length because getDataCount caps the count.
            h.icon.setImageResource(categoryIcons[position]);
            h.name.setText(category.name);
        }

        @Override
        public int getDataCount() {
            int size = tracks == null ? 0 : tracks.size();
            int iconSize = categoryIcons.length;
            // For example, 12 categories give 8 items, 5 give 5, and null gives 0.
            return size > iconSize ? iconSize : size;
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView name;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.category_icon);
                name = (TextView) itemView.findViewById(R.id.category_name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION while the list is being updated,
                        // and such clicks are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            TrackCategory category = tracks.get(position);
                            startActivityForResult(
                                    new Intent(TrackSelect2Activity.this.context, TrackCategoryActivity.class).putExtra("category", category).putExtra("parent", false),
                                    3);
                        }
                    }
                });
            }
        }
    }
}
