/*
 * Draws a row of rounded bars as an audio strip and highlights a selection window of fixed
 * duration over them. The window's left edge is stored in pixels, not milliseconds. setRange fixes
 * the total and window durations. setStartPosition moves the window and notifies the listener.
 * getStartTime converts the pixel edge back to milliseconds using the current width, so positions
 * only take effect once the view has a width.
 */
package com.zallevex.snap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

public class AudioTrimView extends View {
    /**
     * Entries at even indices are bars and entries at odd indices are gaps that onDraw skips, so
     * these 53 slots give 27 bars; a value v scales a bar to (0.5 + 0.1v) of the view height, so 5
     * fills the height and 0 fills half.
     */
    private int[] barHeights = {
            3, 0, 5, 0, 1, 0, 2, 0,
            1, 0, 4, 0, 3, 0, 2, 0,
            1, 0, 3, 0, 5, 0, 1, 0,
            2, 0, 1, 0, 4, 0, 3, 0,
            2, 0, 1, 0, 3, 0, 5, 0,
            1, 0, 2, 0, 1, 0, 4, 0,
            3, 0, 2, 0, 1
    };
    /**
     * Kept as a float so the slot divisions in onDraw give fractional pixel widths.
     */
    private float barCount;
    private long totalDuration = 60000;
    private long windowDuration = 15000;
    /**
     * Pixels from the left edge, capped above at getMaxPosition() by setStartPosition.
     */
    private float startPosition = 0;
    private Paint paint = new Paint();
    private RectF rect = new RectF();
    /**
     * SRC_IN keeps the highlight only where bars were already drawn in the layer, so the selection
     * takes the bars' shape.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private OnPositionChangedListener positionListener;

    public AudioTrimView(Context context) {
        super(context);
        init();
    }

    public AudioTrimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioTrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AudioTrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        barCount = barHeights.length;
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * @param total  总时长
     * @param window 窗口期时长
     */
    public void setRange(long total, long window) {
        totalDuration = total;
        // Capping the window at the total keeps getMaxPosition non-negative; setRange(10000,
        // 15000) stores a window of 10000 and a maximum position of 0.
        windowDuration = window > total ? total : window;
        invalidate();
    }

    /**
     * 设置选区位置（按像素）
     */
    public void setStartPosition(float position) {
        float maxPosition = getMaxPosition();
        // With no width yet, or a window equal to the total, the maximum is 0, so the call is
        // ignored and the listener is not told.
        if (maxPosition > 0) {
            startPosition = position > maxPosition ? maxPosition : position;
            invalidate();

            if (positionListener != null) {
                positionListener.onPositionChanged();
            }
        }
    }

    /**
     * 获取选区的开始时间
     *
     * @return 时间（毫秒）
     */
    public long getStartTime() {
        int width = getWidth();
        long time = 0;
        if (width > 0) {
            // With width 600, total 60000 and position 150, this gives 60000 * 150 / 600 = 15000
            // ms.
            time = (long) (totalDuration * startPosition / width);
            if (time > totalDuration) {
                time = totalDuration;
            }
        }
        return time;
    }

    /**
     * 获取选区开始位置的最大值
     */
    public float getMaxPosition() {
        int width = getWidth();
        // The space left of the window when it touches the right edge; width 600, total 60000 and
        // window 15000 give 600 * 45000 / 60000 = 450.
        return width > 0 ? (float) (width * (totalDuration - windowDuration)) / totalDuration : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The offscreen layer lets SRC_IN blend only against the bars drawn here, not against what
        // is behind the view; restore() merges it back.
        canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        for (int i = 0; i < barCount; i++) {
            if (i % 2 == 0) {
                paint.setColor(0xffc5c5c5);
                float barHeight = height * (0.5f + 0.1f * barHeights[i]);
                rect.set((float) i / barCount * width, (height - barHeight) / 2, (float) (i + 1) / barCount * width, (barHeight + height) / 2);
                // The corner radius is half a slot width, which rounds the bar ends.
                canvas.drawRoundRect(rect, width / (barCount * 2), width / (barCount * 2), paint);
            }
        }

        paint.setXfermode(xfermode);
        paint.setColor(0xffffd600);
        // The window width scales the durations to pixels: 600 * 15000 / 60000 = 150 px wide,
        // starting at startPosition.
        rect.set(startPosition, 0, startPosition + (float) (width * windowDuration) / totalDuration, height);
        canvas.drawRect(rect, paint);
        // Clearing the mode makes the next onDraw draw its bars normally.
        paint.setXfermode(null);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnPositionChangedListener {
        void onPositionChanged();
    }

    /**
     * 设置选区位置变化的监听器
     */
    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        positionListener = listener;
    }
}
