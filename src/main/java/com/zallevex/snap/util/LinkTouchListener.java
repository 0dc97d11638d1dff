/*
 * Touch listener for TextViews with spanned text. It maps each touch point to a character offset
 * and, if a ClickableSpan sits there, consumes the event. A click fires only when the finger lifts
 * within the system long-press timeout of the last down on a span, so longer presses are left free
 * for long-press handling. Touches away from spans return false so other handlers still run.
 */
package com.zallevex.snap.util;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * give a longPress delay for links, so user has enough time to long press the link.
 */
public class LinkTouchListener implements View.OnTouchListener {

    /**
     * Wall-clock time of the last ACTION_DOWN on a span; ACTION_UP compares against it.
     */
    private long lastDownTime = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        if (v instanceof TextView &&
                ((TextView) v).getLayout() != null && ((TextView) v).getText() instanceof Spanned) {
            TextView widget = (TextView) v;

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: remove the padding, then add the
            // scroll offset so scrolled text maps to the right line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // getLineForVertical clamps, so a touch below the last line maps to the last line.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = ((Spanned) ((TextView) v).getText()).
                    getSpans(off, off, ClickableSpan.class);
            ClickableSpan result = null;
            if (link.length > 0) {
                result = link[0];
            }

            if (result != null) {
                // Returning true for every action over a span, including MOVE and CANCEL, keeps
                // the TextView's own touch handling from seeing those events.
                ret = true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long up = System.currentTimeMillis();
                        // Example: with a 500 ms timeout, an up 300 ms after the down clicks,
                        // while an up at 600 ms does nothing. The clicked span is whichever lies
                        // under the up point.
                        if (up - lastDownTime < ViewConfiguration.getLongPressTimeout()) {
                            result.onClick(v);
                        }
                        break;
                }
            }
        }
        return ret;
    }
}
