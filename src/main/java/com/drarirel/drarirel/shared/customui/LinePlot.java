/*
 * Draws the connecting lines of a line graph for one value. setDoseValue takes the previous,
 * current and next values as percentages. onDraw places the current point at the horizontal centre
 * and draws a segment to each neighbour's point, placed one full view width to the left or right.
 * It uses the same vertical scale and stroke-width margin as DoseMarkerPlot.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drarirel.drarirel.R;

public class LinePlot extends View {

    private Paint linePaint = new Paint();
    private int dmpStrokeWidth;
    /**
     * All three start at 0, not -1, so before setDoseValue runs both neighbour lines are drawn
     * flat along the bottom.
     */
    private int currValue;
    private int prevValue;
    private int nextValue;

    public LinePlot(Context context) {
        super(context);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        linePaint.setColor(context.getResources().getColor(R.color.color_line_graph_connector));
        linePaint.setStrokeWidth(context.getResources().getInteger(R.integer.line_graph_width));
        linePaint.setAntiAlias(true);
    }

    public LinePlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        linePaint.setColor(context.getResources().getColor(R.color.color_line_graph_connector));
        linePaint.setStrokeWidth(context.getResources().getInteger(R.integer.line_graph_width));
        linePaint.setAntiAlias(true);
    }

    public LinePlot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        linePaint.setColor(context.getResources().getColor(R.color.color_line_graph_connector));
        linePaint.setStrokeWidth(context.getResources().getInteger(R.integer.line_graph_width));
        linePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a 120 px tall, 80 px wide view and a margin of 10, the usable height is 100 and the
        // centre x is 40; prev 20 and curr 60 draw from (-40, 90) to (40, 50).
        int height = getHeight() - 2 * dmpStrokeWidth;
        int width = getWidth() / 2;
        float doseValue = (float)currValue / 100;
        float translatedDoseValue = doseValue * height;
        // -1 marks a missing neighbour value
        if (prevValue != -1) {
            canvas.drawLine(width - getWidth(), height - ((float)prevValue / 100 * height) + dmpStrokeWidth,
                    width, height - translatedDoseValue + dmpStrokeWidth, linePaint);
        }

        if (nextValue != -1) {
            canvas.drawLine(width, height - translatedDoseValue + dmpStrokeWidth,
                    width + getWidth(), height - ((float)nextValue / 100 * height) + dmpStrokeWidth, linePaint);
        }
    }

    /**
     * All three values are stored before the single invalidate, so the next draw uses them
     * together.
     */
    public void setDoseValue(int prevValue, int currValue, int nextValue) {
        this.prevValue = prevValue;
        this.currValue = currValue;
        this.nextValue = nextValue;
        invalidate();
    }
}
