/*
 * Makes a floating action button react to nested scrolling inside a CoordinatorLayout: it joins
 * any purely vertical scroll, hides the button whenever a nested scroll step arrives while it is
 * visible, and shows it again when a view it depends on is removed. Fling handling is passed
 * straight to the base behavior.
 */
package com.evterex.musicplayer;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {
    static int counter = 0;

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        syncVisibilityWithDependency(parent, child, dependency);
    }

    /**
     * A (Context, AttributeSet) constructor is what CoordinatorLayout calls when a behavior is
     * named in layout XML; both arguments are ignored.
     */
    public ScrollingFABBehavior(Context ctx, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Uses exact equality, so a scroll reporting both axes is not accepted here and is left to
        // the base behavior's decision.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Hides on every nested scroll step, whatever its direction; nothing in this class shows
        // the button again except a dependency being removed.
        if(child.getVisibility() == View.VISIBLE) {
            child.hide();
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    /**
     * Runs the base removal handling first, then makes the button visible if it was hidden or
     * gone.
     */
    public void syncVisibilityWithDependency(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        if(child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
