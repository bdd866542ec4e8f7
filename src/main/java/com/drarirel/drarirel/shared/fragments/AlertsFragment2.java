/*
 * Shows the locally stored alerts in a swipe-to-refresh list and lets the user open, share or
 * delete each one, or delete them all. The list is redrawn through adapter.updateData(), reached
 * mostly via getAlerts() from onResume, pull-to-refresh, local broadcasts and a finished cache
 * clear. onResume registers four broadcast receivers and forces a sync by zeroing the last-sync
 * time; onPause unregisters them, so broadcasts are handled only while the fragment is resumed. A
 * delete runs from a confirmation dialog to an async task that shows a progress dialog, then to a
 * Retrofit callback that hides it and updates local data on an "ok" reply.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2DeleteAlertResponse;
import com.drarirel.drarirel.api.API2DeleteAllAlertsResponse;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.customui.DividerItemDecoration;
import com.drarirel.drarirel.shared.fragments.adapters.AlertsFragment2Adapter;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.IAlertLocationFragmentCallback;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.IAlertsFragmentAdapterController;
import com.drarirel.drarirel.shared.fragments.asynctasks.ClearAlertsCacheTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.DeleteAlertTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.DeleteAllAlertsTask;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.services.AlertsManagerBroadcast;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the adapter's controller for row taps and swipe-menu events, and as the callback
 * handed to the location screen it opens.
 */
public class AlertsFragment2 extends TaskedFragment implements IAlertsFragmentAdapterController, IAlertLocationFragmentCallback {

    private static final String TAG = "AlertsFragment2";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout srLayout;
    /**
     * Re-entry guard checked by getAlerts() and onRefresh(); getAlerts() sets it true and back to
     * false within one synchronous call.
     */
    private boolean isRefreshing;
    /**
     * Built once per fragment instance in onCreate and reattached to each new RecyclerView in
     * onCreateView.
     */
    private AlertsFragment2Adapter adapter;

    /**
     * Net count of swipe menus reported open by the adapter: +1 in onMenuOpen, -1 in onMenuClosed,
     * and reset to 0 alongside each adapter reload. In this class it is read only in the log
     * lines.
     */
    private int openMenu;

    // load data when we get a notification to refresh it
    private BroadcastReceiver alertsDataListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeLog(TAG, "alertsDataListener");
            getAlerts();
        }
    };

    /**
     * Reloads the list on the ROWS_INSERTED broadcast, in the same way as alertsDataListener does
     * for NEW_ALERT.
     */
    private BroadcastReceiver alertRowsInsertedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeLog(TAG, "alertsDataListener");
            getAlerts();
        }
    };

    private BroadcastReceiver startSyncBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check comes before the dialog because the message lookup below needs the
            // fragment's context.
            if (!isAdded()) {
                return;
            }
            writeLog(TAG, "start sync");
            showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_getting_alerts, ""));
        }
    };

    private BroadcastReceiver endSyncBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeLog(TAG, "end sync");
            // Hides the progress dialog that startSyncBr opened for the same sync.
            hideProgDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openMenu = 0;

        // Created here rather than in onCreateView, so the adapter and its data outlive a view
        // rebuild.
        adapter = new AlertsFragment2Adapter(getContext(), this);

        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the layout_* attributes of the inflated root are not applied, and
        // the view is returned unattached for the fragment to attach.
        View root = inflater.inflate(R.layout.fragment_alerts_2, null);

        srLayout = (SwipeRefreshLayout) root.findViewById(R.id.srLayout);
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared at once, and the list is reloaded from local data
                // before any sync is requested.
                srLayout.setRefreshing(false);

                openMenu = 0;
                adapter.updateData();
                recyclerView.invalidate();

                // If a reload is already running, no new sync is started.
                if (isRefreshing) {
                    return;
                }

                // Same forced sync as in onResume: the last-sync time is zeroed before
                // startSync(), then the local list is reloaded.
                AlertUtils.setLastAlertSync(getContext(), 0);
                AlertsSyncManager.getInstance(getContext()).startSync();
                getAlerts();

            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Tells RecyclerView that item changes never alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), R.drawable.divider_horizontal);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register data listener on resume
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        // Each registration here is paired with an unregisterReceiver call in onPause. Broadcasts
        // sent while paused are not received, so the getAlerts() call below brings the list up to
        // date on return.
        lbm.registerReceiver(alertsDataListener, new IntentFilter(AlertsManagerBroadcast.NEW_ALERT.getValue()));
        lbm.registerReceiver(alertRowsInsertedBr, new IntentFilter(AlertsManagerBroadcast.ROWS_INSERTED.getValue()));
        lbm.registerReceiver(startSyncBr, new IntentFilter(AlertsManagerBroadcast.START_SYNC.getValue()));
        lbm.registerReceiver(endSyncBr, new IntentFilter(AlertsManagerBroadcast.END_SYNC.getValue()));

        // force a fresh sync every time the screen is shown
        AlertUtils.setLastAlertSync(getContext(), 0);
        AlertsSyncManager.getInstance(getContext()).startSync();

        // Shows what is already stored locally while the sync started above runs.
        getAlerts();

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(alertsDataListener);
        lbm.unregisterReceiver(alertRowsInsertedBr);
        lbm.unregisterReceiver(startSyncBr);
        lbm.unregisterReceiver(endSyncBr);

    }

    @Override
    public void onUpdateReadState() {
        // The host is assumed to be a TabbedDrarirelActivity, which draws the unread-alert counter.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((TabbedDrarirelActivity) activity).renderAlertCounter();
        }
    }

    @Override
    public void onClickShare(int index) {
        writeLog(TAG, "onClickShare=" + index);
        // index is the adapter position the row reported. The same position is passed on so the
        // share text matches the tapped row.
        AlertData alertData = adapter.getAlertData(index);
        shareAlertItem(alertData, index);
    }

    @Override
    public void onClickDelete(int index) {
        writeLog(TAG, "onClickDelete=" + index);
        AlertData alertData = adapter.getAlertData(index);
        deleteAlertItem(alertData, index);
    }

    @Override
    public void onClickShowDetails(int index) {

        FragmentActivity activity = getActivity();

        TabbedDrarirelActivity usableActivity = (TabbedDrarirelActivity) activity;
        // Ignores the tap while the detail screen is already shown, so repeated taps do not open
        // it twice.
        if (usableActivity.isFragmentShown(AlertLocationFragment.TAG)) {
            return;
        }

        AlertData alertData = adapter.getAlertData(index);
        if (alertData == null) {
            return;
        }

        // The alert is stored as read and the host's counter is redrawn before any later check can
        // return early.
        DrarirelDb.getInstance(getContext()).tagAlertAsRead(alertData);
        onUpdateReadState();

        if (!isAdded()) {
            return;
        }
        // Redraws every row from the adapter's current data.
        adapter.notifyDataSetChanged();

        if (activity == null) {
            return;
        }

        AlertLocationFragment fragment = new AlertLocationFragment();

        // The user record comes from the adapter, looked up by the id carried on the alert.
        API2User user = adapter.getUser(alertData.getUser().ID);
        fragment.setUser(user);

        fragment.setAlertData(alertData);
        fragment.setCallback(this);

        usableActivity.switchToFragment(fragment, AlertLocationFragment.TAG, true);

    }

    /**
     * Deletes one alert after confirmation. The local row is removed only when the server answers
     * "ok", in DeleteAlertCallback.
     */
    private void deleteAlertItem(final AlertData alertData, int index) {

        // The %d placeholder receives index + 1, so the row at index 0 is shown to the user as
        // alert 1.
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                String.format(AppUtils.getStringFromResource(getContext(), R.string.label_delete_alert_data,
                        "Remove alert %d from this list?"),
                        index + 1),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {
                        if (!isAdded()) {
                            return;
                        }

                        // deleteAlertCallback is one shared instance, so the alert it removes
                        // locally must be set before each task starts.
                        deleteAlertCallback.setAlertData(alertData);

                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        new DeleteAlertWithDialog(activity, alertData, deleteAlertCallback).execute();
                    }

                    @Override
                    public void onCancelPress() {
                        // Cancelling reloads the adapter and zeroes openMenu, as every other
                        // reload in this class does.
                        openMenu = 0;
                        adapter.updateData();
                        recyclerView.invalidate();
                    }
                }
        );

    }

    /**
     * Builds a plain-text summary of the alert and hands it to the system share chooser.
     */
    private void shareAlertItem(AlertData alertData, int index) {

        String dosage = DosageUtil.getFormattedAlertDosage(getContext(), alertData.getCcd());

        API2User user = adapter.getUser(alertData.getUser().ID);
        // Picks the shared name: "First Last" when both parts are non-null and not both empty,
        // otherwise "N/A". For example, FirstName "" and LastName "" give "N/A".
        String person = "N/A";
        if (user != null) {
            if (user.FirstName != null && user.LastName != null) {
                if ((user.FirstName.length() + user.LastName.length()) > 0) {
                    person = user.FirstName + " " + user.LastName;
                } else {
                    person = "N/A";
                }
            }

            // fall back to the local part of the e-mail address
            if (user.Email != null) {
                // Falls back to the e-mail only when no name was found. Only the text before the
                // first "@" is kept, so "abc@def" gives "abc", and an address without "@" is used
                // whole.
                if (person.equalsIgnoreCase("N/A")) {
                    person = user.Email;
                    if (person.indexOf("@") >= 0) {
                        person = person.substring(0, person.indexOf("@"));
                    }
                }
            }
        }

        // Formats the alert time on a 12-hour clock with an AM/PM marker and an abbreviated month
        // name.
        String dateAndTime = DateUtils.millisToString(alertData.getDate(), "MMM d, yyyy hh:mm a");
        String location = alertData.getLocation().getLocationName();

        // Starts with its own "\r\n", so once joined below, a blank line separates it from the
        // location.
        String web = "\r\n" +
                AppUtils.getStringFromResource(getContext(), R.string.label_share_website,
                        "Visit www.alerts-portal.example for more information.");

        // Joins the five parts with "\r\n" and no leading separator. The result is dosage, person,
        // date, location, an empty line, then the website line.
        String[] values = {dosage, person, dateAndTime, location, web};
        StringBuilder buf = new StringBuilder("");
        for (String str : values) {
            if (buf.length() > 0) {
                buf.append("\r\n");
            }
            buf.append(str);
        }

        String shareBody = buf.toString();

        writeLog(TAG, "text=" + shareBody);

        // ACTION_SEND with type text/plain lets any app that accepts shared text receive the
        // subject and body. The chooser asks the user which app to use on each share.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                AppUtils.getStringFromResource(getContext(), R.string.label_share_subject, "High Dosage")
        );
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent,
                AppUtils.getStringFromResource(getContext(), R.string.label_share_reading, "Share Reading")
        ));

    }

    /**
     * Reloads the list from the adapter's data source and clears the swipe indicator. Returns at
     * once if a reload is already marked as running.
     */
    private void getAlerts() {

        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        openMenu = 0;
        adapter.updateData();
        recyclerView.invalidate();

        isRefreshing = false;
        srLayout.setRefreshing(false);

    }

    /**
     * Public entry point for deleting every alert. After confirmation the server delete runs
     * first, then the local cache is cleared, then the list is reloaded.
     */
    public void deleteAllAlerts() {

        writeLog(TAG, "deleteAllAlerts");
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_message_confirm_delete_all,
                        "Are you sure you want to delete all?"),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {
                        // The task shows its own progress dialog; deleteAllAlertsCb hides it when
                        // the server answers or the call fails.
                        new ExtDeleteAllAlertsTask(getContext(), deleteAllAlertsCb).execute();
                    }

                    @Override
                    public void onCancelPress() {
                        adapter.updateData();
                        recyclerView.invalidate();
                    }
                }
        );

    }

    /**
     * Handles the server reply for deleting all alerts. It does nothing once the fragment is
     * detached, since the dialogs need its context.
     */
    private Callback<API2DeleteAllAlertsResponse> deleteAllAlertsCb = new Callback<API2DeleteAllAlertsResponse>() {
        @Override
        public void onResponse(Call<API2DeleteAllAlertsResponse> call, Response<API2DeleteAllAlertsResponse> response) {

            if (!isAdded()) {
                return;
            }

            hideProgDialog();

            API2DeleteAllAlertsResponse body = response.body();
            if (body == null) {
                // With no parsed body, the progress dialog is already hidden and nothing else is
                // shown.
                return;
            }

            // The reply counts as success only when success equals "ok", ignoring case. Any other
            // value shows the error dialog.
            if (body.success.equalsIgnoreCase("ok")) {
                // Local alerts are cleared only after the server confirms. ExtClearAlertsCacheTask
                // then reloads the list when it finishes.
                new ExtClearAlertsCacheTask(getContext()).execute();
            } else {
                DialogUtil.displayAlert(getContext(), AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                        AppUtils.getStringFromResource(getContext(), R.string.error_message_unable_to_delete_alerts,
                                "Sorry, unable to delete all alerts right now! Please try again later"), null);
            }

        }

        @Override
        public void onFailure(Call<API2DeleteAllAlertsResponse> call, Throwable t) {

            if (!isAdded()) {
                return;
            }

            hideProgDialog();

            // Shows the failure's localized message as the error text.
            DialogUtil.displayAlert(getContext(), AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                    t.getLocalizedMessage(), null);
        }
    };

    /**
     * Single instance reused for every single-alert delete. The alert it acts on is set from
     * deleteAlertItem just before the task runs.
     */
    private DeleteAlertCallback deleteAlertCallback = new DeleteAlertCallback();

    private class DeleteAlertCallback implements Callback<API2DeleteAlertResponse> {

        /**
         * The alert removed from the local database when the server confirms the delete.
         */
        private AlertData alertData;

        public void setAlertData(AlertData alertData) {
            this.alertData = alertData;
        }

        @Override
        public void onResponse(Call<API2DeleteAlertResponse> call, Response<API2DeleteAlertResponse> response) {

            if (!isAdded()) {
                return;
            }

            hideProgDialog();

            API2DeleteAlertResponse body = response.body();
            if (body == null) {
                return;
            }

            // On "ok" the local row is deleted and the list redrawn. Any other reply leaves the
            // local data untouched without telling the user.
            if (body.success.equalsIgnoreCase("ok")) {
                DrarirelDb.getInstance(getContext()).deleteAlertData(alertData);
                adapter.updateData();
            }

        }

        @Override
        public void onFailure(Call<API2DeleteAlertResponse> call, Throwable t) {

            if (!isAdded()) {
                return;
            }

            hideProgDialog();

            DialogUtil.displayAlert(getContext(), AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                    t.getLocalizedMessage(), null);

        }
    }



    @Override
    public void onCloseAlertLocationFragment() {
    }

    @Override
    public void onMenuOpen(int index) {
        // Called by the adapter when a row's swipe menu opens; onMenuClosed undoes it.
        openMenu++;
        writeLog(TAG, "onMenuOpen=" + index + ", items=" + openMenu);
    }

    @Override
    public void onMenuClosed(int index) {
        openMenu--;
        writeLog(TAG, "onMenuClosed=" + index + ", items=" + openMenu);
    }

    /**
     * Task that shows a dialog while performing task
     */
    private class DeleteAlertWithDialog extends DeleteAlertTask {

        public DeleteAlertWithDialog(Context context, AlertData alertData, Callback<API2DeleteAlertResponse> callback) {
            super(context, alertData, callback);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request runs. DeleteAlertCallback hides it on either outcome,
            // provided the fragment is still added.
            showProgDialog(AppUtils.getStringFromResource(AlertsFragment2.this.getContext(),
                    R.string.loading_deleting_alert, "Deleting alert"));
        }

    }

    /**
     * Task that shows a dialog while deleting all alerts
     */
    private class ExtDeleteAllAlertsTask extends DeleteAllAlertsTask {

        public ExtDeleteAllAlertsTask(Context context, Callback<API2DeleteAllAlertsResponse> callback) {
            super(context, callback);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown if the fragment has been detached while the confirmation was
            // open.
            if (!isAdded()) {
                return;
            }
            showProgDialog(AppUtils.getStringFromResource(AlertsFragment2.this.getContext(),
                    R.string.loading_deleting_alerts, "Deleting all alerts..."));
        }

    }

    /**
     * Task that clears local cache from DB and refreshes the list onPostExecute
     */
    private class ExtClearAlertsCacheTask extends ClearAlertsCacheTask {

        public ExtClearAlertsCacheTask(Context context) {
            super(context);
        }

        // trigger a refresh after clearing the local cache.
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Refreshes the list once the local cache has been cleared, so the emptied data is
            // what appears.
            getAlerts();
        }
    }

}
