// Stand-in for Tencent MTA analytics (com.tencent.stat.common.StatLogger): not the real SDK.
package com.tencent.stat.common;

import android.util.Log;

public class StatLogger {
    private final String tag;

    public StatLogger(String tag) {
        this.tag = tag;
    }

    public void error(Object message) {
        Log.e(tag, String.valueOf(message));
    }
}
