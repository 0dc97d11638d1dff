/*
 * Shows one track, fetched by the id in the launching intent, as a collapsing header above a
 * three-column grid of the snaps that use it. onCreate binds DownloadService, builds the
 * MediaPlayer, wires the views and starts autoRefresh. fetchTrack then fills the header through
 * bindTrackInfo, may show a one-time tip, and chains into loadSnaps for page 1; later pages arrive
 * through the recycler's load-more callback. Playing the audio and starting a new snap both need
 * it as a local mp3 whose name is a hash of the track URL. When that file is missing,
 * AudioDownloadTask polls the bound service's progress map and then, depending on snapPending,
 * either opens the snap maker or prepares the player.
 */
package com.zallevex.snap.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.TitleEditDialog;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapListResponse;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.mention.MentionSpan;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import ui.statusbar.StatusBarUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * As the OnPreparedListener, this activity gets onPrepared after preparePlayer's prepareAsync
 * finishes. As the TitleEditListener, it gets text saved in the dialog opened from editTitleView
 * through onTitleEdited.
 */
public class TrackDetailsActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, TitleEditDialog.TitleEditListener {

    private Button recommendButton;
    private ImageButton favoriteButton;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private TrackAdapter adapter;

    /**
     * Written only by the app bar offset listener: true in the fully collapsed state and false in
     * both the expanded and the in-between states.
     */
    private boolean collapsed = false;

    private ConstraintLayout headLayout;
    private ImageView avatar;
    private ImageView playStateIcon;
    private ProgressBar loadingBar;
    private View headTextBlock;
    private LinearLayout trackTitleBlock;
    private TextView trackTitleName;
    private TextView trackTitle;
    private LinearLayout authorBlock;
    private TextView authorName;
    private TextView author;
    private View editTitleView;
    private ImageView publishButton;
    private View publishLoading;

    /**
     * Stays null until fetchTrack succeeds, and is replaced whole on every refresh. Every click
     * handler that needs it checks for null first.
     */
    private Track track;
    /**
     * Null until the first page arrives. A page-1 response replaces the whole list; later pages
     * are appended to it.
     */
    private List<Snap> snapList;
    /**
     * The 1-based number of the next page to request. It goes up only after a page is accepted,
     * and loadSnaps compares it with the number it captured so it can drop stale responses.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * The grid position that gets rank badge 1; positions +1 and +2 get badges 2 and 3.
     * findFirstPendingIndex recomputes it after every page.
     */
    private int firstPendingIndex = 0;

    private String trackId;
    /**
     * Built fresh on each publish tap and handed to MakeSnapActivity once the audio file exists.
     */
    private PublishConfig snapParams;
    /**
     * prepareSnap sets this to true. When a download finishes, onPostExecute reads it to choose
     * openMakeSnap over preparePlayer, and sets it back to false if the download failed.
     */
    private boolean snapPending = false;

    private ProgressDialog loadingDialog;

    /**
     * Null until onServiceConnected runs. getDownloadProgress and removeDownloadProgress
     * dereference it, so the download checks depend on the bind from onCreate having completed.
     */
    private DownloadService downloadService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back its own instance through its binder; the cast assumes the
            // binder is a DownloadService.DownloadBinder.
            TrackDetailsActivity.this.downloadService = ((DownloadService.DownloadBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * A single player is reused for the whole screen. preparePlayer resets it before each new data
     * source, and onDestroy releases it.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next preparePlayer call. While it is false, playback
     * methods must not call start, pause or seekTo, because the player has not left its preparing
     * state.
     */
    private boolean playerPrepared = false;
    /**
     * The play state the user asked for, not the player's actual state. It starts as true and
     * decides whether onPrepared starts the audio.
     */
    private boolean paused = true;

    /**
     * Ids are generated once per activity so that each tip overlay can later be found and removed
     * by id from the root layout.
     */
    private int favoriteTipId = View.generateViewId();
    private int titleTipId = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The track id from the extra named "id". It is put into both the track URL and the
        // snap-list URL, and it is never checked here.
        trackId = getIntent().getStringExtra("id");
        setContentView(R.layout.activity_track_details);
        // init
        bindService(new Intent(context, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("转码处理中...");
        // init player
        player = new MediaPlayer();
        // From API 21 the stream is set through AudioAttributes with a legacy stream type; older
        // releases use setAudioStreamType. Both route the audio to the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // The listener is registered before any prepareAsync call, so onPrepared receives every
        // preparation.
        player.setOnPreparedListener(this);
        // hook views
        refreshLayout = findViewById(R.id.refresh_layout);
        appBarLayout = findViewById(R.id.appBarLayout);
        // Pull-to-refresh is enabled only while the app bar is fully expanded. The collapsed state
        // and the in-between states both turn it off.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    collapsed = false;
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    collapsed = true;
                    refreshLayout.setEnabled(false);
                } else {
                    collapsed = false;
                    refreshLayout.setEnabled(false);
                }
            }
        });
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setContentScrimResource(android.R.color.black);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        // Three columns: each snap takes one span, and the footer takes all three.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer item takes the whole row
                return adapter.hasFooter() && position == adapter.getItemCount() - 1 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The field is assigned inside this call, before any layout pass, so the span lookup above
        // never sees a null adapter.
        recyclerView.setAdapter((adapter = new TrackAdapter()));
        adapter.setEmptyView(new EmptyItemProvider(R.layout.tag_snap_grid_item_empty));
        // Load-more calls loadSnaps, which asks for whatever page number is currently stored in
        // page.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadSnaps();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        recommendButton = findViewById(R.id.track_haha_point);
        // Hidden until fetchTrack finds the session flag judge equal to 1.
        recommendButton.setVisibility(View.GONE);
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the track's special flag. The local flag and the button label change
                // before the request is sent, and the callback only shows a toast when the request
                // succeeds.
                if (track != null) {
                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("track_id", track.trackId));
                    // A special value of 1 sends the unset request; any other value sends the set
                    // request.
                    if (track.special == 1) {
                        track.special = 0;
                        recommendButton.setText("推到音乐新梗");
                        ApiClient.post(context, ApiUrls.build(context, "track/special/unset"), params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse data) {
                                ToastHelper.show(context, "已取消推到音乐新梗");
                            }
                        });
                    } else {
                        track.special = 1;
                        recommendButton.setText("取消推到音乐新梗");
                        ApiClient.post(context, ApiUrls.build(context, "track/special/set"), params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse data) {
                                ToastHelper.show(context, "已推到音乐新梗");
                            }
                        });
                    }
                }
            }
        });
        favoriteButton = findViewById(R.id.favorite);
        // Hidden until a track is loaded, then shown for every user.
        favoriteButton.setVisibility(View.GONE);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (track != null) {
                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("track_id", track.trackId));
                    // Same optimistic toggle as the recommend button: collected and the icon flip
                    // at once, then the collect or uncollect request follows.
                    if (track.collected == 1) {
                        track.collected = 0;
                        favoriteButton.setImageResource(R.drawable.favorite_off_white);
                        ApiClient.post(context, ApiUrls.build(context, "track/uncollect"), params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse data) {
                                ToastHelper.show(context, "已取消收藏");
                            }
                        });
                    } else {
                        track.collected = 1;
                        favoriteButton.setImageResource(R.drawable.favorite_on);
                        ApiClient.post(context, ApiUrls.build(context, "track/collect"), params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse data) {
                                ToastHelper.show(context, "音乐收藏成功，到我的收藏查看");
                            }
                        });
                    }
                }
            }
        });
        headLayout = findViewById(R.id.head);
        // The whole header stays hidden until fetchTrack has bound a track.
        headLayout.setVisibility(View.GONE);
        avatar = findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (track != null) {
                    // The paused flag decides the direction of the toggle, so a tap during
                    // download or preparation pauses playback instead of starting it again.
                    if (paused) {
                        startPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            }
        });
        playStateIcon = findViewById(R.id.play_state);
        playStateIcon.setImageResource(R.drawable.track_start_play);
        loadingBar = findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
        headTextBlock = findViewById(R.id.head_text_block);
        trackTitleBlock = findViewById(R.id.track_title_block);
        trackTitleName = findViewById(R.id.track_title_name);
        trackTitle = findViewById(R.id.track_title);
        trackTitle.setOnTouchListener(new LinkTouchListener());
        authorBlock = findViewById(R.id.author_block);
        authorName = findViewById(R.id.author_name);
        author = findViewById(R.id.author);
        author.setOnTouchListener(new LinkTouchListener());
        editTitleView = findViewById(R.id.edit_title);
        editTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current track. A saved title comes back through
                // onTitleEdited, and bindTrackInfo decides whether this view is visible.
                TitleEditDialog.newInstance(track).show(getSupportFragmentManager(), "edit_title");
            }
        });
        publishLoading = findViewById(R.id.publish_loading);
        publishLoading.setVisibility(View.GONE);
        publishButton = findViewById(R.id.publish);
        publishButton.setVisibility(View.GONE);
        // A tap starts a snap limited to 15 seconds; a long press, below, allows 60 seconds.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (track != null) {
                    prepareSnap(false);
                }
            }
        });
        publishButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so the click listener does not also fire.
                // With no track loaded, false lets the event go on.
                if (track != null) {
                    prepareSnap(true);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the spinner and starts the first track fetch, with the snaps chained behind it.
        autoRefresh();
        StatusBarUtils.applyColor(context, appBarLayout, collapsingToolbar, toolbar, 0);
    }

    private void autoRefresh() {
        // The guard skips a second request when a refresh is already showing its spinner.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    private void refresh() {
        // Only the track is fetched here; its success handler resets paging and reloads snaps, so
        // one refresh updates both the header and the grid.
        fetchTrack();
    }

    private void fetchTrack() {
        ApiClient.get(context, ApiUrls.build(context, String.format("track/%s", trackId)), new ApiClient.JsonCallback<TrackResponse>(TrackResponse.class) {
            @Override
            public void onSuccess(Context context, TrackResponse data) {
                // Whatever the response carries replaces the current track, including null, which
                // the else branch handles.
                track = data.track;
                if (track != null) {
                    recommendButton.setText(track.special == 1 ? "取消推到音乐新梗" : "推到音乐新梗");
                    SharedPreferences preferences = PrefsHelper.getSessionPrefs(TrackDetailsActivity.this.context);
                    // The session flag judge equal to 1 enables the recommend button.
                    // bindTrackInfo checks the same flag for title editing.
                    boolean isVip = preferences.getInt("judge", 0) == 1;
                    recommendButton.setVisibility(isVip ? View.VISIBLE : View.GONE);
                    favoriteButton.setImageResource(track.collected == 1 ? R.drawable.favorite_on : R.drawable.favorite_off_white);
                    favoriteButton.setVisibility(View.VISIBLE);
                    publishButton.setVisibility(View.VISIBLE);
                    com.zallevex.snap.ImageLoader.with(TrackDetailsActivity.this.context).load(track.cover).into(avatar);
                    bindTrackInfo();
                    headLayout.setVisibility(View.VISIBLE);
                    showTipsIfNeeded();
                    // Resetting page to 1 makes loadSnaps replace the list. Any later-page request
                    // still in flight is then dropped by its requestPage check; for example, a
                    // pending page-3 response meets page == 1 and is ignored.
                    page = 1;
                    loadSnaps();
                } else {
                    // With no track, the header stays hidden and no snaps are requested, so only
                    // the spinner needs to stop.
                    ToastHelper.show(TrackDetailsActivity.this.context, "音乐不存在");
                    refreshLayout.setRefreshing(false);
                }
            }
            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                // The spinner must stop here too; otherwise a failed fetch would leave it running.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Builds one of two header layouts. Original sounds show a mention link to the creator plus a
     * fixed suffix; other tracks show the text "title-userName". For example, a title of "Rain"
     * and a user name of "Ann" give "Rain-Ann".
     */
    private void bindTrackInfo() {
        if (track != null) {
            if (track.original == 1) {
                // Title editing is offered to the track's owner, matched by member id, and to
                // users with the judge flag; it is hidden for everyone else.
                boolean isPersonal = track.userId.equals(UserStorage.getMemberId(context));
                SharedPreferences preferences = PrefsHelper.getSessionPrefs(context);
                boolean isVip = preferences.getInt("judge", 0) == 1;
                editTitleView.setVisibility((isVip || isPersonal) ? View.VISIBLE : View.GONE);
                SpannableStringBuilder userLink = new SpannableStringBuilder();
                userLink.append("@").append(track.userName);
                // The span covers the whole "@name" text, from 0 to its length; for "@Ann" that is
                // 0 to 4.
                userLink.setSpan(new MentionSpan(context, track.userId, "@" + track.userName), 0, userLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With no title, the mention moves into the title row and the author row is
                // hidden. With a title, the mention and suffix go to the author row and the title
                // row shows the title.
                if (TextHelper.isEmpty(track.title)) {
                    authorBlock.setVisibility(View.GONE);
                    trackTitleName.setVisibility(View.VISIBLE);
                    trackTitleName.setText(userLink);
                    trackTitle.setText(" 创作的原声");
                } else {
                    authorBlock.setVisibility(View.VISIBLE);
                    trackTitleName.setVisibility(View.GONE);
                    authorName.setText(userLink);
                    author.setText(" 创作的原声");
                    trackTitle.setText(track.title);
                }
            } else {
                trackTitleName.setVisibility(View.GONE);
                // An empty title is replaced by placeholder text. An empty user name drops the
                // dash as well as the name.
                trackTitle.setText((TextHelper.isEmpty(track.title) ? "未知" : track.title)
                        + (TextHelper.isEmpty(track.userName) ? "" : "-" + track.userName));
                authorBlock.setVisibility(View.GONE);
                editTitleView.setVisibility(View.GONE);
            }
        }
    }

    private void loadSnaps() {
        // Captured so both callbacks can tell whether page moved on, through a refresh or an
        // accepted page, while this request was in flight.
        final int requestPage = page;
        // Locale.US keeps the numbers in ASCII digits; page 2 gives "p=2&per=20".
        String params = String.format(Locale.US, "p=%d&per=%d", page, pageSize);
        ApiClient.get(context, ApiUrls.build(context, String.format("track/snap/%s", trackId) + "?" + params), new ApiClient.JsonCallback<SnapListResponse>(SnapListResponse.class) {
            @Override
            public void onSuccess(Context context, SnapListResponse data) {
                if (requestPage != page) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                // A null snap list in the response is treated as an empty page, so the adapter and
                // page counter still update.
                List<Snap> snaps = data.data.snaps;
                if (TrackDetailsActivity.this.snapList == null) {
                    TrackDetailsActivity.this.snapList = new ArrayList<>();
                }
                if (snaps == null) {
                    snaps = new ArrayList<>();
                }
                // Page 1 replaces the list and resets the adapter's state. Later pages are
                // appended, and the adapter gets this page's count and the page size to update its
                // footer.
                if (page == 1) {
                    TrackDetailsActivity.this.snapList = snaps;
                    findFirstPendingIndex();
                    adapter.refreshState(snaps.size(), pageSize);
                } else {
                    TrackDetailsActivity.this.snapList.addAll(snaps);
                    findFirstPendingIndex();
                    adapter.updateLoadMoreState(snaps.size(), pageSize);
                }
                // The counter goes up only on success, so a failed page is requested again under
                // the same number.
                page++;
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                if (requestPage != page) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                // After a failed later page, the footer goes back to HAS_MORE so load-more can
                // fire again. A failed first page only stops the spinner.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
            }
        });
    }

    // ranking badges start at the first snap that is not a sample
    private void findFirstPendingIndex() {
        // Finds the first snap whose sample value is 0 or less. If every snap is a sample, or the
        // list is empty, the index stays 0. For example, sample values [1, 1, 0, 0] give 2.
        if (snapList != null) {
            firstPendingIndex = 0;
            for (int i = 0, size = snapList.size(); i < size; i++) {
                if (snapList.get(i).sample <= 0) {
                    firstPendingIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public void onTitleEdited(String title) {
        if (track != null) {
            // Only the local copy is updated and rebound; the header is not fetched again.
            track.title = title;
            bindTrackInfo();
        }
    }

    /**
     * Also called from onPause and after a failed download. It always shows the play icon and
     * hides the spinner, even while a download or preparation is still running.
     */
    private void pausePlayback() {
        paused = true;
        loadingBar.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.VISIBLE);
        playStateIcon.setImageResource(R.drawable.track_start_play);
        // pause is called only on a prepared player. Before onPrepared, the paused flag alone is
        // enough for onPrepared to leave the audio stopped.
        if (playerPrepared) {
            player.pause();
        }
    }

    /**
     * When the player is prepared, playback always restarts from position 0 rather than resuming
     * where it was paused.
     */
    private void startPlayback() {
        paused = false;
        if (playerPrepared) {
            player.seekTo(0);
            loadingBar.setVisibility(View.GONE);
            playStateIcon.setVisibility(View.VISIBLE);
            playStateIcon.setImageResource(R.drawable.track_pause_play);
            player.start();
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            playStateIcon.setVisibility(View.GONE);
            playStateIcon.setImageResource(R.drawable.track_preparing);
            // The same path formula appears in prepareSnap and AudioDownloadTask. All three must
            // agree for a downloaded file to be found again.
            String localPath = StorageUtils.getMusicDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
            File audioFile = new File(localPath);
            if (audioFile.exists()) {
                track.localPath = localPath;
                preparePlayer();
            } else {
                // A progress entry of 100 with no file at the path is treated as stale: it is
                // removed so a fresh download starts. An entry below 100 means a download is
                // already running, so no second task starts here.
                Integer progress = getDownloadProgress(track.url);
                if (progress != null && progress == 100) {
                    removeDownloadProgress(track.url);
                    progress = null;
                }
                if (progress == null) {
                    new AudioDownloadTask(this).execute();
                }
            }
        }
    }

    /**
     * The argument picks the snap length limit in milliseconds: 60000 for a long press and 15000
     * for a tap.
     */
    private void prepareSnap(boolean unlimited) {
        snapParams = new PublishConfig();
        snapParams.maxDuration = unlimited ? 60000L : 15000L;
        snapParams.track = track;
        snapPending = true;
        publishLoading.setVisibility(View.VISIBLE);
        String localPath = StorageUtils.getMusicDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        File audioFile = new File(localPath);
        // If the audio is already on disk, the maker opens at once. Otherwise the download's
        // onPostExecute opens it because snapPending is set.
        if (audioFile.exists()) {
            track.localPath = localPath;
            openMakeSnap();
        } else {
            Integer progress = getDownloadProgress(track.url);
            if (progress != null && progress == 100) {
                removeDownloadProgress(track.url);
                progress = null;
            }
            if (progress == null) {
                new AudioDownloadTask(this).execute();
            }
        }
    }

    private void openMakeSnap() {
        publishLoading.setVisibility(View.GONE);
        // The track is set again because a refresh may have replaced the track object after
        // prepareSnap stored the old one.
        snapParams.track = track;
        MakeSnapActivity.start(context, snapParams);
    }

    /**
     * Returns the percentage the service has recorded for this URL, or null when it has no entry.
     * AudioDownloadTask treats 100 as complete.
     */
    public Integer getDownloadProgress(String url) {
        return downloadService.getProgressMap().get(url);
    }

    /**
     * Dropping the entry makes the next lookup return null, which lets a new download start.
     */
    public Integer removeDownloadProgress(String url) {
        return downloadService.getProgressMap().remove(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground always pauses the audio, and the paused flag is set too, so a
        // later onPrepared does not start it.
        pausePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinding comes before release. After release the player cannot be used again, so
        // nothing may call it from here on.
        unbindService(serviceConnection);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The paused flag decides the outcome: a tap that paused playback during preparation
        // leaves the audio stopped but ready.
        playerPrepared = true;
        loadingBar.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.VISIBLE);
        if (paused) {
            playStateIcon.setImageResource(R.drawable.track_start_play);
        } else {
            playStateIcon.setImageResource(R.drawable.track_pause_play);
            mediaPlayer.start();
        }
    }

    private void preparePlayer() {
        // reset returns the reused player to its idle state, which setDataSource needs. Clearing
        // playerPrepared keeps startPlayback and pausePlayback away from the player until
        // onPrepared runs.
        playerPrepared = false;
        playStateIcon.setVisibility(View.GONE);
        player.reset();
        try {
            player.setDataSource(track.localPath);
            // Looping is set on each new source because reset clears the player's settings.
            player.setLooping(true);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showTipsIfNeeded() {
        // The owner of an original track sees the title tip once; on later visits the favorite tip
        // follows once. Every other viewer sees only the favorite tip, also once.
        if (track.original == 1 && track.userId != null && track.userId.equals(UserStorage.getMemberId(context))) {
            if (!PrefsHelper.getNormalPrefs(context).getBoolean("playback_track_details_title", false)) {
                // The flag is saved before the tip appears, so each tip shows at most once even if
                // the screen closes before it is dismissed.
                PrefsHelper.getNormalEditor(context).putBoolean("playback_track_details_title", true).apply();
                // The delay lets the header, which was just made visible, be laid out before
                // showTitleTip reads editTitleView's position and height.
                editTitleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTitleTip();
                    }
                }, 300);
            } else if (!PrefsHelper.getNormalPrefs(context).getBoolean("track_favorite", false)) {
                PrefsHelper.getNormalEditor(context).putBoolean("track_favorite", true).apply();
                showFavoriteTip();
            }
        } else {
            if (!PrefsHelper.getNormalPrefs(context).getBoolean("track_favorite", false)) {
                PrefsHelper.getNormalEditor(context).putBoolean("track_favorite", true).apply();
                showFavoriteTip();
            }
        }
    }

    /**
     * Adds a transparent overlay that fills the root layout and catches every touch. The first
     * ACTION_DOWN removes it. The tip image sits top-right, 60 dp high, 30 dp from the right edge
     * and 60 dp from the top.
     */
    private void showFavoriteTip() {
        ConstraintLayout rootLayout = findViewById(R.id.root_view);
        if (rootLayout != null) {
            FrameLayout tipLayout = new FrameLayout(context);
            tipLayout.setBackgroundColor(0);
            tipLayout.setId(favoriteTipId);
            // swallow all touches and dismiss the tip on the first touch
            tipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The overlay is found again by its generated id rather than kept in a
                        // variable, and the null checks skip removal if it is already gone.
                        ConstraintLayout rootLayout = findViewById(R.id.root_view);
                        if (rootLayout != null) {
                            View editorView = rootLayout.findViewById(favoriteTipId);
                            if (editorView != null) {
                                rootLayout.removeView(editorView);
                            }
                        }
                    }
                    // Every touch is consumed, so nothing under the overlay reacts while the tip
                    // is showing.
                    return true;
                }
            });
            ImageView tipsView = new ImageView(context);
            tipsView.setAdjustViewBounds(true);
            tipsView.setImageResource(R.drawable.tips_track_favorite);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 60));
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.rightMargin = DensityUtils.dp2px(context, 30);
            layoutParams.topMargin = DensityUtils.dp2px(context, 60);
            tipsView.setLayoutParams(layoutParams);
            tipLayout.addView(tipsView);
            rootLayout.addView(tipLayout);
            // layout constraints
            ConstraintSet constraintSet = new ConstraintSet();
            // The set is cloned after addView so that it includes the new overlay's id before the
            // constraints are applied.
            constraintSet.clone(rootLayout);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            // A size of 0 with both opposite sides connected to the parent makes the overlay
            // stretch over the whole root.
            constraintSet.constrainWidth(tipLayout.getId(), 0);
            constraintSet.constrainHeight(tipLayout.getId(), 0);
            constraintSet.applyTo(rootLayout);
        }
    }

    /**
     * Same overlay as the favorite tip, but the 45 dp image is centered horizontally below
     * editTitleView.
     */
    private void showTitleTip() {
        ConstraintLayout rootLayout = findViewById(R.id.root_view);
        if (rootLayout != null) {
            FrameLayout tipLayout = new FrameLayout(context);
            tipLayout.setBackgroundColor(0);
            tipLayout.setId(titleTipId);
            // swallow all touches and dismiss the tip on the first touch
            tipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ConstraintLayout rootLayout = findViewById(R.id.root_view);
                        if (rootLayout != null) {
                            View editorView = rootLayout.findViewById(titleTipId);
                            if (editorView != null) {
                                rootLayout.removeView(editorView);
                            }
                        }
                    }
                    return true;
                }
            });
            ImageView tipsView = new ImageView(context);
            tipsView.setAdjustViewBounds(true);
            tipsView.setImageResource(R.drawable.tips_track_details_title);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 45));
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            int[] pos = new int[2];
            editTitleView.getLocationInWindow(pos);
            // The top margin is the edit view's window y plus its height plus 5 dp. For example,
            // at y = 400 px with a height of 60 px and 5 dp = 15 px, the margin is 475 px.
            layoutParams.topMargin = pos[1] + editTitleView.getHeight() + DensityUtils.dp2px(context, 5);
            tipsView.setLayoutParams(layoutParams);
            tipLayout.addView(tipsView);
            rootLayout.addView(tipLayout);
            // layout constraints
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            constraintSet.connect(tipLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.constrainWidth(tipLayout.getId(), 0);
            constraintSet.constrainHeight(tipLayout.getId(), 0);
            constraintSet.applyTo(rootLayout);
        }
    }

    // polls the download service until the track audio has been fully downloaded
    private static class AudioDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * A weak reference lets the activity be collected while this task sleeps in its polling
         * loop. Every callback checks for a missing or finishing activity before touching it.
         */
        private WeakReference<TrackDetailsActivity> activityRef;
        /**
         * The URL and path are copied on the main thread when the task is built, so the background
         * loop never reads the activity's track.
         */
        private String trackUrl;
        private String localPath;

        public AudioDownloadTask(TrackDetailsActivity activity) {
            activityRef = new WeakReference<>(activity);
            Track track = activity.track;
            // The track URL is the key the download service uses for its progress map.
            trackUrl = track.url;
            // Must match the path built in startPlayback and prepareSnap, which check for the file
            // there.
            localPath = StorageUtils.getMusicDir(activity) + "/" + HashUtils.hash(track.url) + ".mp3";
        }

        @Override
        protected void onPreExecute() {
            TrackDetailsActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                super.onPreExecute();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Polls once a second until the service reports 100 for this URL, the download fails,
            // or the activity is gone or finishing. If the service has no entry for the URL yet, a
            // download is started and the loop checks again on the next pass; as the service drops
            // the entry of a failed download, no entry after that ends the task.
            boolean requested = false;
            while (true) {
                TrackDetailsActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                Integer progress = activity.getDownloadProgress(trackUrl);
                if (progress == null) {
                    if (requested) {
                        return null;
                    }
                    DownloadService.download(activity, trackUrl, localPath);
                    requested = true;
                } else {
                    publishProgress(progress);
                    if (progress == 100) {
                        // Only this return hands back the file path. The early returns above give
                        // null: onPostExecute then skips all work when the activity is missing or
                        // finishing, and otherwise reports the failed download.
                        return localPath;
                    }
                }
                try {
                    // A one-second pause between polls. If the sleep is interrupted, the stack
                    // trace is printed and polling goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            TrackDetailsActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                super.onProgressUpdate(values);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            TrackDetailsActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                super.onPostExecute(s);
                if (s == null) {
                    activity.snapPending = false;
                    // On failure, the publish spinner is hidden and pausePlayback switches the
                    // header from the loading spinner back to the play icon.
                    activity.publishLoading.setVisibility(View.GONE);
                    activity.pausePlayback();
                    ToastHelper.show(activity, "下载失败");
                    return;
                }
                // The file path is stored on the track first, because both openMakeSnap and
                // preparePlayer read it from there.
                activity.track.localPath = s;
                if (activity.snapPending) {
                    activity.openMakeSnap();
                } else {
                    activity.preparePlayer();
                }
            }
        }
    }

    /**
     * Data positions index snapList directly. The base LoadMoreAdapter adds the footer and empty
     * view, and gets its count of data items from getDataCount.
     */
    private class TrackAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
            Snap snap = TrackDetailsActivity.this.snapList.get(position);
            ImageLoader.loadThumbnail(TrackDetailsActivity.this.context, snap.avatarUrl, trackViewHolder.cover);
            // Cards with zero likes use INVISIBLE rather than GONE, so the like row keeps its
            // space and cards stay the same size.
            trackViewHolder.likeCount.setText(snap.likeCount + "");
            if (snap.likeCount > 0) {
                trackViewHolder.likeIcon.setVisibility(View.VISIBLE);
                trackViewHolder.likeCount.setVisibility(View.VISIBLE);
            } else {
                trackViewHolder.likeIcon.setVisibility(View.INVISIBLE);
                trackViewHolder.likeCount.setVisibility(View.INVISIBLE);
            }
            // The three positions starting at firstPendingIndex get badge levels 1, 2 and 3; for
            // example, an index of 2 puts them on positions 2, 3 and 4. Every other position must
            // set GONE because holders are recycled.
            if (position == firstPendingIndex) {
                trackViewHolder.order.setImageLevel(1);
                trackViewHolder.order.setVisibility(View.VISIBLE);
            } else if (position == (firstPendingIndex + 1)) {
                trackViewHolder.order.setImageLevel(2);
                trackViewHolder.order.setVisibility(View.VISIBLE);
            } else if (position == (firstPendingIndex + 2)) {
                trackViewHolder.order.setImageLevel(3);
                trackViewHolder.order.setVisibility(View.VISIBLE);
            } else {
                trackViewHolder.order.setVisibility(View.GONE);
            }
            // The label appears only when sample equals exactly 1, while findFirstPendingIndex
            // skips any snap with a sample value above 0.
            trackViewHolder.sampleLabel.setVisibility(snap.sample == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getDataCount() {
            // Returns 0 before the first page arrives, so the adapter can bind before any data has
            // loaded.
            return snapList == null ? 0 : snapList.size();
        }

        private class TrackViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;
            public ImageView order;
            public ImageView likeIcon;
            public TextView likeCount;
            public ImageView sampleLabel;

            public TrackViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.cover);
                order = itemView.findViewById(R.id.order);
                likeIcon = itemView.findViewById(R.id.like);
                likeCount = itemView.findViewById(R.id.like_count);
                sampleLabel = itemView.findViewById(R.id.sample_label);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION while the list is changing, so the
                        // click is ignored in that case. Otherwise PlayActivity opens with the
                        // tapped snap.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PlayActivity.startSingle(TrackDetailsActivity.this.context, snapList.get(position), 0);
                        }
                    }
                });
            }
        }
    }
}
