package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * A one-time tip: the whole screen is dimmed except a rounded window around the area to point
 * at. A tap anywhere closes it.
 */
public class HighlightDialog extends DialogFragment {

    private RectF highlightRect;
    /**
     * In pixels; it is used as both the x and y corner radius.
     */
    private int radius;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * @param rect     the area to leave clear, in the host window's coordinates
     * @param radiusPx the corner radius of that area
     */
    public static HighlightDialog newInstance(RectF rect, int radiusPx) {
        HighlightDialog fragment = new HighlightDialog();
        Bundle args = new Bundle();
        // The rect and radius go in the arguments, so they survive recreation; the dismiss
        // listener does not.
        args.putParcelable("rect", rect);
        args.putInt("radius", radiusPx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            highlightRect = getArguments().getParcelable("rect");
            radius = getArguments().getInt("radius");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A full-screen translucent window, so the dimming covers everything, including the status
        // bar area.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        HighlightView highlightView = new HighlightView(getActivity(), highlightRect, radius);
        highlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(highlightView);
        return dialog;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private static class HighlightView extends View {
        private final RectF rect;
        private final int radius;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF hole = new RectF();
        private final int[] location = new int[2];

        HighlightView(Context context, RectF rect, int radius) {
            super(context);
            this.rect = rect;
            this.radius = radius;
            // About 70% black: alpha 0xb3 is 179 of 255.
            paint.setColor(0xb3000000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The rect was measured in the host window, which starts at the screen's top left;
            // this window may start lower (below the status bar), so it is moved by that offset.
            getLocationOnScreen(location);
            hole.set(rect);
            // For example, a rect top of 300 with this window starting at y = 75 gives a hole at y
            // = 225.
            hole.offset(-location[0], -location[1]);
            // The path is rebuilt on each draw from the current window offset; reset keeps old
            // shapes from piling up.
            path.reset();
            // With EVEN_ODD, the rounded rect lies inside the full rect and is covered twice, so
            // it is left unfilled, which makes the hole.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }
}
