package com.drarirel.drarirel.shared.utils;

import java.util.List;

/**
 * Is used by the generic single-selection dialog.
 */
public interface ISingleSelectionDialogListener {
    void onSubmit(List<IDialogItem> items, int selectedIndex);
}
