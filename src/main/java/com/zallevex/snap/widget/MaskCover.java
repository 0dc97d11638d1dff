/*
 * Shows a bitmap across the view with a selection frame between two translucent side panels, and
 * crops a square from the bitmap at that frame. setImageBitmap rebuilds four tagged children: the
 * image, the left panel, the middle frame and the right panel. onLayout places each child by its
 * tag, depending on whether the view is proportionally taller than the bitmap. For landscape
 * bitmaps, dragging the middle frame changes horizontalOffset and requests layout, and getBitmap
 * converts the same offset into bitmap pixels. onLayout calls toString on each child's tag, so
 * every child needs a tag.
 */
package com.zallevex.snap.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallevex.snap.R;

public class MaskCover extends ViewGroup {
    private Bitmap bitmap;
    /**
     * Pixel shift of the frame from centre, positive to the right; it is reset to 0 for each new
     * bitmap and held within ±(view width − frame width) / 2 by the drag handler.
     */
    private float horizontalOffset;

    public MaskCover(Context context) {
        super(context);
    }

    public MaskCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskCover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaskCover(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (bitmap != null) {
            int childCount = getChildCount();
            int width = r - l;
            int height = b - t;

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Cross-multiplying compares the aspect ratios without floats. A view of 400x600 and a
            // bitmap of 800x400 give 480000 > 160000, so the image fills the width at a shown
            // height of 400 * 400 / 800 = 200, and the frame is that square.
            if (height * bitmapWidth > bitmapHeight * width) {
                int middleWidth = bitmapHeight * width / bitmapWidth;
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    String tag = child.getTag().toString();
                    if ("bitmap".equals(tag)) {
                        child.layout(0, 0, width, height);
                    } else if ("left".equals(tag)) {
                        child.setBackgroundColor(0x80ffffff);
                        // The left panel ends where the frame begins: (width − middleWidth) / 2
                        // plus the offset, which is 100 in the example above at offset 0.
                        child.layout(0, (height - middleWidth) / 2, (int) ((width - middleWidth + 2 * horizontalOffset) / 2), (height + middleWidth) / 2);
                    } else if ("middle".equals(tag)) {
                        child.layout((int) ((width - middleWidth + 2 * horizontalOffset) / 2), (height - middleWidth) / 2, (int) ((width + middleWidth + 2 * horizontalOffset) / 2), (height + middleWidth) / 2);
                    } else if ("right".equals(tag)) {
                        child.setBackgroundColor(0x80ffffff);
                        child.layout((int) ((width + middleWidth + 2 * horizontalOffset) / 2), (height - middleWidth) / 2, width, (height + middleWidth) / 2);
                    }
                }
            } else {
                // Here the image fits by height, and middleHeight is its shown width. A view of
                // 400x300 and a bitmap of 300x600 give 150, so the frame spans 125 to 275 at full
                // height.
                int middleHeight = bitmapWidth * height / bitmapHeight;
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    String tag = child.getTag().toString();
                    if ("bitmap".equals(tag)) {
                        child.layout(0, 0, width, height);
                    } else if ("left".equals(tag)) {
                        child.setBackgroundColor(0xffc5c5c5);
                        child.layout(0, (height - height) / 2, (width - middleHeight) / 2, (height + height) / 2);
                    } else if ("middle".equals(tag)) {
                        child.layout((width - middleHeight) / 2, (height - height) / 2, (width + middleHeight) / 2, (height + height) / 2);
                    } else if ("right".equals(tag)) {
                        child.setBackgroundColor(0xffc5c5c5);
                        child.layout((width + middleHeight) / 2, (height - height) / 2, width, (height + height) / 2);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds come from onLayout, which calls layout on each child directly.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    public void setImageBitmap(Bitmap bmp) {
        bitmap = bmp;
        horizontalOffset = 0;
        // Dropping the old children keeps one child per tag; with a null bitmap the view stays
        // empty and onLayout does nothing.
        removeAllViews();
        if (bitmap != null) {
            ImageView mainImage = new ImageView(getContext());
            mainImage.setTag("bitmap");
            mainImage.setImageBitmap(bitmap);
            mainImage.setAdjustViewBounds(true);
            mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // These params only satisfy addView; the real bounds are set in onLayout.
            mainImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(mainImage);

            View leftView = new View(getContext());
            leftView.setTag("left");
            leftView.setBackgroundColor(0x80ffffff);
            leftView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(leftView);

            View middleView = new View(getContext());
            middleView.setTag("middle");
            middleView.setBackgroundResource(R.drawable.mask_cover_middle_mask_border);
            middleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The view's proportions are checked when touched, so the drag works once laid out.
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

                // Only landscape bitmaps can be dragged, matching the only case in which getBitmap
                // crops.
                if (bitmapWidth > bitmapHeight) {
                    middleView.setOnTouchListener(new OnTouchListener() {
                        private float lastX;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // No drag when the image fits by height or the square already spans the full width.
                            if (getHeight() * bitmap.getWidth() <= bitmap.getHeight() * getWidth() || v.getWidth() >= getWidth()) {
                                return false;
                            }

                            // getX is relative to the frame, which moves on each relayout, so
                            // lastX stays at the grip point from ACTION_DOWN and diff measures the
                            // finger's shift from that point.
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                lastX = event.getX();
                            } else if (action == MotionEvent.ACTION_MOVE) {
                                float diff = event.getX() - lastX;
                                float currLeftX = v.getX() + diff;
                                // Clamping pins the frame to an edge: a 400 px view and a 200 px
                                // frame give offsets between −100 and 100.
                                if (currLeftX < 0) {
                                    horizontalOffset = -((getWidth() - v.getWidth()) / 2);
                                } else if (currLeftX > getWidth() - v.getWidth()) {
                                    horizontalOffset = (getWidth() - v.getWidth()) / 2;
                                } else {
                                    horizontalOffset += diff;
                                }
                                // The layout pass reapplies the new offset to the frame and both
                                // panels.
                                requestLayout();
                            }
                            // Returning true keeps the move events coming to this listener.
                            return true;
                        }
                    });
                }
            addView(middleView);

            View rightView = new View(getContext());
            rightView.setTag("right");
            leftView.setBackgroundColor(0x80ffffff);
            rightView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(rightView);
        }
    }

    /**
     * Returns the stored bitmap itself unless the view is proportionally taller and the bitmap is
     * landscape; in that case it crops a bitmapHeight square at the frame.
     */
    public Bitmap getBitmap() {
        Bitmap result = bitmap;
        if (bitmap != null) {
            int width = getWidth();
            int height = getHeight();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            if (height * bitmapWidth > bitmapHeight * width) {
                if (bitmapWidth > bitmapHeight) {
                    // Maps the frame's left edge from view to bitmap pixels, rounding with +0.5: a
                    // 400x600 view, an 800x400 bitmap and offset 50 give (400 − 200 + 100) / 2 =
                    // 150 view px, which is 300 bitmap px, so the crop spans 300 to 700.
                    int left = (int) ((width - bitmapHeight * width / bitmapWidth + 2 * horizontalOffset) / 2 * bitmapWidth / width + 0.5f);
                    int right;
                    // Both clamps keep the crop inside the bitmap while keeping it bitmapHeight
                    // wide.
                    if (left < 0) {
                        left = 0;
                        right = bitmapHeight;
                    } else {
                        right = left + bitmapHeight;
                        if (right > bitmapWidth) {
                            right = bitmapWidth;
                            left = bitmapWidth - bitmapHeight;
                        }
                    }

                    Matrix matrix = new Matrix();
                    matrix.postTranslate(left, 0);
                    result = Bitmap.createBitmap(bitmap, left, 0, right - left, bitmapHeight);
                }
            }
        }
        return result;
    }
}
