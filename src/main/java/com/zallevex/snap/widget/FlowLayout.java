/*
 * Arranges children in rows that wrap when the next child would pass the content width, starting
 * from child startIndex and wrapping around the child list. onMeasure measures the children, gives
 * each a row in childLineIndex and records each row's width and height in lineSizes. onLayout
 * reads those tables, keeps only the rows whose stacked heights fit the content height, aligns
 * them by gravity, and collapses children in dropped rows to zero size. onLayout therefore relies
 * on the tables from the latest onMeasure. Spacing and gravity are read from styled attributes
 * once, at construction.
 */
package com.zallevex.snap.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.snap.R;

public class FlowLayout extends ViewGroup {
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int horizontalGravity = 0;
    private int verticalGravity = 0;
    /**
     * The child placed first; both passes visit children in (startIndex + i) % childCount order.
     */
    private int startIndex = 0;
    /**
     * Set by onLayout to the last child placed in a visible row, in visiting order.
     */
    private int lastChildIndex = 0;
    /**
     * Index of the last row from the latest measure pass, or -1 with no children.
     */
    private int lastLine = -1;
    /**
     * Maps child index to row index; it is rebuilt on each measure.
     */
    private SparseIntArray childLineIndex = new SparseIntArray();
    /**
     * Maps row index to {width, height} in pixels; the width includes the horizontal spacing
     * between children.
     */
    private SparseArray<int[]> lineSizes = new SparseArray<>();

    public FlowLayout(Context context) {
        super(context);
        parseAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    @TargetApi(21)
    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // Values are read by position in R.styleable.FlowLayout, so 0 and 2 are spacing dimensions
        // and 1 and 3 are gravity ints; recycle in finally returns the array even if a read
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);

        try {
            horizontalSpacing = a.getDimensionPixelSize(0, 0);
            verticalSpacing = a.getDimensionPixelSize(2, 0);
            horizontalGravity = a.getInt(1, 0);
            verticalGravity = a.getInt(3, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount > 0) {
            int leftPadding = getPaddingLeft();
            int topPadding = getPaddingTop();
            int rightPadding = getPaddingRight();
            int bottomPadding = getPaddingBottom();

            int layoutWidth = r - l - leftPadding - rightPadding;
            int layoutHeight = b - t - topPadding - bottomPadding;
            // When padding leaves no room, the children keep their previous bounds.
            if (layoutWidth <= 0 || layoutHeight <= 0) {
                return;
            }

            // count the lines that fit into the available height
            int lastLayoutLine = -1;
            int usedHeight = 0;
            if (lastLine >= 0) {
                for (int i = 0; i <= lastLine; i++) {
                    int[] lineSize = lineSizes.get(i);
                    if (lineSize == null) {
                        lineSize = new int[2];
                        lineSizes.put(i, lineSize);
                    }

                    // Spacing goes only between rows: with row heights 40 and 30, spacing 10 and
                    // 75 px available, row 0 uses 40 and row 1 would need 80, so only row 0 is
                    // shown.
                    int candidateHeight = usedHeight + lineSize[1] + (usedHeight == 0 ? 0 : verticalSpacing);
                    if (candidateHeight > layoutHeight) {
                        break;
                    }

                    lastLayoutLine = i;
                    usedHeight = candidateHeight;
                }
            }

            int top = topPadding;
            // 1 centres the rows and 2 pushes them to the bottom; in the example above, centring
            // adds (75 - 40) / 2 = 17 px.
            switch (verticalGravity) {
                case 1: {
                    top += (layoutHeight - usedHeight) / 2;
                    break;
                }
                case 2: {
                    top += layoutHeight - usedHeight;
                    break;
                }
                default:
                    break;
            }

            int right = 0;
            int currentLine = -1;
            for (int i = 0, childIndex; i < childCount; i++) {
                // Visiting in the same order as onMeasure keeps the children of a row consecutive,
                // which the currentLine check depends on.
                childIndex = (startIndex + i) % childCount;
                View child = getChildAt(childIndex);
                int line = childLineIndex.get(childIndex);
                if (line <= lastLayoutLine) {
                    lastChildIndex = childIndex;
                    if (currentLine != line) {
                        int[] lineSize = lineSizes.get(line);
                        if (lineSize == null) {
                            lineSize = new int[2];
                            lineSizes.put(line, lineSize);
                        }

                        int left;
                        switch (horizontalGravity) {
                            case 1: {
                                // Centring example: content width 300, row width 200 and left
                                // padding 8 give a left of 58.
                                left = (layoutWidth - lineSize[0]) / 2 + leftPadding;
                                break;
                            }
                            case 2: {
                                left = layoutWidth - lineSize[0] + leftPadding;
                                break;
                            }
                            default: {
                                left = leftPadding;
                                break;
                            }
                        }

                        // Rows start at their own left, so the first child of a row is placed from
                        // the aligned left, not from the previous right.
                        if (currentLine != -1) {
                            // Adds the height of the previous line, so each row starts below the
                            // one above it.
                            top += verticalSpacing + lineSizes.get(currentLine)[1];
                        }
                        currentLine = line;

                        right = child.getMeasuredWidth() + left;
                        child.layout(left, top, right, child.getMeasuredHeight() + top);
                    } else {
                        // Later children on the same row follow the previous child's right edge
                        // plus spacing.
                        int left = right + horizontalSpacing;
                        right = left + child.getMeasuredWidth();
                        child.layout(left, top, right, child.getMeasuredHeight() + top);
                    }
                } else {
                    // Zero-size bounds hide children whose rows did not fit the height.
                    child.layout(0, 0, 0, 0);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childCount = getChildCount();
        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();

        //减去左右padding
        int layoutWidth = widthSize - leftPadding - rightPadding;

        //避免负数
        if (layoutWidth < 0) {
            layoutWidth = 0;
        }

        // Children may take up to the content width, and their height is effectively unbounded.
        int widthSpec = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.abs(Integer.MAX_VALUE), MeasureSpec.AT_MOST);
        measureChildren(widthSpec, heightSpec);

        // Both tables are rebuilt, so stale rows from an earlier child set cannot leak into
        // onLayout.
        childLineIndex.clear();
        lineSizes.clear();

        int childWidth;
        int childHeight;
        int maxChildWidth = 0;

        int lineWidth;
        int lineHeight = 0;
        int lineTotalWidth;

        int lineNum = 0;

        if (childCount > 0) {
            // a child that does not fit is retried on the next line
            int i = 0;
            // i advances only when a child is placed, so a child that does not fit opens the next
            // row and is tried again; the lineNum bound ends the loop when a child never fits,
            // since each retry opens one more empty row.
            while (i < childCount && lineNum < childCount) {
                int childIndex = (startIndex + i) % childCount;
                View child = getChildAt(childIndex);
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                int[] lineSize = lineSizes.get(lineNum);
                if (lineSize == null) {
                    lineSize = new int[2];
                    lineSizes.put(lineNum, lineSize);
                }

                lineWidth = lineSize[0];
                lineHeight = lineSize[1];

                lineTotalWidth = lineWidth;

                //换行时不叠加horizontalSpacing
                if (lineTotalWidth != 0) {
                    lineTotalWidth += horizontalSpacing;
                }

                lineTotalWidth += childWidth;

                //添加一项后超出边界，需要换行
                if (lineTotalWidth > layoutWidth) {
                    lineNum++;
                } else {
                    // The row height is the tallest child on the row.
                    lineSizes.put(lineNum, new int[]{lineTotalWidth, Math.max(lineHeight, childHeight)});
                    childLineIndex.put(childIndex, lineNum);
                    i++;
                }
            }

            // Rows without an entry get a zero-size array in the loop below, so later lookups by
            // row index do not return null.
            lastLine = lineNum;
            lineHeight = 0;
            for (int line = 0; line <= lineNum; line++) {
                int[] lineSize = lineSizes.get(line);
                if (lineSize == null) {
                    lineSize = new int[2];
                    lineSizes.put(line, lineSize);
                }

                maxChildWidth = Math.max(maxChildWidth, lineSize[0]);
                // Sums the row heights with spacing between rows: rows of 40 and 30 with spacing
                // 10 give 80.
                lineHeight += lineSize[1] + (lineHeight == 0 ? 0 : verticalSpacing);
            }
        } else {
            lastLine = -1;
            lineHeight = 0;
        }

        // For EXACTLY and AT_MOST the whole offered size is taken; only UNSPECIFIED reports the
        // content size plus padding.
        int width = widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : maxChildWidth + leftPadding + rightPadding;
        int height = heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ? heightSize : lineHeight + topPadding + bottomPadding;

        setMeasuredDimension(width, height);
    }
}
