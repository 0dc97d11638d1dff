/*
 * Draws recording progress on a bar whose full width stands for totalTime milliseconds. Each
 * finished segment in segmentDurations takes a proportional slice ending in a dividerWidth gap.
 * While the state is START, a live slice grows from segmentStartTime, and the remainder gets the
 * unfilled colour. In START, onDraw invalidates itself, so the bar redraws every frame and passes
 * the summed duration to the ProgressListener each time. The view does not store the live segment
 * itself: callers add its length with addSegment and switch state with setCurrentState.
 */
package com.zallevex.snap.widget.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.zallevex.snap.util.DensityUtils;

import java.util.LinkedList;

public class RecordProgressView extends View {

    public enum RecordState {
        START, PAUSE
    }

    private int unfilledColor;
    private int dividerColor;
    private int progressColor;
    private int dividerWidth;
    private RectF rect;
    private Paint paint;

    private ProgressListener updateListener;
    private float firstPointTime = 2000;
    private float totalTime = 10000;
    private Long segmentStartTime;
    /**
     * volatile so a state written from another thread is seen by the drawing thread.
     */
    private volatile RecordState currentState = RecordState.PAUSE;

    private LinkedList<Long> segmentDurations;

    public RecordProgressView(Context context) {
        super(context);
        initView();
    }

    public RecordProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecordProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RecordProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        dividerWidth = DensityUtils.dp2px(getContext(), 2.0F);
        progressColor = Color.parseColor("#ed4955");
        unfilledColor = Color.parseColor("#33000000");
        // The divider colour is fully transparent, so dividers appear as gaps showing whatever
        // lies behind the view.
        dividerColor = Color.parseColor("#00ffffff");
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
        segmentDurations = new LinkedList<>();
    }

    public void setFirstPointTime(long firstPointTime) {
        this.firstPointTime = firstPointTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * START stamps the current time and starts the redraw loop; any other state drops the stamp,
     * so the unfinished slice disappears until addSegment records it.
     */
    public void setCurrentState(RecordState currentState) {
        this.currentState = currentState;
        if (currentState == RecordState.START) {
            segmentStartTime = System.currentTimeMillis();
            invalidate();
        } else {
            segmentStartTime = null;
        }
    }

    public void addSegment(long durations) {
        segmentDurations.add(durations);
        invalidate();
    }

    public void removeLastSegment() {
        // LinkedList.removeLast throws NoSuchElementException when no segment exists.
        segmentDurations.removeLast();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        long totalDuration = 0;
        int left = 0;
        if (segmentDurations != null && segmentDurations.size() > 0) {
            for (int i = 0; i < segmentDurations.size(); i++) {
                long time = segmentDurations.get(i);
                totalDuration += time;
                // Width is proportional to totalTime: 2500 ms on a 400 px bar with totalTime 10000
                // gives 100 px.
                int durationWidth = (int) (time * width / totalTime);
                // A slice no wider than the divider is drawn entirely in the divider colour;
                // otherwise its last dividerWidth pixels become the gap, so 100 px with a 4 px
                // divider gives 96 px of progress then 4 px of gap.
                if (durationWidth <= dividerWidth) {
                    rect.set(left, 0, left + durationWidth, height);
                    paint.setColor(dividerColor);
                    canvas.drawRect(rect, paint);
                } else {
                    rect.set(left, 0, left + durationWidth - dividerWidth, height);
                    paint.setColor(progressColor);
                    canvas.drawRect(rect, paint);
                    rect.set(left + durationWidth - dividerWidth, 0, left + durationWidth, height);
                    paint.setColor(dividerColor);
                    canvas.drawRect(rect, paint);
                }
                left += durationWidth;
            }
        }

        // The live slice is measured from segmentStartTime to now and has no trailing divider.
        if (segmentStartTime != null && currentState == RecordState.START) {
            long duration = System.currentTimeMillis() - segmentStartTime;
            totalDuration += duration;
            int durationWidth = (int) (duration * width / totalTime);
            rect.set(left, 0, left + durationWidth, height);
            paint.setColor(progressColor);
            canvas.drawRect(rect, paint);
            left += durationWidth;
        }

        // If the segments add up past totalTime, left passes width and no unfilled part is drawn,
        // while the listener still gets the full total.
        if (width > left) {
            rect.set(left, 0, width, height);
            paint.setColor(unfilledColor);
            canvas.drawRect(rect, paint);
        }

        if (updateListener != null) {
            updateListener.onProgress(totalDuration);
        }
        // Invalidating from inside onDraw keeps the live slice animating until the state leaves
        // START.
        if (currentState == RecordState.START) {
            invalidate();
        }
    }

    /**
     * Receives the total milliseconds so far, including any live segment, once per draw.
     */
    public interface ProgressListener {
        void onProgress(long durations);
    }

    public void setOnUpdateListener(ProgressListener updateListener) {
        this.updateListener = updateListener;
    }

}
