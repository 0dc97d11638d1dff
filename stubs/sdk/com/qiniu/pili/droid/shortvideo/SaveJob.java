// Stand-in for the Qiniu PLDroid short video SDK: not the real SDK and not one of its classes.
// The stand-ins' "codec": it writes a destination file from source files (and, for the editor, a
// closing record) on a worker thread and reports progress, cancel, failure or success to a
// PLVideoSaveListener on the main thread, as the SDK's save jobs (concat, trim, transcode, edit)
// report them.
package com.qiniu.pili.droid.shortvideo;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

class SaveJob extends Thread {
    /** Error code of a file that could not be read or written: a stand-in code. */
    static final int ERROR_IO = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<File> sources;
    private final File destination;
    private final PLVideoSaveListener listener;
    private volatile boolean canceled;
    /** A line written after the sources, in the stand-in recorder's plain format; none when null. */
    String record;

    SaveJob(List<File> sources, String destination, PLVideoSaveListener listener) {
        this.sources = sources;
        this.destination = new File(destination);
        this.listener = listener;
    }

    void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        long total = 0;
        for (File source : sources) {
            total += source.length();
        }
        long written = 0;
        int reportedPercent = -1;
        byte[] buffer = new byte[64 * 1024];
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(destination)) {
            for (File source : sources) {
                try (InputStream in = new FileInputStream(source)) {
                    int count;
                    while (!canceled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        int percent = (int) (100 * written / total);
                        if (percent != reportedPercent) {
                            reportedPercent = percent;
                            final float progress = written / (float) total;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressUpdate(progress);
                                }
                            });
                        }
                    }
                }
            }
            if (!canceled && record != null) {
                out.write(record.getBytes("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            destination.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSaveVideoFailed(ERROR_IO);
                }
            });
            return;
        }
        if (canceled) {
            destination.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSaveVideoCanceled();
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSaveVideoSuccess(destination.getPath());
            }
        });
    }
}
