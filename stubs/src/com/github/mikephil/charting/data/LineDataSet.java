/*
 * Stand-in for the LineDataSet class of the MPAndroidChart library (com.github.mikephil.charting),
 * which no package registry used by this build serves. Only the members the app calls are
 * provided, plus the getters LineChart needs to draw a set.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line, kept in ascending x index order, with its drawing settings.
 */
public class LineDataSet {

    private List<Entry> yVals;
    private String label;

    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private boolean drawCircleHole = true;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private int fillAlpha = 85;
    private int fillColor = Color.rgb(140, 234, 255);
    private boolean drawFilled = false;
    private int highLightColor = Color.rgb(255, 187, 115);
    private boolean drawHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<Entry>();
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    /**
     * The entry at xIndex, or the one whose x index is nearest to it. Null only for an empty set.
     */
    public Entry getEntryForXIndex(int xIndex) {
        int low = 0;
        int high = yVals.size() - 1;

        if (high < 0) {
            return null;
        }

        while (low < high) {
            int mid = (low + high) / 2;
            if (yVals.get(mid).getXIndex() < xIndex) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        // low is the first entry at or after xIndex (or the last entry); the one before it may
        // be nearer.
        Entry nearest = yVals.get(low);
        if (low > 0) {
            Entry before = yVals.get(low - 1);
            if (Math.abs(xIndex - before.getXIndex()) < Math.abs(nearest.getXIndex() - xIndex)) {
                nearest = before;
            }
        }
        return nearest;
    }

    public float getYMax() {
        if (yVals.isEmpty()) {
            return 0f;
        }
        float max = -Float.MAX_VALUE;
        for (Entry e : yVals) {
            max = Math.max(max, e.getVal());
        }
        return max;
    }

    public float getYMin() {
        if (yVals.isEmpty()) {
            return 0f;
        }
        float min = Float.MAX_VALUE;
        for (Entry e : yVals) {
            min = Math.min(min, e.getVal());
        }
        return min;
    }

    /**
     * Mean of the entry values, 0 for an empty set.
     */
    public float getAverage() {
        if (yVals.isEmpty()) {
            return 0f;
        }
        float sum = 0f;
        for (Entry e : yVals) {
            sum += e.getVal();
        }
        return sum / yVals.size();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
        this.drawCircleHole = drawCircleHole;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int highLightColor) {
        this.highLightColor = highLightColor;
    }

    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlightIndicator;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        this.drawHorizontalHighlightIndicator = enabled;
    }
}
