/*
 * A CoordinatorLayout behavior for a ViewPager child: any TabLayout sibling is declared a
 * dependency, and each time the coordinator reports it changed, the pager is shifted so its top
 * meets the TabLayout's bottom. Both overrides cast the child to ViewPager, so attaching this
 * behavior to another view type throws ClassCastException.
 */
package com.zallevex.snap.widget.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 目标View：{@link ViewPager}，依赖View：{@link TabLayout}。
 * {@link TabLayout}变化时，将{@link ViewPager}移动到其底部之下。
 */
public class TabLayoutBehavior extends CoordinatorLayout.Behavior {

    /**
     * CoordinatorLayout needs this (Context, AttributeSet) constructor to create the behavior from
     * a layout attribute.
     */
    public TabLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return this.isTabLayoutDependent(parent, (ViewPager) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return this.offsetDependentView(parent, (ViewPager) child, dependency);
    }

    public boolean isTabLayoutDependent(CoordinatorLayout parent, ViewPager child, View dependency) {
        return dependency instanceof TabLayout;
    }

    /**
     * Moves the ViewPager so that its top sits at the TabLayout's bottom. Returning true
     * tells the parent that a view changed.
     */
    public boolean offsetDependentView(CoordinatorLayout parent, ViewPager child, View dependency) {
        dependency.getBottom();
        // The shift is the gap between the two edges: a tab bottom at 150 and pager top at 100
        // move the pager down 50, and a negative gap moves it up.
        ViewCompat.offsetTopAndBottom(child, dependency.getBottom() - child.getTop());
        return true;
    }
}
