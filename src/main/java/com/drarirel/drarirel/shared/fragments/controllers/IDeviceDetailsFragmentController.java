/*
 * Callback contract for a device settings change and for turning a subview active or inactive.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface IDeviceDetailsFragmentController {
  
  public void onDeviceSettingsChanged();
  public void setSubviewActive(boolean isActive);
  
}
