/*
 * Shows the dosimeters found by Bluetooth scanning and lets the user choose one as the preferred
 * dosimeter. While resumed, the fragment keeps the scan manager in pairing mode and listens for
 * local broadcasts. These refresh the list, report scan-state changes (which trigger a
 * location-permission check) or show manager messages as toasts. Tapping a device asks for
 * confirmation and clears the stored preference. If the user's local dosimeter rows already list
 * that serial, the choice is saved at once; otherwise it is registered with the server first, and
 * on success it is saved, the account's dosimeter list is reloaded and the screen closes.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.DrarirelPermission;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.API2UnpairDosimeterResponse;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.api.PairDosimeterResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.adapters.DevicePairingFragmentAdapter;
import com.drarirel.drarirel.shared.fragments.asynctasks.AccountDosimeterTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.PairDosimeterTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.UnpairDosimeterTask;
import com.drarirel.drarirel.shared.fragments.controllers.IDevicePairingFragmentController;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.BtManagerMessageIntentData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement IDrarirelBtActivity for the adapter, and must be a
 * TabbedDrarirelActivity for savePreferences to refresh the title bar; otherwise the casts throw.
 */
public class DevicePairingFragment extends DrarirelBtFragment {
    // Log tag
    public static final String TAG = "DevicePairingFragment";

    /**
     * Wall-clock milliseconds of the last list refresh; starting at 0 makes the first
     * updateAdapter call always refresh.
     */
    private long lastAdapterChange = 0;

    // Our model data
    private AppData appData;
    private DevicePairingFragmentAdapter adapter;
    /**
     * Optional: every use is null-checked, so without a controller the fragment still works but
     * reports neither its active state nor settings changes.
     */
    private IDevicePairingFragmentController controller;

    // Task callbacks
    private DevicePairTaskCb devicePairCb = new DevicePairTaskCb();

    /**
     * One instance serves every unpair request; its serial and device to pair are set just before
     * each task starts, so a newer request replaces the values an older one would read.
     */
    private UnpairDosimeterCallback deviceUnpairCb = new UnpairDosimeterCallback();

    // Are we showing the no location permission dialog?
    private boolean isLocationHelpShown;

    /**
     * Set the callback controller.
     * @param controller The controller.
     */
    public void setController(IDevicePairingFragmentController controller) {
        this.controller = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Run parent logic first
        super.onCreate(savedInstanceState);

        this.appData = AppData.getInstance();
        // The host activity must implement IDrarirelBtActivity, or this cast throws.
        this.adapter = new DevicePairingFragmentAdapter(getContext(), (IDrarirelBtActivity)getActivity());
        // The saved state is only logged; nothing is restored from it.
        if ( savedInstanceState != null ) {
            writeLog(TAG, "onCreate has savedInstanceState");
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_device_pairing, null);
        // Wire back button
        view.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.pressBack(DevicePairingFragment.this);
            }
        });
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row at position 0 never opens the prompt; only rows from 1 upward are
                // treated as devices.
                if (position == 0)
                {
                    return;
                }

                // Rows past the first must hold DeviceInfoData, or this cast throws.
                DeviceInfoData diData = (DeviceInfoData)adapter.getItem(position);
                promptUser(diData);
            }
        });
        listView.setAdapter(this.adapter);
        TextView tvTitle = (TextView)view.findViewById(R.id.tvDevicePairingTitle);
        FontUtils.setTypeface(getContext(), new TextView[]{tvTitle}, null, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // We're active
        if ( this.controller != null ) {
            // Pairs with setSubviewActive(false) in onStop, so the controller sees the fragment as
            // active from resume until stop.
            this.controller.setSubviewActive(true);
        }

        // Register for interesting broadcasts
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        // Each receiver registered here is unregistered in onPause, so broadcasts reach the
        // fragment only while it is resumed.
        lbm.registerReceiver(btManagerScanningStateChange, new IntentFilter(DrarirelBtManagerBroadcast.BT_SCAN_STATE_CHANGE.getValue()));
        lbm.registerReceiver(brDosimeterListChangeListener, new IntentFilter(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue()));
        lbm.registerReceiver(brNowDataChange, new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));
        lbm.registerReceiver(btManagerMessageReceiver, new IntentFilter(DrarirelBtManagerBroadcast.BT_MESSAGE_SENT.getValue()));

        // Turn on scanning
        IDrarirelBtManager btManager = getBtManager();
        if ( btManager != null ) {
            // Pairing mode is keyed by this fragment's TAG and cleared with the same key in
            // onPause; with no manager, neither pairing mode nor scanning starts.
            btManager.setPairing(TAG, true);
            btManager.startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Turn off scanning
        IDrarirelBtManager btManager = getBtManager();
        if ( btManager != null ) {
            // Only the pairing flag is cleared here; no call is made to stop the scan.
            btManager.setPairing(TAG, false);
        }

        // Unregister broadcasts
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(btManagerScanningStateChange);
        lbm.unregisterReceiver(brDosimeterListChangeListener);
        lbm.unregisterReceiver(brNowDataChange);
        lbm.unregisterReceiver(btManagerMessageReceiver);
    }

    private BroadcastReceiver btManagerScanningStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            writeLog(TAG, "btManagerScanningStateChange");
            // Each scan-state change re-checks location permission, because scanning may find
            // nothing without it.
            checkPermissions();
        }
    };

    private void checkPermissions() {
        if (!isAdded()){ return; }
        // Runtime permissions exist from API 23 on; on older versions no check or dialog happens.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            Context context = getContext();
            if ( context == null ) {
                return;
            }
            if (!DeviceInfoUtil.areRequiredLocationPermissionsGranted(context)) {
                // The flag stops repeated scan-state broadcasts from stacking copies of this
                // dialog; either button clears it, so a later broadcast can ask again.
                if (!isLocationHelpShown) {
                    isLocationHelpShown = true;
                    DialogUtil.showConfirmationDialog(
                            context,
                            AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                            AppUtils.getStringFromResource(getContext(), R.string.dialog_message_scan_needs_location_permission, "Bluetooth pairing and scanning may not work without permission for your location. Do you want to allow it now?"),
                            AppUtils.getStringFromResource(getContext(),R.string.button_yes, "Yes"),
                            AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                            new IConfirmDialogListener() {
                                @Override
                                public void onOkPress() {
                                    isLocationHelpShown = false;
                                    FragmentActivity activity = getActivity();
                                    if ( activity != null ) {
                                        // Only Yes leads to the system permission request; No just
                                        // closes the dialog.
                                        DeviceInfoUtil.showMergedLocationPermission(activity, DrarirelPermission.LOCATION.getValue());
                                    }
                                }

                                @Override
                                public void onCancelPress() {
                                    isLocationHelpShown = false;
                                }
                            }
                    );
                }
            }
        }
    }

    private BroadcastReceiver brDosimeterListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // List changes and data updates both go through updateAdapter, which limits refreshes
            // to one per three seconds.
            updateAdapter();
        }
    };

    private BroadcastReceiver brNowDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            updateAdapter();
        }
    };

    /**
     * BroadCast Receiver to get BT notifications and respond to them.
     */
    private BroadcastReceiver btManagerMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            i.getStringExtra(BtManagerMessageIntentData.TITLE.getValue());
            // The title extra is read but not shown; only the content appears, as a short toast
            // centred on screen.
            String messageContent = i.getStringExtra(BtManagerMessageIntentData.CONTENT.getValue());

            Toast toast = Toast.makeText(getContext(), messageContent, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if ( this.controller != null ) {
            this.controller.setSubviewActive(false);
        }
    }

    /**
     * Saves the chosen device as preferred: its address and serial go to shared preferences, its
     * last-read time is reset to 0, and its hourly-record start is set to the current GMT time
     * from AppData. Nothing is saved if the fragment is detached.
     */
    private void savePreferences(DeviceInfoData processorData) {
        if (!isAdded()){ return; }
        Context context = getContext();
        if ( context != null ) {
            SharedPrefUtils.setPreferredDevice(context, processorData.getAddress());
            SharedPrefUtils.setDeviceLastReadTime(context, processorData.getAddress(), 0);
            SharedPrefUtils.setPreferredDosimeterSerial(context, processorData.getSerialNumber());

            // Start hourly records from the current time
            DrarirelBtProcTracker.setLastHourlyRecordTime(context, processorData.getAddress(), appData.getCurrentGmtTime());

            adapter.notifyDataSetChanged();
            IDrarirelBtManager btManager = getBtManager();
            if ( null != btManager ){
                // The connected-dosimeter placeholder depends on the manager: with no manager it
                // reads as scanning, and with a manager it reads as connecting only when the
                // preferred device is active. Otherwise it is left unchanged.
                if ( btManager.isPreferredActive()){
                    appData.setConnectedDosimeter(new LocalDosimeterData(AppUtils.getStringFromResource(getContext(), R.string.label_connecting, "Connecting...")));
                }
            } else {
                appData.setConnectedDosimeter(new LocalDosimeterData(AppUtils.getStringFromResource(getContext(),R.string.label_scanning,"Looking for dosimeter...")));
            }

            // Three broadcasts go out in this order: a data update, the preferred device
            // disconnected, and the preferred device changed. Listeners therefore see the old
            // device drop before the change is announced.
            Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            intent = new Intent(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            intent = new Intent(DrarirelBtProcessorBroadcast.CHANGED_PREFERRED.getValue());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            FragmentActivity activity = getActivity();
            if ( null != activity )
            {
                ((TabbedDrarirelActivity)activity).renderTitleVisibility();
            }
        }
    }

    private void promptUser(final DeviceInfoData processorData) {
        DialogUtil.showConfirmationDialog(
            getContext(),
            AppUtils.getStringFromResource(getContext(), R.string.dialog_title_info, "Info"),
            String.format(Locale.getDefault(), AppUtils.getStringFromResource(getContext(), R.string.dialog_message_change_preferred_device, "Do you want to set %s as your preferred dosimeter?"), processorData.getSerialNumber()),
            AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
            AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
            new IConfirmDialogListener() {
                @Override
                public void onOkPress() {
                    // The preference is cleared before pairing starts, so if pairing fails, no
                    // device is preferred until the user chooses one again.
                    showProgDialog(AppUtils.getStringFromResource(getContext(),R.string.loading_pairing_dosimeter, "Pairing..."));
                    clearPreferred();
                    pairDosimeter(processorData);
                }

                @Override
                public void onCancelPress() {
                }
            }
        );
    }

    /**
     * Decides whether the server must be told about the pairing. It scans the user's locally
     * stored dosimeters, and if none matches the serial, it sends a pair request; otherwise it
     * saves the preference directly. The login response must be stored, since its ID is read
     * without a check.
     */
    private void pairDosimeter(DeviceInfoData processorData) {
        DrarirelDb db = DrarirelDb.getInstance(getContext());
        LoginResponse lr = UserDataUtils.getLoginResponse(getContext());
        boolean needsPairing = true;
        List<AccountDosimeterData> dosimeters = db.getDosimetersForUser(lr.ID);
        for ( AccountDosimeterData dosimeter : dosimeters ) {
            // Only the stored id is trimmed and the match ignores case, so a stored "AB12 "
            // matches serial "ab12".
            if ( dosimeter.DosimeterId.trim().equalsIgnoreCase(processorData.getSerialNumber()) ) {
                needsPairing = false;
                break;
            }
        }
        if ( needsPairing ) {
            PairDosimeterRequestBody body = new PairDosimeterRequestBody();
            body.DosimeterId = processorData.getSerialNumber();
            body.AccountId = lr.Account;
            body.UserId = lr.ID;
            body.FwVersion = processorData.getFirmwareRevision();
            // The callback must know the device before the task starts, because the response
            // carries no device details and savePreferences needs the address and serial.
            devicePairCb.setProcessorData(processorData);
            currentTask = new PairDosimeterTask(getContext(), processorData.getAddress(), body, devicePairCb);
            currentTask.execute();
        } else {
            savePreferences(processorData);
            // When the serial is already known locally, the dialog is hidden here and the screen
            // stays open; no account sync or back navigation follows.
            hideProgDialog();
        }
    }

    /**
     * Handles the server's reply to a pair request for the device last passed to setProcessorData.
     * Unlike the other callbacks, it does not check isPaused.
     */
    private class DevicePairTaskCb implements Callback<PairDosimeterResponse>{

        private DeviceInfoData processorData;

        public void setProcessorData (DeviceInfoData processorData){
            this.processorData = processorData;
        }

        @Override
        public void onResponse(Call<PairDosimeterResponse> call, Response<PairDosimeterResponse> response) {
            // A non-2xx reply shows the HTTP status message. The preference cleared in promptUser
            // stays empty.
            if ( !response.isSuccessful() ) {
                writeLog (TAG, "DevicePairTaskCb failure");
                hideProgDialog();
                showToast(response.message());
                return;
            }
            writeLog (TAG, "DevicePairTaskCb success");
            // If the fragment is detached, savePreferences returns early and the preference stays
            // cleared.
            clearPreferred();
            savePreferences(processorData);
            // The progress dialog is not hidden here; the sync shows its own message, and
            // accountDosimeterCb hides the dialog when it finishes.
            doSyncDosimeters();
        }

        @Override
        public void onFailure(Call<PairDosimeterResponse> call, Throwable t) {
            // Network or conversion failures land here rather than in onResponse; the error is
            // shown and the preference stays cleared.
            writeLog (TAG, "DevicePairTaskCb failure");
            hideProgDialog();
            showToast(t);
        }
    }

    /**
     * Reloads the account's dosimeter list from the server; accountDosimeterCb stores it and
     * closes the screen.
     */
    private void doSyncDosimeters() {
        showProgDialog(AppUtils.getStringFromResource(getContext(),R.string.loading_getting_account_dosimeters, "Getting dosimeters..."));
        currentTask = new AccountDosimeterTask(getContext(), accountDosimeterCb);
        currentTask.execute();
    }

    /**
     * Replaces the locally stored dosimeters with the server's list, tells the controller the
     * settings changed, and leaves the screen.
     */
    private Callback<List<API2AccountDosimeterItem>> accountDosimeterCb = new Callback<List<API2AccountDosimeterItem>>() {
        @Override
        public void onResponse(Call<List<API2AccountDosimeterItem>> call, Response<List<API2AccountDosimeterItem>> response) {

            // A result arriving while isPaused is set is dropped: the database, dialog and
            // navigation stay as they were.
            if ( isPaused ) {
                return;
            }

            // Retrofit gives a null body for non-2xx replies, so an error reply skips the database
            // update but still notifies the controller and goes back.
            List<API2AccountDosimeterItem> listItems = response.body();
            if (listItems != null) {
                DrarirelDb db = DrarirelDb.getInstance(getContext());
                LoginResponse lr = UserDataUtils.getLoginResponse(getContext());
                if ( null != lr )
                {
                    // Deleting before saving makes the stored rows mirror the server's list;
                    // without a login response, old rows stay and the new ones are added to them.
                    db.deleteDosimetersForAccount(lr.Account);
                }
                db.saveAccountDosimeters(listItems);
                // An empty list is still saved, which leaves no rows, and the empty-account
                // broadcast is sent as well.
                if (listItems.size() == 0) {
                    // no dosimeters, broadcast
                    Intent intent = new Intent(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
            if ( null != controller ) {
                controller.onDeviceSettingsChanged();
            }

            hideProgDialog();
            // Leaves the pairing screen once the sync result has been handled.
            AppUtils.pressBack(DevicePairingFragment.this);
        }

        @Override
        public void onFailure(Call<List<API2AccountDosimeterItem>> call, Throwable t) {

            if ( isPaused ) {
                return;
            }

            hideProgDialog();
            showToast(t);
        }
    };

    /**
     * Throttles refreshes. For example, after a refresh at time T, a broadcast at T+2500 ms is
     * ignored and one at T+3000 ms refreshes. An ignored change is not replayed, so it shows only
     * when a later broadcast falls outside the window.
     */
    private void updateAdapter() {
        // Refresh the list at most every 3 seconds
        if ( System.currentTimeMillis() - this.lastAdapterChange >= 3000L ) {
            if ( this.adapter != null ) {
                this.adapter.notifyDataSetChanged();
            }
            this.lastAdapterChange = System.currentTimeMillis();
        }
    }

    /**
     * Clears only the preferred address and serial; the last-read time and hourly-record start are
     * left as they are.
     */
    private void clearPreferred() {
        Context context = getContext();
        if ( context != null ) {
            SharedPrefUtils.setPreferredDevice(context, "");
            SharedPrefUtils.setPreferredDosimeterSerial(context, "");
        }
    }

    /**
     * Unpairs the given serial on the server before pairing piToPair. If the serial is null, or no
     * manager or Bluetooth address is known for it, it skips the unpair and goes straight to
     * pairDosimeter.
     */
    private void unpairDosimeter(String dosimeterId, DeviceInfoData piToPair) {
        if (dosimeterId != null){
            String address = null;
            IDrarirelBtManager btManager = getBtManager();
            if (null != btManager) {
                address = btManager.getAddressForSerial(dosimeterId);

            }
            if (null != address) {
                deviceUnpairCb.setSerialNumber(dosimeterId);
                deviceUnpairCb.setProcessorDataToPair(piToPair);
                // The address comes from the manager's mapping of serial to address; the result
                // arrives in deviceUnpairCb.
                currentTask = new UnpairDosimeterTask(getContext(), dosimeterId, address, deviceUnpairCb);
                currentTask.execute();
            } else {
                pairDosimeter(piToPair);
            }
        } else{
            pairDosimeter(piToPair);
        }

    }

    /**
     * After a successful unpair, it resets the local state that refers to the old device and then
     * pairs the device stored in processorDataToPair.
     */
    private class UnpairDosimeterCallback implements Callback<API2UnpairDosimeterResponse> {

        private String serialNumber;
        private DeviceInfoData processorDataToPair;

        public void setSerialNumber (String serialNumber) {
            this.serialNumber = serialNumber;
        }
        public void setProcessorDataToPair (DeviceInfoData processorDataToPair) {
            this.processorDataToPair = processorDataToPair;
        }

        @Override
        public void onResponse(Call<API2UnpairDosimeterResponse> call, Response<API2UnpairDosimeterResponse> response) {

            if ( isPaused ) {
                return;
            }

            // The old device is marked disconnected in AppData before its preference and stored
            // rows are removed.
            if (appData.getConnectedDosimeter().isConnected()){
                appData.getConnectedDosimeter().setConnected(false);
            }
            clearPreferred();

            DrarirelDb db = DrarirelDb.getInstance(getContext());
            LoginResponse lr = UserDataUtils.getLoginResponse(getContext());
            if ( null != lr )
            {
                // The account's stored dosimeters are removed before pairing, so pairDosimeter
                // checks the new serial against whatever rows remain for the user.
                db.deleteDosimetersForAccount(lr.Account);
            }
            if (null != controller) {
                controller.onDeviceSettingsChanged();
            }
            // Pairing continues from here, so the progress dialog stays up until the pair or sync
            // callbacks hide it.
            pairDosimeter(processorDataToPair);
        }
        @Override
        public void onFailure(Call<API2UnpairDosimeterResponse> call, Throwable t) {

            if ( isPaused ) {
                return;
            }

            // On failure, the dialog is hidden and the error text shown; no pairing is attempted,
            // and the preference cleared in promptUser stays empty.
            hideProgDialog();
            showToast(t.getLocalizedMessage());
        }
    }

}
