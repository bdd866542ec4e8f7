/*
 * The two int codes for an update dialog's state: waiting or updating.
 */
package com.drarirel.drarirel.shared.fragments.constants;

public final class UpdateDialogState {
  
  public static final int WAITING  = 0;
  public static final int UPDATING = 1;

}
