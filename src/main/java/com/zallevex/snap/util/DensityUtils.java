/*
 * Converts density-independent pixels to physical pixels using the display metrics, and the int
 * cast truncates: 11dp at density 1.5 gives 16.5, which becomes 16.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {
    public static int dp2px(Context context, float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
