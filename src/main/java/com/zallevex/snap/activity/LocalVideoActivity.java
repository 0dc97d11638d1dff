/*
 * Shows the device's videos from the media store in a three-column grid and hands back a Track
 * picked through a trimming screen. onCreate sets up the views and starts the first load.
 * loadVideos runs VideoLoader on a new thread, and VideoLoader calls queryVideos and posts the
 * result to handler with what = 1. On the main thread, handler replaces the shared videos field,
 * toggles the empty view and stops the refresh spinner. Tapping a cell opens TrimAudioActivity
 * with request code 1, and onActivityResult passes the returned track to this screen's caller and
 * closes it.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.ImageLoader;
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
import java.util.concurrent.TimeUnit;

import ui.statusbar.StatusBarUtils;

public class LocalVideoActivity extends BaseActivity {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private VideoAdapter adapter;
    /**
     * Written only by handler on the main thread, and read by the adapter for counting, binding
     * and clicks. It stays null until the first load delivers, and getDataCount treats that as
     * zero items.
     */
    private List<VideoItem> videos;
    /**
     * One Runnable is reused for every load: each refresh or permission grant starts a fresh
     * Thread with it.
     */
    private VideoLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        // 2 dp is converted to pixels for the current density, e.g. 4 px at density 2.0. It is
        // applied on all four sides, so two neighbouring cells end up 4 dp apart.
        final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        // Shown in place of the grid whenever handler calls setEmptyVisible(true) after a load
        // that found nothing.
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_local_video_item_empty));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loader = new VideoLoader();
        StatusBarUtils.setColor(activity, Color.parseColor("#1c1d28"));
        // The spinner is switched on by hand for the first load because no swipe triggered it;
        // handler switches it off when the list arrives.
        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    private void loadVideos() {
        // The query reads file paths from external storage, so the thread is started only once
        // READ_EXTERNAL_STORAGE is granted. Otherwise the user is asked for the permission, after
        // a rationale toast when one is due, and the load is retried from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastHelper.show(activity, "需要开启读取外部存储的权限");
            }
            // Request code 1 is the value onRequestPermissionsResult matches on.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            new Thread(loader).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // On a denial or an empty result array nothing is loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(loader).start();
                }
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs messages from
     * VideoLoader on the UI thread, where views and videos may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // msg.obj is what queryVideos returned: null when no resolver or cursor was
                    // available, otherwise a list that may be empty. Both cases show the empty
                    // view.
                    videos = (List<VideoItem>) msg.obj;
                    adapter.setEmptyVisible(videos == null || videos.size() == 0);
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code 1 comes from the TrimAudioActivity launch in VideoViewHolder. Only an
        // OK result is forwarded; anything else leaves this screen open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Track track = data.getParcelableExtra("track");
            setResult(RESULT_OK, new Intent().putExtra("track", track));
            finish();
        }
    }

    private class VideoAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video_list_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoViewHolder vHolder = (VideoViewHolder) holder;
            VideoItem video = videos.get(position);
            ImageLoader.with(activity).asBitmap().load(Uri.fromFile(new File(video.getPath()))).into(vHolder.coverView);
            // Shows minutes:seconds, with seconds being the remainder after whole minutes. For
            // example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as 02:05.
            // Minutes are not wrapped into hours, so 3,725,000 ms shows 62:05.
            vHolder.durationView.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(video.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(video.getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(video.getDuration()))));
        }

        @Override
        public int getDataCount() {
            return videos == null ? 0 : videos.size();
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {
            private ImageView coverView;
            private TextView durationView;

            public VideoViewHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(R.id.cover);
                durationView = (TextView) itemView.findViewById(R.id.duration);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while the layout is being
                        // updated, and a click at that moment is dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            String path = videos.get(position).getPath();
                            // The file is checked again at click time because it may have been
                            // deleted since the last query. A missing file only shows a toast.
                            if (new File(path).exists()) {
                                startActivityForResult(new Intent(activity, TrimAudioActivity.class).putExtra("track_path", path), 1);
                            } else {
                                ToastHelper.show(activity, "媒体资源已删除");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on VideoLoader's background thread. Rows come newest-modified first. Rows whose DATA
     * path no longer exists on disk are skipped, so the list can be shorter than the cursor.
     */
    public List<?> queryVideos() {
        List<VideoItem> videos = null;
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                videos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    if (new File(path).exists()) {
                        videos.add(new VideoItem(path, duration));
                    }
                }
                // The cursor is closed only after the whole result set has been copied into
                // VideoItems.
                cursor.close();
            }
        }
        return videos;
    }

    /**
     * Holds a file path and a duration in milliseconds, as read from the media store.
     */
    private class VideoItem {
        public String path;
        public long duration;

        public VideoItem(String path, long duration) {
            this.path = path;
            this.duration = duration;
        }

        public String getPath() {
            return path;
        }

        public long getDuration() {
            return duration;
        }
    }


    private class VideoLoader implements Runnable {
        @Override
        public void run() {
            // what = 1 is the only case handler acts on.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = queryVideos();
            handler.sendMessage(msg);
        }
    }
}
