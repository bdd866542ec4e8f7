package com.drarirel.drarirel.shared.fragments.controllers;

/**
 * Implemented by views whose content depends on the selected user.
 */
public interface IUserFilteredView {
  /**
   * Inform the view that the current user is changing.
   */
  public void changeUser(int userIndex);
}
