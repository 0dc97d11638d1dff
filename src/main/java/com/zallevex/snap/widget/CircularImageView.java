/*
 * Draws the view's drawable cropped to a circle with an optional stroked ring, replacing the usual
 * ImageView drawing since super.onDraw is never called. onDraw turns the drawable into a Bitmap,
 * either the one a BitmapDrawable holds or a new one rendered through the reused drawCanvas. It
 * then hands that bitmap and the padded view bounds to drawCircleBitmap. That method stretches the
 * bitmap over the bounds, shrunk by borderWidth, through a BitmapShader and fills a circle with
 * it. The ring's width and colour come from styled attributes or setBorder.
 */
package com.zallevex.snap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zallevex.snap.R;
import com.zallevex.snap.util.DensityUtils;

public class CircularImageView extends AppCompatImageView {
    private int borderWidth = 0;
    private int borderColor = Color.WHITE;

    /**
     * The matrix, both rects and drawCanvas are allocated once and reset on each draw; only the
     * shader and any rendered bitmap are created per frame.
     */
    private final Matrix shaderMatrix;
    private final RectF bitmapRect;
    private final RectF viewRect;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private Canvas drawCanvas;

    public CircularImageView(Context context) {
        this(context, null, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indices 0 and 1 are read by position, so they follow the attribute order in the
        // RoundImageView styleable: border width in pixels (default 0), then border colour
        // (default white).
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        borderWidth = typedArray.getDimensionPixelSize(0, 0);
        borderColor = typedArray.getColor(1, Color.WHITE);
        typedArray.recycle();

        shaderMatrix = new Matrix();
        bitmapRect = new RectF();
        viewRect = new RectF();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);//宽度根据xml配置的换算成px。
        borderPaint.setAntiAlias(true);
        drawCanvas = new Canvas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable current = getDrawable();
        if (null != current) {
            // A StateListDrawable is swapped for its current state's drawable, so a BitmapDrawable
            // inside it can be used directly.
            if (current instanceof StateListDrawable) {
                current = current.getCurrent();
            }
            Bitmap bitmap = null;

            if (current instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) current).getBitmap();
            } else {
                // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones get the smaller
                // RGB_565.
                Bitmap.Config config = current.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                // A drawable with no intrinsic size (-1) is drawn at the padded view size instead.
                int width = current.getIntrinsicWidth() > 0 ? current.getIntrinsicWidth()
                        : getWidth() - getPaddingLeft() - getPaddingRight();
                int height = current.getIntrinsicHeight() > 0 ? current.getIntrinsicHeight()
                        : getHeight() - getPaddingTop() - getPaddingBottom();
                // Without an intrinsic size and with no padded space there is nothing to draw, and
                // createBitmap would reject a non-positive size.
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Non-bitmap drawables are rendered into a new bitmap on every draw.
                bitmap = Bitmap.createBitmap(width, height, config);
                drawCanvas.setBitmap(bitmap);
                current.setBounds(0, 0, width, height);
                current.draw(drawCanvas);
            }
            if (null != bitmap) {
                bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                drawCircleBitmap(bitmap, canvas, bitmapRect, viewRect);
            }
        }
    }

    /**
     * viewRect is changed in place and holds the inset bounds on return, which is why onDraw sets
     * it afresh before each call.
     */
    public void drawCircleBitmap(Bitmap bitmap, Canvas canvas, RectF bitmapRect, RectF viewRect) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderMatrix.reset();
        float left = viewRect.left;
        float top = viewRect.top;
        float right = viewRect.right;
        float bottom = viewRect.bottom;
        // 向内缩进边框宽度，防止边界溢出显示
        viewRect.set(left + borderWidth, top + borderWidth, right - borderWidth, bottom - borderWidth);

        // FILL scales each axis separately, so a non-square bitmap is stretched to the inset rect
        // rather than cropped.
        shaderMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);

        shader.setLocalMatrix(shaderMatrix);

        bitmapPaint.setShader(shader);

        // The radius comes from the padded width only: width 100 and border 4 give 50 - 4 = 46, so
        // a view taller than wide still gets a circle sized by its width.
        float rawRadius = (right - left) / 2.0F - borderWidth;
        canvas.drawCircle(viewRect.centerX(), viewRect.centerY(), rawRadius, bitmapPaint);
        if (this.borderWidth > 0) {
            // A stroke is centred on its radius, so half the width minus half the border places
            // the ring between the outer edge and the image; borderWidth / 2 is integer division,
            // so a border of 5 subtracts 2.
            canvas.drawCircle(viewRect.centerX(), viewRect.centerY(), (right - left) / 2.0F - borderWidth / 2, borderPaint);
        }
    }

    /**
     * Takes dp, not px, and like the constructor updates borderPaint's stroke width.
     */
    public void setBorder(float width) {
        borderWidth = DensityUtils.dp2px(getContext(), width);
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

}
