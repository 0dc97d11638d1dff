// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLFocusListener):
// not the real SDK.
package com.qiniu.pili.droid.shortvideo;

public interface PLFocusListener {
    void onManualFocusStart(boolean result);

    void onManualFocusStop(boolean result);

    void onManualFocusCancel();

    void onAutoFocusStart();

    void onAutoFocusStop();
}
