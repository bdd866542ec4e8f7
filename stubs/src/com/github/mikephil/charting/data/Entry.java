/*
 * Stand-in for the Entry class of the MPAndroidChart library (com.github.mikephil.charting), which
 * no package registry used by this build serves. Only the members the app calls are provided.
 */
package com.github.mikephil.charting.data;

/**
 * One chart point: a y value at an x index of the chart's x values.
 */
public class Entry {

    private float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
