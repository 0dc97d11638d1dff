/*
 * Lets the user choose a window of up to 15 seconds within an audio file and returns it as a Track
 * with the path, start, clip length and total duration. PLMediaFile supplies the duration and
 * AudioTrimView shows the range. Dragging the indicator moves both its margin and the trim view's
 * start, and the trim view's listener copies the start time into startMs. A PLMediaPlayer plays
 * from startMs once it is both prepared and resumed, and a 100 ms handler loop seeks back to
 * startMs whenever playback passes the clip's end.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.AudioTrimView;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;

import java.io.IOException;

public class TrimAudioActivity extends BaseActivity {

    private Handler handler = new Handler();

    private String trackPath;

    // media
    private PLMediaFile mediaFile;
    private PLMediaPlayer player;
    /**
     * prepared and resumed together decide when playback may start, so it begins at whichever of
     * preparation and onResume happens last.
     */
    private boolean prepared;
    private boolean resumed;

    private long durationMs;
    private long clipDurationMs;
    private long startMs;

    // ui
    private ConstraintLayout rootLayout;
    private AudioTrimView trimBar;
    private View indicator;
    private ImageView indicatorBar;
    private TextView timeFrom;
    private TextView timeDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPath = getIntent().getStringExtra("track_path");
        setContentView(R.layout.activity_trim_audio);
        mediaFile = new PLMediaFile(trackPath);
        // For example, a 9 s file gives clipDurationMs 9000, and a 40 s file gives 15000.
        durationMs = mediaFile.getDurationMs();
        // clip is at most 15 seconds
        clipDurationMs = durationMs < 15000L ? durationMs : 15000L;
        if (durationMs <= 0) {
            ToastHelper.show(context, "时长为零，换个音乐吧！");
            finish();
        }

        rootLayout = (ConstraintLayout) findViewById(R.id.root_view);
        trimBar = (AudioTrimView) findViewById(R.id.trim_bar);
        indicator = findViewById(R.id.indicator);
        indicatorBar = (ImageView) findViewById(R.id.indicator_bar);
        timeFrom = (TextView) findViewById(R.id.time_from);
        timeDuration = (TextView) findViewById(R.id.time_duration);

        // For example, 125000 ms is 125 s, which shows as "02:05".
        timeDuration.setText(String.format("%02d:%02d", durationMs / 1000 / 60, (durationMs / 1000) % 60));

        trimBar.setRange(durationMs, clipDurationMs);
        trimBar.setOnPositionChangedListener(new AudioTrimView.OnPositionChangedListener() {
            @Override
            public void onPositionChanged() {
                // startMs is set only here, from the trim view, so the indicator drag reaches it
                // through setStartPosition and this listener.
                startMs = trimBar.getStartTime();
                timeFrom.setText(String.format("%02d:%02d", startMs / 1000 / 60, (startMs / 1000) % 60));
            }
        });
        indicatorBar.setOnTouchListener(new View.OnTouchListener() {

            private float downX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // downX is recorded on DOWN. Each MOVE adds x - downX to the current margin,
                // clamped to 0 through maxPosition; for example, a margin of 40 moved by 15
                // becomes 55. Releasing replays from the new start.
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float x = motionEvent.getX();
                    float distance = x - downX;
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) indicator.getLayoutParams();
                    float maxPosition = trimBar.getMaxPosition();
                    float position = params.leftMargin + distance;
                    if (position < 0) {
                        params.leftMargin = 0;
                    } else if (position > maxPosition) {
                        params.leftMargin = (int) Math.floor(maxPosition);
                    } else {
                        params.leftMargin = (int) Math.floor(position);
                    }
                    indicator.setLayoutParams(params);
                    trimBar.setStartPosition(params.leftMargin);
                } else if (action == MotionEvent.ACTION_UP) {
                    playClip();
                }
                // Consuming every event keeps MOVE and UP coming to this listener.
                return true;
            }
        });

        // back
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // confirm
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned Track carries the clip window, with start and length in
                // milliseconds, and the total duration.
                Track track = new Track();
                track.localPath = trackPath;
                track.startMs = startMs;
                track.clipDurationMs = clipDurationMs;
                track.totalDurationMs = durationMs;
                setResult(RESULT_OK, new Intent().putExtra("track", track));
                finish();
            }
        });

        player = new PLMediaPlayer(context, new AVOptions());
        player.setLooping(false);
        player.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer plMediaPlayer) {
                // Reaching the end of the file also loops back to the clip start rather than
                // stopping.
                plMediaPlayer.seekTo(startMs);
                plMediaPlayer.start();
            }
        });
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer, int preparedTime) {
                prepared = true;
                if (resumed) {
                    // Preparation finished while the screen was already visible, so playback
                    // starts now.
                    playClip();
                }
            }
        });
        try {
            player.setDataSource(trackPath);
            player.prepareAsync();
        } catch (IOException e) {
            // prepared stays false here, so playClip never starts playback.
            ToastHelper.show(context, "音乐播放失败");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        playClip();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops the loop timer as well as the player, so no seeks are posted while paused.
        pauseClip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both the media file and the player, and onPause has already stopped the timer.
        mediaFile.release();
        player.release();
    }

    private void playClip() {
        // Touch release and onResume can both arrive before preparation, and these calls are
        // ignored.
        if (!prepared) {
            return;
        }
        player.seekTo((int) startMs);
        player.start();
        startTimer();
    }

    private void pauseClip() {
        stopTimer();
        player.pause();
    }

    private void startTimer() {
        // Stopping first keeps only one loop running. For example, with startMs 20000 and a 15000
        // clip, it seeks back once the position reaches 35000, checked every 100 ms.
        stopTimer();
        // loop playback within the selected clip
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.getCurrentPosition() >= startMs + clipDurationMs) {
                    player.seekTo((int) startMs);
                }
                handler.postDelayed(this, 100);
            }
        }, 100);
    }

    private void stopTimer() {
        // The null token removes every callback and message on this handler, which carries only
        // the timer.
        handler.removeCallbacksAndMessages(null);
    }
}
