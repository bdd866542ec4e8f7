/*
 * Draws a single dot whose height and colour show a dose value as a percentage, on the same
 * vertical scale as DoseMarkerPlot. Each constructor loads four dose colours and two stroke widths
 * from resources. The marker width sets the top and bottom margin, and the plot width sets the dot
 * radius. setDoseValue stores the value and invalidates, so onDraw recomputes both the position
 * and the colour.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarirel.drarirel.R;

public class DosePlot extends View {

    private Paint dotPaint = new Paint();
    private int currValue;
    /**
     * Filled in resource order: low, normal, medium, high.
     */
    private int[] colors;
    /**
     * Radius of the drawn dot; if it exceeds dmpStrokeWidth, the dot extends past the view edge at
     * 0 or 100.
     */
    private int dpStrokeWidth;
    private int dmpStrokeWidth;

    public DosePlot(Context context) {
        super(context);
        colors = new int[] { context.getResources().getColor(R.color.dose_plot_low),
                context.getResources().getColor(R.color.dose_plot_normal),
                context.getResources().getColor(R.color.dose_plot_medium),
                context.getResources().getColor(R.color.dose_plot_high)};
        dpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_plot);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        // Red is only a starting colour; onDraw sets a band colour before every draw.
        dotPaint.setColor(Color.RED);
        dotPaint.setStrokeWidth(dpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    public DosePlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = new int[] { context.getResources().getColor(R.color.dose_plot_low),
                context.getResources().getColor(R.color.dose_plot_normal),
                context.getResources().getColor(R.color.dose_plot_medium),
                context.getResources().getColor(R.color.dose_plot_high)};
        dpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_plot);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        dotPaint.setColor(Color.RED);
        dotPaint.setStrokeWidth(dpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    public DosePlot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colors = new int[] { context.getResources().getColor(R.color.dose_plot_low),
                context.getResources().getColor(R.color.dose_plot_normal),
                context.getResources().getColor(R.color.dose_plot_medium),
                context.getResources().getColor(R.color.dose_plot_high)};
        dpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_plot);
        dmpStrokeWidth = context.getResources().getInteger(R.integer.stroke_width_dose_marker_plot);
        dotPaint.setColor(Color.RED);
        dotPaint.setStrokeWidth(dpStrokeWidth);
        dotPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With a 220 px tall view and a marker width of 10, the usable height is 200, so a value
        // of 25 gives y = 200 - 50 + 10 = 160.
        int height = getHeight() - 2 * dmpStrokeWidth;
        int width = getWidth() / 2;
        float doseValuePercentage = (float)currValue / 100;
        float doseValueTranslatedToHeight = doseValuePercentage * height;
        // Bands: below 10, including negatives, uses colors[0]; 10 through 99 uses colors[2]; 100
        // and above uses colors[3].
        if (currValue < 10) {
            dotPaint.setColor(colors[0]);
        } else if (currValue >= 10 && currValue < 100) {
            dotPaint.setColor(colors[2]);
        } else {
            dotPaint.setColor(colors[3]);
        }
        canvas.drawCircle(width, height - doseValueTranslatedToHeight + dmpStrokeWidth, dpStrokeWidth, dotPaint);
    }

    public void setDoseValue(int value) {
        currValue = value;
        invalidate();
    }

    /**
     * Delegates unchanged, so touch handling is the default View behaviour.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
