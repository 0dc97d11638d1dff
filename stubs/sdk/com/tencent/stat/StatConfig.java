// Stand-in for Tencent MTA analytics (com.tencent.stat.StatConfig): not the real SDK. It only keeps
// the settings; the stand-in sends no reports.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
    static boolean debugEnable;
    static boolean autoExceptionCaught;
    static StatReportStrategy statSendStrategy;
    static String installChannel;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setAutoExceptionCaught(boolean caught) {
        autoExceptionCaught = caught;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        statSendStrategy = strategy;
    }

    public static void setInstallChannel(Context context, String channel) {
        installChannel = channel;
    }
}
