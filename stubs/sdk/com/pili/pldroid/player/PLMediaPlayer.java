// Stand-in for the Qiniu PLDroid player (com.pili.pldroid.player.PLMediaPlayer): not the real SDK.
// It decodes and renders nothing: a clock runs through the clip while the player goes through the
// states and callbacks of the real one (prepared, playing, paused, seek complete, completion, and
// open failed for a missing local file). The duration and video size are read from a local file
// where Android can (MediaMetadataRetriever); a stream, or a file Android cannot read, plays for
// STAND_IN_CLIP_LENGTH_MS. Callbacks come on the main thread.
package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class PLMediaPlayer {
    /** Length given to a clip whose duration Android cannot read: a stand-in value, not the media's. */
    public static final long STAND_IN_CLIP_LENGTH_MS = 15000L;

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int ERROR_CODE_OPEN_FAILED = -2;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp, int preparedTime);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(PLMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
    }

    public interface OnInfoListener {
        void onInfo(PLMediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState state = PlayerState.IDLE;
    private String dataSource;
    private boolean looping;
    private boolean startWhenPrepared;
    private boolean renderingStarted;
    private long durationMs;
    private int videoWidth;
    private int videoHeight;
    /** Position at clockStartMs; while playing the clock adds the time since, times the speed. */
    private long positionMs;
    private long clockStartMs;
    private double speed = 1d;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnInfoListener onInfoListener;

    private final Runnable endOfClip = new Runnable() {
        @Override
        public void run() {
            if (looping) {
                positionMs = 0;
                clockStartMs = SystemClock.uptimeMillis();
                scheduleEndOfClip();
            } else {
                positionMs = durationMs;
                state = PlayerState.COMPLETED;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(PLMediaPlayer.this);
                }
            }
        }
    };

    /**
     * Both arguments are ignored in this stub, unlike the real player, which takes its settings
     * from the AVOptions it is given.
     */
    public PLMediaPlayer(Context context, AVOptions options) {
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        durationMs = 0;
        positionMs = 0;
        renderingStarted = false;
    }

    public void prepareAsync() {
        handler.removeCallbacks(endOfClip);
        state = PlayerState.PREPARING;
        final long prepareStartMs = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A path containing "://" is prepared without any network request, so an
                // unreachable or missing stream never reaches onError here, unlike the real
                // player, which reports an error when it cannot open the source.
                boolean local = !dataSource.contains("://");
                if (local && !new File(dataSource).isFile()) {
                    state = PlayerState.ERROR;
                    if (onErrorListener != null) {
                        onErrorListener.onError(PLMediaPlayer.this, ERROR_CODE_OPEN_FAILED);
                    }
                    return;
                }
                durationMs = STAND_IN_CLIP_LENGTH_MS;
                if (local) {
                    readMetadata();
                }
                positionMs = Math.min(positionMs, durationMs);
                state = PlayerState.PREPARED;
                if (videoWidth > 0 && videoHeight > 0 && onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(PLMediaPlayer.this, videoWidth, videoHeight);
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(PLMediaPlayer.this, (int) (SystemClock.uptimeMillis() - prepareStartMs));
                }
                if (startWhenPrepared) {
                    start();
                }
            }
        });
    }

    private void readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataSource);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && Long.parseLong(duration) > 0) {
                durationMs = Long.parseLong(duration);
            }
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null && height != null) {
                videoWidth = Integer.parseInt(width);
                videoHeight = Integer.parseInt(height);
            }
        } catch (RuntimeException e) {
            // Not a media file Android can read: the stand-in clip length stays.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Before the clip is prepared, the start is kept and made once it is. */
    public void start() {
        switch (state) {
            case PREPARED:
            case PAUSED:
            case COMPLETED:
                if (state == PlayerState.COMPLETED) {
                    positionMs = 0;
                }
                state = PlayerState.PLAYING;
                clockStartMs = SystemClock.uptimeMillis();
                scheduleEndOfClip();
                if (!renderingStarted) {
                    renderingStarted = true;
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
                break;
            case IDLE:
            case PREPARING:
                startWhenPrepared = true;
                break;
            default:
                break;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (state == PlayerState.PLAYING) {
            positionMs = getCurrentPosition();
            state = PlayerState.PAUSED;
            handler.removeCallbacks(endOfClip);
        }
    }

    public void seekTo(long msec) {
        positionMs = durationMs > 0 ? Math.max(0, Math.min(msec, durationMs)) : Math.max(0, msec);
        if (state == PlayerState.PLAYING) {
            clockStartMs = SystemClock.uptimeMillis();
            scheduleEndOfClip();
        } else if (state == PlayerState.COMPLETED) {
            state = PlayerState.PAUSED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(PLMediaPlayer.this);
                }
            }
        });
    }

    /**
     * speed is numerator << 16 | denominator: 0x00010001 plays at 1x, 0x00020001 at 2x, 0x00010002
     * at half speed.
     */
    public boolean setPlaySpeed(int speed) {
        int numerator = speed >>> 16;
        int denominator = speed & 0xFFFF;
        if (numerator == 0 || denominator == 0) {
            return false;
        }
        if (state == PlayerState.PLAYING) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.uptimeMillis();
        }
        this.speed = (double) numerator / denominator;
        if (state == PlayerState.PLAYING) {
            scheduleEndOfClip();
        }
        return true;
    }

    private void scheduleEndOfClip() {
        handler.removeCallbacks(endOfClip);
        handler.postDelayed(endOfClip, (long) ((durationMs - positionMs) / speed));
    }

    public long getCurrentPosition() {
        if (state == PlayerState.PLAYING) {
            long played = (long) ((SystemClock.uptimeMillis() - clockStartMs) * speed);
            return Math.min(durationMs, positionMs + played);
        }
        return positionMs;
    }

    /** 0 until the clip is prepared. */
    public long getDuration() {
        return durationMs;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Back to idle: the clip, its clock and the callbacks still pending are dropped. */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        startWhenPrepared = false;
        state = PlayerState.IDLE;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        startWhenPrepared = false;
        state = PlayerState.DESTROYED;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
