/*
 * Stand-in for AbsCoordinatorLayout of the swipemaker library (com.xenione.libs.swipemaker), which
 * no package registry used by this build serves. Hosts a SwipeLayout in front of the views it
 * uncovers: subclasses set the swipe anchors once the children are measured and are told of every
 * offset change.
 */
package com.xenione.libs.swipemaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AbsCoordinatorLayout extends FrameLayout implements SwipeLayout.OnTranslateChangeListener {

    private boolean located;

    public AbsCoordinatorLayout(Context context) {
        super(context);
    }

    public AbsCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbsCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the anchors of the foreground SwipeLayout. Runs after each layout that changed the
     * children's bounds, when their widths are known.
     */
    public abstract void doInitialViewsLocation();

    @Override
    public abstract void onTranslateChange(float globalPercent, int index, float relativePercent);

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof SwipeLayout) {
            ((SwipeLayout) child).setOnTranslateChangeListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || !located) {
            located = true;
            doInitialViewsLocation();
        }
    }
}
