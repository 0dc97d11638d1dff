/*
 * Checks the cut rectangle CropView computes on layout, with worked pixel numbers at mdpi, where
 * the 20dp side margin is 20px. The cut keeps its width-to-height ratio, fills the width less both
 * margins where it can, and is centred in the space under the top bar.
 */
package com.zallevex.snap.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cut area CropView works out from its size, its top bar and its cut ratio (mdpi: 20dp = 20px). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "mdpi")
public class CropViewTest {

    @Test
    public void squareCutSpansTheWidthLessMarginsAndIsCentredUnderTheTopBar() {
        CropView cropView = new CropView(RuntimeEnvironment.getApplication());
        cropView.setCutRatio(1.0);
        cropView.setCustomTopBarHeight(150);
        AtomicBoolean ready = new AtomicBoolean();
        cropView.setCropCallback(() -> ready.set(true));

        // The callback must fire during layout itself, since ready is checked with no looper run
        // in between.
        cropView.layout(0, 0, 1080, 1920);

        assertTrue(ready.get());
        assertEquals(150, cropView.getCustomTopBarHeight());
        // The width is 1080 − 2 × 20 = 1040; at ratio 1 the height matches.
        assertEquals(1040, cropView.getCutWidth());
        assertEquals(1040, cropView.getCutHeight());
        assertEquals(20, cropView.getCutLeftMargin());
        // The space under the bar is 1920 − 150 = 1770, so the top margin is 150 + (1770 − 1040) /
        // 2 = 515.
        assertEquals(150 + (1770 - 1040) / 2, cropView.getCutTopMargin());
    }

    @Test
    public void ratioIsWidthOverHeight() {
        CropView cropView = new CropView(RuntimeEnvironment.getApplication());
        cropView.setCutRatio(2.0);
        cropView.layout(0, 0, 1080, 1920);

        assertEquals(1040, cropView.getCutWidth());
        assertEquals(520, cropView.getCutHeight());
        // With no top bar set, the whole 1920 is the space, so the top margin is (1920 − 520) / 2
        // = 700.
        assertEquals((1920 - 520) / 2, cropView.getCutTopMargin());
    }

    @Test
    public void cutTallerThanTheSpaceShrinksToFitAndStaysCentred() {
        CropView cropView = new CropView(RuntimeEnvironment.getApplication());
        cropView.setCutRatio(1.0);
        cropView.setCustomTopBarHeight(150);
        cropView.layout(0, 0, 1920, 1080);

        // A full-width square of 1880 would not fit the 1080 − 150 = 930 under the bar, so the
        // height is 930, the width follows at 930, and the left margin is (1920 − 930) / 2 = 495.
        assertEquals(930, cropView.getCutHeight());
        assertEquals(930, cropView.getCutWidth());
        assertEquals((1920 - 930) / 2, cropView.getCutLeftMargin());
        assertEquals(150, cropView.getCutTopMargin());
    }
}
