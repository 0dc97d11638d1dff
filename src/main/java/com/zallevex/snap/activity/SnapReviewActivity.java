/*
 * Plays one video in a loop, full-screen and in portrait, and lets a single tap pause or resume
 * it. onCreate reads the video and cover URLs from the intent, sets up the views and calls
 * preparePlayer. preparePlayer configures the player and starts playback at once, or, on a mobile
 * network where the session flag is unset, first asks the user in a dialog. The paused flag is
 * shared by the tap handler, the prepared callback and the lifecycle methods, so a prepared player
 * starts only if playback was last requested. onDestroy releases the player and nulls videoView,
 * which later callbacks check before use.
 */
package com.zallevex.snap.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zallevex.snap.R;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.NetworkUtil;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;

public class SnapReviewActivity extends BaseActivity {
    private FrameLayout container;
    private PLVideoTextureView videoView;
    private ImageView coverView;
    private ProgressBar loadingBar;
    private ImageView pauseView;
    private String videoUrl;
    private String avatarUrl;
    /**
     * Starts true, so onPrepared does not start the player before resumePlayback has run;
     * resumePlayback and pausePlayback keep it in step with the player.
     */
    private boolean paused = true;
    /**
     * Set on the first open failure and never reset here, so each activity instance re-prepares
     * the player at most once.
     */
    private boolean playerRetried = false;
    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        avatarUrl = getIntent().getStringExtra("snap_avatar");
        videoUrl = getIntent().getStringExtra("snap_url");
        setContentView(R.layout.activity_snap_review);

        container = (FrameLayout) findViewById(R.id.video_container);
        videoView = (PLVideoTextureView) findViewById(R.id.video_view);
        coverView = (ImageView) findViewById(R.id.cover);
        // Shows the avatar thumbnail, or default_cover as a fallback; preparePlayer later hands
        // this same view to the player as its cover.
        ImageLoader.loadThumbnailWithPlaceholder(this, avatarUrl, coverView, R.drawable.default_cover);
        pauseView = (ImageView) findViewById(R.id.pause);
        pauseView.setVisibility(View.GONE);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        // Touches on the root go through the detector to GestureListener, which turns a confirmed
        // single tap into pause or resume.
        findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pass the events to the gesture detector
                // a return value of true means the detector is handling it
                // a return value of false means the detector didn't
                // recognize the event
                return gestureDetector.onTouchEvent(event);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first attempt uses the cache directory; the error retry calls this with false.
        preparePlayer(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only off mobile networks or once the user has accepted mobile playback this
        // session; otherwise the dialog from preparePlayer decides.
        if (!NetworkUtil.isMobileNetwork(context) || isWifiAlertClosed()) {
            resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // internal=true keeps the pause icon hidden, so returning to the screen shows no pause
        // overlay.
        pausePlayback(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this videoView is null, and resumePlayback, pausePlayback and the retry runnable
        // all test for that.
        releasePlayer();
    }

    private boolean isWifiAlertClosed() {
        // Defaults to false, so the mobile-data prompt appears until the user picks the continue
        // button.
        return PrefsHelper.getSessionPrefs(context).getBoolean("close_wifi_alert", false);
    }

    private void setWifiAlertClosed(boolean closed) {
        PrefsHelper.getSessionEditor(context).putBoolean("close_wifi_alert", closed).apply();
    }

    /**
     * Options, cover, buffering indicator, looping and listeners are all set before setVideoPath,
     * so they apply to this preparation; synchronized like the other playback methods, on the
     * activity instance.
     */
    private synchronized void preparePlayer(boolean useCache) {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 2);
        options.setInteger("prefer-format", 2);
        if (useCache) {
            File cacheDir = StorageUtils.getCacheDir(context);
            // With no cache directory the option is left out and the player runs without a cache.
            if (cacheDir != null) {
                options.setString("cache-dir", cacheDir.getAbsolutePath());
            }
        }
        videoView.setAVOptions(options);
        videoView.setDisplayAspectRatio(1);
        videoView.setCoverView(coverView);
        videoView.setBufferingIndicator(loadingBar);
        videoView.setLooping(true);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer, int i) {
                // Preparation can finish after the user or onPause has paused; checking the flag
                // keeps that pause from being undone.
                if (!paused) {
                    plMediaPlayer.start();
                }
            }
        });
        videoView.setVideoPath(videoUrl);
        // The positive button finishes the activity; the negative one stores the session flag, so
        // neither this prompt nor the onResume check blocks later playback, and then starts
        // playing.
        if (NetworkUtil.isMobileNetwork(context) && !isWifiAlertClosed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("\u5f53\u524d\u4e3a\u975ewifi\u73af\u5883\uff0c\u662f\u5426\u4f7f\u7528\u6d41\u91cf\u89c2\u770b\u89c6\u9891\u5462\uff1f");
            builder.setPositiveButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("\u7ee7\u7eed\u89c2\u770b", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setWifiAlertClosed(true);
                    dialog.dismiss();
                    resumePlayback();
                }
            });
            builder.create().show();
        } else {
            resumePlayback();
        }
    }

    /**
     * Hides the pause icon before starting; the null check covers calls after releasePlayer.
     */
    private synchronized void resumePlayback() {
        if (videoView != null) {
            pauseView.setVisibility(View.GONE);
            videoView.start();
            paused = false;
        }
    }

    /**
     * internal is false only for a user tap, which shows the pause icon; lifecycle and release
     * calls pass true and keep it hidden.
     */
    public synchronized void pausePlayback(boolean internal) {
        if (videoView != null) {
            if (!internal) {
                pauseView.setVisibility(View.VISIBLE);
            }
            videoView.pause();
            paused = true;
        }
    }

    private synchronized void releasePlayer() {
        if (videoView != null) {
            // Pauses before stopping so paused is true; videoView is nulled last, since the null
            // check above still needs it.
            pausePlayback(true);
            videoView.stopPlayback();
        }
        container.removeAllViews();
        pauseView.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        videoView = null;
    }

    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
            boolean isNeedReconnect = true;
            Log.e("SnapReviewActivity", "Error happened, errorCode = " + errorCode);
            switch (errorCode) {
                case -3:
                    isNeedReconnect = false;
                    break;
                case -2:
                    // 打开失败时重试一次
                    if (playerRetried) {
                        ToastHelper.showShortToast(context, "\u64ad\u653e\u5668\u6253\u5f00\u5931\u8d25!");
                    } else {
                        playerRetried = true;
                        videoView.stopPlayback();
                        videoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    preparePlayer(false);
                                }
                            }
                        }, 300);
                    }
                    break;
                case -4:
                    ToastHelper.showShortToast(context, "failed to seek !");
                    break;
                default:
                    ToastHelper.showShortToast(context, "unknown error !");
                    break;
            }
            return isNeedReconnect;
        }
    };

    // 根据手势进行处理, 单击视频暂停或继续播放
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("snapdev->Gestures", "onDown: " + e.toString());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!paused) {
                pausePlayback(false);
            } else {
                resumePlayback();
            }
            return true;
        }
    }
}
