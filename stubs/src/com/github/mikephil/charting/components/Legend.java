/*
 * Stand-in for the Legend class of the MPAndroidChart library (com.github.mikephil.charting), which
 * no package registry used by this build serves. The app only switches it on or off.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
