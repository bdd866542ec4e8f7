/*
 * Draws one cyan dot whose height shows a dose value given as a percentage. setDoseValue stores
 * the value and invalidates. onDraw then maps 0 to the bottom and 100 to the top, keeping a
 * stroke-width margin at both ends. The stroke width is also the dot radius, so the dot stays
 * inside the view across that range.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drarirel.drarirel.R;

public class DoseMarkerPlot extends View {

    private Paint dotPaint = new Paint();
    private int currValue;
    private int dmpStrokeWidth;

    public DoseMarkerPlot(Context context) {
        super(context);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        dotPaint.setColor(Color.CYAN);
        dotPaint.setStrokeWidth(dmpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    public DoseMarkerPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        dotPaint.setColor(Color.CYAN);
        dotPaint.setStrokeWidth(dmpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    public DoseMarkerPlot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        dotPaint.setColor(Color.CYAN);
        dotPaint.setStrokeWidth(dmpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a 200 px tall view and a stroke of 10, the usable height is 180, so a value of 50
        // gives y = 180 - 90 + 10 = 100, the middle. Values outside 0 to 100 move the dot past the
        // edges.
        int height = getHeight() - 2 * dmpStrokeWidth;
        int width = getWidth() / 2;
        float doseValue = (float)currValue / 100;
        canvas.drawCircle(width, height - doseValue * height + dmpStrokeWidth, dmpStrokeWidth, dotPaint);
    }

    public void setDoseValue(int value) {
        currValue = value;
        invalidate();
    }
}
