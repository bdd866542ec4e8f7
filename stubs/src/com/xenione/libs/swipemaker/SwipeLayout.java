/*
 * Stand-in for SwipeLayout of the swipemaker library (com.xenione.libs.swipemaker), which no
 * package registry used by this build serves. A foreground container that follows a horizontal
 * drag within the anchor positions set by its coordinator and settles on the nearest anchor.
 */
package com.xenione.libs.swipemaker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SwipeLayout extends FrameLayout {

    /**
     * Told every time the horizontal offset changes.
     */
    interface OnTranslateChangeListener {
        void onTranslateChange(float globalPercent, int index, float relativePercent);
    }

    private int[] anchors = new int[]{0};
    private OnTranslateChangeListener listener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;
    private ValueAnimator settleAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnTranslateChangeListener(OnTranslateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The x offsets (px) the layout may rest at, in any order. The current offset is pulled into
     * the new range.
     */
    public void anchor(int... points) {
        int[] sorted = points.clone();
        Arrays.sort(sorted);
        anchors = sorted.length > 0 ? sorted : new int[]{0};
        setTranslationX(clamp(getTranslationX()));
    }

    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
        notifyTranslate(translationX);
    }

    private float clamp(float x) {
        return Math.max(anchors[0], Math.min(anchors[anchors.length - 1], x));
    }

    /**
     * globalPercent places x over the whole anchor range (0 at the lowest anchor, 1 at the
     * highest); index is the first segment between two distinct anchors holding x, and
     * relativePercent places x within that segment.
     */
    private void notifyTranslate(float x) {
        if (listener == null) {
            return;
        }

        float min = anchors[0];
        float max = anchors[anchors.length - 1];
        float global = max > min ? (x - min) / (max - min) : 1f;

        int index = 0;
        float relative = global;
        for (int i = 0; i < anchors.length - 1; i++) {
            if (anchors[i + 1] > anchors[i] && x >= anchors[i] && x <= anchors[i + 1]) {
                index = i;
                relative = (x - anchors[i]) / (anchors[i + 1] - anchors[i]);
                break;
            }
        }

        listener.onTranslateChange(global, index, relative);
    }

    // === touch ===

    private void startTracking(MotionEvent event) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        downX = event.getRawX();
        downY = event.getRawY();
        startTranslation = getTranslationX();
        dragging = false;
    }

    /**
     * Starts a drag once the finger moved past the touch slop more sideways than up or down, and
     * keeps the parent (a scrolling list) from taking the gesture from then on.
     */
    private boolean checkDragStart(MotionEvent event) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(event);
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(event)) {
                    setTranslationX(clamp(startTranslation + event.getRawX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Slides to the anchor nearest the current offset.
     */
    private void settle() {
        float current = getTranslationX();
        int nearest = anchors[0];
        for (int a : anchors) {
            if (Math.abs(a - current) < Math.abs(nearest - current)) {
                nearest = a;
            }
        }

        final float target = nearest;
        settleAnimator = ValueAnimator.ofFloat(current, target);
        settleAnimator.setDuration(200);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The last frame lands exactly on the anchor, so listeners see exact end values.
                float value = animation.getAnimatedFraction() >= 1f ? target : (Float) animation.getAnimatedValue();
                setTranslationX(value);
            }
        });
        settleAnimator.start();
    }
}
