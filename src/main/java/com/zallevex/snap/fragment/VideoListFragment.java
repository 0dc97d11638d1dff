/*
 * Lists the device's local videos, most recently modified first, in a three-column grid and hands
 * the chosen one to TrimActivity. Loading needs READ_EXTERNAL_STORAGE: loadVideos either requests
 * it, with onRequestPermissionsResult starting the load on grant, or runs VideoLoadTask on a new
 * thread. The task queries MediaStore, keeps only entries whose file still exists and posts the
 * list as message 1 to handler. The handler swaps it into videos on its own thread and stops the
 * refresh spinner. Clips under 3 seconds are refused when tapped, and the host intent's type, tag,
 * challenge and duration extras are passed on to TrimActivity.
 */
package com.zallevex.snap.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.activity.TrimActivity;
import com.zallevex.snap.dialog.ThirdImportDialog;
import com.zallevex.snap.dialog.ThirdImportInfoDialog;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ShortVideoConfig;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import ui.statusbar.StatusBarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoListFragment extends Fragment {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private VideoAdapter adapter;
    private List<VideoItem> videos;
    private OnVideoListInteractionListener listener;

    /**
     * One Runnable is reused for every load. Each refresh starts a new Thread with it, so two
     * loads can overlap, and whichever message arrives last wins.
     */
    private VideoLoadTask loadTask;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // Replaces the whole list. msg.obj is null when there was no ContentResolver
                    // or no cursor, and getDataCount then reports zero.
                    videos = (List<VideoItem>) msg.obj;
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume clears the fullscreen and keep-screen-on flags on the host window.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("devlog", "VideoListFragment resumed");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Every item gets 2dp on each side, so neighbouring cells end up 4dp apart and the grid
        // edges 2dp from the border.
        final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        recyclerView.setAdapter(adapter = new VideoAdapter());

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        view.findViewById(R.id.watermarker_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "vip" session value must equal 1. A missing value reads as 0 and shows the
                // info dialog instead of the import dialog.
                boolean vip = PrefsHelper.getSessionPrefs(getActivity()).getInt("vip", 0) == 1;

                if (vip) {
                    ThirdImportDialog.newInstance().show(getChildFragmentManager(), "third");
                } else {
                    ThirdImportInfoDialog.newInstance().show(getChildFragmentManager(), "info");
                }
            }
        });

        // The task must exist before loadVideos below, which may start it immediately.
        loadTask = new VideoLoadTask();

        StatusBarUtils.setColor(getActivity(), Color.parseColor("#1c1d28"));

        refreshLayout.setRefreshing(true);

        loadVideos();
    }

    /**
     * Loads only with READ_EXTERNAL_STORAGE. If a rationale is due, the user gets a toast before
     * the request.
     */
    private void loadVideos() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastHelper.showShortToast(getActivity(), "需要开启读取外部存储的权限");
            }
            // Request code 1 is the one matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            new Thread(loadTask).start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The status bar colour set in onViewCreated is reapplied each time the fragment is shown
        // again.
        if (!hidden) {
            StatusBarUtils.setColor(getActivity(), Color.parseColor("#1c1d28"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(loadTask).start();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnVideoListInteractionListener) {
            listener = (OnVideoListInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public List<?> queryVideos() {
        ContentResolver resolver = getActivity().getContentResolver();
        if (resolver != null) {
            // Sorting by DATE_MODIFIED descending puts the most recently modified videos first.
            final String SORT_ORDER = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, SORT_ORDER);
            if (cursor != null) {
                List<VideoItem> videoItems = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // DATA gives the file path and DURATION the length in milliseconds, read as an
                    // int and widened to long. Rows whose file no longer exists are skipped, so
                    // the list can be shorter than the cursor.
                    String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    if (new File(videoPath).exists()) {
                        videoItems.add(new VideoItem(videoPath, duration));
                    }
                }
                cursor.close();

                return videoItems;
            }
        }

        // Returns null when there is no resolver or the query returned no cursor.
        return null;
    }

    /**
     * Holds a file path and a duration in milliseconds, as read from MediaStore.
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

    private class VideoLoadTask implements Runnable {
        @Override
        public void run() {
            // Runs off the main thread; only the result crosses to handler, which applies it.
            Message message = new Message();
            message.what = 1;
            message.obj = queryVideos();
            handler.sendMessage(message);
        }
    }

    private class VideoAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video_list_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final VideoItem videoItem = videos.get(position);

            ImageLoader.with(VideoListFragment.this.getActivity()).asBitmap().load(Uri.fromFile(new File(videoItem.getPath()))).into(viewHolder.cover);

            // Formats milliseconds as mm:ss. For example, 125000 ms gives 2 minutes and 125 - 120
            // = 5 seconds, shown as 02:05. Minutes are not capped at 59, so a 65-minute clip reads
            // 65:00.
            viewHolder.durationView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(videoItem.getDuration()), TimeUnit.MILLISECONDS.toSeconds(videoItem.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoItem.getDuration()))));
        }

        @Override
        public int getDataCount() {
            return videos == null ? 0 : videos.size();
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {
            private ImageView cover;
            private TextView durationView;

            public VideoViewHolder(View itemView) {
                super(itemView);

                cover = (ImageView) itemView.findViewById(R.id.cover);
                durationView = (TextView) itemView.findViewById(R.id.duration);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the holder has no current adapter position, and the
                        // tap is then ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            VideoItem item = videos.get(position);
                            String path = item.getPath();
                            // The file is checked again at tap time, since it can be deleted after
                            // the list was loaded.
                            if (new File(path).exists()) {
                                // Clips under 3000 ms are refused with a toast instead of opening
                                // the trimmer.
                                if (item.getDuration() >= 3000L) {
                                    // The host activity's intent extras are passed through. type
                                    // defaults to -1, challenging to false, and duration to
                                    // ShortVideoConfig.maxRecordMs when absent.
                                    Intent intent = getActivity().getIntent();
                                    TrimActivity.start(getActivity()
                                            , intent.getIntExtra("type", -1)
                                            , path
                                            , (Tag) intent.getParcelableExtra("tag_tag")
                                            , intent.getBooleanExtra("challenging", false)
                                            ,intent.getLongExtra("duration",ShortVideoConfig.maxRecordMs));
                                } else {
                                    ToastHelper.showLongToast(getActivity(), "视频不足3s");
                                }
                            } else {
                                ToastHelper.showLongToast(getActivity(), "视频已删除");
                            }
                        }
                    }
                });
            }
        }
    }

    public interface OnVideoListInteractionListener {
    }
}
