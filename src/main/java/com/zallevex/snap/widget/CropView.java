package com.zallevex.snap.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zallevex.snap.util.DensityUtils;

/**
 * The frame laid over an image to crop: below the top bar everything but the cut area is shaded.
 * The cut area spans the width less a margin on each side, its height follows the cut ratio
 * (width / height), and it is centred in the space under the top bar. The view takes no touches,
 * so the image under it can still be moved.
 */
public class CropView extends View {
    /**
     * Width over height: 2.0 gives a cut area half as tall as it is wide.
     */
    private double cutRatio = 1.0;
    private int customTopBarHeight = 0;
    private int cutWidth;
    private int cutHeight;
    private int cutLeftMargin;
    private int cutTopMargin;
    private CropCallback cropCallback;

    private final int horizontalMargin;
    private final Paint maskPaint;
    private final Paint borderPaint;

    public CropView(Context context) {
        super(context);
        horizontalMargin = DensityUtils.dp2px(context, 20.0f);
        maskPaint = new Paint();
        // An alpha of 0x99 is about 60%, so the image stays visible through the shade.
        maskPaint.setColor(0x99000000);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    /**
     * This only takes effect at the next updateCutArea(), and the view is not redrawn here.
     */
    public void setCutRatio(double cutRatio) {
        this.cutRatio = cutRatio;
    }

    /**
     * Like the ratio, this only applies from the next updateCutArea().
     */
    public void setCustomTopBarHeight(int customTopBarHeight) {
        this.customTopBarHeight = customTopBarHeight;
    }

    public int getCustomTopBarHeight() {
        return customTopBarHeight;
    }

    public void setCropCallback(CropCallback cropCallback) {
        this.cropCallback = cropCallback;
    }

    /**
     * Works the cut area out from the current size. Example: 1080x1920 with a 150px top bar, a
     * 60px margin and ratio 1 gives a 960x960 area at left 60, top 150 + (1770 - 960) / 2 = 555.
     * A cut area taller than the space is shrunk to fit it.
     */
    public void updateCutArea() {
        int spaceHeight = getHeight() - customTopBarHeight;
        cutWidth = getWidth() - 2 * horizontalMargin;
        cutHeight = (int) (cutWidth / cutRatio);
        if (cutHeight > spaceHeight) {
            cutHeight = spaceHeight;
            // The width is derived from the capped height so the ratio still holds. With ratio 0.5
            // in the 1080x1920 example, 960 / 0.5 = 1920 is more than 1770, so the area becomes
            // 885x1770 at left (1080 - 885) / 2 = 97.
            cutWidth = (int) (cutHeight * cutRatio);
        }
        cutLeftMargin = (getWidth() - cutWidth) / 2;
        cutTopMargin = customTopBarHeight + (spaceHeight - cutHeight) / 2;
    }

    public int getCutWidth() {
        return cutWidth;
    }

    public int getCutHeight() {
        return cutHeight;
    }

    public int getCutLeftMargin() {
        return cutLeftMargin;
    }

    public int getCutTopMargin() {
        return cutTopMargin;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This recomputes the area on every size change, so later ratio or top-bar changes need an
        // explicit updateCutArea() call.
        updateCutArea();
        // The size is known only now, so this is when the host can place its image.
        if (cropCallback != null) {
            cropCallback.onCropViewReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int right = cutLeftMargin + cutWidth;
        int bottom = cutTopMargin + cutHeight;
        // Four shaded rectangles surround the cut area without overlap: the top and bottom ones
        // cover the full width, and the side ones cover only the cut height.
        canvas.drawRect(0, customTopBarHeight, getWidth(), cutTopMargin, maskPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, cutTopMargin, cutLeftMargin, bottom, maskPaint);
        canvas.drawRect(right, cutTopMargin, getWidth(), bottom, maskPaint);
        // The border is drawn just outside the cut area, so it is not part of the cropped image.
        canvas.drawRect(cutLeftMargin - 1, cutTopMargin - 1, right + 1, bottom + 1, borderPaint);
    }

    public interface CropCallback {

        void onCropViewReady();

    }
}
