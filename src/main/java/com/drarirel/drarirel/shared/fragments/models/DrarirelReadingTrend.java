/*
 * Reading trend with int codes 0 to 2 for storage; fromValue turns a code back into a constant.
 */
package com.drarirel.drarirel.shared.fragments.models;

public enum DrarirelReadingTrend {
	  STEADY (0), RISING (1), DECREASING (2);
  private int value;

  private DrarirelReadingTrend(int value) {
		this.value = value;
	}

  public int getValue() {
    return this.value;
  }

  public static DrarirelReadingTrend fromValue(int value) {
    DrarirelReadingTrend reason = null;
    switch(value) {
      case 0:
        reason = STEADY;
        break;
      case 1:
        reason = RISING;
        break;
      case 2:
        reason = DECREASING;
        break;
      // Unknown codes such as 7 or -1 map to STEADY, so fromValue never returns null.
      default:
        reason = STEADY;
        break;
    }
    return reason;
  }
}
