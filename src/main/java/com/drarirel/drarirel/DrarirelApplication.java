/*
 * Runs at process start to initialise Joda-Time's Android time-zone support and build an Instabug
 * client.
 */
package com.drarirel.drarirel;

import android.support.multidex.MultiDexApplication;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;

import net.danlew.android.joda.JodaTimeAndroid;

public class DrarirelApplication extends MultiDexApplication {
    protected Instabug instabug;
    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        // The client opens when the user shakes the device.
        instabug = new Instabug.Builder(this, "YOUR_INSTABUG_APP_TOKEN")
                .setInvocationEvents(InstabugInvocationEvent.SHAKE)
                .build();

    }
}
