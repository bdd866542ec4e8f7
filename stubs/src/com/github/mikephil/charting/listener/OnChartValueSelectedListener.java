/*
 * Stand-in for the selection listener of the MPAndroidChart library (com.github.mikephil.charting),
 * which no package registry used by this build serves.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
