/*
 * A base fragment that lets subclasses show and hide one shared progress dialog, found by its tag
 * in the child fragment manager. showProgDialog reuses a dialog that is already present and only
 * updates its message, while hideProgDialog dismisses after a delay. A count of show calls lets a
 * later show cancel a pending hide, so back-to-back operations keep one dialog up instead of
 * flickering.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.drarirel.drarirel.shared.utils.AppUtils;

public class ProgDialogFragment extends Fragment {

    protected FragmentManager fm;
    private static final long DISMISS_DELAY_PROG_DIALOG = 1500;
    /**
     * Counts show calls and only ever grows; a delayed hide dismisses only if no show has happened
     * since that hide was requested.
     */
    private int progDialogShowCount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show and hide both use fm, so onCreate must have run before either is called, or fm is
        // still null.
        fm = getChildFragmentManager();
    }


    protected void showProgDialog(final String message) {
        AppUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progDialogShowCount++;
                IndeterminateProgDialog progDialog = (IndeterminateProgDialog)fm.findFragmentByTag(FragmentTag.IndeterminateProgDialog.getValue());
                if (progDialog == null) {
                    progDialog = new IndeterminateProgDialog();
                    progDialog.updateMessage(message);
                    progDialog.setCancelable(false);
                    progDialog.show(fm.beginTransaction(), FragmentTag.IndeterminateProgDialog.getValue());
                } else {
                    progDialog.updateMessage(message);
                }
            }
        });
    }

    protected void hideProgDialog() {
        AppUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // Dismiss after a short delay; the handler belongs to the UI thread
                final int showCount = progDialogShowCount;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up again when the delay ends, so a dialog already removed is
                        // skipped. A dialog reused by showProgDialog during the delay is kept.
                        IndeterminateProgDialog progDialog = (IndeterminateProgDialog)fm.findFragmentByTag(FragmentTag.IndeterminateProgDialog.getValue());
                        if (progDialog != null && showCount == progDialogShowCount) {
                            // Allowing state loss avoids an IllegalStateException if the host's
                            // state was saved during the delay.
                            progDialog.dismissAllowingStateLoss();
                        }
                    }
                }, DISMISS_DELAY_PROG_DIALOG);
            }
        });

    }


}
