// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLVideoSaveListener):
// not the real SDK.
package com.qiniu.pili.droid.shortvideo;

public interface PLVideoSaveListener {
    void onSaveVideoSuccess(String filePath);

    void onSaveVideoFailed(int errorCode);

    void onSaveVideoCanceled();

    /** percentage is 0..1. */
    void onProgressUpdate(float percentage);
}
