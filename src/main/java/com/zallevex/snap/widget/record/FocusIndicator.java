/*
 * Shows focus feedback as a three-state cycle. showFocusing goes from NORMAL to FOCUSING and grows
 * the view to 1.5x over a second. showFocused or showFailed then goes to FINISHING, swapping the
 * drawable and shrinking back in 200 ms. The shrink's end action queues resetRunnable 200 ms later
 * to clear the background and return to NORMAL. Calls made in any other state do nothing.
 */
package com.zallevex.snap.widget.record;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zallevex.snap.R;

public class FocusIndicator extends View {

    private static final int NORMAL = 0;
    private static final int FOCUSING = 1;
    private static final int FINISHING = 2;

    private int animationState;
    private Runnable resetRunnable = new ResetRunnable();
    private Runnable delayedResetRunnable = new DelayedResetRunnable();

    public FocusIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void showFocusing() {
        if (animationState == NORMAL) {
            setBackgroundResource(R.drawable.ic_focus_focusing);
            animate().withLayer().setDuration(1000).scaleX(1.5f).scaleY(1.5f);
            animationState = FOCUSING;
        }
    }

    public void showFocused() {
        if (animationState == FOCUSING) {
            setBackgroundResource(R.drawable.ic_focus_focused);
            animate().withLayer().setDuration(200).scaleX(1f).scaleY(1f).withEndAction(delayedResetRunnable);
            animationState = FINISHING;
        }
    }

    public void showFailed() {
        if (animationState == FOCUSING) {
            setBackgroundResource(R.drawable.ic_focus_failed);
            animate().withLayer().setDuration(200).scaleX(1f).scaleY(1f).withEndAction(delayedResetRunnable);
            animationState = FINISHING;
        }
    }

    /**
     * Usable from any state: it cancels the running animation, whose end action then does not run,
     * drops a queued reset, and resets at once.
     */
    public void resetIndicator() {
        animate().cancel();
        removeCallbacks(resetRunnable);
        resetRunnable.run();
        setScaleX(1f);
        setScaleY(1f);
    }

    private class ResetRunnable implements Runnable {

        @Override
        public void run() {
            setBackground(null);
            animationState = NORMAL;
        }

    }

    private class DelayedResetRunnable implements Runnable {

        @Override
        public void run() {
            // Posting through the view's own queue lets resetIndicator remove this pending reset
            // with removeCallbacks.
            postDelayed(resetRunnable, 200);
        }

    }

}
