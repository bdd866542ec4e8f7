package com.drarirel.drarirel.shared.fragments;

import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;

public class DrarirelBtFragment extends TaskedFragment {
    public DrarirelBtFragment() {
        super();
    }

    /**
     * Fetched from the host on every call rather than cached. Returns null while detached, and the
     * host must implement IDrarirelBtActivity.
     */
    protected IDrarirelBtManager getBtManager() {
        IDrarirelBtActivity activity = (IDrarirelBtActivity) getActivity();
        if (activity != null) {
            return activity.getDrarirelBtMainService();
        }
        return null;
    }
}
