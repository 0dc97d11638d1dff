/*
 * Gives the app's activities a common base. On creation it stores itself in two public fields,
 * which subclasses and their anonymous callbacks use as a context. It also starts an update check
 * unless the running class is the launch or update screen. Its resume, pause and touch-dispatch
 * overrides forward each event to StatService, and also to Bugtags when AppConfig enables it, so
 * subclasses get this reporting without extra code.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;
import com.zallevex.snap.util.UpdateChecker;
import com.zallevex.snap.prefs.AppConfig;
import com.tencent.stat.StatService;

public class BaseActivity extends AppCompatActivity {
    public FragmentActivity activity;
    public FragmentActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;

        // Check for update for all other activities
        if (!getClass().getSimpleName().equals(LaunchActivity.class.getSimpleName()) &&
                !getClass().getSimpleName().equals(UpdateActivity.class.getSimpleName())) {
            UpdateChecker.checkForUpdate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        if (AppConfig.isBugtagsEnabled(this)) {
            Bugtags.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        if (AppConfig.isBugtagsEnabled(this)) {
            Bugtags.onPause(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppConfig.isBugtagsEnabled(this)) {
            Bugtags.onDispatchTouchEvent(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
