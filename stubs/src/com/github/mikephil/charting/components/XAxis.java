/*
 * Stand-in for the XAxis class of the MPAndroidChart library (com.github.mikephil.charting), which
 * no package registry used by this build serves. Only the members the app calls are provided.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
