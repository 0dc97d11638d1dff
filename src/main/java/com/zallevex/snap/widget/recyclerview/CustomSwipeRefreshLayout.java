/*
 * Pull-to-refresh layout whose two constructors both apply the theme yellow to the spinner and
 * make it travel from the top edge to 50 dp, converted to pixels.
 */
package com.zallevex.snap.widget.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.zallevex.snap.R;
import com.zallevex.snap.util.DensityUtils;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
        initView();
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setColorSchemeResources(R.color.themeYellow);
        setProgressViewOffset(false, 0, DensityUtils.dp2px(getContext(), 50));
    }
}
