/*
 * Draws a bar split into segmentCount equal blocks separated by 2dp gaps. Blocks before
 * currentSegment fill completely, the current block fills by segmentProgress percent, and later
 * blocks show only the translucent background. setProgress is the only way to change these values;
 * it clamps them and requests a redraw.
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
import android.util.TypedValue;
import android.view.View;

public class PlayProgressView extends View {

    /**
     * Field initialisers run after super(), so getResources() is already usable here.
     */
    private float dividerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
            getResources().getDisplayMetrics());

    private Paint paint;
    private int segmentCount = 0;
    private int currentSegment = 0;
    private int segmentProgress = 0;
    private RectF rect;

    public PlayProgressView(Context context) {
        super(context);
        initPaint();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (segmentCount > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Gaps are taken out of the width first: width 306, 3 segments and a 3 px gap give
            // (306 - 6) / 3 = 100, and block i starts at i * 103.
            int segmentWidth = (int) ((width - (segmentCount - 1) * dividerWidth) / segmentCount);
            for (int i = 0; i < segmentCount; i++) {
                paint.setStyle(Paint.Style.FILL);
                // Every block first gets the translucent background, then any coloured fill is
                // painted over it.
                paint.setColor(Color.parseColor("#33000000"));
                rect.set((segmentWidth + dividerWidth) * i, 0, (segmentWidth + dividerWidth) * i + segmentWidth, height);
                canvas.drawRect(rect, paint);
                if (currentSegment == i) {
                    paint.setColor(Color.parseColor("#ed4955"));
                    rect.set((segmentWidth + dividerWidth) * i, 0, (segmentWidth + dividerWidth) * i
                            + (segmentProgress * segmentWidth / 100), height);
                    canvas.drawRect(rect, paint);
                } else {
                    if (i < currentSegment) {
                        paint.setColor(Color.parseColor("#ed4955"));
                        rect.set((segmentWidth + dividerWidth) * i, 0, (segmentWidth + dividerWidth) * i + segmentWidth, height);
                        canvas.drawRect(rect, paint);
                    }
                }
            }
        }

    }

    public void setProgress(int totalSegment, int segmentIndex, int progress) {
        totalSegment = totalSegment < 0 ? 0 : totalSegment;
        segmentCount = totalSegment;
        // An index equal to totalSegment is pulled back to the last block and one outside
        // 0..totalSegment becomes 0: with total 3, index 3 gives 2 and index 7 gives 0. With total
        // 0 and index 0 the result is -1, which no block matches.
        if (segmentIndex >= 0 && segmentIndex <= totalSegment) {
            segmentIndex = segmentIndex < totalSegment ? segmentIndex : totalSegment - 1;
        } else {
            segmentIndex = 0;
        }
        currentSegment = segmentIndex;
        // Progress is clamped to 0..100 as a percentage of one block.
        segmentProgress = progress < 0 ? 0 : (progress > 100 ? 100 : progress);
        invalidate();
    }

}
