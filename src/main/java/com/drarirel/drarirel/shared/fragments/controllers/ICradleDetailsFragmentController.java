/*
 * Callback contract with one method, signalling that device settings have changed.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface ICradleDetailsFragmentController {
  public void onDeviceSettingsChanged();
}
