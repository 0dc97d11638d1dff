/*
 * Maps the AppBarLayout's vertical offset to EXPANDED, COLLAPSED or IDLE and calls onStateChanged
 * only when that state differs from the last one stored. Since state starts as IDLE, a first
 * offset strictly between zero and the full scroll range fires no callback.
 */
package com.zallevex.snap.widget;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    public enum OffsetState {
        EXPANDED, COLLAPSED, IDLE
    }

    private OffsetState state = OffsetState.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (offset == 0) {
            if (state != OffsetState.EXPANDED) {
                onStateChanged(appBarLayout, OffsetState.EXPANDED);
            }
            state = OffsetState.EXPANDED;
        } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
            if (state != OffsetState.COLLAPSED) {
                onStateChanged(appBarLayout, OffsetState.COLLAPSED);
            }
            state = OffsetState.COLLAPSED;
        } else {
            if (state != OffsetState.IDLE) {
                onStateChanged(appBarLayout, OffsetState.IDLE);
            }
            state = OffsetState.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, OffsetState state);

}
