package com.drarirel.drarirel.shared.utils;

/**
 * Is used by the generic confirm dialog.
 */

public interface IConfirmDialogListener {
    void onOkPress();
    void onCancelPress();
}
