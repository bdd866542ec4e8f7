package com.drarirel.drarirel.shared.utils;

import java.util.List;

/**
 * Is used by the generic multi-selection dialog.
 */
public interface IMultiSelectionDialogListener {
    void onSubmit(List<Integer> selectedIDs);
}
