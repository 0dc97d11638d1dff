/*
 * Hosts the background-track picker. Three fragments share one container and are switched by show
 * and hide, while this activity owns a MediaPlayer for previews and a bound DownloadService for
 * fetching tracks. A tap on the search bar enters search mode with the history fragment shown.
 * Pressing search on the keyboard then shows history for blank input, or the search fragment with
 * the URL-encoded text. Choosing a track downloads it into the background-music directory while
 * polling the service for progress, records it at the front of a history kept in preferences, and
 * returns its file path with RESULT_OK.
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
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.fragment.TrackHistoryFragment;
import com.zallevex.snap.fragment.TrackSearchFragment;
import com.zallevex.snap.fragment.TrackTabsFragment;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ColorUtils;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.service.DownloadService;
import ui.statusbar.StatusBarUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, PlaybackController {

    /**
     * Created in onCreate and released in onDestroy; playUrl, play, pause and stopPlayback drive
     * it on behalf of the fragments.
     */
    private MediaPlayer player;
    private LoadingDialog progressDialog;

    private View searchContainer;
    private TextView searchTips;
    private EditText searchInput;
    private Button cancelButton;
    /**
     * Records whether the search input is showing, so setSearchMode can ignore a request for the
     * mode already active.
     */
    private boolean searching = false;

    /**
     * Stays null until the service connects; getDownloadProgress reports 0 until then.
     */
    private DownloadService downloadService;
    /**
     * Kept so onDestroy can cancel a download poll that is still running when the screen goes
     * away.
     */
    private AsyncTask<String, Integer, String> downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        Intent intent = new Intent(context, DownloadService.class);
        // Binding is asynchronous; downloadService is set only later, in onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        player = new MediaPlayer();
        // From Lollipop on, AudioAttributes replaces the stream-type setter; both paths route
        // previews to the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        progressDialog = new LoadingDialog(context);

        searchContainer = findViewById(R.id.search);
        searchTips = findViewById(R.id.search_tips);
        searchInput = findViewById(R.id.search_et);
        cancelButton = findViewById(R.id.cancel);

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The trimmed text decides the page, so input of only spaces counts as empty
                    // and shows the local history rather than a search.
                    String content = searchInput.getEditableText().toString().trim();
                    if (content.isEmpty()) {
                        showSearchPage(true);
                    } else {
                        showSearchPage(false);
                    }
                    consumed = true;
                }
                return consumed;
            }
        });

        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
            }
        });
        findViewById(R.id.not_found).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, TrackFeedbackActivity.class));
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StatusBarUtils.setStatusBarColor(context, ColorUtils.getColor(context, R.color.colorBackground));

        // After recreation the FragmentManager restores the three fragments under the same tags,
        // so adding them again would duplicate them; the later lookups by tag depend on exactly
        // these three tags.
        if (savedInstanceState == null) { // 首次创建
            TrackTabsFragment trackTabsFragment = TrackTabsFragment.newInstance();
            TrackHistoryFragment trackHistoryFragment = TrackHistoryFragment.newInstance();
            TrackSearchFragment trackSearchFragment = TrackSearchFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, trackTabsFragment, "main")
                    .add(R.id.container, trackHistoryFragment, "history").hide(trackHistoryFragment)
                    .add(R.id.container, trackSearchFragment, "search").hide(trackSearchFragment)
                    .commit();
        }
    }

    // 按回车时切换视图
    private void showSearchPage(boolean local) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackTabsFragment trackTabsFragment = (TrackTabsFragment) fragmentManager.findFragmentByTag("main");
        TrackHistoryFragment trackHistoryFragment = (TrackHistoryFragment) fragmentManager.findFragmentByTag("history");
        TrackSearchFragment trackSearchFragment = (TrackSearchFragment) fragmentManager.findFragmentByTag("search");

        // Every page switch resets all three fragments first, whichever one is about to be shown.
        trackTabsFragment.refreshCurrentTab();
        trackHistoryFragment.stopPlayback();
        trackSearchFragment.releaseSearchState();

        if (local) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(trackTabsFragment)
                    .show(trackHistoryFragment)
                    .hide(trackSearchFragment).commit();
            // The local branch passes no keyword, so the hidden search fragment is left with no
            // query.
            trackSearchFragment.applyKeyword(null);
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(trackTabsFragment)
                    .hide(trackHistoryFragment)
                    .show(trackSearchFragment).commit();
            String keyword = encodeSearchText();
            trackSearchFragment.applyKeyword(keyword);
        }
    }

    /**
     * Encodes the untrimmed input as UTF-8 form data, so "rock pop" becomes "rock+pop"; if the
     * charset were unsupported, the raw text would be returned instead.
     */
    private String encodeSearchText() {
        String content = searchInput.getEditableText().toString();
        try {
            content = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }

    private void setSearchMode(boolean searchMode) {
        if (this.searching == searchMode) { // 防止重复切换
            return;
        }
        this.searching = searchMode;
        searchTips.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        searchInput.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        int paddingRight = DensityUtils.dp2px(context, 10);
        // The left padding stays 10dp in both modes; the right padding drops to 0 in search mode.
        searchContainer.setPadding(paddingRight, 0, searchMode ? 0 : paddingRight, 0);

        if (!searchMode) {
            // Leaving search mode clears the typed text, so the next search starts blank.
            searchInput.setText("");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackTabsFragment trackTabsFragment = (TrackTabsFragment) fragmentManager.findFragmentByTag("main");
        TrackHistoryFragment trackHistoryFragment = (TrackHistoryFragment) fragmentManager.findFragmentByTag("history");
        TrackSearchFragment trackSearchFragment = (TrackSearchFragment) fragmentManager.findFragmentByTag("search");

        trackTabsFragment.refreshCurrentTab();
        trackHistoryFragment.stopPlayback();
        trackSearchFragment.releaseSearchState();
        // Entering or leaving search mode always clears the search fragment's keyword; only a
        // keyboard search sets one.
        trackSearchFragment.applyKeyword(null);

        if (searchMode) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(trackTabsFragment)
                    .show(trackHistoryFragment)
                    .hide(trackSearchFragment).commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(trackTabsFragment)
                    .hide(trackHistoryFragment)
                    .hide(trackSearchFragment).commit();
        }
    }

    public Integer getDownloadProgress(String link) {
        // The service binds asynchronously; until it connects, 0 keeps the poll waiting for it.
        if (downloadService == null) {
            return 0;
        }
        Map<String, Integer> progresses = downloadService.getDownloadProgress();
        // Null when the service holds no entry for this link, which the download poll reads as not
        // yet started or failed.
        return progresses.get(link);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            // From here on, getDownloadProgress reads the live progress map instead of returning
            // 0.
            downloadService = binder.getService();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops a preview from playing while the screen is not in front.
        player.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled with interruption: an interrupted sleep falls through to the
        // isCancelled check, which ends the poll loop.
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Called once prepareAsync in playUrl finishes, so a preview starts as soon as it is ready
        // without blocking the main thread.
        player.start();
    }

    public void playUrl(String url) {
        // MediaPlayer accepts a new data source only in its idle state, so reset comes first and
        // also drops any preview already playing.
        player.reset();
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void play() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stopPlayback() {
        // Reset rather than stop returns the player to idle, ready for the next playUrl.
        player.reset();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void downloadTrack(Track track, boolean select) {
        // Delegates to the single-argument download, which finishes the screen once the file is
        // ready.
        downloadTrack(track);
    }

    @Override
    public void selectTrack(Track track, boolean select) {
        // Records the track and returns its file path without going through the download poll.
        saveTrackHistory(track);
    }

    public void downloadTrack(Track track) {
        String url = track.url;
        // The file name is a hash of the track URL, so the same track always maps to the same file
        // and saveTrackHistory can rebuild this path from the track alone.
        String saveLocation = StorageUtils.getBgmDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        downloadTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                // poll the service once a second, starting the download if it is not tracked yet,
                // until it is done, fails or the screen is destroyed
                boolean requested = false;
                // For example, the first pass finds no entry, starts the download and marks it
                // requested. Later passes publish 35, 80 and so on to the dialog until 100 returns
                // the path, while a missing entry on a later pass returns null.
                while (!isCancelled()) {
                    Integer progressInt = getDownloadProgress(url);
                    // The service drops the entry of a failed download, so no entry after the
                    // request means it failed.
                    if (progressInt == null) {
                        if (requested) {
                            return null;
                        }
                        DownloadService.download(context, url, saveLocation);
                        requested = true;
                    } else {
                        publishProgress(progressInt);
                        if (progressInt == 100) {
                            return saveLocation;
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
                // Runs on the main thread, so the dialog can be updated safely with the value
                // published from the background loop.
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null result means the service no longer tracks the download; the dialog is
                // dismissed and a short toast shown. On success, saveTrackHistory finishes the
                // screen instead.
                if (s == null) {
                    progressDialog.dismiss();
                    ToastHelper.showShortToast(context, "下载失败");
                    return;
                }
                // save track to used
                saveTrackHistory(track);
            }
        }.execute(url, saveLocation);
    }

    public void saveTrackHistory(Track track) {
        // Uses the same path formula as downloadTrack, so the result points at the file a download
        // of this track writes.
        String saveLocation = StorageUtils.getBgmDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        // save track to used
        String tracksStr = PrefsHelper.getNormalPrefs(context).getString("track_select_history", null);
        List<Track> usedTracks = null;
        // An absent or empty preference yields a fresh list; a stored JSON array is parsed back
        // into Track objects with Gson.
        if (tracksStr != null && !tracksStr.isEmpty()) {
            usedTracks = ApiClient.gson().fromJson(tracksStr, new TypeToken<List<Track>>() {
            }.getType());
        }
        if (usedTracks == null) {
            usedTracks = new ArrayList<>();
        }

        // Duplicates are matched by trackId; the removal inside the loop is followed at once by
        // break, so the iterator is never advanced after the list changes.
        for (Track usedTrack : usedTracks) {
            if (usedTrack.trackId.equals(track.trackId)) {
                // 最新的放到队头
                usedTracks.remove(usedTrack);
                break;
            }
        }
        // For example, with 30 stored tracks and a new track not among them, the list grows to 31
        // and is cut back to the first 30, dropping the oldest. Re-selecting a stored track just
        // moves it to the front.
        usedTracks.add(0, track);
        if (usedTracks.size() > 30) {
            usedTracks = usedTracks.subList(0, 30);
        }
        PrefsHelper.getNormalEditor(context).putString("track_select_history", ApiClient.gson().toJson(usedTracks)).apply();
        // Returns the file path to the caller and closes the picker; both downloadTrack and
        // selectTrack end here.
        setResult(RESULT_OK, new Intent().putExtra("path", saveLocation));
        finish();
    }
}
