/*
 * Stand-in for FirebaseMessagingService of firebase-messaging, which receives pushes from Google's
 * servers. Here a push is delivered by starting the app's subclass (declared in the manifest for
 * the MESSAGING_EVENT action) with that action and the message as extras. Each message is handed
 * to onMessageReceived on a background thread, in arrival order, as Firebase does; the service
 * stops itself once the last one is handled.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(message);
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
