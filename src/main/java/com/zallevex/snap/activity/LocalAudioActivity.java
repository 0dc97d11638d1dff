/*
 * Lists audio files found in the device media store and lets the user pick one to trim, then
 * returns the result to the caller. Loading runs on a background thread: TrackLoader queries the
 * media store and posts the list to a main-thread Handler, which stores it in tracks and refreshes
 * the adapter. Read permission is checked before each load, and a grant that arrives later starts
 * the same load. A picked file goes to TrimAudioActivity, and when that screen returns OK the
 * received track becomes this activity's result and the activity finishes.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;
import com.zallevex.snap.R;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalAudioActivity extends BaseActivity {

    private List<AudioTrack> tracks;
    private CustomRecyclerView recyclerView;
    private CustomSwipeRefreshLayout refreshLayout;
    private TrackAdapter adapter;
    private TrackLoader loadTask;
    /**
     * Created during field setup on the main thread, so this handler runs on the main looper and
     * the list swap and view updates happen on the UI thread. Message what == 1 carries the query
     * result; null or empty shows the empty view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tracks = (List<AudioTrack>) msg.obj;
                    adapter.setEmptyVisible(tracks == null || tracks.size() == 0);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_audio);

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTracks();
            }
        });

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter = new TrackAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_local_audio_item_empty));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One loader instance is reused, and each load starts a new Thread with it. It has no
        // fields, so nothing carries over between runs.
        loadTask = new TrackLoader();

        int color = Color.parseColor("#1c1d28");
        StatusBarUtils.setColor(context, color);

        // The spinner is turned on by hand because setRefreshing(true) does not call the refresh
        // listener.
        refreshLayout.setRefreshing(true);
        loadTracks();
    }

    private void loadTracks() {
        // With no read permission nothing loads until it is granted; a rationale toast comes first
        // when one is due.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastHelper.show(context, "需要开启读取外部存储的权限");
            }
            // Request code 1 routes the answer to onRequestPermissionsResult. After a denial no
            // load starts.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            new Thread(loadTask).start();
        }
    }

    /**
     * Starts the load only when the first result is a grant. An empty result array, which Android
     * gives when the request is interrupted, starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(loadTask).start();
                }
                break;
            }
        }
    }

    /**
     * Request code 1 here belongs to the trim screen started from a list item; it is separate from
     * the permission request code. The track extra is passed on unchanged to whoever started this
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Track track = data.getParcelableExtra("track");
            setResult(RESULT_OK, new Intent().putExtra("track", track));
            finish();
        }
    }

    private class TrackAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup, int type) {
            return new TrackViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_local_audio_item, viewGroup, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            TrackViewHolder holder = (TrackViewHolder) viewHolder;
            AudioTrack track = tracks.get(position);
            holder.title.setText(track.getTitle());
        }

        @Override
        public int getDataCount() {
            return tracks == null ? 0 : tracks.size();
        }

        private class TrackViewHolder extends RecyclerView.ViewHolder {

            private ImageView cover;
            private TextView title;

            public TrackViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                title = (TextView) itemView.findViewById(R.id.title);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            // The file is checked again at tap time because it may have been
                            // deleted after the list was built. A missing file shows a toast
                            // instead of opening the trimmer.
                            String trackPath = tracks.get(pos).getPath();
                            if (new File(trackPath).exists()) {
                                startActivityForResult(new Intent(context, TrimAudioActivity.class)
                                        .putExtra("track_path", trackPath), 1);
                            } else {
                                ToastHelper.show(context, "媒体资源已删除");
                            }
                        }
                    }
                });
            }
        }
    }

    private class TrackLoader implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = queryAudioFiles();
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns media store audio newest first by modification date and skips rows whose file no
     * longer exists on disk. The result is null when there is no resolver or the query returns no
     * cursor, and an empty list when nothing matches. The handler treats both as empty and casts
     * the result back to a list of AudioTrack.
     */
    public List<?> queryAudioFiles() {
        List<AudioTrack> audioTracks = null;
        ContentResolver cr = getContentResolver();
        if (cr != null) {
            Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            if (c != null) {
                audioTracks = new ArrayList<>();
                while (c.moveToNext()) {
                    String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                    if (new File(path).exists()) {
                        audioTracks.add(new AudioTrack(path, name));
                    }
                }
                c.close();
            }
        }
        return audioTracks;
    }

    /**
     * Path and display name of one media store entry; title holds DISPLAY_NAME rather than any tag
     * data.
     */
    private class AudioTrack {
        public String path;
        public String title;

        public AudioTrack(String path, String title) {
            this.path = path;
            this.title = title;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }
    }
}
