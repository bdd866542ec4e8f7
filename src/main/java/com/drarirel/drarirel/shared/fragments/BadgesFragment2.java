/*
 * Shows the account's badges and cradles in an expandable list and acts as the controller for the
 * detail, pairing and cradle-list fragments it opens. The list adapter is refreshed by two local
 * broadcasts through a shared three-second throttle, and directly when this fragment resumes or a
 * child fragment reports a settings change. A swipe starts a dosimeter download whose callback
 * replaces the account's stored dosimeters in the database. While no child fragment is active,
 * resuming puts the Bluetooth manager into pairing mode and starts a scan, and pausing always
 * leaves pairing mode.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.adapters.BadgesFragment2Adapter;
import com.drarirel.drarirel.shared.fragments.asynctasks.AccountDosimeterTask;
import com.drarirel.drarirel.shared.fragments.controllers.ICradleDetailsFragmentController;
import com.drarirel.drarirel.shared.fragments.controllers.ICradleListFragmentController;
import com.drarirel.drarirel.shared.fragments.controllers.IDeviceDetailsFragmentController;
import com.drarirel.drarirel.shared.fragments.controllers.IDevicePairingFragmentController;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the four controller interfaces so that each fragment pushed from the list can be
 * handed this instance through setController and call back into it.
 */
public class BadgesFragment2 extends DrarirelBtFragment implements IDevicePairingFragmentController,
																IDeviceDetailsFragmentController,
																ICradleDetailsFragmentController,
																ICradleListFragmentController
{
    public final static String TAG = "BadgesFragment2";

	private BadgesFragment2Adapter adapter;

	private SwipeRefreshLayout srLayout;

	/**
	 * Set by child fragments through setSubviewActive; while true, onResume skips pairing mode and
	 * scanning.
	 */
	private boolean subViewActive = false;
    /**
     * Time in milliseconds of the last throttled refresh; starting at 0 lets the first refresh
     * through.
     */
    private long lastAdapterChange = 0;

    // NOW data change listener, update adapter
    private BroadcastReceiver brNowDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers are registered only between onResume and onPause, but this check still
            // drops a broadcast that arrives when the fragment is not attached.
            if (!isAdded()) {
                return;
            }

            updateAdapter();
        }
    };

    /**
     * Listens for dosimeter list changes and goes through the same throttled refresh, so both
     * broadcasts share one three-second window.
     */
    private BroadcastReceiver brDosimeterListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            updateAdapter();
        }
    };

    /**
     * Receives the result of the swipe-triggered sync started in doSyncDosimeters.
     */
    private Callback<List<API2AccountDosimeterItem>> syncDosimeterCb = new Callback<List<API2AccountDosimeterItem>>() {
        @Override
        public void onResponse(Call<List<API2AccountDosimeterItem>> call, Response<List<API2AccountDosimeterItem>> response) {
            // A result that arrives while paused or detached is dropped before the dialog,
            // database or adapter are touched.
            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgDialog();

            List<API2AccountDosimeterItem> newDosimeters = response.body();
            // A null body skips the database update, but the adapter is still notified below.
            if (newDosimeters != null) {
                DrarirelDb db = DrarirelDb.getInstance(getContext());

                // The account's existing rows are deleted first so the save replaces the list
                // instead of appending to it; with no stored login nothing is deleted before
                // saving.
                LoginResponse creds = UserDataUtils.getLoginResponse(getContext());
                if (creds != null) {
                    db.deleteDosimetersForAccount(creds.Account);
                }

                db.saveAccountDosimeters(newDosimeters);

                // An empty list is still saved, which after the delete leaves the account with no
                // dosimeters, and the empty state is then announced to other listeners.
                if (newDosimeters.size() == 0) {
                    // signal account dosimeter list empty
                    Intent intent = new Intent(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Call<List<API2AccountDosimeterItem>> call, Throwable t) {
            // On failure only the dialog is hidden; the stored dosimeter list is left as it was.
            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is built here rather than in onCreateView so it outlives view recreation.
        // The host activity must implement IDrarirelBtActivity or this cast throws.
        adapter = new BadgesFragment2Adapter(getContext(), (IDrarirelBtActivity)getActivity());
        if (savedInstanceState != null) {
            // there is state to restore
            writeLog(TAG, "onCreate has savedInstanceState");
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// The view is rebuilt on each call, while the adapter created in onCreate is reused.
		View view = inflater.inflate(R.layout.fragment_badges2, null);

        writeLog(TAG, "onCreateView");

		// setup swipe refresh layout to sync dosimeters with API
        srLayout = view.findViewById(R.id.srLayout);
		srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isAdded()) return;

                // The swipe spinner is stopped at once because doSyncDosimeters shows its own
                // progress dialog.
                srLayout.setRefreshing(false);

                doSyncDosimeters();
            }
        });

		ExpandableListView listView = view.findViewById(R.id.listView);
        listView.setGroupIndicator(null); // disable group indicator

        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Group 0 holds the badges, and a tap on any child of any other group opens
                    // the cradle list. In group 0 the last child is the pairing row: with 3
                    // children, child 2 opens pairing and children 0 and 1 open device details.
                    if (groupPosition == 0) {
                        // badges
                        if (childPosition == adapter.getChildrenCount(groupPosition) - 1) {
                            // pairing child
                            // push the pairing fragment
                            TabbedDrarirelActivity tabbed = (TabbedDrarirelActivity) activity;
                            // Checking what is already shown stops a repeated tap from pushing a
                            // second copy of the same fragment.
                            if (tabbed.isFragmentShown(DevicePairingFragment.TAG)) {
                                // already viewing pairing fragment
                                return true;
                            }

                            // switch to pairing fragment, add transaction to backstack
                            DevicePairingFragment fragment = new DevicePairingFragment();
                            fragment.setController(BadgesFragment2.this);
                            tabbed.switchToFragment(fragment, DevicePairingFragment.TAG, true);
                        } else {
                            // dosimeter child
                            // push the device details fragment
                            TabbedDrarirelActivity tabbed = (TabbedDrarirelActivity) activity;
                            if (tabbed.isFragmentShown(DeviceDetailsFragment.TAG)) {
                                // already viewing details fragment
                                return true;
                            }

                            // push dosimeter details fragment
                            DeviceDetailsFragment fragment = new DeviceDetailsFragment();
                            fragment.setController(BadgesFragment2.this);
                            // The cast relies on the adapter returning AccountDosimeterData for
                            // every group-0 child except the last.
                            fragment.setDosimeterData((AccountDosimeterData)adapter.getChild(groupPosition, childPosition));

                            tabbed.switchToFragment(fragment, DeviceDetailsFragment.TAG, true);
                        }
                    } else {
                        // cradles clicked
                        // push the cradle list
                        TabbedDrarirelActivity tabbed = (TabbedDrarirelActivity) activity;
                        if (tabbed.isFragmentShown(CradleListFragment.TAG)) {
                            // already viewing the cradle list fragment
                            return true;
                        }

                        // switch to cradle list layout
                        CradleListFragment fragment = new CradleListFragment();
                        fragment.setController(BadgesFragment2.this);
                        tabbed.switchToFragment(fragment, CradleListFragment.TAG, true);
                    }
                }

                return true; // returning true means we handled the event
            }
        });

        return view;
    }

    /**
     * Receivers are registered here and unregistered in onPause, so broadcasts are handled only
     * while the fragment is resumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // listen for update data messages
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        IntentFilter iFilter = new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
        lbm.registerReceiver(brNowDataChange, iFilter);

        lbm.registerReceiver(brDosimeterListChangeListener, new IntentFilter(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue()));

        adapter.notifyDataSetChanged(); // refresh when coming back from a subfragment

        writeLog(TAG, "onResume subViewActive=" + subViewActive);
        // When a child fragment is active, pairing and scanning are left to it; the flag goes back
        // to false only when that fragment calls setSubviewActive(false).
        if (!subViewActive) {
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                // TAG is passed as the key, matching the call in onPause that leaves pairing mode.
                btManager.setPairing(TAG, true);

                // scan for dosimeters
                btManager.startScan();
            }
        }
    }

    @Override
    public void onPause()
    {
        // Pairing mode is left on every pause, whatever the value of subViewActive.
        super.onPause();

        IDrarirelBtManager btManager = getBtManager();
        if (btManager != null) {
            // leave pairing mode
            btManager.setPairing(TAG, false);
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(brNowDataChange);
        lbm.unregisterReceiver(brDosimeterListChangeListener);
    }

    /**
     * Called by child fragments after device settings change; this refresh bypasses the
     * three-second throttle.
     */
    @Override
    public void onDeviceSettingsChanged()
    {
        if (!isAdded()) {
            return;
        }

        // refresh adapter
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSubviewActive(boolean active) {
        writeLog(TAG, "setSubviewActive=" + active);

        subViewActive = active;
    }

    /**
     * The default text is used when the string resource cannot be loaded, and the dialog is hidden
     * again by either branch of syncDosimeterCb.
     */
    private void doSyncDosimeters() {
        // show progress indicator for new values
        String defaultText = "Downloading dosimeter list...";
        showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_sync_account_dosimeters, defaultText));

        AccountDosimeterTask task = new AccountDosimeterTask(getContext(), syncDosimeterCb);
        task.execute();
    }

    /**
     * Throttles refreshes triggered by broadcasts. After a refresh at 10000 ms, a broadcast at
     * 12500 ms gives a gap of 2500 and is dropped, while one at 13000 ms gives 3000 and passes. A
     * dropped refresh is not retried, so the list waits for the next broadcast, resume or settings
     * change.
     */
    private void updateAdapter() {
        // refresh the adapter at most once every 3 sec
        long now = System.currentTimeMillis();
        if ((now - lastAdapterChange) < 3000) {
            return;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The timestamp is taken again after notifying and is updated even when the adapter is
        // null.
        lastAdapterChange = System.currentTimeMillis();
    }
}
