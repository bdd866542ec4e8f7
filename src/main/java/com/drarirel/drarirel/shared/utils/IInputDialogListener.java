package com.drarirel.drarirel.shared.utils;

/**
 * Is used by the generic input dialog.
 */
public interface IInputDialogListener {
    void onSubmit(String value);
}
