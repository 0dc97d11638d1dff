/*
 * An ImageView that measures normally and then sets its height equal to its measured width, so it
 * is always square at whatever width the parent allowed.
 */
package com.zallevex.snap.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public final class SquaredImageView extends AppCompatImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height from the normal pass is dropped and the height spec is not consulted again.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
