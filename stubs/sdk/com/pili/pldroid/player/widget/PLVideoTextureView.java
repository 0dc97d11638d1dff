// Stand-in for the Qiniu PLDroid player view (com.pili.pldroid.player.widget.PLVideoTextureView):
// not the real SDK. It draws no video: it runs a stand-in PLMediaPlayer for the path it is given,
// shows the buffering indicator while the clip prepares, and hides the cover view once playback
// starts, as the real view does at the first rendered frame.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;

import java.io.IOException;

public class PLVideoTextureView extends FrameLayout {
    private PLMediaPlayer player;
    private AVOptions avOptions = new AVOptions();
    private boolean looping;
    private View coverView;
    private View bufferingIndicator;
    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnCompletionListener onCompletionListener;
    private PLMediaPlayer.OnErrorListener onErrorListener;
    private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAVOptions(AVOptions options) {
        avOptions = options;
    }

    /** No frame is drawn, so there is nothing to fit to the ratio. */
    public void setDisplayAspectRatio(int ratio) {
    }

    /** No frame is drawn, so there is nothing to rotate. */
    public void setDisplayOrientation(int degree) {
    }

    public void setCoverView(View view) {
        coverView = view;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setVideoPath(String path) {
        releasePlayer();
        player = new PLMediaPlayer(getContext(), avOptions);
        player.setLooping(looping);
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mp, int preparedTime) {
                showBuffering(false);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp, preparedTime);
                }
            }
        });
        player.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer mp, int errorCode) {
                showBuffering(false);
                return onErrorListener != null && onErrorListener.onError(mp, errorCode);
            }
        });
        player.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                }
            }
        });
        player.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public void onInfo(PLMediaPlayer mp, int what, int extra) {
                if (what == PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
            }
        });
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
        }
        showBuffering(true);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            showBuffering(false);
            if (onErrorListener != null) {
                onErrorListener.onError(player, PLMediaPlayer.ERROR_CODE_OPEN_FAILED);
            }
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayback() {
        releasePlayer();
        showBuffering(false);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showBuffering(boolean show) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** IDLE when no clip is set or after stopPlayback. */
    public PlayerState getPlayerState() {
        return player == null ? PlayerState.IDLE : player.getPlayerState();
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }
}
