/*
 * Callback contract with a settings-changed notice and a switch for a subview's active state.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface IDevicePairingFragmentController {
  
  public void onDeviceSettingsChanged();
  public void setSubviewActive(boolean isActive);
  
}
