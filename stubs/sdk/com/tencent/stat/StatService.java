// Stand-in for Tencent MTA analytics (com.tencent.stat.StatService): not the real SDK. Nothing is
// sent anywhere; with debug enabled the calls are logged, as MTA logs them.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "MtaSDK";

    public static boolean startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        if (StatConfig.debugEnable) {
            Log.d(TAG, "start appkey=" + appKey + " version=" + sdkVersion + " channel=" + StatConfig.installChannel
                    + " strategy=" + StatConfig.statSendStrategy);
        }
        return true;
    }

    public static void onResume(Context context) {
        if (StatConfig.debugEnable) {
            Log.d(TAG, "onResume " + context.getClass().getName());
        }
    }

    public static void onPause(Context context) {
        if (StatConfig.debugEnable) {
            Log.d(TAG, "onPause " + context.getClass().getName());
        }
    }
}
