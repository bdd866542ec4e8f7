/*
 * Callback contract with one method, called when sync settings change.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface IDebugOptionsFragmentController {
  public void onSyncSetingsChanged();
}
