package com.drarirel.drarirel.shared.utils;

/**
 * All objects that are being passed to the generic single-/multi-selection dialog
 * must implement this.
 */
public interface IDialogItem {
    String getDialogItemTitle();
}
