/*
 * Callback contract with one method, which turns a subview's active state on or off.
 */
package com.drarirel.drarirel.shared.fragments.controllers;

public interface ICradleListFragmentController {
  public void setSubviewActive(boolean isActive);
}
