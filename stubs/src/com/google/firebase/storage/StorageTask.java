/*
 * Stand-in for StorageTask of firebase-storage (see FirebaseStorage): a transfer that runs in the
 * background and reports its end once, on the main thread, to the success or failure listeners
 * (the real com.google.android.gms.tasks interfaces). A listener added after the end is called
 * at once with the outcome.
 */
package com.google.firebase.storage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real StorageTask, this one is no Task subclass and offers no pause, cancel or
 * progress listeners.
 */
public abstract class StorageTask<TResult> {

    interface Work<T> {
        T run() throws Exception;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    void run(final Work<TResult> work) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TResult r = null;
                Exception e = null;
                try {
                    r = work.run();
                } catch (Exception ex) {
                    // The raw exception is kept and handed on, whereas Firebase gives failure
                    // listeners a StorageException.
                    e = ex;
                }
                final TResult fr = r;
                final Exception fe = e;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(fr, fe);
                    }
                });
            }
        });
    }

    private void finish(TResult r, Exception e) {
        List<OnSuccessListener<? super TResult>> onSuccess;
        List<OnFailureListener> onFailure;
        synchronized (this) {
            complete = true;
            result = r;
            exception = e;
            onSuccess = new ArrayList<>(successListeners);
            onFailure = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (e == null) {
            for (OnSuccessListener<? super TResult> l : onSuccess) {
                l.onSuccess(r);
            }
        } else {
            for (OnFailureListener l : onFailure) {
                l.onFailure(e);
            }
        }
    }

    public StorageTask<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public StorageTask<TResult> addOnFailureListener(final OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
