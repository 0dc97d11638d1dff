/*
 * Receives the bytes read so far, the expected total, and whether reading finished.
 */
package com.zallevex.snap.util.net;

public interface ProgressListener {
    void onProgress(long completedBytes, long totalBytes, boolean isDone);
}
