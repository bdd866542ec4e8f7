/*
 * Stand-in for the LineData class of the MPAndroidChart library (com.github.mikephil.charting),
 * which no package registry used by this build serves. Only the members the app calls are
 * provided, plus the ranges LineChart needs to scale its drawing.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The x values (labels) of a chart and the line data sets drawn over them.
 */
public class LineData {

    private List<String> xVals;
    private List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<LineDataSet>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /**
     * Largest value over the non-empty sets, 0 when there is none.
     */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            if (set.getEntryCount() > 0) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /**
     * Smallest value over the non-empty sets, 0 when there is none.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }
}
