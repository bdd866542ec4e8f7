package com.drarirel.drarirel.shared.fragments.controllers;

/**
 * Children also receive user changes through IUserFilteredView.changeUser.
 */
public interface ITabbedReportsChild extends IUserFilteredView {
  
  /**
   * If true, this view should automatically fetch a new report on the next refresh.
   */
  public void shouldFetch(boolean fetch);
}
