/*
 * A view that paints a full-size cyan rectangle while its own selected flag is set and nothing
 * otherwise. setSelected stores the flag and invalidates so onDraw repaints.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view that apart from functionality of {@link android.view.View}
 * can be in two states selected and not selected.
 */
public class DoseSelectorPlot extends View {

    private Paint rectPaint = new Paint();
    private boolean isSelected;

    public DoseSelectorPlot(Context context) {
        super(context);
        rectPaint.setColor(Color.CYAN);
        rectPaint.setAntiAlias(true);
    }

    public DoseSelectorPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectPaint.setColor(Color.CYAN);
        rectPaint.setAntiAlias(true);
    }

    public DoseSelectorPlot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rectPaint.setColor(Color.CYAN);
        rectPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected) {
            canvas.drawRect(0,0, getWidth(), getHeight(), rectPaint);
        }
    }

    /**
     * super is not called, so the framework's selected state and state-based drawables are not
     * updated here; isSelected answers from the local flag instead.
     */
    @Override
    public void setSelected(boolean value) {
        isSelected = value;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }
}
