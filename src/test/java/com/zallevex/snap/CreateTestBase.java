package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.service.PublishService;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** A phone with camera, microphone and mounted storage, and the steps the create jobs share. */
public abstract class CreateTestBase extends AppTestBase {
    protected PublishService publishService;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void device() {
        // Granted before any screen is built, so permission checks for camera, microphone and
        // storage pass during setup() and no request dialog is involved.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage reads as MEDIA_MOUNTED, so code that checks the external storage state before
        // writing goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** MainActivity of the logged-in seeded user 13800000001, bound to its PublishService. */
    protected MainActivity openMain() {
        logIn("13800000001", "小鹿Lulu");
        // Served before setup(), because setup() runs onCreate through onResume and a bind made
        // there needs the service already in place.
        publishService = serveBinding(PublishService.class);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Moves the paused main looper 100 ms ahead so work posted with a short delay during
        // startup runs before the screen is returned.
        idleFor(100);
        return mainController.get();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        idleFor(100);
        return activity;
    }

    /** The screen the activity opened last, which must be of the given class. */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent intent = nextStarted(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void idleFor(long ms) {
        // Advances the main looper clock and runs every task due within ms; nothing delayed runs
        // unless a test calls this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger tap, held until the gesture detectors confirm it as a single tap. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up share downTime t at point (10,10); the up is stamped t + 50, a short press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // 350 ms passes the 300 ms double-tap timeout of ViewConfiguration, after which
        // GestureDetector reports onSingleTapConfirmed.
        idleFor(350);
    }

    /** Taps record, films for ms, taps again. */
    protected static void recordSection(View recordFragmentView, long ms) {
        tap(recordFragmentView.findViewById(R.id.record));
        // The section's length is looper time, not wall-clock time.
        idleFor(ms);
        tap(recordFragmentView.findViewById(R.id.record));
        settle();
    }
}
