/*
 * Stand-in for the LineChart view of the MPAndroidChart library (com.github.mikephil.charting),
 * which no package registry used by this build serves. A small line plot: it keeps the data and
 * the axis and legend settings the app sets, draws every data set scaled to the view, and on touch
 * highlights the entry nearest the touched x index and reports it to the selection listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {

    private LineData data;

    private String description = "Description";
    private String noDataTextDescription;
    private String noDataText = "No chart data available.";
    /**
     * pinchZoom and scaleEnabled are only stored and never read, so this stub has no pinch-zoom or
     * scaling gestures, unlike MPAndroidChart, which zooms and scales on touch when these are
     * enabled.
     */
    private boolean pinchZoom = false;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;
    private boolean highlightEnabled = true;

    /**
     * The legend only holds settings here: onDraw never draws it, unlike MPAndroidChart, which
     * draws the legend with the chart.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private Highlight[] highlights;
    private OnChartValueSelectedListener selectionListener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(0.7f));
        textPaint.setTextSize(dp(10f));
        textPaint.setColor(Color.BLACK);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // === settings ===

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
        this.noDataTextDescription = noDataTextDescription;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    // === data and highlight ===

    public void setData(LineData data) {
        this.data = data;
        this.highlights = null;
        invalidate();
    }

    /**
     * Highlights xIndex in the given data set without notifying the listener. An index outside the
     * data clears the highlight.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (data == null || xIndex < 0 || xIndex >= data.getXValCount()
                || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            highlightValues(null);
        } else {
            highlightValues(new Highlight[]{new Highlight(xIndex, dataSetIndex)});
        }
    }

    /**
     * Replaces the highlights without notifying the listener; null clears them.
     */
    public void highlightValues(Highlight[] highs) {
        this.highlights = highs;
        invalidate();
    }

    // === layout ===

    private void computeContent() {
        float offset = dp(12f);
        float left = getPaddingLeft() + offset;
        float right = getWidth() - getPaddingRight() - offset;
        float top = getPaddingTop() + offset;
        float bottom = getHeight() - getPaddingBottom() - offset;

        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            left += dp(30f);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            right -= dp(30f);
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= textPaint.getTextSize() + dp(4f);
            } else {
                top += textPaint.getTextSize() + dp(4f);
            }
        }
        content.set(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    private float yMin() {
        return Math.min(0f, data.getYMin());
    }

    private float yMax() {
        float min = yMin();
        float max = data.getYMax();
        return max > min ? max : min + 1f;
    }

    private float xToPixel(float xIndex) {
        int count = data.getXValCount();
        if (count <= 1) {
            return content.centerX();
        }
        return content.left + xIndex * content.width() / (count - 1);
    }

    private float yToPixel(float value) {
        float min = yMin();
        float max = yMax();
        return content.bottom - (value - min) * content.height() / (max - min);
    }

    private boolean hasData() {
        return data != null && data.getXValCount() > 0 && data.getEntryCount() > 0;
    }

    // === drawing ===

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasData()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (noDataText != null && noDataText.length() > 0) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            if (noDataTextDescription != null && noDataTextDescription.length() > 0) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f,
                        getHeight() / 2f + textPaint.getTextSize() * 1.5f, textPaint);
            }
            return;
        }

        computeContent();

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, fillPaint);
        }

        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);

        List<LineDataSet> sets = data.getDataSets();
        for (LineDataSet set : sets) {
            drawDataSet(canvas, set);
        }

        drawHighlights(canvas, sets);

        if (description != null && description.length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(4f),
                    getHeight() - getPaddingBottom() - dp(4f), textPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }

        float min = yMin();
        float max = yMax();
        int count = axis.getLabelCount();

        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            float y = yToPixel(value);

            if (axis.isDrawGridLinesEnabled()) {
                gridPaint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }

            if (axis.isDrawLabelsEnabled()) {
                textPaint.setColor(Color.BLACK);
                textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? content.left - dp(4f) : content.right + dp(4f);
                // Y labels always show one decimal place here, whereas MPAndroidChart formats them
                // through the axis value formatter.
                canvas.drawText(String.format("%.1f", value), x, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }

        if (axis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(axis.getAxisLineColor());
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }

        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        List<String> xVals = data.getXVals();

        if (xAxis.isDrawGridLinesEnabled()) {
            gridPaint.setColor(xAxis.getGridColor());
            for (int i = 0; i < xVals.size(); i++) {
                float x = xToPixel(i);
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
        }

        if (xAxis.isDrawLabelsEnabled() && xVals.size() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float y = bottom ? content.bottom + textPaint.getTextSize() + dp(2f) : content.top - dp(4f);
            // Every label gets its own slot; labels that would overlap are skipped.
            float lastRight = -Float.MAX_VALUE;
            for (int i = 0; i < xVals.size(); i++) {
                String label = xVals.get(i);
                float x = xToPixel(i);
                float half = textPaint.measureText(label) / 2f;
                if (x - half > lastRight) {
                    canvas.drawText(label, x, y, textPaint);
                    lastRight = x + half;
                }
            }
        }

        if (xAxis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(xAxis.getAxisLineColor());
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getYVals();
        if (entries.isEmpty()) {
            return;
        }

        path.reset();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = xToPixel(e.getXIndex());
            float y = yToPixel(e.getVal());
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(xToPixel(entries.get(entries.size() - 1).getXIndex()), content.bottom);
            fill.lineTo(xToPixel(entries.get(0).getXIndex()), content.bottom);
            fill.close();
            fillPaint.setColor(set.getFillColor());
            fillPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, fillPaint);
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        float radius = dp(set.getCircleSize());
        boolean drawValues = Color.alpha(set.getValueTextColor()) != 0;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : entries) {
            float x = xToPixel(e.getXIndex());
            float y = yToPixel(e.getVal());

            fillPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, fillPaint);
            if (set.isDrawCircleHoleEnabled()) {
                fillPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2f, fillPaint);
            }

            if (drawValues) {
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(String.format("%.1f", e.getVal()), x, y - radius - dp(2f), textPaint);
            }
        }
        textPaint.setTextSize(dp(10f));
    }

    private void drawHighlights(Canvas canvas, List<LineDataSet> sets) {
        if (highlights == null) {
            return;
        }

        for (Highlight h : highlights) {
            if (h == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size()) {
                continue;
            }

            LineDataSet set = sets.get(h.getDataSetIndex());
            linePaint.setColor(set.getHighLightColor());
            linePaint.setStrokeWidth(dp(1f));

            float x = xToPixel(h.getXIndex());
            canvas.drawLine(x, content.top, x, content.bottom, linePaint);

            if (set.isHorizontalHighlightIndicatorEnabled()) {
                Entry e = set.getEntryForXIndex(h.getXIndex());
                if (e != null && e.getXIndex() == h.getXIndex()) {
                    float y = yToPixel(e.getVal());
                    canvas.drawLine(content.left, y, content.right, y, linePaint);
                }
            }
        }
    }

    // === touch ===

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }

        // Touch only selects the nearest entry in this stub; there is no dragging, panning, fling
        // or double-tap zoom, unlike MPAndroidChart's chart touch handling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                selectNearest(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Picks the x index nearest the touch, then over all sets the entry nearest that index (ties go
     * to the entry nearest the touch vertically), highlights it and tells the listener. Touching the
     * already highlighted entry again reports nothing.
     */
    private void selectNearest(float touchX, float touchY) {
        computeContent();

        int count = data.getXValCount();
        int xIndex = 0;
        if (count > 1) {
            xIndex = Math.round((touchX - content.left) * (count - 1) / content.width());
            xIndex = Math.max(0, Math.min(count - 1, xIndex));
        }

        Entry best = null;
        int bestSet = -1;
        List<LineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXIndex(xIndex);
            if (e == null) {
                continue;
            }
            if (best == null) {
                best = e;
                bestSet = i;
                continue;
            }
            int dx = Math.abs(e.getXIndex() - xIndex);
            int bestDx = Math.abs(best.getXIndex() - xIndex);
            if (dx < bestDx || (dx == bestDx
                    && Math.abs(yToPixel(e.getVal()) - touchY) < Math.abs(yToPixel(best.getVal()) - touchY))) {
                best = e;
                bestSet = i;
            }
        }

        if (best == null) {
            highlightValues(null);
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return;
        }

        if (highlights != null && highlights.length == 1 && highlights[0] != null
                && highlights[0].getXIndex() == best.getXIndex()
                && highlights[0].getDataSetIndex() == bestSet) {
            return;
        }

        Highlight h = new Highlight(best.getXIndex(), bestSet);
        highlightValues(new Highlight[]{h});
        if (selectionListener != null) {
            selectionListener.onValueSelected(best, bestSet, h);
        }
    }
}
