package com.drarirel.drarirel.shared.fragments;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.Toast;

import com.drarirel.drarirel.BaseDrarirelActivity;
import com.drarirel.drarirel.shared.utils.AppUtils;

/**
 * A fragment that allows attached logic to create and run async tasks
 * showing a progressDialog
 */
public class TaskedFragment extends Fragment {

    //  Delay applied when dismissing the progress dialog
    private static final long DISMISS_DELAY_PROG_DIALOG = 1500;

    private static final String TAG = "TaskedFragment";
    /**
     * Subclasses must assign their running task here for onPause to cancel it.
     */
    protected AsyncTask<Void, Void, Void> currentTask;
    protected boolean isPaused;
    /**
     * Both runnables are shared single instances. A second show or hide that arrives before the
     * first one runs overwrites the message or delay it will use.
     */
    private ShowProgDialogRunnable showProgDialogRunnable = new ShowProgDialogRunnable();
    private HideProgDialogRunnable hideProgDialogRunnable = new HideProgDialogRunnable();
    private Runnable hideHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs after the delay, so the fragment may have been detached in the meantime. A
            // dismiss after state is saved throws IllegalStateException; it is caught so a late
            // hide never crashes.
            if (isAdded()) {
                writeLog(TAG, "hideProgDialog fragment isAdded");
                FragmentManager fragmentManager = getChildFragmentManager();
                if (fragmentManager != null) {
                    IndeterminateProgDialog progDialog = (IndeterminateProgDialog) fragmentManager.findFragmentByTag(FragmentTag.IndeterminateProgDialog.getValue());
                    if (progDialog != null) {
                        try {
                            progDialog.dismiss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                writeLog(TAG, "hideProgDialog fragment !isAdded");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;

        if (currentTask != null) {
            // cancel(true) may interrupt the task's thread. isPaused lets task code see that the
            // fragment has gone into the background.
            currentTask.cancel(true);
        }
    }

    /**
     * Shows a simple progress dialog with the provided message
     *
     * @param message message we want to show
     */
    protected void showProgDialog(String message) {

        // Returns early while detached, because getChildFragmentManager requires an attached
        // fragment.
        if (!isAdded()) {
            return;
        }

        if (getActivity() != null) {
            showProgDialogRunnable.setMessage(message);
            AppUtils.runOnUiThread(this, showProgDialogRunnable);
        }
    }

    /**
     * Hides the progress dialog without any delay
     */
    protected void quickHideProgDialog() {
        // Even a 0 ms delay is posted through a Handler, so dismissal is never synchronous.
        hideProgDialog(0);
    }

    /**
     * Hides the progress dialog if its showing
     */
    protected void hideProgDialog() {
        hideProgDialog(DISMISS_DELAY_PROG_DIALOG);
    }

    /**
     * Hides the progress dialog if its showing
     *
     * @param delay delay to apply to dismiss the dialog
     */
    protected void hideProgDialog(long delay) {

        if (!isAdded()) {
            return;
        }

        if (getActivity() != null) {
            hideProgDialogRunnable.setDelay(delay);
            AppUtils.runOnUiThread(this, hideProgDialogRunnable);
        }
    }

    /**
     * Shows the provided message in a toast
     *
     * @param message message to display
     */
    protected void showToast(String message) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Shows the provided title and message in a toast
     *
     * @param title title to display
     * @param line1 message to display
     */
    protected void showToast(String title, String line1) {

        writeLog(TAG, "showToast title=" + title + ", message=" + line1);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast toast = Toast.makeText(activity, title + "\n\n" + line1, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * A null throwable is ignored. Otherwise its localized message is shown, which may itself be
     * null.
     */
    protected void showToast(Throwable t) {

        if (t != null) {
            showToast(t.getLocalizedMessage());
        }
    }

    /**
     * Writes a message to the log through the host activity
     *
     * @param tag  sets the tag in the logcat
     * @param line message to write
     */
    protected void writeLog(String tag, String line) {
        // The host activity must be a BaseDrarirelActivity; any other host makes this cast throw
        // ClassCastException.
        BaseDrarirelActivity activity = (BaseDrarirelActivity) getActivity();
        if (activity != null) {
            activity.writeLog(tag, line);
        }
    }

    private class ShowProgDialogRunnable implements Runnable {
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {

            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager != null) {
                IndeterminateProgDialog progDialog = (IndeterminateProgDialog) fragmentManager.findFragmentByTag(FragmentTag.IndeterminateProgDialog.getValue());
                // One dialog per fragment, found by tag. Later show calls only update its message,
                // and back cannot cancel it.
                if (progDialog == null) {
                    progDialog = new IndeterminateProgDialog();
                    progDialog.updateMessage(message);
                    progDialog.setCancelable(false);
                    progDialog.show(fragmentManager.beginTransaction(), FragmentTag.IndeterminateProgDialog.getValue());
                } else {
                    progDialog.updateMessage(message);
                }
            }
        }
    }

    private class HideProgDialogRunnable implements Runnable {
        private long delay;

        public void setDelay(long delay) {
            this.delay = delay;
        }

        @Override
        public void run() {

            //  Dismiss the dialog after the configured delay
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's looper. Earlier delayed hides are never
            // removed, so a hide posted before a new show can dismiss the new dialog.
            handler.postDelayed(hideHandlerRunnable, delay);
        }
    }
}
