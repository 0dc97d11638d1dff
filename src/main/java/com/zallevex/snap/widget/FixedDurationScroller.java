/*
 * A Scroller whose five-argument startScroll ignores the requested duration and always animates
 * over 1000 ms, while the four-argument form defers to Scroller unchanged.
 */
package com.zallevex.snap.widget;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    public FixedDurationScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, 1000);
    }

}
