/*
 * Drives a segmented camera recording screen. A short-video recorder captures the camera into
 * sections, and the user starts and stops sections by tapping, by long-pressing, or after a
 * five-step countdown. Next, or reaching the length limit, concatenates the sections and opens
 * EditActivity with the saved file. The chosen speed ratio scales the length limit, the Next
 * threshold and the progress bar, and it goes to the recorder and, as playSpeedMode, to a looping
 * music player. When a track is picked the recorder is muted, and the player is re-seeked after
 * each section change so the music resumes where the recorded length ends. Recorder callbacks post
 * their view changes through ApiClient.runOnUiThread, while sectionCount and recordedDuration are
 * written directly.
 */
package com.zallevex.snap.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ui.statusbar.StatusBarUtils;
import com.zallevex.snap.R;
import com.zallevex.snap.activity.EditActivity;
import com.zallevex.snap.activity.TrackActivity;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.dialog.FilterDialog;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ShortVideoConfig;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.record.FocusIndicator;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.widget.record.RecordProgressView;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.qiniu.pili.droid.shortvideo.PLAudioEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLBuiltinFilter;
import com.qiniu.pili.droid.shortvideo.PLCameraSetting;
import com.qiniu.pili.droid.shortvideo.PLFaceBeautySetting;
import com.qiniu.pili.droid.shortvideo.PLFocusListener;
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting;
import com.qiniu.pili.droid.shortvideo.PLRecordSetting;
import com.qiniu.pili.droid.shortvideo.PLRecordStateListener;
import com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class RecordFragment extends Fragment implements BottomMenuDialog.OnMenuItemClickListener, FilterDialog.FilterCallback,
        PLFocusListener, PLRecordStateListener, PLVideoSaveListener {
    private static final String TAG = "RecordFragment";
    /**
     * Minimum recorded length, in ms at normal speed, before Next is shown; every use multiplies
     * it by speedRatio.
     */
    private long firstPointDuration = ShortVideoConfig.minRecordMs;
    /**
     * Length limit in ms at normal speed. onCreate replaces it with the host intent's "duration"
     * extra, and every use multiplies it by speedRatio.
     */
    private long totalDuration = ShortVideoConfig.maxRecordMs;
    private RecordCallback callback;
    private PLShortVideoRecorder recorder;
    private PLCameraSetting cameraSetting;
    private PLFaceBeautySetting faceBeautySetting;
    private PLRecordSetting recordSetting;
    private GLSurfaceView cameraPreview;
    private FocusIndicator focusIndicator;
    private GestureDetector tapDetector;
    private int focusMarginLeft;
    private int focusMarginTop;
    private LoadingDialog concatDialog;
    private RecordProgressView progressView;
    /**
     * True between a successful beginSection and the next stopSection or record completion; the
     * tap handlers use it to decide between starting and stopping.
     */
    private boolean recording;
    /**
     * Stays false until the recorder reports onReady, and is false during the countdown, so
     * touches on the record button cannot start a section then.
     */
    private boolean canRecord;
    private ImageButton nextButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    private TextView durationText;
    private View filterButton;
    private View clockButton;
    private GestureDetector longPressDetector;
    /**
     * Set by a long press and cleared on the next ACTION_UP. It tells the touch listener that the
     * finger lift must end the section, and it keeps the record button image at level 0 in
     * refreshControls.
     */
    private boolean longPressing = false;
    private View musicButton;

    /**
     * Path of the picked track, or null when recording uses the microphone; it is also passed to
     * EditActivity.
     */
    private String musicPath;
    private PLMediaPlayer musicPlayer;
    /**
     * musicPrepared is set once prepareAsync finishes. musicSeekDone is cleared before each seek
     * and set again when that seek completes. startSection refuses to begin while a track is set
     * and either flag is false.
     */
    private boolean musicPrepared = false;
    private boolean musicSeekDone = false;
    /**
     * Last filter picked in FilterDialog. It is re-applied in onResume and onReady, because the
     * recorder is only told about it when it is picked.
     */
    private String filterName;
    private View faceBeautyButton;
    private ImageView faceBeautyIcon;
    private TextView faceBeautyText;
    private ImageView countdownView;
    private TextView oneMinuteDesc;
    private View speedLayout;
    private CheckedTextView slowestSpeedButton, slowSpeedButton, normalSpeedButton, fastSpeedButton, fastestSpeedButton;
    private TextView speedDescText;
    /**
     * Factor applied to every recording length: 0.25, 0.5, 1, 2 or 4, set by the five speed
     * buttons.
     */
    private double speedRatio = 1.0d;
    // 传给播放器 setPlaySpeed 的倍速参数
    private int playSpeedMode = 65537;

    private ImageButton switchCameraButton;
    private FrameLayout recordLayout;
    private ImageView recordFgView, recordBgView;
    private TextView kpTipsText;

    /**
     * Read from the "is_kp" argument. It picks the output folder, shows kpTipsText and is
     * forwarded to EditActivity.
     */
    private boolean kpMode = false;

    /**
     * Mirrors the recorder's section count and total recorded ms, as last reported to
     * updateSectionState; cancel uses the count to decide whether to ask before leaving.
     */
    public int sectionCount = 0;
    public long recordedDuration = 0;

    /**
     * Per-fragment guard so showSectionTip runs its body at most once. It is volatile because
     * progress callbacks and section callbacks may set it from different threads.
     */
    private volatile boolean sectionTipShown = false;

    public static RecordFragment newInstance() {
        return newInstanceWithKp(false);
    }

    /**
     * Stores kp mode in the arguments bundle so onCreate can read it back when the fragment is
     * recreated.
     */
    public static RecordFragment newInstanceWithKp(boolean isKp) {
        RecordFragment fragment = new RecordFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_kp", isKp);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.kpMode = args.getBoolean("is_kp", false);
        }
        // Reads from the host activity's intent, so the fragment must already be attached when
        // onCreate runs.
        totalDuration = getActivity().getIntent().getLongExtra("duration", ShortVideoConfig.maxRecordMs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    /**
     * Binds the views, wires the speed, music, filter, beauty, countdown, delete, next and cancel
     * controls, and configures and prepares the recorder with the camera, audio, encoding and
     * beauty settings. It also applies a track passed in through PUBLISH_CONFIG_PARAMS.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarUtils.setImmersive(getActivity(), true);

        cameraPreview = (GLSurfaceView) view.findViewById(R.id.camera_preview);
        focusIndicator = (FocusIndicator) view.findViewById(R.id.focus_indicator);
        durationText = (TextView) view.findViewById(R.id.duration);
        oneMinuteDesc = (TextView) view.findViewById(R.id.one_minute_mode_desc);
        // The one-minute description only appears when the limit is exactly 60000 ms, and
        // startSection hides it once recording begins.
        if (totalDuration == 60000L) {
            oneMinuteDesc.setVisibility(View.VISIBLE);
        } else {
            oneMinuteDesc.setVisibility(View.GONE);
        }
        progressView = (RecordProgressView) view.findViewById(R.id.recordProgressView);
        progressView.setOnUpdateListener(new RecordProgressView.ProgressListener() {
            @Override
            public void onProgress(long progress) {
                // progress counts in the recorder's time, which is already scaled. For example, at
                // ratio 0.5 a progress of 7500 gives 7 whole seconds, and 7 / 0.5 shows "14s".
                int seconds = (int) (progress / 1000);
                durationText.setText((int) (seconds / speedRatio) + "s");
                // Next appears once progress reaches the scaled threshold; updateSectionState
                // makes the same comparison after each section change.
                nextButton.setVisibility(progress >= firstPointDuration * speedRatio ? View.VISIBLE : View.INVISIBLE);

                // Past 3000 ms of progress the section tip may show; showSectionTip itself limits
                // how often.
                if (progress >= 3000) {
                    showSectionTip();
                }
            }
        });
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        musicButton = view.findViewById(R.id.music);
        musicButton.setEnabled(false);
        faceBeautyButton = view.findViewById(R.id.face_beauty);
        faceBeautyButton.setEnabled(false);
        faceBeautyIcon = (ImageView) view.findViewById(R.id.face_beauty_iv);
        faceBeautyText = (TextView) view.findViewById(R.id.face_beauty_tv);
        filterButton = view.findViewById(R.id.filter);
        filterButton.setEnabled(false);
        clockButton = view.findViewById(R.id.clock);
        clockButton.setEnabled(false);
        countdownView = (ImageView) view.findViewById(R.id.countdown);
        countdownView.setVisibility(View.GONE);
        recordLayout = (FrameLayout) view.findViewById(R.id.record);
        recordFgView = (ImageView) view.findViewById(R.id.record_fg);
        recordBgView = (ImageView) view.findViewById(R.id.record_bg);
        switchCameraButton = (ImageButton) view.findViewById(R.id.switch_camera);
        deleteButton = (ImageButton) view.findViewById(R.id.delete);
        nextButton = (ImageButton) view.findViewById(R.id.next);
        kpTipsText = (TextView) view.findViewById(R.id.kp_tips);
        kpTipsText.setVisibility(kpMode ? View.VISIBLE : View.GONE);

        speedLayout = view.findViewById(R.id.speed);
        slowestSpeedButton = (CheckedTextView) view.findViewById(R.id.speed_4);
        slowSpeedButton = (CheckedTextView) view.findViewById(R.id.speed_2);
        normalSpeedButton = (CheckedTextView) view.findViewById(R.id.speed1);
        fastSpeedButton = (CheckedTextView) view.findViewById(R.id.speed2);
        fastestSpeedButton = (CheckedTextView) view.findViewById(R.id.speed4);
        speedDescText = (TextView) view.findViewById(R.id.speed_desc);

        // Every speed button follows the same pattern. It sets speedRatio and the matching
        // playSpeedMode, rescales the recorder limit and both progress-bar marks, and checks only
        // itself so exactly one button stays checked.
        slowestSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedRatio = 0.25;
                playSpeedMode = 262145;
                // With totalDuration 60000 and ratio 0.25 the recorder limit becomes 15000 ms, and
                // the progress total becomes the same 15000.
                recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
                progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
                progressView.setTotalTime((long) (totalDuration * speedRatio));
                slowestSpeedButton.setChecked(true);
                slowSpeedButton.setChecked(false);
                normalSpeedButton.setChecked(false);
                fastSpeedButton.setChecked(false);
                fastestSpeedButton.setChecked(false);
                speedDescText.setText("极慢");
            }
        });

        slowSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedRatio = 0.5;
                playSpeedMode = 131073;
                recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
                progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
                progressView.setTotalTime((long) (totalDuration * speedRatio));
                slowestSpeedButton.setChecked(false);
                slowSpeedButton.setChecked(true);
                normalSpeedButton.setChecked(false);
                fastSpeedButton.setChecked(false);
                fastestSpeedButton.setChecked(false);
                speedDescText.setText("慢");
            }
        });

        normalSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedRatio = 1;
                playSpeedMode = 65537;
                recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
                progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
                progressView.setTotalTime((long) (totalDuration * speedRatio));
                slowestSpeedButton.setChecked(false);
                slowSpeedButton.setChecked(false);
                normalSpeedButton.setChecked(true);
                fastSpeedButton.setChecked(false);
                fastestSpeedButton.setChecked(false);
                speedDescText.setText("标准");
            }
        });

        fastSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedRatio = 2.0;
                playSpeedMode = 65538;
                recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
                progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
                progressView.setTotalTime((long) (totalDuration * speedRatio));
                slowestSpeedButton.setChecked(false);
                slowSpeedButton.setChecked(false);
                normalSpeedButton.setChecked(false);
                fastSpeedButton.setChecked(true);
                fastestSpeedButton.setChecked(false);
                speedDescText.setText("快");
            }
        });

        fastestSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedRatio = 4.0;
                playSpeedMode = 65540;
                recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
                progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
                progressView.setTotalTime((long) (totalDuration * speedRatio));
                slowestSpeedButton.setChecked(false);
                slowSpeedButton.setChecked(false);
                normalSpeedButton.setChecked(false);
                fastSpeedButton.setChecked(false);
                fastestSpeedButton.setChecked(true);
                speedDescText.setText("极快");
            }
        });


        // Cancelling the loading dialog aborts the running concatenation; the recorder then
        // reports onSaveVideoCanceled, which dismisses it.
        concatDialog = new LoadingDialog(getActivity());
        concatDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                recorder.cancelConcat();
            }
        });
        // This fragment receives the recorder's state and focus callbacks, and it is passed as the
        // save listener whenever concatSections is called.
        recorder = new PLShortVideoRecorder();
        recorder.setRecordStateListener(this);
        recorder.setFocusListener(this);
        musicPlayer = new PLMediaPlayer(getActivity(), new AVOptions());
        musicPlayer.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mp, int what) {
                musicPrepared = true;
                musicSeekDone = true;
                // Prepared playback starts at the recorded length wrapped around the track. For
                // example, 25000 ms recorded on a 20000 ms track seeks to 5000. Both flags are set
                // true here, so the very first start is allowed without waiting for this seek.
                musicPlayer.seekTo(recordedDuration % musicPlayer.getDuration());
            }
        });
        // Re-enables startSection after each seek that updateSectionState requests.
        musicPlayer.setOnSeekCompleteListener(new PLMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(PLMediaPlayer plMediaPlayer) {
                musicSeekDone = true;
            }
        });

        // Starts on the front camera with a 16:9 preview at 480p. onReady turns beauty on only
        // when this setting still names the front camera.
        cameraSetting = new PLCameraSetting();
        cameraSetting.setCameraId(PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT);
        cameraSetting.setCameraPreviewSizeRatio(PLCameraSetting.CAMERA_PREVIEW_SIZE_RATIO.RATIO_16_9);
        cameraSetting.setCameraPreviewSizeLevel(PLCameraSetting.CAMERA_PREVIEW_SIZE_LEVEL.PREVIEW_SIZE_LEVEL_480P);

        PLMicrophoneSetting microphoneSetting = new PLMicrophoneSetting();
        PLVideoEncodeSetting videoEncodeSetting = new PLVideoEncodeSetting(getActivity());
        // The encoder targets 544 x 960 at 2,048,000 bits per second and 25 fps, with quality
        // prioritised over bitrate.
        videoEncodeSetting.setPreferredEncodingSize(544, 960);
        videoEncodeSetting.setEncodingBitrate(2048 * 1000);
        videoEncodeSetting.setEncodingBitrateMode(PLVideoEncodeSetting.BitrateMode.QUALITY_PRIORITY);
        videoEncodeSetting.setEncodingFps(25);

        PLAudioEncodeSetting audioEncodeSetting = new PLAudioEncodeSetting();
        faceBeautySetting = new PLFaceBeautySetting(0.49f, 0.47f, 0.5f);

        recordSetting = new PLRecordSetting();
        // The initial limit uses the current speedRatio, which is 1.0 here unless a speed button
        // was already pressed.
        recordSetting.setMaxRecordDuration((long) (totalDuration * speedRatio));
        recordSetting.setVideoCacheDir(StorageUtils.getCacheDir(getActivity()).getPath());
        // Both modes write record.mp4; only the folder differs. onResume deletes any file already
        // at this path.
        if (kpMode) {
            recordSetting.setVideoFilepath(StorageUtils.getRecordKpDir(getActivity()).getPath() + "/record.mp4");
        } else {
            recordSetting.setVideoFilepath(StorageUtils.getRecordDir(getActivity()).getPath() + "/record.mp4");
        }
        // Prepare must come before resume, which onResume calls; onReady later enables the
        // controls and canRecord.
        recorder.prepare(cameraPreview, cameraSetting, microphoneSetting, videoEncodeSetting, audioEncodeSetting, faceBeautySetting, recordSetting);
        // Tapping the preview requests focus at the tap point. The margins that center the
        // indicator on the tap are kept until onManualFocusStart moves the indicator.
        tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Example: a 100-px indicator tapped at (300, 500) gets margins 250 and 450, so
                // its center lands on the tap.
                focusMarginLeft = (int) e.getX() - focusIndicator.getWidth() / 2;
                focusMarginTop = (int) e.getY() - focusIndicator.getHeight() / 2;
                recorder.manualFocus(focusIndicator.getWidth(), focusIndicator.getHeight(), (int) e.getX(), (int) e.getY());
                return true;
            }
        });
        // onDown returns true in the detector, so the preview consumes every touch and the
        // detector sees the whole gesture.
        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        });

        // One detector handles two ways of recording. A single tap toggles a section on or off. A
        // long press starts a section, and the touch listener below ends it on ACTION_UP.
        longPressDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressing = true;
                recordBgView.animate().scaleX(1.2f).scaleY(1.2f).alpha(.5f);
                // The recording check stops a long press from restarting a section that a tap
                // already began.
                if (canRecord && !recording) {
                    startSection();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            // The tap is ignored until canRecord is true, that is, before onReady and during the
            // countdown.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (canRecord) {
                    if (recording) {
                        stopSection();
                    } else {
                        startSection();
                    }
                }
                return true;
            }
        });
        recordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = longPressDetector.onTouchEvent(event);
                // The lift is checked after the detector has seen the event. Only a lift that ends
                // a long press stops recording and restores the button animation; a plain tap's
                // lift is left to onSingleTapConfirmed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (longPressing) {
                        recordBgView.animate().scaleX(1).scaleY(1).alpha(1);
                        if (canRecord) {
                            if (recording) {
                                stopSection();
                            }
                        }
                        longPressing = false;
                    }
                }
                return res;
            }
        });
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCountdown();
            }
        });
        // With no track chosen, the picker opens directly under request code 1. Otherwise a
        // three-item menu is shown whose choices come back through onItemClick.
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPath == null) {
                    startActivityForResult(new Intent(getActivity(), TrackActivity.class), 1);
                } else {
                    BottomMenuDialog.newInstance(new String[]{"更换音乐", "删除当前音乐", "取消"}, "musicV")
                            .show(getChildFragmentManager(), "music_dialog");
                }
            }
        });
        // Toggles the beauty setting in place and updates the icon and label to match.
        faceBeautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFaceBeauty(!faceBeautySetting.isEnabled());
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterDialog.newInstance().show(getChildFragmentManager(), "filter");
            }
        });
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.switchCamera();
            }
        });

        // A confirmed delete asks the recorder to drop its last section. When it succeeds,
        // onSectionDecreased updates the counts and the progress bar; when it fails, only a toast
        // is shown.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("确定删除上一段视频吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!recorder.deleteLastSection()) {
                            ToastHelper.showShortToast(getActivity(), "回删视频段失败");
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        // The open section is ended first so it is included before the sections are joined. The
        // result arrives through onProgressUpdate, onSaveVideoSuccess, onSaveVideoFailed or
        // onSaveVideoCanceled.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSection();
                concatDialog.show();
                recorder.concatSections(RecordFragment.this);
            }
        });
        // Leaving without recorded sections finishes at once; with any sections the discard dialog
        // asks first.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionCount > 0) {
                    showDiscardDialog();
                } else {
                    getActivity().finish();
                }
            }
        });

        // These marks match the initial recorder limit. updateSectionState(0, 0) hides delete and
        // Next and seeks nothing, since no track is prepared yet.
        progressView.setFirstPointTime((long) (firstPointDuration * speedRatio));
        progressView.setTotalTime((long) (totalDuration * speedRatio));
        updateSectionState(0, 0);
        // A track picked before recording (TrackSelect1Activity, a track's page) is taken as the
        // track picker's result is.
        PublishConfig publishConfig = getActivity().getIntent().getParcelableExtra("PUBLISH_CONFIG_PARAMS");
        // The result is fed through onActivityResult with the same request code and "path" extra
        // the track picker returns, so both routes share one setup path.
        if (publishConfig != null && publishConfig.track != null) {
            onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("path", publishConfig.track.localPath));
        }
    }

    /**
     * Keeps the beauty setting, icon and label in agreement; each toggle and onReady go through
     * here.
     */
    private void updateFaceBeauty(final boolean enable) {
        faceBeautySetting.setEnable(enable);
        faceBeautyIcon.setImageResource(enable ? R.drawable.face_beauty_on : R.drawable.face_beauty);
        faceBeautyText.setText(enable ? "美颜开" : "美颜关");
    }

    /**
     * Asks before finishing the host activity and dropping the recorded sections; cancelling
     * leaves everything as it is.
     */
    public void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确定放弃当前录制吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Handles request code 1, the track picker, and the direct call from onViewCreated. Other
     * codes, and results that are not OK, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            musicPath = data.getStringExtra("path");
            // Any chosen track mutes the recorder, so the recording's sound comes from the music
            // rather than the microphone.
            recorder.mute(musicPath != null);
            // Both flags are cleared until prepareAsync finishes, which blocks startSection
            // meanwhile.
            musicPrepared = false;
            musicSeekDone = false;
            try {
                // The player is reset before the new source is set, and it loops so sections
                // longer than the track keep playing music.
                musicPlayer.reset();
                musicPlayer.setLooping(true);
                musicPlayer.setDataSource(musicPath);
                musicPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                musicPath = null;
                musicPrepared = false;
            }
        }
    }

    /**
     * Synchronized together with stopSection, so tap, long-press and countdown starts run one at a
     * time. The method ends any open section, refuses when the scaled limit is already reached or
     * the music is not ready, and then begins a new section.
     */
    private synchronized void startSection() {
        stopSection();
        // recordedDuration is in recorder time, so it is compared with the scaled limit. For
        // example, at ratio 0.5 and a 60000 limit, recording stops being allowed at 30000.
        if (recordedDuration >= totalDuration * speedRatio) {
            return;
        }
        if (musicPath != null && (!musicPrepared || !musicSeekDone)) {
            ToastHelper.showShortToast(getActivity(), "音乐准备中..请重试");
            return;
        }
        // The recorder gets the ratio before beginSection, so the new section is captured at the
        // chosen speed.
        recorder.setRecordSpeed(speedRatio); // 设置倍速系数
        oneMinuteDesc.setVisibility(View.GONE);
        speedLayout.setVisibility(View.INVISIBLE);
        speedDescText.setVisibility(View.VISIBLE);
        if (recorder.beginSection()) {
            // The play speed is set even when no track is chosen; the player is only started when
            // a track is set.
            final boolean setPlaySpeedResult = musicPlayer.setPlaySpeed(playSpeedMode);// 设置播放器倍速
            Log.d(TAG, ": moyan：" + setPlaySpeedResult);
            if (musicPath != null) {
                musicPlayer.start();
            }
            recording = true;
            refreshControls();
        } else {
            recording = false;
            refreshControls();
            ToastHelper.showShortToast(getActivity(), "无法开始视频段录制");
        }
    }

    /**
     * Ends the open section, if the recorder has one, and shows the idle controls. The recorder
     * reports the section's length later through onSectionIncreased.
     */
    private synchronized void stopSection() {
        recorder.endSection();
        recording = false;
        refreshControls();
    }

    /**
     * Runs a five-beat countdown and then starts a section. The scaleX and scaleY animators each
     * last 1000 ms and repeat 4 times, so the set runs five seconds. Only the scaleX animator
     * carries the listener that changes the digit image.
     */
    private void playCountdown() {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        ObjectAnimator scaleYHolder = ObjectAnimator.ofFloat(countdownView, "scaleY", new float[]{0.2f, 1.2f, 1.0f});
        scaleYHolder.setInterpolator(interpolator);
        scaleYHolder.setDuration(1000).setRepeatCount(4);
        ObjectAnimator scaleXHolder = ObjectAnimator.ofFloat(countdownView, "scaleX", new float[]{0.2f, 1.2f, 1f});
        scaleXHolder.setInterpolator(interpolator);
        scaleXHolder.setDuration(1000).setRepeatCount(4);
        scaleXHolder.addListener(new AnimatorListenerAdapter() {
            private int countdownLevel;

            public void onAnimationStart(android.animation.Animator animation) {
                super.onAnimationStart(animation);
                hideRecordControls();
                // The first beat shows image level 4. Each repeat lowers countdownLevel from 5, so
                // the four repeats show levels 3, 2, 1 and 0 in turn.
                countdownLevel = 5;
                countdownView.setImageLevel(4);
                countdownView.setVisibility(View.VISIBLE);
                canRecord = false;
            }

            // Sets canRecord before startSection so the start is allowed. The record button comes
            // back, while the other controls wait for refreshControls inside startSection.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                countdownView.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                canRecord = true;
                startSection();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                countdownLevel -= 1;
                switch (countdownLevel) {
                    case 5:
                        countdownView.setImageLevel(4);
                        break;
                    case 4:
                        countdownView.setImageLevel(3);
                        break;
                    case 3:
                        countdownView.setImageLevel(2);
                        break;
                    case 2:
                        countdownView.setImageLevel(1);
                        break;
                    case 1:
                        countdownView.setImageLevel(0);
                        break;
                }
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(scaleXHolder).with(scaleYHolder);
        set.start();
    }

    /**
     * Hides every control the countdown should cover, including the record button itself.
     */
    private void hideRecordControls() {
        musicButton.setVisibility(View.INVISIBLE);
        faceBeautyButton.setVisibility(View.INVISIBLE);
        filterButton.setVisibility(View.INVISIBLE);
        clockButton.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        recordLayout.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Controls are shown only when idle. The music button also stays hidden once any section
     * exists, so the track cannot change in the middle of a recording.
     */
    private void refreshControls() {
        musicButton.setVisibility(recording ? View.INVISIBLE : (sectionCount > 0 ? View.INVISIBLE : View.VISIBLE));
        faceBeautyButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        filterButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        clockButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        switchCameraButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        deleteButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        // During a long press the foreground image stays at level 0; the background animation
        // shows the press instead.
        if (!longPressing) {
            recordFgView.setImageLevel(recording ? 1 : 0);
        } else {
            recordFgView.setImageLevel(0);
        }
    }

    /**
     * Restores immersive mode whenever this fragment becomes visible again after being hidden.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            StatusBarUtils.setImmersive(getActivity(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Re-applies the stored filter, which may be null when none was picked, before resuming
        // the recorder.
        recorder.setBuiltinFilter(filterName);
        recorder.resume();
        Log.d("moyan", "RecordFragment resumed");

        // Deletes any file left at the output path by an earlier concatenation when the screen
        // comes back.
        String videoFilepath = recordSetting.getVideoFilepath();
        File videoFile = new File(videoFilepath);
        if (videoFile.exists()) {
            boolean fileDeleted = videoFile.delete();
            Log.d(TAG, "onResume: videoFile deleted:" + fileDeleted);
        }
    }

    /**
     * Pausing and destroying the recorder follow the fragment lifecycle. The music player is
     * released only in onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        recorder.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recorder.destroy();
        musicPlayer.release();
    }

    /**
     * The host is stored only when it implements RecordCallback; onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecordCallback) {
            callback = (RecordCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Runs on the UI thread. It enables the controls and recording, re-applies the filter, and
     * turns beauty on only when the camera setting names the front camera.
     */
    @Override
    public void onReady() {
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                musicButton.setEnabled(true);
                faceBeautyButton.setEnabled(true);
                filterButton.setEnabled(true);
                clockButton.setEnabled(true);
                canRecord = true;
                recorder.setBuiltinFilter(filterName);
                updateFaceBeauty(cameraSetting.getCameraId() == PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT);
            }
        });
    }

    /**
     * Codes 4 and 5 each pick their own message, and any other code gets the generic one. The
     * toast is posted to the UI thread.
     */
    @Override
    public void onError(int code) {
        String text = "配置错误";
        if (code == 4) {
            text = "摄像头配置错误";
        } else if (code == 5) {
            text = "麦克风配置错误";
        }
        final String finalText = text;
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showShortToast(getActivity(), finalText);
            }
        });
    }

    /**
     * Reports a section that the recorder rejected as too short.
     */
    @Override
    public void onDurationTooShort() {
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showShortToast(getActivity(), "该视频段太短了");
            }
        });
    }

    /**
     * Moves the progress bar into its recording state once the recorder actually starts, which is
     * later than the beginSection call.
     */
    @Override
    public void onRecordStarted() {
        Log.i(TAG, "record start time: " + System.currentTimeMillis());
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setCurrentState(RecordProgressView.RecordState.START);
            }
        });
    }

    /**
     * Stops the bar and pauses the music, so the next section resumes it after the seek that
     * updateSectionState requests.
     */
    @Override
    public void onRecordStopped() {
        Log.i(TAG, "record stop time: " + System.currentTimeMillis());
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setCurrentState(RecordProgressView.RecordState.PAUSE);
                if (musicPlayer != null) {
                    musicPlayer.pause();
                }
            }
        });
    }

    /**
     * totalDuration and sectionCount here are the recorder's figures and shadow the fields.
     * updateSectionState copies them into the fields before the posted code reads the sectionCount
     * field.
     */
    @Override
    public void onSectionIncreased(final long incDuration, final long totalDuration, final int sectionCount) {
        Log.i(TAG, "section increased incDuration: " + incDuration + " totalDuration: " + totalDuration
                + " sectionCount: " + sectionCount);
        // Runs on the calling thread, so the music seek and the field updates happen before the UI
        // work is posted.
        updateSectionState(sectionCount, totalDuration);
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setCurrentState(RecordProgressView.RecordState.PAUSE);
                progressView.addSegment(incDuration);
                // Same rule as refreshControls: the music button is hidden while recording or once
                // any section exists.
                musicButton.setVisibility(recording ? View.INVISIBLE : (RecordFragment.this.sectionCount > 0 ? View.INVISIBLE : View.VISIBLE));
            }
        });
    }

    /**
     * Called after deleteLastSection succeeds. It drops the last bar segment and re-seeks the
     * music to the shorter total.
     */
    @Override
    public void onSectionDecreased(long decDuration, final long totalDuration, final int sectionCount) {
        Log.i(TAG, "section decreased decDuration: " + decDuration + " totalDuration: " + totalDuration
                + " sectionCount: " + sectionCount);
        // Dropping below 3000 ms allows the section tip to show again for this fragment; the saved
        // tip count still caps it.
        if (totalDuration < 3000) {
            sectionTipShown = false;
        }
        updateSectionState(sectionCount, totalDuration);
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.removeLastSegment();
                musicButton.setVisibility(recording ? View.INVISIBLE : (RecordFragment.this.sectionCount > 0 ? View.INVISIBLE : View.VISIBLE));
            }
        });
    }

    /**
     * Called when the scaled limit is reached. It joins the sections without waiting for Next,
     * showing the same loading dialog.
     */
    @Override
    public void onRecordCompleted() {
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recording = false;
                refreshControls();
                concatDialog.show();
                recorder.concatSections(RecordFragment.this);
            }
        });
    }

    /**
     * The single place where sectionCount and recordedDuration change. It seeks a prepared track
     * to recordedDuration modulo its length and posts the visibility of delete and Next.
     */
    private void updateSectionState(final int sectionCount, final long duration) {
        // Cleared before the seek, so startSection waits for onSeekComplete. If the track is not
        // prepared yet, onPrepared sets the flag instead.
        musicSeekDone = false;
        // The length check avoids a modulo by zero when the player reports no duration.
        if (musicPrepared && musicPlayer.getDuration() > 0) {
            musicPlayer.seekTo(duration % musicPlayer.getDuration());
        }
        RecordFragment.this.sectionCount = sectionCount;
        RecordFragment.this.recordedDuration = duration;
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteButton.setVisibility(sectionCount > 0 ? View.VISIBLE : View.INVISIBLE);
                // This compares with the speed-scaled firstPointDuration, as the progress listener
                // does.
                nextButton.setVisibility(duration < firstPointDuration * speedRatio ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Moves the indicator to the margins saved at tap time only when focusing started; otherwise
     * the indicator is reset.
     */
    @Override
    public void onManualFocusStart(boolean result) {
        if (result) {
            Log.i(TAG, "manual focus begin success");
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
            params.leftMargin = focusMarginLeft;
            params.topMargin = focusMarginTop;
            focusIndicator.setLayoutParams(params);
            focusIndicator.showFocusing();
        } else {
            focusIndicator.resetIndicator();
            Log.i(TAG, "manual focus not supported");
        }
    }

    /**
     * Shows success or failure on the indicator that onManualFocusStart placed.
     */
    @Override
    public void onManualFocusStop(boolean result) {
        Log.i(TAG, "manual focus end result: " + result);
        if (result) {
            focusIndicator.showFocused();
        } else {
            focusIndicator.showFailed();
        }
    }

    @Override
    public void onManualFocusCancel() {
        Log.i(TAG, "manual focus canceled");
        focusIndicator.resetIndicator();
    }

    @Override
    public void onAutoFocusStart() {
        Log.i(TAG, "auto focus start");
    }

    @Override
    public void onAutoFocusStop() {
        Log.i(TAG, "auto focus stop");
    }

    /**
     * percentage runs from 0 to 1 and is shown as a whole percent. For example, 0.456 displays 45.
     */
    @Override
    public void onProgressUpdate(float percentage) {
        concatDialog.setProgress((int) (100 * percentage));
    }

    /**
     * Closes the dialog and shows the recorder's error code in a toast; the sections are kept, so
     * Next can be tried again.
     */
    @Override
    public void onSaveVideoFailed(final int error) {
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                concatDialog.dismiss();
                ToastHelper.showShortToast(getActivity(), "拼接视频段失败: " + error);
            }
        });
    }

    /**
     * Called after the loading dialog is cancelled and cancelConcat has run.
     */
    @Override
    public void onSaveVideoCanceled() {
        concatDialog.dismiss();
    }

    /**
     * Opens the editor on the UI thread with the joined file and the picked track. It passes
     * "type", "tag_tag" and "challenging" from this activity's intent through unchanged,
     * defaulting to -1 and false.
     */
    @Override
    public void onSaveVideoSuccess(final String filePath) {
        Log.i(TAG, "concat sections success filePath: " + filePath);
        ApiClient.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                concatDialog.dismiss();
                Intent intentData = getActivity().getIntent();
                EditActivity.start(getActivity(), true, intentData.getIntExtra("type", -1),
                        filePath, musicPath, intentData.<Tag>getParcelableExtra("tag_tag"), intentData.getBooleanExtra("challenging", false), kpMode
                );
            }
        });
    }

    /**
     * Handles the music menu: position 0 picks a new track, 1 removes the current one and unmutes
     * the recorder, and 2 (cancel) does nothing.
     */
    @Override
    public void onItemClick(int position, String title) {
        if (position == 0) {
            startActivityForResult(new Intent(getActivity(), TrackActivity.class), 1);
        } else if (position == 1) {
            musicPath = null;
            musicPrepared = false;
            recorder.mute(false);
        }
    }

    /**
     * Keeps the name so onResume and onReady can apply it again after the recorder restarts.
     */
    @Override
    public void onFilterSelected(String s) {
        filterName = s;
        recorder.setBuiltinFilter(s);
    }

    /**
     * FilterDialog builds its list from the recorder's built-in filters.
     */
    @Override
    public PLBuiltinFilter[] getFilters() {
        return recorder.getBuiltinFilterList();
    }

    /**
     * Shows an image toast at most once per fragment, and only while the saved "record_section"
     * count is below 3, so across runs it appears at most three times. The count is raised before
     * showing.
     */
    private synchronized void showSectionTip() {
        Context context = getContext();
        // The guard is checked inside the synchronized method, so repeated progress callbacks past
        // 3000 ms do not show the tip twice.
        if (!sectionTipShown) {
            SharedPreferences prefs = PrefsHelper.getNormalPrefs(context);
            int tipCount = prefs.getInt("record_section", 0);
            if (tipCount < 3) {
                sectionTipShown = true;
                PrefsHelper.getNormalEditor(context).putInt("record_section", tipCount + 1).apply();
                final Toast tip = new Toast(context.getApplicationContext());
                ImageView iv = new ImageView(context);
                iv.setMinimumHeight(DensityUtils.dp2px(context, 60f));
                iv.setMaxHeight(DensityUtils.dp2px(context, 60f));
                iv.setImageResource(R.drawable.record_section_tips);
                iv.setAdjustViewBounds(true);
                iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                iv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                tip.setView(iv);
                tip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dp2px(context, 60f));
                tip.setDuration(Toast.LENGTH_LONG);
                tip.show();
                // The toast is cancelled after 3000 ms on a timer thread, shorter than
                // LENGTH_LONG.
                new java.util.Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        tip.cancel();
                    }
                },3000);
            }
        }
    }

    /**
     * Marker for hosts; onAttach keeps a reference only to a context that implements it.
     */
    public interface RecordCallback {
    }
}
