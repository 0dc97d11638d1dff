/*
 * Lets the user pick, rotate and publish a cover image for a snap's video. Creation binds
 * DownloadService; once it connects, prepareVideo either reuses a cached copy of the video or
 * starts a download and polls its progress, and setupTrimmer then opens a PLShortVideoTrimmer on
 * the local file. Seven thumbnails, taken at evenly spaced times, fill a horizontal list. Dragging
 * over the cover bar or tapping a thumbnail moves a square mark and loads the matching full frame
 * as coverBitmap. Confirm hands the trimmer, snap, path and bitmap to a SnapPublisher, whose
 * callbacks drive the upload overlay.
 */
package com.zallevex.snap.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.util.BitmapUtils;
import com.zallevex.snap.util.SnapPublisher;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer;
import com.qiniu.pili.droid.shortvideo.PLVideoFrame;

import java.io.File;

public class CoverEditActivity extends BaseActivity {
    /**
     * Created in setupTrimmer once the video is local; it supplies every frame, is handed to the
     * publisher and is destroyed in onDestroy.
     */
    private PLShortVideoTrimmer trimmer;
    /**
     * Length of the source video read from the trimmer. Each slot i of 7 maps to time i/7 of it,
     * so slot 6 sits at 6/7 of the video and the last seventh is never offered.
     */
    private long videoDurationMs;
    /**
     * The current cover. It is written by seekFrame's background task, replaced by each rotate
     * tap, and null until the first frame loads.
     */
    private Bitmap coverBitmap;
    private CustomRecyclerView frameRecyclerView;
    private View squareMark;

    private ImageView coverBar;
    private ImageView coverImage;

    private RelativeLayout composeLayout;
    private ProgressBar composingProgress;
    private ImageView composeFailIcon;
    private TextView composeStatusText;
    private TextView composeRetryText;
    private TextView composeQuitText;
    private Button confirmButton;
    private SnapPublisher composer;
    /**
     * Overlay states for publishing. updateComposeState shows a spinner for HANDLING, the error
     * with retry and quit for FAILURE, and hides the overlay for INIT and SUCCESS.
     */
    public enum UploadState {
        INIT,
        HANDLING,
        SUCCESS,
        FAILURE
    }

    private Snap snap;
    private String videoPath;
    private DownloadService downloadService;
    /**
     * Kept so onDestroy can cancel the download poll; it stays null when the cached file already
     * exists.
     */
    private AsyncTask<String, Integer, String> downloadTask;
    /**
     * Connection callbacks are delivered on the main thread, so prepareVideo cannot run before
     * onCreate has finished looking up the views, even though the bind is requested before
     * setContentView.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // prepareVideo is only reached from here, so its background poll can read
            // downloadService without a null check.
            downloadService = ((DownloadService.DownloadBinder) service).getService();
            prepareVideo();
        }
    };

    private LoadingDialog loadingDialog;
    /**
     * Sum of rotate taps in degrees, kept in 0..359. Each tap adds 270, so successive taps give
     * 270, 180, 90 and 0. seekFrame resets it to 0 because it loads a fresh, unrotated frame.
     */
    private int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        snap = getIntent().getParcelableExtra("snap");
        Intent intent = new Intent(context, DownloadService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cover);

        loadingDialog = new LoadingDialog(context);
        composeLayout = (RelativeLayout) findViewById(R.id.compose_rl);
        composingProgress = (ProgressBar) findViewById(R.id.composing_pb);
        composeFailIcon = (ImageView) findViewById(R.id.compose_fail_iv);
        composeStatusText = (TextView) findViewById(R.id.compose_status_tv);
        composeRetryText = (TextView) findViewById(R.id.compose_retry_tv);
        composeQuitText = (TextView) findViewById(R.id.compose_quit_tv);
        // An empty click listener makes the overlay clickable, so while it shows it swallows taps
        // meant for the controls beneath it.
        composeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        composeRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // composer is created on the first confirm, so retry does nothing before that.
                // Afterwards it calls uploadCover on the same publisher instead of starting again
                // from generateCover.
                if (composer != null) {
                    composer.uploadCover();
                }
            }
        });
        composeQuitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateComposeState(UploadState.INIT);

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No bitmap exists until the first frame loads, so earlier taps are ignored.
                if (coverBitmap != null) {
                    coverBitmap = TransformationUtils.rotateImage(coverBitmap, 270);
                    coverImage.setImageBitmap(coverBitmap);
                    rotation = (rotation + 270) % 360;
                }
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        coverImage = (ImageView) findViewById(R.id.cover);
        frameRecyclerView = (CustomRecyclerView) findViewById(R.id.frame_recycler_view);
        frameRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        squareMark = findViewById(R.id.square_mark);
        coverBar = (ImageView) findViewById(R.id.cover_bar);
    }

    /**
     * The cache file name is the hash of the snap URL plus a fixed suffix, so reopening the same
     * snap reuses the earlier download. A missing cache directory stops here with a toast, and the
     * trimmer is never set up.
     */
    private void prepareVideo() {
        File file = StorageUtils.getCacheDir(context);
        if (file != null) {
            String localPath = file.getAbsolutePath() + "/" + HashUtils.hash(snap.url) + "_coveredit.mp4";
            if (!new File(localPath).exists()) {
                // Executed with (url, localPath). The loading dialog shows progress, and
                // onPostExecute runs setupTrimmer on the main thread with the path returned from
                // the background.
                downloadTask = new AsyncTask<String, Integer, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // Poll the download service every second until the file is fully
                        // downloaded, the download fails or the screen is destroyed
                        boolean requested = false;
                        while (!isCancelled()) {
                            Integer percent = downloadService.getDownloadProgress().get(params[0]);
                            // A null entry means no download is known for this URL yet, so one is
                            // started; later polls see its progress. The service drops the entry
                            // of a failed download, so null after the request ends with no path.
                            if (percent == null) {
                                if (requested) {
                                    return null;
                                }
                                DownloadService.download(context, params[0], params[1]);
                                requested = true;
                            } else {
                                publishProgress(percent);
                                // At 100 the loop stops and the local path is returned. A
                                // cancelled task also leaves the loop, but AsyncTask then calls
                                // onCancelled instead of onPostExecute, so setupTrimmer is
                                // skipped.
                                if (percent == 100) {
                                    break;
                                }
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        return params[1];
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        loadingDialog.setProgress(values[0]);
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        super.onPostExecute(path);
                        // A null path from a failed download still reaches setupTrimmer, which
                        // shows a toast instead of building the trimmer.
                        videoPath = path;
                        loadingDialog.dismiss();
                        setupTrimmer();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        loadingDialog.show();
                    }
                }.execute(snap.url, localPath);
            } else {
                videoPath = localPath;
                setupTrimmer();
            }
        } else {
            ToastHelper.showShortToast(context, "视频保存目录获取失败");
        }
    }

    /**
     * Builds the trimmer, which reads frames from videoPath and writes to edit.mp4 in the record
     * directory, then wires the frame list, cover bar and confirm button. Confirm is wired only
     * here, so startCompose never sees a null trimmer.
     */
    private void setupTrimmer() {
        if (videoPath != null) {
            String targetPath = StorageUtils.getRecordDir(this).getPath() + "/edit.mp4";
            trimmer = new PLShortVideoTrimmer(this, videoPath, targetPath);
            videoDurationMs = trimmer.getSrcDurationMs();
            frameRecyclerView.setAdapter(new FrameAdapter());
            coverBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Converts the touch from the bar's own coordinates to its parent's by adding
                    // the bar's left edge. The mark follows every event and snaps to a slot on
                    // release.
                    float x = v.getX() + event.getX();
                    moveSquareMark(x);
                    if (action == MotionEvent.ACTION_UP) {
                        snapSquareMark();
                    }
                    // Consuming ACTION_DOWN is what makes the later move and up events reach this
                    // listener.
                    return true;
                }
            });
            // Loads the frame at time 0 as the initial cover.
            seekFrame(0);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCompose();
                }
            });
        } else {
            ToastHelper.showShortToast(context, "视频未下载到本地");
        }
    }

    /**
     * The publisher is created once, with the coverBitmap current at that moment, and is reused on
     * later confirms. Its start and failure callbacks switch the overlay to HANDLING or FAILURE.
     */
    private void startCompose() {
        if (composer == null) {
            composer = new SnapPublisher(context, trimmer, snap, videoPath, coverBitmap) {
                @Override
                public void onUploadStart() {
                    updateComposeState(UploadState.HANDLING);
                }

                @Override
                public void onPublishFailed() {
                    updateComposeState(UploadState.FAILURE);
                }
            };
        }

        composer.generateCover();
    }

    /**
     * Places the mark's centre under x, clamped so the mark stays over the strip of 7 thumbnails.
     * The strip's width is taken as 7 times the list's height, treating each thumbnail as square.
     * For example, with the list at x 0, height 60 and a 60px mark, start is 30 and end is 390, so
     * x 10 gives margin 0, x 200 gives 170 and x 500 gives 360.
     */
    private void moveSquareMark(float x) {
        int frameCount = 7;
        float start = frameRecyclerView.getX() + squareMark.getWidth() / 2f;
        float end = frameRecyclerView.getX() + frameRecyclerView.getHeight() * frameCount - squareMark.getWidth() / 2f;
        // x is the touch point in the parent, where the mark's centre goes.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
        if (x < start) {
            params.leftMargin = (int) (start - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        } else if (x > end) {
            params.leftMargin = (int) (end - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        } else {
            params.leftMargin = (int) (x - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        }

        squareMark.setLayoutParams(params);
    }

    private void snapSquareMark() {
        float start = frameRecyclerView.getX() + squareMark.getWidth() / 2f;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
        // Rebuilds the mark's centre from the margin that moveSquareMark set.
        float x = frameRecyclerView.getX() + params.leftMargin + squareMark.getWidth() / 2f;
        // Each slot is one square mark wide, so the mark's centre, which follows the finger, is
        // rounded to the nearest slot and clamped to 0..6 before seeking. For example, a centre
        // 130px past start with a 60px mark gives round(2.17) = 2.
        int position = Math.round((x - start) / squareMark.getWidth());
        if (position < 0) {
            position = 0;
        }

        position = position > 6 ? 6 : position;
        seekFrame(position);
    }

    /**
     * Moves the mark to slot pos and loads that slot's frame as the new cover. A pos outside 0..6
     * is ignored, which also drops RecyclerView.NO_POSITION (-1) coming from a thumbnail tap.
     */
    private void seekFrame(int pos) {
        int frameCount = 7;
        if (pos >= 0 && pos <= frameCount - 1) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
            // Slot pos starts pos mark-widths from the margin origin, matching the slot width
            // snapSquareMark rounds by.
            params.leftMargin = squareMark.getWidth() * pos;
            squareMark.setLayoutParams(params);

            float v = pos * 1f / frameCount;
            // For example, with a 14000 ms video, pos 3 gives 3/7 = 0.4286 and a time of 6000 ms.
            long timeMs = (long) (v * videoDurationMs);
            new AsyncTask<Long, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Long... params) {
                    PLVideoFrame frame = trimmer.getVideoFrameByTime(params[0], false);
                    // When no frame comes back, coverBitmap keeps its previous bitmap and that one
                    // is shown again.
                    if (frame != null) {
                        coverBitmap = BitmapUtils.scaleBitmap(frame.toBitmap(), 540, 0);
                    }

                    return coverBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    coverImage.setImageBitmap(bitmap);
                    // The new frame is unrotated, so the rotation count restarts.
                    rotation = 0;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    coverImage.setImageResource(R.drawable.image_default);
                }
            }.execute(timeMs);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unbinding and cancelling come first so the poll stops using the service; the trimmer is
        // released last.
        unbindService(serviceConnection);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        super.onDestroy();
        if (trimmer != null) {
            trimmer.destroy();
        }
    }

    /**
     * Fixed list of 7 thumbnails, each loaded asynchronously at the same evenly spaced times that
     * seekFrame uses.
     */
    private class FrameAdapter extends LoadMoreAdapter {
        @Override
        public int getDataCount() {
            return 7;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new FrameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_trim_frame_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            FrameViewHolder holder = (FrameViewHolder) viewHolder;
            int frameCount = 7;
            float v = position * 1f / frameCount;
            long timeMs = (long) (v * videoDurationMs);
            // The placeholder replaces a recycled holder's old image while the new thumbnail
            // loads.
            holder.frameView.setImageResource(R.drawable.image_default);
            new AsyncTask<Long, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Long... params) {
                    PLVideoFrame frame = trimmer.getVideoFrameByTime(params[0], false);
                    if (frame != null) {
                        return BitmapUtils.scaleBitmap(frame.toBitmap(), 160, 0);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A missing frame leaves the placeholder in place.
                    if (bitmap == null) {
                        holder.frameView.setImageResource(R.drawable.image_default);
                    } else {
                        holder.frameView.setImageBitmap(bitmap);
                    }
                }
            }.execute(timeMs);
        }

        private class FrameViewHolder extends RecyclerView.ViewHolder {
            public ImageView frameView;

            public FrameViewHolder(View itemView) {
                super(itemView);
                frameView = (ImageView) itemView.findViewById(R.id.frame);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a thumbnail jumps straight to its slot, the same as releasing
                        // the mark over it.
                        seekFrame(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * INIT and SUCCESS fall through to the else branch and hide the overlay. FAILURE swaps the
     * spinner for the fail icon and shows retry and quit, and HANDLING does the reverse.
     */
    private void updateComposeState(UploadState state) {
        if (state == UploadState.FAILURE) {
            composeLayout.setVisibility(View.VISIBLE);
            composingProgress.setVisibility(View.GONE);
            composeFailIcon.setVisibility(View.VISIBLE);
            composeStatusText.setText("上传失败");
            composeRetryText.setVisibility(View.VISIBLE);
            composeQuitText.setVisibility(View.VISIBLE);
        } else if (state == UploadState.HANDLING) {
            composeLayout.setVisibility(View.VISIBLE);
            composingProgress.setVisibility(View.VISIBLE);
            composeFailIcon.setVisibility(View.GONE);
            composeStatusText.setText("正在上传...");
            composeRetryText.setVisibility(View.GONE);
            composeQuitText.setVisibility(View.GONE);
        } else {
            composeLayout.setVisibility(View.GONE);
        }
    }
}
