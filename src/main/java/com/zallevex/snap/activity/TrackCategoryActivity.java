/*
 * Lets the user pick an audio track from a category and returns it to the calling activity as a
 * result. On create or pull-to-refresh it resets playback and the track list. It then either
 * fetches the category's subcategories and selects the first one (or the category itself when
 * there are none), or selects the category directly. Each selection loads tracks page by page, and
 * a shared request counter drops responses for superseded selections. Tracks can be previewed
 * through one MediaPlayer; choosing one polls a bound download service from a background task
 * until the file exists, then finishes with the track's local path set.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.adapter.TrackListAdapter;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackCategory;
import com.zallevex.snap.model.TrackPageResponse;
import com.zallevex.snap.model.CategoriesResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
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
 * Passed to TrackListAdapter as its PlaybackController, so preview, download and selection
 * requests from a row are handled by the methods below.
 */
public class TrackCategoryActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener, PlaybackController {
    private CustomSwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private CustomRecyclerView subcategoryRecycler;
    private CategoryAdapter subcategoryAdapter;
    private CustomRecyclerView trackRecycler;
    private TrackListAdapter trackAdapter;
    /**
     * Category supplied by the caller; compared by reference with selectedCategory to tell whether
     * the parent itself, rather than a subcategory, is being listed.
     */
    private TrackCategory category;
    private List<TrackCategory> subcategories;
    /**
     * Category whose tracks are listed; the subcategory grid also reads it to decide which cell is
     * checked.
     */
    private TrackCategory selectedCategory;
    private MediaPlayer mediaPlayer;
    private LoadingDialog progressDialog;
    private DownloadService downloadService;
    private AsyncTask<String, Integer, String> downloadTask;
    /**
     * Next page to request, starting at 1; advanced only after a successful response, so a failed
     * page is requested again.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Generation counter bumped on every refresh and every selection; loadTracks captures it so
     * late responses from an earlier generation are ignored.
     */
    private int trackRequestId;
    /**
     * Intent extra "parent", true when absent; when false no subcategories are fetched and the
     * category is listed directly.
     */
    private boolean fromParent;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, downloadService stays null and getDownloadProgress reports 0.
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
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
        category = getIntent().getParcelableExtra("category");
        fromParent = getIntent().getBooleanExtra("parent", true);

        setContentView(R.layout.activity_track_category);

        // BIND_AUTO_CREATE starts the service if needed; the matching unbind is in onDestroy.
        bindService(new Intent(context, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

        mediaPlayer = new MediaPlayer();
        // setAudioAttributes exists only from API 21, so older devices set the music stream type
        // directly; both route preview playback to the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);

        // The player and the service binding are created before this check, so onDestroy, which
        // finish() leads to, has both to release and unbind.
        if (category == null) {
            ToastHelper.show(context, "传参错误");
            finish();
            return;
        }

        progressDialog = new LoadingDialog(context);
        ((TextView) findViewById(R.id.title)).setText(category.name);

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                // Pull-to-refresh is enabled only while the app bar is fully expanded.
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    refreshLayout.setEnabled(false);
                } else {
                    // 不允许在 AppBar 折叠或者展开过程中下拉刷新
                    refreshLayout.setEnabled(false);
                }
            }
        });

        subcategoryRecycler = (CustomRecyclerView) findViewById(R.id.subcategory_recycler_view);
        // Subcategories are laid out four per row.
        subcategoryRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        subcategoryRecycler.setAdapter(subcategoryAdapter = new CategoryAdapter());
        subcategoryRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 10 dp on every side of each cell, so neighbouring cells end up 20 dp apart (10 +
                // 10) and outer cells keep 10 dp from the edge.
                int margin = DensityUtils.dp2px(context, 10.0F);
                outRect.set(margin, margin, margin, margin);
            }
        });

        trackRecycler = (CustomRecyclerView) findViewById(R.id.track_recycler_view);
        trackRecycler.setLayoutManager(new LinearLayoutManager(context));
        trackRecycler.setAdapter(trackAdapter = new TrackListAdapter(this));
        // Called when the list wants more rows; loadTracks requests the current page value for the
        // selected category.
        trackRecycler.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadTracks();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Calling refresh() from code does not show the spinner, so it is switched on here; the
        // first page or an error switches it off.
        refreshLayout.setRefreshing(true);
        refresh();
    }

    private void refresh() {
        // Stops any preview, empties the list and invalidates pending track responses before
        // reloading from page 1.
        resetPlayer();
        trackAdapter.reset();
        trackRequestId++;
        page = 1;
        loadCategories();
    }

    private void loadCategories() {
        if (fromParent) {
            ApiClient.request(context, ApiUrls.build(context, String.format("track/cates?fid=%s", category.id)),
                    new ApiClient.JsonCallback<CategoriesResponse>(CategoriesResponse.class) {
                        @Override
                        public void onSuccess(Context context, CategoriesResponse response) {
                            subcategories = response.data.categories;
                            subcategoryAdapter.setCategories(subcategories);
                            subcategoryAdapter.notifyDataSetChanged();

                            // With subcategories, the grid is shown and the first one selected;
                            // with none (null or empty), the parent itself is selected, which
                            // makes loadTracks use the fid query.
                            if (subcategories != null && subcategories.size() > 0) {
                                subcategoryRecycler.setVisibility(View.VISIBLE);
                                selectCategory(subcategories.get(0));
                            } else {
                                subcategoryRecycler.setVisibility(View.GONE);
                                selectCategory(category);
                            }
                        }

                        @Override
                        public void onError(Context context, ApiClient.ApiError error) {
                            super.onError(context, error);
                            // Only the spinner is stopped; no tracks are requested after a failed
                            // category fetch, and a new pull starts over.
                            refreshLayout.setRefreshing(false);
                        }
                    });
        } else {
            subcategoryRecycler.setVisibility(View.GONE);
            selectCategory(category);
        }
    }

    /**
     * Bumping the generation makes pending pages for the old category stale, and redrawing the
     * grid moves the checked cell before page 1 is loaded.
     */
    private void selectCategory(TrackCategory category) {
        trackRequestId++;
        page = 1;
        selectedCategory = category;
        subcategoryAdapter.notifyDataSetChanged();
        trackAdapter.setItems(null);
        trackAdapter.notifyDataSetChanged();

        loadTracks();
    }

    private void loadTracks() {
        final int requestId = trackRequestId;
        // The query depends on whether the parent itself is listed: with fromParent and
        // selectedCategory being the same object as category it is track/offid?fid=…, otherwise
        // track/ofcate?cate_id=…; e.g. subcategory id 7 on page 2 gives
        // track/ofcate?cate_id=7&p=2&per=20. Locale.US keeps the %d digits ASCII.
        ApiClient.request(context, ApiUrls.build(context, String.format(Locale.US, fromParent && selectedCategory == category ? "track/offid?fid=%s&p=%d&per=%d" : "track/ofcate?cate_id=%s&p=%d&per=%d", selectedCategory.id, page, pageSize)), new ApiClient.JsonCallback<TrackPageResponse>(TrackPageResponse.class) {
            @Override
            public void onSuccess(Context context, TrackPageResponse response) {
                if (requestId != trackRequestId) {
                    return;
                }
                List<Track> tracks = response.data.tracks;
                // A missing list is treated as an empty page.
                if (tracks == null) {
                    tracks = new ArrayList<>();
                }
                // Responses to requests sent before a refresh or category switch are dropped
                // above, so only the current category's pages reach the list.
                if (page == 1) {
                    // The first page replaces the list and ends the pull-to-refresh spinner; later
                    // pages are appended to what is shown.
                    trackAdapter.setItems(tracks);
                    trackAdapter.onFirstPageLoaded(response.data.count, pageSize);
                    refreshLayout.setRefreshing(false);
                } else {
                    trackAdapter.addItems(tracks);
                    trackAdapter.onNextPageLoaded(response.data.count, pageSize);
                }

                trackAdapter.notifyDataSetChanged();
                // Advances only on success, so the next load asks for the page after the one just
                // shown.
                page++;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                if (requestId != trackRequestId) {
                    return;
                }
                // A failed first page just stops the spinner; a failed later page sets the state
                // back to HAS_MORE so loading can be tried again for the same, unadvanced page.
                if (page == 1) {
                    refreshLayout.setRefreshing(false);
                } else {
                    trackAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
            }
        });
    }

    /**
     * Returns the service's percentage for url, or null when the service's map has no entry for
     * it, which the download poll reads as not started or failed.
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
        // Preview playback and the adapter are paused whenever the screen leaves the foreground.
        mediaPlayer.pause();
        trackAdapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the polling thread's sleep, and the loop then exits on
        // isCancelled().
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Playback starts as soon as asynchronous preparation finishes; there is no separate play step
     * after playUrl.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void playUrl(String src) {
        // reset returns the player to its idle state, where setDataSource is accepted even if a
        // track was playing; an IOException is only logged and nothing plays.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(src);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public TrackCategoryActivity self() {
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

    /**
     * Used by refresh; after reset a new playUrl is needed before anything plays again.
     */
    public void resetPlayer() {
        mediaPlayer.reset();
    }

    @Override
    public void downloadTrack(final Track track, final boolean select) {
        final String url = track.url;
        // Target file is the audio directory plus a hash of the URL, so the same URL always maps
        // to the same file; selectTrack rebuilds this exact path.
        final String dest = StorageUtils.getAudioDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";

        // Only the latest task is kept in downloadTask, and it is the one onDestroy cancels.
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
                    // Example: polls returning null, then 40, then 100 start the download, show 40
                    // in the dialog and return dest; a null after the download was requested means
                    // the service dropped the entry, so the task fails.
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
                        // One poll per second; progress reaches the dialog through
                        // onProgressUpdate on the main thread.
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
                // A null result means the poll saw the download fail; otherwise the downloaded
                // track is handed to selectTrack.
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
        // The track goes back to the caller with RESULT_OK and the same local path downloadTrack
        // wrote to, then this screen closes.
        track.localPath = StorageUtils.getAudioDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        setResult(RESULT_OK, new Intent().putExtra("track", track));
        finish();
    }

    /**
     * Grid adapter for subcategories; the checked state is read from the outer selectedCategory,
     * so notifyDataSetChanged after a selection updates the check marks.
     */
    private class CategoryAdapter extends LoadMoreAdapter {
        private List<TrackCategory> categories;

        public void setCategories(List<TrackCategory> categories) {
            this.categories = categories;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_track_category_subcategory_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            TrackCategory category = categories.get(position);

            viewHolder.categoryName.setText(category.name);
            // Compared by id rather than by reference, so a category with the selected id is shown
            // checked even if it is a different object.
            viewHolder.categoryName.setChecked(selectedCategory != null && category.id.equals(selectedCategory.id));
        }

        @Override
        public int getDataCount() {
            // Zero until the first category response sets the list.
            return categories == null ? 0 : categories.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            public CheckedTextView categoryName;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                categoryName = (CheckedTextView) itemView.findViewById(R.id.category_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the adapter is updating; such a click is
                        // ignored instead of indexing the list with -1.
                        if (position != RecyclerView.NO_POSITION) {
                            TrackCategory category = categories.get(position);
                            selectCategory(category);
                        }
                    }
                });
            }
        }
    }
}
