/*
 * Stand-in for the YAxis class of the MPAndroidChart library (com.github.mikephil.charting), which
 * no package registry used by this build serves. Only the members the app calls are provided.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private int labelCount = 6;
    private boolean forceLabels = false;

    /**
     * With force set, exactly count labels (and grid lines) are spread evenly over the axis range.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, count);
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }
}
