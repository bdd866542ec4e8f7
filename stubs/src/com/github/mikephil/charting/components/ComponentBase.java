/*
 * Stand-in for the component base of the MPAndroidChart library (com.github.mikephil.charting),
 * which no package registry used by this build serves. Holds the enabled flag its callers set.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
