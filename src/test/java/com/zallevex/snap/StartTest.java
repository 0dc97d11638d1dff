/*
 * Runs the app's startup path under Robolectric: open builds whichever activity an intent names
 * and then runs started services, launch opens the launcher intent the package manager reports,
 * and passGuide walks the first-run guide to the screen after it. The tests chain these by handing
 * each screen's next started intent to open. Stored preferences (session, lead_tips, version code,
 * launch_ad) set before launch decide the route: guide then entry, straight to main, the update
 * screen, or the advert countdown. launch and passGuide are static so StartApp can reuse them.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zallevex.snap.activity.EntryActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.UpdateActivity;
import com.zallevex.snap.fragment.HomeFragment;
import com.zallevex.snap.fragment.MessageListFragment;
import com.zallevex.snap.fragment.TagFragment;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.PublishService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    /** Opens the screen the intent names, as Android would, and runs the services it starts. */
    static Activity open(Intent intent) throws Exception {
        // The class is resolved from the intent's component, so the intent must be explicit;
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        // Services started while the activity was created are run before returning, so their
        // effects are in place when the caller checks.
        runStartedServices();
        return activity;
    }

    /** The launcher activity, started with the intent Android's launcher sends. */
    static Activity launch() throws Exception {
        return open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Swipes the first-run guide to its last page and taps its jump button; opens the next screen. */
    static Activity passGuide(Activity launch) throws Exception {
        ViewPager pager = launch.findViewById(R.id.lead_view_pager);
        // The last page is count minus one, e.g. page 2 of three; idling one second of looper time
        // lets the page switch and its delayed work run before the button is tapped.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) pager.findViewById(R.id.jump_btn)).performClick();
        return open(nextStarted(launch));
    }

    @Test
    public void firstRunShowsTheGuideThenEntry() throws Exception {
        Activity launch = launch();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.lead).getVisibility());
        ViewPager pager = launch.findViewById(R.id.lead_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // the last page's jump button slides up into view
        pager.setCurrentItem(2);
        // Two seconds of looper time let the slide-up finish; the loop keeps the y of a visible
        // jump button, and jumpY stays -1 if none is visible, which fails the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float jumpY = -1;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View jump = pager.getChildAt(i).findViewById(R.id.jump_btn);
            if (jump.getVisibility() == View.VISIBLE) {
                jumpY = jump.getY();
            }
        }
        assertTrue("jump button at y " + jumpY, jumpY >= 0);

        Activity entry = passGuide(launch);
        assertTrue(entry instanceof EntryActivity);
        // the startup GETs stored the server's update info and advert for later starts
        waitFor(() -> AppConfig.getVersionCode(context) == 1
                && PrefsHelper.getNormalPrefs(context).getString("launch_ad", null) != null);
    }

    @Test
    public void storedSessionOpensMainWithItsFourTabs() throws Exception {
        // lead_tips is stored as true and a session is present before launch; after one second the
        // launcher is expected to have started MainActivity, which open then builds.
        serveBinding(PublishService.class);
        logIn("13800000001", "Zhang San");
        PrefsHelper.getNormalEditor(context).putBoolean("lead_tips", true).commit();
        Activity launch = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = (MainActivity) open(nextStarted(launch));

        int[] tabs = {R.id.nav_home, R.id.nav_topic, R.id.nav_msg, R.id.nav_self};
        Class<?>[] shown = {HomeFragment.class, TagFragment.class, MessageListFragment.class, UserDetailFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle();
            // The last visible fragment in the manager's list is taken; if none is visible,
            // visible stays null and isInstance returns false.
            Fragment visible = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    visible = fragment;
                }
            }
            assertTrue(shown[i].isInstance(visible));
        }
    }

    @Test
    public void storedNewerVersionCodeOpensUpdate() throws Exception {
        // A stored version code of 2 is above the 1 the first-run test sees stored from the
        // server, so EntryActivity is expected to start UpdateActivity, whose dialog is showing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.setVersionCode(context, 2);
        Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Activity update = open(nextStarted(entry));
        assertTrue(update instanceof UpdateActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("发现新版本"));
    }

    @Test
    public void storedAdvertCountsDownAndSkipGoesOn() throws Exception {
        // The first launch only fetches and stores the advert; the second one finds launch_ad
        // stored and shows the ad view with a countdown on the skip button, from 5 down to 4 after
        // one second.
        launch();
        waitFor(() -> PrefsHelper.getNormalPrefs(context).getString("launch_ad", null) != null);

        Activity launch = launch();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.ad).getVisibility());
        Button skip = launch.findViewById(R.id.skip_btn);
        assertEquals("5 跳过", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4 跳过", skip.getText().toString());

        // Skip starts EntryActivity at once, without waiting for the countdown to end.
        skip.performClick();
        assertEquals(EntryActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
    }
}
