/*
 * Lets the user choose a time window of a local video and then trims, optionally transcodes, and
 * passes the result to the editor. A horizontal strip of thumbnails spans a fixed window of
 * maxDurationMs, and two draggable bars over it mark the start and end. Scrolling the strip or
 * dragging a bar calls calculateRange, which turns bar positions plus scroll offset into
 * selectedBeginMs and selectedEndMs. The VideoView loops over that window through a handler that
 * polls every 100 ms. initRange must run after the thumbnail list has been laid out, because every
 * pixel-to-time conversion uses its measured width and padding.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.util.BitmapUtils;
import com.zallevex.snap.util.ShortVideoConfig;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer;
import com.qiniu.pili.droid.shortvideo.PLVideoFrame;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

public class TrimActivity extends BaseActivity {

    private VideoView videoView;
    private CustomRecyclerView frameRecyclerView;
    private ImageView leftBar, rightBar, topBar, bottomBar;
    private ConstraintLayout rangeChoose;
    private LinearLayoutManager layoutManager;
    private FrameAdapter frameAdapter;
    private PLShortVideoTrimmer trimmer;
    private PLShortVideoTranscoder transcoder;
    private LoadingDialog trimDialog, transcodeDialog;
    /**
     * Width in milliseconds of the strip's visible window; onCreate and the mode popup only ever
     * set it to 16000 or 60000.
     */
    private long maxDurationMs = 16 * 1000;
    private long durationMs;
    private long selectedBeginMs;
    private long selectedEndMs;
    private int frameCount;
    /**
     * Minimum gap in pixels the bars must keep, so a selection can never be shorter than
     * ShortVideoConfig.minRecordMs.
     */
    private float pxPerRange;
    /**
     * Left and right pixel limits of the selectable area in the bars' parent coordinates;
     * rangeEndX is pulled in when the video is shorter than the window.
     */
    private float rangeStartX;
    private float rangeEndX;
    private TextView rangeText;
    private TextView rangeModeText;
    /**
     * Used only by the loop-playback runnable, so clearing all its callbacks stops just that loop.
     */
    private Handler handler = new Handler();
    private boolean initialized = false;
    private TextView finish;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The extra keys written here are read back in onCreate and openEditor, so they must stay in
     * step.
     */
    public static void start(Activity activity, int type, String mp4Path, Tag tag, boolean challenging, long maxDurationMs) {
        Intent intent = new Intent(activity, TrimActivity.class);
        intent.putExtra("MP4_PATH", mp4Path);
        intent.putExtra("MAX_DURATION", maxDurationMs);
        intent.putExtra("type", type);
        intent.putExtra("tag_tag", tag);
        intent.putExtra("challenging", challenging);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_trim);

        rangeText = (TextView) findViewById(R.id.range_desc);
        videoView = (VideoView) findViewById(R.id.video_view);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        finish = (Button) findViewById(R.id.finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrim();
            }
        });

        rangeModeText = (TextView) findViewById(R.id.range_mode);
        // A long press opens a small popup above the label for switching between the two window
        // lengths; each choice resets the selection through initRange.
        rangeModeText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View option = LayoutInflater.from(TrimActivity.this).inflate(R.layout.activity_trim_range_mode_option, null);
                final PopupWindow popupWindow = new PopupWindow(option);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
                popupWindow.setOutsideTouchable(false);
                popupWindow.setFocusable(true);

                option.findViewById(R.id.range_mode1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        rangeModeText.setText("15秒");
                        maxDurationMs = 16 * 1000L;
                        initRange();
                    }
                });
                option.findViewById(R.id.range_mode2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        rangeModeText.setText("一分钟");
                        maxDurationMs = 60 * 1000L;
                        initRange();
                    }
                });

                // Measuring with unspecified specs yields the popup's natural size, and
                // subtracting its height shows it directly above the label.
                option.measure(0, 0);
                int popupHeight = option.getMeasuredHeight();
                int[] loc = new int[2];
                rangeModeText.getLocationOnScreen(loc);
                popupWindow.showAtLocation(rangeModeText, Gravity.NO_GRAVITY, loc[0], loc[1] - popupHeight);

                return false;
            }
        });

        Intent intent = getIntent();
        // Any value other than exactly 60000 falls back to the 16000 ms mode.
        maxDurationMs = intent.getLongExtra("MAX_DURATION", 16 * 1000L);
        if (maxDurationMs == 60 * 1000L) {
            rangeModeText.setText("一分钟");
            maxDurationMs = 60 * 1000L;
        } else {
            rangeModeText.setText("15秒");
            maxDurationMs = 16 * 1000L;
        }

        rangeChoose = (ConstraintLayout) findViewById(R.id.range_choose);
        leftBar = (ImageView) findViewById(R.id.left_bar);
        rightBar = (ImageView) findViewById(R.id.right_bar);
        topBar = (ImageView) findViewById(R.id.top_bar);
        bottomBar = (ImageView) findViewById(R.id.bottom_bar);
        frameRecyclerView = (CustomRecyclerView) findViewById(R.id.frame_recycler_view);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        frameRecyclerView.setLayoutManager(layoutManager);
        frameAdapter = new FrameAdapter();
        frameRecyclerView.setAdapter(frameAdapter);
        // Scrolling shifts which part of the video lies under the fixed bars, so the range is
        // recomputed on every scroll step and playback restarts from the new start once scrolling
        // settles.
        frameRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                calculateRange();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    resumePlayback();
                }
            }
        });
        leftBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // The bar's x plus the touch x inside the bar gives the finger position in the
                // parent's coordinates, which is what moveLeftBar expects.
                float newX = v.getX() + event.getX();
                moveLeftBar(newX);
                calculateRange();

                if (action == MotionEvent.ACTION_UP) {
                    resumePlayback();
                }

                // Consuming every event keeps the move and up events of the gesture coming to this
                // bar.
                return true;
            }
        });
        rightBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float newX = v.getX() + event.getX();
                moveRightBar(newX);
                calculateRange();

                if (action == MotionEvent.ACTION_UP) {
                    resumePlayback();
                }

                return true;
            }
        });

        trimDialog = new LoadingDialog(this);
        trimDialog.setMessage("裁剪处理中...");
        // Cancelling the dialog aborts the trim, which then reports through onSaveVideoCanceled.
        trimDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                trimmer.cancelTrim();
            }
        });

        transcodeDialog = new LoadingDialog(this);
        transcodeDialog.setMessage("转码处理中...");
        transcodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (transcoder != null) {
                    transcoder.cancelTranscode();
                }
            }
        });

        String videoPath = getIntent().getStringExtra("MP4_PATH");
        // The trimmer writes to a fixed file in the record directory, so each trim replaces the
        // previous output.
        trimmer = new PLShortVideoTrimmer(this, videoPath, StorageUtils.getRecordDir(this).getPath() + "/trim.mp4");
        frameCount = trimmer.getVideoFrameCount(false);

        selectedBeginMs = 0;
        // Until initRange runs, the whole video counts as selected.
        selectedEndMs = durationMs = trimmer.getSrcDurationMs();

        videoView.setVideoPath(videoPath);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resumePlayback();
            }
        });

        // The range can only be laid out once the frame list has its size
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initRange();
            }
        };
        frameRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Sets the pixel limits, resets the selection to start at zero, and places both bars. Example
     * with a 1000 px usable width, a 16000 ms window and an 8000 ms video starting at x 100:
     * rangeEndX becomes 100 + 8000 * 1000 / 16000 = 600, so the right bar cannot go past the
     * video's end. A video of 16000 ms or more keeps rangeEndX at the strip's right edge and
     * selects the first window.
     */
    private void initRange() {
        // Example: a 1000 px strip, a 16000 ms window and a 2000 ms minimum give 125 px.
        pxPerRange = (float) ((frameRecyclerView.getWidth() - frameRecyclerView.getPaddingLeft() - frameRecyclerView.getPaddingRight()) * ShortVideoConfig.minRecordMs) / maxDurationMs;
        rangeStartX = frameRecyclerView.getX() + frameRecyclerView.getPaddingLeft();
        rangeEndX = frameRecyclerView.getX() + frameRecyclerView.getWidth() - frameRecyclerView.getPaddingRight();
        selectedBeginMs = 0;
        if (durationMs >= maxDurationMs) {
            selectedEndMs = maxDurationMs;
        } else {
            rangeEndX = rangeStartX + durationMs * (rangeEndX - rangeStartX) / maxDurationMs;
            selectedEndMs = durationMs;
        }

        showSelectedDuration();
        // The left bar sits outside the range, so its right edge, not its x, marks the start.
        moveLeftBar(rangeStartX - leftBar.getWidth());
        moveRightBar(rangeEndX);
        layoutManager.scrollToPosition(0);
        frameAdapter.notifyDataSetChanged();
        resumePlayback();
        // The listener is removed after the first run so later layouts do not reset the user's
        // selection.
        frameRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        initialized = true;
    }

    /**
     * In the 16000 ms mode the shown length is capped at 15 s, and integer division drops any
     * fraction, so 15999 ms shows as 15.
     */
    private void showSelectedDuration() {
        long duration = selectedEndMs - selectedBeginMs;
        if (maxDurationMs == 16 * 1000L) {
            if (duration > 15 * 1000L) duration = 15 * 1000L;
        }
        rangeText.setText("已选取 " + duration / 1000 + "s");
    }

    private void openEditor(String path) {
        Intent intent = getIntent();
        // Forwards the type, tag and challenge flag the activity was started with, with -1 and
        // false when they are absent.
        EditActivity.start(activity, false, intent.getIntExtra("type", -1), path, null, (Tag) intent.getParcelableExtra("tag_tag"), intent.getBooleanExtra("challenging", false), false);
    }

    private void startTrim() {
        trimDialog.show();

        // The listener callbacks are run on the UI thread through ApiClient because they touch
        // dialogs; a failure only dismisses the dialog and logs the code.
        trimmer.trim(selectedBeginMs, selectedEndMs, new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(final String path) {
                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trimDialog.dismiss();
                        transcodeAndEdit(path);
                    }
                });
            }

            @Override
            public void onSaveVideoFailed(int error) {
                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trimDialog.dismiss();
                    }
                });
                Log.e("TrimActivity", "trim video failed, error code: " + error);
            }

            @Override
            public void onSaveVideoCanceled() {
                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trimDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgressUpdate(final float percentage) {
                ApiClient.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trimDialog.setProgress((int) (100f * percentage));
                    }
                });
            }
        });
    }

    /**
     * Only sources above 4096000 bit/s are transcoded, to 2048000 bit/s; others go straight to the
     * editor. The size is scaled so the pixel area is about 720 × 720 while the aspect ratio stays
     * the same. Example: 1920 × 1080 gives scaling sqrt(2073600 / 518400) = 2, so 960 × 540.
     * Math.ceil keeps each side from rounding down to zero.
     */
    private void transcodeAndEdit(String trimmedVideoPath) {
        transcoder = new PLShortVideoTranscoder(this, trimmedVideoPath, StorageUtils.getRecordDir(this).getPath() + "/transcoded.mp4");

        if (transcoder.getSrcBitrate() > 4096000) {
            transcodeDialog.show();
            int srcWidth = transcoder.getSrcWidth();
            int srcHeight = transcoder.getSrcHeight();
            double scaling = Math.sqrt(srcWidth * srcHeight / (720.0 * 720.0));
            int dstWidth = (int)Math.ceil(srcWidth / scaling);
            int dstHeight = (int)Math.ceil(srcHeight / scaling);
            transcoder.transcode(dstWidth,dstHeight, 2048 * 1000, new PLVideoSaveListener() {
                @Override
                public void onSaveVideoSuccess(final String path) {
                    Log.i("TrimActivity", "save success: " + path);
                    ApiClient.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transcodeDialog.dismiss();
                            // The editor only opens when the transcode succeeds; failure shows the
                            // error code in a toast and cancellation just closes the dialog.
                            openEditor(path);
                        }
                    });
                }

                @Override
                public void onSaveVideoFailed(final int error) {
                    Log.i("TrimActivity", "save failed: " + error);
                    ApiClient.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transcodeDialog.dismiss();
                            ToastHelper.showShortToast(activity, "transcode failed: " + error);
                        }
                    });
                }

                @Override
                public void onSaveVideoCanceled() {
                    ApiClient.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transcodeDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final float percentage) {
                    ApiClient.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transcodeDialog.setProgress((int) (100f * percentage));
                        }
                    });
                }
            });
        } else {
            openEditor(trimmedVideoPath);
        }
    }

    /**
     * Takes the desired left x of the left bar and stores it as its left margin. The bar's right
     * edge is kept at least pxPerRange left of the right bar's x, and never left of rangeStartX.
     * The first check wins, so when both limits conflict the gap to the right bar is kept.
     */
    private void moveLeftBar(float newX) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) leftBar.getLayoutParams();
        if (leftBar.getWidth() + newX + pxPerRange > rightBar.getX()) {
            params.leftMargin = (int) (rightBar.getX() - leftBar.getWidth() - pxPerRange);
        } else if (newX < rangeStartX - leftBar.getWidth()) {
            params.leftMargin = (int) (rangeStartX - leftBar.getWidth());
        } else {
            params.leftMargin = (int) newX;
        }

        leftBar.setLayoutParams(params);
    }

    /**
     * Takes the desired x of the right bar's left edge and converts it to a right margin against
     * the parent's width, since this bar is placed from the right. It is held between the left
     * bar's right edge plus pxPerRange and rangeEndX; the minimum gap is checked first.
     */
    private void moveRightBar(float newX) {
        float parentWidth = rangeChoose.getWidth();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rightBar.getLayoutParams();

        if (newX < leftBar.getX() + leftBar.getWidth() + pxPerRange) {
            params.rightMargin = (int) (parentWidth - (leftBar.getX() + leftBar.getWidth() + pxPerRange) - rightBar.getWidth());
        } else if (newX > rangeEndX) {
            params.rightMargin = (int) (parentWidth - rangeEndX - rightBar.getWidth());
        } else {
            params.rightMargin = (int) (parentWidth - newX - rightBar.getWidth());
        }

        rightBar.setLayoutParams(params);
    }

    /**
     * Converts bar positions to times with a scale of maxDurationMs per usable strip width, adding
     * the scroll offset so scrolled-away thumbnails count. Example with a 1000 px width and a
     * 16000 ms window: a left-bar right edge 250 px past rangeStartX with 500 px of scroll gives
     * (250 + 500) * 16 = 12000 ms.
     */
    private void calculateRange() {
        int scrollX = computeScrollX();
        Log.d("TrimActivity", "calculateRange scrollX: " + scrollX + " deltaX:" + (rightBar.getX() - leftBar.getX() - leftBar.getWidth()));
        selectedBeginMs = (long) ((leftBar.getX() + leftBar.getWidth() + scrollX - rangeStartX) * maxDurationMs / (frameRecyclerView.getWidth() - frameRecyclerView.getPaddingLeft() - frameRecyclerView.getPaddingRight()));
        selectedEndMs = (long) ((scrollX + rightBar.getX() - rangeStartX) * maxDurationMs / (frameRecyclerView.getWidth() - frameRecyclerView.getPaddingLeft() - frameRecyclerView.getPaddingRight()));
        Log.d("TrimActivity", "calculateRange mSelectedBeginMs: " + selectedBeginMs + " mSelectedEndMs:" + selectedEndMs + " mDurationMs:" + durationMs);
        // If the end runs past the video, the whole window shifts back so it keeps its length.
        // Example: end 21000 ms on a 20000 ms video moves both ends back 1000 ms.
        if (selectedEndMs > durationMs) {
            long delta = selectedEndMs - durationMs;
            selectedEndMs = durationMs;
            selectedBeginMs -= delta;
        }
        // Clamping to zero happens after the shift, so a window longer than the video starts at 0
        // and becomes shorter.
        selectedBeginMs = selectedBeginMs >= 0 ? selectedBeginMs : 0;
        selectedEndMs = selectedEndMs >= 0 ? selectedEndMs : 0;

        showSelectedDuration();
    }

    /**
     * Derives the strip's scroll offset from the first visible column, assuming full-width columns
     * before it and that child 0 is that column. Column k's right edge is padding + (k + 1) *
     * width − scroll, so scroll = (k + 1) * width + padding − right. Example: width 200, padding
     * 20, first visible position 2 with right edge at 120 gives 3 * 200 + 20 − 120 = 500.
     */
    private int computeScrollX() {
        View child = layoutManager.getChildAt(0);
        int position = layoutManager.findFirstVisibleItemPosition();
        int columnWidth = child.getWidth();
        int columnRight = child.getRight();
        return (position + 1) * columnWidth + frameRecyclerView.getPaddingLeft() - columnRight;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trimmer != null) trimmer.destroy();
    }

    /**
     * Any earlier loop is cleared first so only one polling runnable is ever queued.
     */
    private void startLoopPlayback() {
        stopLoopPlayback();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs every 100 ms, so playback can run up to about that far past the
                // end before jumping back to the start.
                if (videoView.getCurrentPosition() >= selectedEndMs) {
                    videoView.seekTo((int) selectedBeginMs);
                }
                handler.postDelayed(this, 100);
            }
        }, 100);
    }

    private void stopLoopPlayback() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Always restarts from the selection's start, not from where playback stopped.
     */
    private void resumePlayback() {
        if (videoView != null) {
            videoView.seekTo((int) selectedBeginMs);
            videoView.start();
            startLoopPlayback();
        }
    }

    private void pausePlayback() {
        stopLoopPlayback();
        videoView.pause();
    }

    /**
     * Supplies one thumbnail column per fifth of the window, so five full columns fill the strip's
     * width.
     */
    private class FrameAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_trim_frame_item, parent, false);
            return new FrameViewHolder(view);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int pos) {
            final FrameViewHolder frameViewHolder = (FrameViewHolder) holder;
            // Example: with a 16000 ms window, column 2 covers 6400 ms to 9600 ms.
            long frameBeginMs = (long) (pos * maxDurationMs / 5f);
            long frameEndMs = (long) ((pos + 1) * maxDurationMs / 5f);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) frameViewHolder.frameImage.getLayoutParams();
            // Full columns are square; the last, partial column gets a width-to-height ratio
            // matching the video time it actually covers. Example: a 20000 ms video and a 3200 ms
            // column width give the last column (index 6) the ratio 800:3200, a quarter of a full
            // width.
            if (frameEndMs <= durationMs) {
                params.dimensionRatio = "1:1";
            } else {
                params.dimensionRatio = (durationMs - frameBeginMs) + ":" + ((long)(maxDurationMs / 5f));
            }
            frameViewHolder.frameImage.setLayoutParams(params);
            // The placeholder is set first so a reused holder does not show an old frame while the
            // new one loads.
            frameViewHolder.frameImage.setImageResource(R.drawable.image_default);
            new AsyncTask<Long, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Long... params) {
                    // The frame at the column's start time is decoded off the UI thread and scaled
                    // through BitmapUtils; a missing frame leaves the placeholder.
                    PLVideoFrame frame = trimmer.getVideoFrameByTime(params[0], false);
                    if (frame != null) {
                        return BitmapUtils.scaleBitmap(frame.toBitmap(), 160, 0);
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap == null) {
                        frameViewHolder.frameImage.setImageResource(R.drawable.image_default);
                    } else {
                        frameViewHolder.frameImage.setImageBitmap(bitmap);
                    }
                }
            }.execute(frameBeginMs);
        }

        @Override
        public int getDataCount() {
            // Counts columns by rounding up so a tail shorter than a column still gets one.
            // Example: 20000 ms over 3200 ms columns gives ceil(6.25) = 7.
            return (int) Math.ceil(durationMs / ((float)maxDurationMs / 5f));
        }

        private class FrameViewHolder extends RecyclerView.ViewHolder {
            public ImageView frameImage;

            public FrameViewHolder(View itemView) {
                super(itemView);
                frameImage = (ImageView) itemView.findViewById(R.id.frame);
            }
        }
    }
}
