package com.zallevex.snap;

import android.app.Activity;

import org.junit.Test;

/**
 * The start command (README "Start the app"): runs the app from its launcher as Android would and
 * prints each screen it shows, the launcher's and the one it opens.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity launch = StartTest.launch();
        show(launch);
        show(StartTest.passGuide(launch));
    }

    /**
     * Prints the screen's simple class name and all texts of its window.
     */
    private static void show(Activity activity) {
        System.out.println("[start] " + activity.getClass().getSimpleName() + ": "
                + texts(activity.getWindow().getDecorView()));
    }
}
