package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;

import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;

public class DrarirelBtDialogFragment extends DrarirelBaseDialogFragment {
    protected IDrarirelBtManager btManager;

    public DrarirelBtDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is captured once, at creation, and stays null if there is no activity then.
        // The host must implement IDrarirelBtActivity.
        IDrarirelBtActivity activity = (IDrarirelBtActivity) getActivity();
        if (activity != null) {
            btManager = activity.getDrarirelBtMainService();
        }
    }
}
