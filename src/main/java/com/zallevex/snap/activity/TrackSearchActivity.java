/*
 * Searches tracks by keyword through a paged web API, lists them in a recycler view, plays
 * previews with a MediaPlayer, and returns a chosen track to the calling activity. The editor's
 * search action calls search(), which resets the player and list and calls loadTracks(); the
 * list's load-more callback calls loadTracks() again for the next page, with keyword, page and
 * searchId shared between them. downloadTrack() runs a background task that polls the bound
 * DownloadService for progress, and on completion selectTrack() puts the track in the result
 * Intent and finishes. The service is bound in onCreate and unbound in onDestroy, and
 * downloadService stays null until the binding connects.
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
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.adapter.TrackListAdapter;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackPageResponse;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements PlaybackController through playUrl, play, pause, downloadTrack and selectTrack;
 * TrackListAdapter is built with this activity through self().
 */
public class TrackSearchActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, PlaybackController {

    /**
     * Holds the URL-encoded term from encodedKeyword(), or null when no search is active;
     * loadTracks() puts it into the query string as is.
     */
    private String keyword = null;
    /**
     * 1-based number of the next page to request; it advances only after a successful response, so
     * a failed load-more asks for the same page again.
     */
    private int page = 1;
    private int pageSize = 20;
    private boolean loading = false;
    /**
     * Each search() increments this, and each request captures its value, so a response whose
     * captured value no longer matches is dropped.
     */
    private int searchId = 0;

    private CustomRecyclerView recyclerView;
    private TrackListAdapter adapter;
    private EditText searchEditText;
    private ImageButton clearButton;
    private Button cancelButton;

    private DownloadService downloadService;
    /**
     * Only the most recent download task is kept, and onDestroy cancels only that one.
     */
    private AsyncTask downloadTask;
    private LoadingDialog progressDialog;
    private MediaPlayer mediaPlayer;

    @Override
    public Activity getActivity() {
        return self();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_search);

        String title = getIntent().getStringExtra("title");
        if (!TextHelper.isEmpty(title)) {
            ((TextView)findViewById(R.id.title)).setText(title);
        }

        // Binding is asynchronous; getProgress() must cope with downloadService still being null.
        Intent downloadService = new Intent(context, DownloadService.class);
        bindService(downloadService, serviceConnection, Context.BIND_AUTO_CREATE);

        mediaPlayer = new MediaPlayer();

        // From API 21 the music stream is set through AudioAttributes; older releases use
        // setAudioStreamType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // playUrl() prepares asynchronously, and onPrepared() starts playback once preparation
        // finishes.
        mediaPlayer.setOnPreparedListener(this);
        progressDialog = new LoadingDialog(context);

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new TrackListAdapter(self());
        recyclerView.setAdapter(adapter);

        adapter.setEmptyView(new EmptyItemProvider(R.layout.fragment_track_search_item_empty));
        // The load-more callback reuses the current keyword and page, so it continues whichever
        // search is active.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadTracks();
            }
        });

        searchEditText = (EditText) findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // clearButton is assigned only after this listener is added, which works because
                // the watcher runs only on later text changes.
                clearButton.setVisibility(editable.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        clearButton = (ImageButton) findViewById(R.id.clear_search);
        clearButton.setVisibility(View.GONE);

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                // search(null) also increments searchId, so responses still in flight for the old
                // term are ignored.
                search(null);
            }
        });

        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager !=null){
                        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    }

                    // The trimmed copy only decides whether the search is empty; encodedKeyword()
                    // reads the untrimmed text from the field again.
                    String keyword = searchEditText.getEditableText().toString().trim();

                    if (keyword.isEmpty()) {
                        search(null);
                    } else {
                        search(encodedKeyword());
                    }
                    // Returning true consumes the search action; other actions fall through to
                    // default handling.
                    return true;
                }
                return false;
            }
        });
    }

    public void search(String keyword) {
        // Playback stops before the list is replaced, so no preview keeps playing for a track that
        // has left the list.
        resetPlayer();
        adapter.reset();
        this.keyword = keyword;
        searchId++;
        // A new search starts whenever the keyword is non-empty; responses to earlier searches are
        // ignored. Otherwise the list is cleared and paging is turned off.
        if (keyword != null && !keyword.isEmpty()) {
            startSearch();
        } else {
            page = 1;
            adapter.setTracks(null);
            adapter.setHasMore(false);
            adapter.setLoadingMore(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Encodes the field text as UTF-8 for the query, e.g. "a b&c" becomes "a+b%26c"; if encoding
     * throws, the raw text is returned.
     */
    private String encodedKeyword() {
        String text =  searchEditText.getEditableText().toString();
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    private void startSearch() {
        loading = true;
        page = 1;
        loadTracks();
    }

    private void loadTracks() {
        // Locale.US keeps %d as ASCII digits; keyword "rock" on page 2 gives
        // "search/track?s=rock&p=2&per=20".
        String url = ApiUrls.build(self(), String.format(Locale.US, "search/track?s=%s&p=%d&per=%d", keyword, page, pageSize));
        final int requestId = searchId;
        ApiClient.get(self(), url, new ApiClient.JsonCallback<TrackPageResponse>(TrackPageResponse.class) {
            @Override
            public void onSuccess(Context context, TrackPageResponse response) {
                if (requestId != searchId) {
                    return;
                }
                // A null track list becomes empty so the paging calls below still get a size of 0.
                List<Track> tracks = response.data.tracks;
                if (tracks == null) {
                    tracks = new ArrayList<>();
                }
                // The first page replaces the list and its paging state; later pages append to
                // both.
                if (page == 1) {
                    adapter.setTracks(tracks);
                    adapter.setPaging(tracks.size(), pageSize);
                } else {
                    adapter.addTracks(tracks);
                    adapter.addPaging(tracks.size(), pageSize);
                }
                adapter.notifyDataSetChanged();
                // Moving to the next page only here means each page is requested until one
                // succeeds.
                page++;
                loading = false;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                if (requestId != searchId) {
                    return;
                }
                // A failed later page puts the adapter back into HAS_MORE so that page can be
                // requested again; a failed first page leaves the list as it was.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
                // Clear the flag on both paths.
                loading = false;
            }
        });
    }

    public Integer getProgress(String url) {
        // The service binds asynchronously; until it connects, 0 keeps the poll waiting for it.
        if (downloadService == null) {
            return 0;
        }
        // Once bound, the service map's value is returned as is, which is null when the URL has no
        // entry.
        return downloadService.getProgressMap().get(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the player and the adapter are paused; nothing in this class resumes them.
        mediaPlayer.pause();
        adapter.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinding, cancelling and releasing happen before super.onDestroy(); cancel(true)
        // interrupts the polling thread, and its loop then stops on isCancelled().
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        mediaPlayer.release();
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((DownloadService.DownloadBinder) service).getService();
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void playUrl(String path) {
        // reset() returns the player to the idle state so setDataSource() is valid whatever was
        // playing; on IOException the error is printed and the player stays idle.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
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
        // The file name is the hash of the track URL plus ".mp3" in the music directory, the same
        // formula selectTrack() uses, so both point at the same file.
        final String filePath = StorageUtils.getMusicDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        downloadTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the dialog is visible before
                // polling starts.
                progressDialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return download((String) params[0], (String) params[1]);
            }

            // Polls the download service once a second, starting the download if it is not known yet
            protected String download(String url, String filePath) {
                Integer progress;
                // Makes sure the download is requested at most once per task; a later null then
                // means the service dropped it.
                boolean requested = false;
                while (!isCancelled()) {
                    progress = getProgress(url);
                    // A null progress means the service has no entry for this URL: none yet, so the
                    // download is started, or none any more, as the service drops a failed download.
                    // The check runs again after each one-second sleep.
                    if (progress == null) {
                        if (requested) {
                            return null;
                        }
                        DownloadService.download(context, url, filePath);
                        requested = true;
                    } else {
                        // Hands the value to onProgressUpdate, which runs on the UI thread and
                        // updates the dialog.
                        publishProgress(new Integer[]{progress});
                        // The loop returns the file only when progress reaches exactly 100; until
                        // then it keeps polling.
                        if (progress == 100) {
                            return filePath;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after cancellation, with a null result.
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                updateProgress((Integer[]) values);
            }

            // values[0] is the percentage published from download().
            protected void updateProgress(Integer... values) {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Object obj) {
                finishDownload((String) obj);
            }

            // Dismisses the dialog first, then either shows a short toast and stops on a null path
            // or hands the track to selectTrack().
            protected void finishDownload(String filePath) {
                super.onPostExecute(filePath);
                progressDialog.dismiss();
                if (filePath == null) {
                    ToastHelper.showShortToast(context, "下载失败");
                    return;
                }
                selectTrack(track, select);
            }
        }.execute(url, filePath);
    }

    @Override
    public void selectTrack(Track track, boolean download) {
        // Recomputes the download path, stores it in track.localPath, and returns the track to the
        // caller under the "track" extra with RESULT_OK.
        String filePath = StorageUtils.getMusicDir(context) + "/" + HashUtils.hash(track.url) + ".mp3";
        track.localPath = filePath;
        Intent intent = new Intent();
        intent.putExtra("track", track);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Gives anonymous classes a way to reach the activity, since this inside them refers to the
     * inner object.
     */
    public TrackSearchActivity self() {
        return this;
    }
}
