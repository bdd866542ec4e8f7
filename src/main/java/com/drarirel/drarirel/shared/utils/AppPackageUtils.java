package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppPackageUtils {

    /**
     * True when the device has Bluetooth LE, which every dosimeter scan uses. The manifest marks
     * bluetooth_le as not required, so this is checked at run time.
     */
    public static final boolean hasBluetooth(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
