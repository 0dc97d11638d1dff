package com.zallevex.snap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.zallevex.snap.AppRequestManager;
import com.zallevex.snap.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** util.ImageLoader goes through the real Glide 4.2.0, whose request managers are AppRequestManagers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    @After
    public void tearDownGlide() {
        // Glide is a process-wide singleton, and tearing it down stops one test's managers and
        // activity from carrying into the next.
        Glide.tearDown();
    }

    @Test
    public void loadImageAsksGlideThroughAnAppRequestManagerWithTheHelpersPlaceholder() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageView imageView = new ImageView(activity);

        // The view is never laid out, so Glide waits for its size and fetches nothing.
        ImageLoader.loadImage(activity, "http://127.0.0.1:18081/media/cover.png", imageView);
        // Glide's request manager starts (and runs its pending requests) once its fragment is added.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Glide.with(activity) instanceof AppRequestManager);
        // Both entry points must give back the same request manager for the activity.
        assertSame(Glide.with(activity), com.zallevex.snap.ImageLoader.with(activity));
        // Glide keeps the view's request as the view's tag.
        Request request = (Request) imageView.getTag();
        assertNotNull(request);
        // The request stays running because it is still waiting for the view's size.
        assertTrue(request.isRunning());
        assertNotNull(imageView.getDrawable());
        // While it waits, the view shows the placeholder resource.
        assertEquals(R.drawable.image_default, shadowOf(imageView.getDrawable()).getCreatedFromResId());
    }
}
