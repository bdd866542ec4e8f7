/*
 * Enum of broadcast action names, each value being a fixed dotted prefix joined to the constant's
 * id.
 */
package com.drarirel.drarirel.shared.fragments.broadcasts;

public enum MoreFragmentBroadcast {
  
    DEBUG_VIEW_SETTING_CHANGED ("DEBUG_VIEW_SETTING_CHANGED");

    private String value;

    MoreFragmentBroadcast(final String id) {
      this.value = "com.mirion.drarirel.shared.fragments.broadcasts." + id;
    }

    public String getValue() {
      return this.value;
    }

}
