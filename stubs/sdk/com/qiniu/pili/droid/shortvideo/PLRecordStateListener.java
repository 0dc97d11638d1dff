// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLRecordStateListener):
// not the real SDK.
package com.qiniu.pili.droid.shortvideo;

public interface PLRecordStateListener {
    void onReady();

    void onError(int code);

    void onDurationTooShort();

    void onRecordStarted();

    void onRecordStopped();

    void onSectionIncreased(long incDuration, long totalDuration, int sectionCount);

    void onSectionDecreased(long decDuration, long totalDuration, int sectionCount);

    void onRecordCompleted();
}
