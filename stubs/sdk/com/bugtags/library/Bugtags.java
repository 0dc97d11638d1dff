// Stand-in for the Bugtags SDK (com.bugtags.library.Bugtags): not the real SDK. It reports no bugs;
// the calls do nothing.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {
    public static void start(String appKey, Application application, int invokeEvent, BugtagsOptions options) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
