/*
 * Callback contract with one method, called when the firmware dialog is dismissed.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface IUpdateFwDialogController {
  public void onDismissFwDialog();
}
