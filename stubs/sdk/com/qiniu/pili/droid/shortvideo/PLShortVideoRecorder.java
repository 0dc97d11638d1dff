// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder):
// not the real SDK. There is no camera or encoder: the preview stays empty, a section lasts from
// beginSection to endSection (or until the maximum record duration) and is written to the video
// cache dir as a small record of what was "filmed" (its length and the camera, speed, sound, filter
// and beauty settings); concatSections writes the sections one after the other to the configured
// video file. State callbacks come on the main thread, as the callers' UI code expects.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLShortVideoRecorder {
    /** How long a manual focus takes: a stand-in value. */
    private static final long STAND_IN_FOCUS_MS = 300L;
    /** onError code of a section that could not be written: a stand-in code. */
    private static final int ERROR_SECTION_NOT_WRITTEN = -1;
    /** Where the built-in filters are looked up in the app's assets: filters/<name>/filter.png. */
    private static final String FILTER_ASSET_DIR = "filters";
    /** The filters the stand-in ships itself (the real SDK's own come with its assets): stand-in names. */
    private static final String[] STAND_IN_FILTERS = {"stand_in_warm", "stand_in_mono"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<File> sectionFiles = new ArrayList<>();
    private final List<Long> sectionDurations = new ArrayList<>();
    private PLRecordStateListener recordStateListener;
    private PLFocusListener focusListener;
    private Context context;
    private PLCameraSetting cameraSetting;
    private PLFaceBeautySetting faceBeautySetting;
    private PLRecordSetting recordSetting;
    private boolean ready;
    /** uptime at which the running section began; -1 when none runs. */
    private long sectionStartMs = -1;
    private double recordSpeed = 1d;
    private boolean muted;
    private String filterName;
    private SaveJob concatJob;

    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            endSection();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recordStateListener.onRecordCompleted();
                }
            });
        }
    };

    public void setRecordStateListener(PLRecordStateListener listener) {
        recordStateListener = listener;
    }

    public void setFocusListener(PLFocusListener listener) {
        focusListener = listener;
    }

    /**
     * The microphone, video encode and audio encode settings are ignored here; the real recorder
     * records and encodes with them.
     */
    public void prepare(GLSurfaceView preview, PLCameraSetting cameraSetting, PLMicrophoneSetting microphoneSetting,
                        PLVideoEncodeSetting videoEncodeSetting, PLAudioEncodeSetting audioEncodeSetting,
                        PLFaceBeautySetting faceBeautySetting, PLRecordSetting recordSetting) {
        this.context = preview.getContext();
        this.cameraSetting = cameraSetting;
        this.faceBeautySetting = faceBeautySetting;
        this.recordSetting = recordSetting;
    }

    /** Opens the "camera": the recorder is ready. */
    public void resume() {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordStateListener.onReady();
            }
        });
    }

    /** Closes the "camera"; a running section ends. */
    public void pause() {
        endSection();
        ready = false;
    }

    public void destroy() {
        pause();
        handler.removeCallbacksAndMessages(null);
        for (File file : sectionFiles) {
            file.delete();
        }
        sectionFiles.clear();
        sectionDurations.clear();
    }

    private long recordedDuration() {
        long total = 0;
        for (long duration : sectionDurations) {
            total += duration;
        }
        return total;
    }

    public boolean beginSection() {
        long remaining = recordSetting.getMaxRecordDuration() - recordedDuration();
        if (!ready || sectionStartMs >= 0 || remaining <= 0) {
            return false;
        }
        sectionStartMs = SystemClock.uptimeMillis();
        handler.postDelayed(maxDurationReached, remaining);
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordStateListener.onRecordStarted();
            }
        });
        return true;
    }

    public void endSection() {
        if (sectionStartMs < 0) {
            return;
        }
        handler.removeCallbacks(maxDurationReached);
        final long duration = SystemClock.uptimeMillis() - sectionStartMs;
        sectionStartMs = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordStateListener.onRecordStopped();
            }
        });
        File file = new File(recordSetting.getVideoCacheDir(),
                "section_" + System.currentTimeMillis() + "_" + sectionFiles.size() + ".mp4");
        try {
            writeSection(file, duration);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recordStateListener.onError(ERROR_SECTION_NOT_WRITTEN);
                }
            });
            return;
        }
        sectionFiles.add(file);
        sectionDurations.add(duration);
        final long total = recordedDuration();
        final int count = sectionFiles.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordStateListener.onSectionIncreased(duration, total, count);
            }
        });
    }

    private void writeSection(File file, long duration) throws IOException {
        file.getParentFile().mkdirs();
        String record = String.format(Locale.US,
                "stand-in camera section: %d ms, camera %s, speed %s, muted %b, filter %s, beauty %b%n",
                duration, cameraSetting.getCameraId(), recordSpeed, muted, filterName, faceBeautySetting.isEnabled());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(record.getBytes("UTF-8"));
        }
    }

    public boolean deleteLastSection() {
        if (sectionStartMs >= 0 || sectionFiles.isEmpty()) {
            return false;
        }
        int last = sectionFiles.size() - 1;
        sectionFiles.remove(last).delete();
        final long duration = sectionDurations.remove(last);
        final long total = recordedDuration();
        final int count = sectionFiles.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordStateListener.onSectionDecreased(duration, total, count);
            }
        });
        return true;
    }

    public void concatSections(PLVideoSaveListener listener) {
        concatJob = new SaveJob(new ArrayList<>(sectionFiles), recordSetting.getVideoFilepath(), listener);
        concatJob.start();
    }

    public void cancelConcat() {
        if (concatJob != null) {
            concatJob.cancel();
        }
    }

    /** The "lens" takes a focus point at once and is focused STAND_IN_FOCUS_MS later. */
    public void manualFocus(int indicatorWidth, int indicatorHeight, int x, int y) {
        // The indicator size and x, y are ignored and focus always succeeds here; the real
        // recorder focuses the camera at that point.
        handler.post(new Runnable() {
            @Override
            public void run() {
                focusListener.onManualFocusStart(true);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusListener.onManualFocusStop(true);
            }
        }, STAND_IN_FOCUS_MS);
    }

    public void switchCamera() {
        cameraSetting.setCameraId(cameraSetting.getCameraId() == PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT
                ? PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK : PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT);
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public void setRecordSpeed(double speed) {
        recordSpeed = speed;
    }

    public void setBuiltinFilter(String name) {
        filterName = name;
    }

    /** The stand-in's own filters, then those found in the app's assets under filters/. */
    public PLBuiltinFilter[] getBuiltinFilterList() {
        List<PLBuiltinFilter> filters = new ArrayList<>();
        for (String name : STAND_IN_FILTERS) {
            filters.add(new PLBuiltinFilter(name, FILTER_ASSET_DIR + "/" + name + "/filter.png"));
        }
        try {
            String[] names = context.getAssets().list(FILTER_ASSET_DIR);
            if (names != null) {
                for (String name : names) {
                    filters.add(new PLBuiltinFilter(name, FILTER_ASSET_DIR + "/" + name + "/filter.png"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filters.toArray(new PLBuiltinFilter[0]);
    }
}
