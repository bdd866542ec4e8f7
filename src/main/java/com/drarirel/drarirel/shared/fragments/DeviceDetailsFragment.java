/*
 * Shows one account dosimeter as a list of action rows: pair it as the preferred device, update
 * its firmware over the air, or unpair it from the account. The dosimeter comes from
 * setDosimeterData or from saved state, and onCreate looks up its Bluetooth address through the
 * manager, which keys the firmware queue and the stored preferences. onResume registers local
 * broadcast receivers and puts the manager into pairing mode with a scan, and onPause undoes both.
 * Unpairing runs a background task whose callback clears a matching preferred device and starts an
 * account sync, whose own callback rewrites the local database and leaves the screen. The flags
 * updateDialogCalled, batteryWarningCalled and fwFailedPrompt keep repeated broadcasts from
 * stacking dialogs.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.API2UnpairDosimeterResponse;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.adapters.DeviceDetailsFragmentAdapter;
import com.drarirel.drarirel.shared.fragments.asynctasks.AccountDosimeterTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.UnpairDosimeterTask;
import com.drarirel.drarirel.shared.fragments.controllers.IDeviceDetailsFragmentController;
import com.drarirel.drarirel.shared.fragments.controllers.IUpdateFwDialogController;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.FwVersion;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOadProcessorBroadcast;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.FwConfigUtils;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.IDialogItem;
import com.drarirel.drarirel.shared.utils.ISingleSelectionDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceDetailsFragment extends DrarirelBtFragment {

    /**
     * Also passed as the owner name to setPairing, so the manager can tell which screen switched
     * pairing mode on and off.
     */
    public static final String TAG = "DeviceDetailsFragment";

    /**
     * Prefixed with the class name so the key does not clash with other entries the fragment
     * stores in the same bundle.
     */
    private static final String PARCEL_KEY_DOSIMETER_DATA = DeviceDetailsFragment.class.getSimpleName() + ".PARCEL_KEY_DOSIMETER_DATA";

    /**
     * Optional and null-checked at every use; it hears when this subview becomes active or
     * inactive and when an unpair or sync changes the account's devices.
     */
    private IDeviceDetailsFragmentController controller;

    private DeviceDetailsFragmentAdapter adapter;
    private AppData appData;
    /**
     * True while the firmware update dialog is shown; it blocks a second dialog and keeps onResume
     * from starting pairing and scanning. The dialog's dismiss callback sets it back to false.
     */
    private boolean updateDialogCalled;

    /**
     * Set through setDosimeterData on first creation and restored from the bundle after
     * recreation; the adapter is built from it in onCreate.
     */
    private AccountDosimeterData dosimeterData;
    /**
     * Null when there was no manager or no dosimeter data in onCreate; it is the key for the
     * firmware queue, the OAD start time and the update dialog.
     */
    private String dosimeterAddress;

    /**
     * May be set at any time, since each use checks for null.
     */
    public void setController(IDeviceDetailsFragmentController controller) {
        this.controller = controller;
    }

    /**
     * Must be called before onCreate on first creation, because onCreate hands this value to the
     * adapter and resolves the address from it.
     */
    public void setDosimeterData(AccountDosimeterData dosimeterData) {
        this.dosimeterData = dosimeterData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // Saved state wins over any value set through setDosimeterData, so a recreated fragment
        // shows the dosimeter it had before.
        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
            dosimeterData = savedInstanceState.getParcelable(PARCEL_KEY_DOSIMETER_DATA);
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }

        IDrarirelBtManager btManager = getBtManager();
        if (null != btManager) {
            if (null != dosimeterData) {
                // The serial is trimmed before lookup; pairDosimeter also trims both sides when it
                // matches scan results, so stray whitespace in the account data does not break
                // matching.
                dosimeterAddress = btManager.getAddressForSerial(dosimeterData.DosimeterId.trim());
            }
        }

        // The adapter is created once and shares dosimeterData; the hosting activity is cast to
        // IDrarirelBtActivity, so a host that does not implement it throws ClassCastException
        // here.
        adapter = new DeviceDetailsFragmentAdapter(getContext(), dosimeterData, (IDrarirelBtActivity)getActivity());
        updateDialogCalled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_details, null);

        view.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.pressBack(DeviceDetailsFragment.this);
            }
        });

        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position picks the action. Row 0 does nothing and row 1 pairs. Row 2
                // opens firmware selection only when the adapter has exactly four rows, otherwise
                // it asks to unpair, as every later row does. For example, with three rows a tap
                // on row 2 confirms unpairing; with four rows row 2 updates firmware and row 3
                // unpairs.
                switch(i) {
                    case 0:
                        break;
                    // The alert below appears when there is no manager or Bluetooth is off.
                    case 1: // Pair to me
                        IDrarirelBtManager btManager = getBtManager();
                        if (null != btManager && btManager.isTurnedOn()) {
                            pairDosimeter();
                        } else {
                            DialogUtil.displayAlert(getContext(),
                                    AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                                    AppUtils.getStringFromResource(getContext(), R.string.dialog_message_turn_on_bt, "Please turn your bluetooth on"),
                                    AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"));
                        }
                        break;
                    case 2: // Update firmware
                        if (adapter.getCount() == 4) {
                            showFwSelection();
                        } else {
                            showConfirm();
                        }
                        break;
                    default:
                        showConfirm();
                        break;
                }
            }
        });

        TextView tvDeviceDetailsTitle = (TextView)view.findViewById(R.id.tvDeviceDetailsTitle);
        FontUtils.setTypeface(getContext(), new TextView[] { tvDeviceDetailsTitle }, null, null);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        writeLog(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Written after super so it lands in the same bundle that onCreate reads back.
        outState.putParcelable(PARCEL_KEY_DOSIMETER_DATA, dosimeterData);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != controller) {
            // Marked active on resume but inactive only in onStop, so a paused but still visible
            // fragment still counts as active.
            controller.setSubviewActive(true);
        }

        // Each receiver registered here is unregistered in onPause, so they fire only while the
        // fragment is resumed and are never registered twice.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.registerReceiver(preferredDeviceDcBr, new IntentFilter(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue()));
        lbm.registerReceiver(oadDataUpdateBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.UPDATE_DATA.getValue()));
        lbm.registerReceiver(updateDataBr, new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));
        lbm.registerReceiver(brDosimeterListChangeListener, new IntentFilter(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue()));
        lbm.registerReceiver(batteryInsuffientBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.INSUFFICENT_VOLTAGE.getValue()));
        lbm.registerReceiver(programmingErrorBr, new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue()));

        // Rows are refreshed because Bluetooth and connection state may have changed while no
        // receivers were listening.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }

        // Skipped while the firmware dialog is open, so coming back to the screen does not put the
        // manager into pairing mode or restart scanning under the update.
        if (!updateDialogCalled) {
            IDrarirelBtManager btManager = getBtManager();
            if (null != btManager) {
                // Pairing mode is switched on before scanning so that the scan results feed
                // getFoundDosimeters, which pairDosimeter searches.
                btManager.setPairing(TAG,true);
                btManager.startScan();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        IDrarirelBtManager btManager = getBtManager();
        if (null != btManager) {
            // Only pairing mode is switched off under the same owner tag; the scan started in
            // onResume is not stopped here.
            btManager.setPairing(TAG,false);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(preferredDeviceDcBr);
        lbm.unregisterReceiver(oadDataUpdateBr);
        lbm.unregisterReceiver(updateDataBr);
        lbm.unregisterReceiver(brDosimeterListChangeListener);
        lbm.unregisterReceiver(batteryInsuffientBr);
        lbm.unregisterReceiver(programmingErrorBr);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != controller) {
            controller.setSubviewActive(false);
        }
    }

    /**
     * On Yes, dosimeterData.DosimeterId goes to unpairDosimeter, which ignores a null id; No does
     * nothing.
     */
    private void showConfirm() {
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_message_confirm_unpair, "Are you sure you want to unpair dosimeter?"),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {
                        unpairDosimeter(dosimeterData.DosimeterId);
                    }

                    @Override
                    public void onCancelPress() {

                    }
                }
        );
    }

    /**
     * Picks the warning text by comparing the firmware chosen in appData with the firmware
     * reported by the dosimeter, then on Yes queues the dosimeter for the update.
     */
    private void showConfirmFw() {
        // The caller, showFwSelection, stores the chosen definition in appData before calling
        // here.
        FwDefinition fwDef = appData.getFwDefinition();

        if (null==fwDef) {
            List<FwDefinition> fwDefs = FwConfigUtils.getDosimeterFwDefinitions(getContext());
            appData.setFwDefinition(fwDefs.get(fwDefs.size() - 1));
        }
        String availFwVersion = fwDef.getFwVersion();

        FwVersion availableFwVersion = new FwVersion(availFwVersion);

        // With no dosimeter data the device version stays empty, which hasValidFwVersion treats as
        // not valid.
        String deviceFwVersion = "";
        if (null != dosimeterData) {
            deviceFwVersion = dosimeterData.FwVersion;
        }

        FwVersion deviceVersion = new FwVersion(deviceFwVersion);

        // Valid means non-null, non-empty and not equal to the processor's default string that
        // stands for data not yet read.
        boolean hasValidFwVersion = deviceFwVersion != null && deviceFwVersion.compareTo(DrarirelBtProcessorDataDefault.STRING.getValue()) != 0 && deviceFwVersion.length() != 0;

        // This same-firmware text remains only when the versions compare equal and the device
        // version is valid.
        String confirmMsg = AppUtils.getStringFromResource(getContext(), R.string.dialog_message_continue_fw_rewrite, "This dosimeter already has the same firmware. Do you still want to proceed?");

        // The sign of compareFwVersion decides. A negative result with a valid device version
        // gives the downgrade text. A positive result, or any result when the device version is
        // not valid, gives the update text. Zero with a valid version keeps the rewrite text.
        if ((DeviceInfoUtil.compareFwVersion(availableFwVersion, deviceVersion)) < 0 && hasValidFwVersion) {
            confirmMsg = AppUtils.getStringFromResource(getContext(), R.string.dialog_message_continue_fw_downgrade, "Downgrade firmware?");
        } else if ((DeviceInfoUtil.compareFwVersion(availableFwVersion, deviceVersion)) > 0 || !hasValidFwVersion) {
            confirmMsg = AppUtils.getStringFromResource(getContext(), R.string.dialog_message_continue_fw_update, "Do you wish to continue firmware update?");
        }

        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
                confirmMsg,
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {

                        // The start time is recorded for this address before the dosimeter is
                        // queued.
                        SharedPrefUtils.setPeripheralOadStartTime(getContext(), dosimeterAddress, appData.getCurrentGmtTime());

                        IDrarirelBtManager btManager = getBtManager();
                        if (null != btManager) {
                            // After queuing, if the preferred connection is active a waiting
                            // progress dialog is shown; the disconnect or OAD data receivers later
                            // open the update dialog once isForOAD reports this address. Otherwise
                            // the update dialog opens at once.
                            btManager.addToOadQueue(dosimeterAddress);
                            if (btManager.isPreferredActive()) {
                                showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_renewing_connection, "Waiting for dosimeter...") );
                            } else {
                                showFwUpdateDialog();
                            }
                        } else {
                            showFwUpdateDialog();
                        }
                    }

                    @Override
                    public void onCancelPress() {

                    }
                }
        );
    }

    /**
     * Firmware definitions come from FwConfigUtils, and the last entry is the one used when only
     * the latest firmware is allowed; in that mode no selection dialog is shown.
     */
    private void showFwSelection() {
        getResources();

        final List<FwDefinition> fwDefs = FwConfigUtils.getDosimeterFwDefinitions(getContext());

        if (appData.isLatestFwOnly()) {
            // The entry at index size - 1 becomes the chosen definition.
            appData.setFwDefinition(fwDefs.get(fwDefs.size() - 1));
            showConfirmFw();
        } else {

            // Items are added in the same order as fwDefs, so the index the dialog reports picks
            // the matching definition. Each anonymous item gets its version through a setter that
            // returns itself, since an anonymous class takes no constructor arguments.
            List<IDialogItem> dialogItems = new ArrayList<>();
            for (FwDefinition fwDef : fwDefs) {
                dialogItems.add(new IDialogItem() {
                    private String version;

                    @Override
                    public String getDialogItemTitle() {
                        return version;
                    }

                    public IDialogItem setVersion(String version) {
                        this.version = version;
                        return this;
                    }
                }.setVersion(fwDef.getFwVersion()));
            }

            // Index 0 is preselected when the dialog opens.
            DialogUtil.showSingleSelectionDialog(getContext(),
                    AppUtils.getStringFromResource(getContext(), R.string.dialog_title_select_fw, "Select Firmware"),
                    AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"),
                    dialogItems,
                    0,
                    new ISingleSelectionDialogListener() {

                        // Holds the same list the items were built from, handed in through
                        // setFwDefinitions below.
                        private List<FwDefinition> fwDefinitions;

                        @Override
                        public void onSubmit(List<IDialogItem> items, int selected) {
                            // A negative index means nothing was chosen, and the dialog then
                            // closes without further action.
                            if (selected > -1) {
                                appData.setFwDefinition(fwDefinitions.get(selected));
                                showConfirmFw();
                            }
                        }

                        public ISingleSelectionDialogListener setFwDefinitions(List<FwDefinition> fwDefinitions) {
                            this.fwDefinitions = fwDefinitions;
                            return this;
                        }
                    }.setFwDefinitions(fwDefs)
            );
        }
    }

    /**
     * Keeps a second low-battery alert from opening while one is shown; the alert's dismiss
     * listener clears it.
     */
    private boolean batteryWarningCalled;
    /**
     * Keeps a second retry prompt from opening after a programming error; cleared on cancel and
     * whenever showFwUpdateDialog runs.
     */
    private boolean fwFailedPrompt;
    /**
     * Completes the wait begun in showConfirmFw: when the preferred connection drops and this
     * address is queued for firmware update, the update dialog opens. Rows are refreshed in every
     * case.
     */
    private BroadcastReceiver preferredDeviceDcBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDrarirelBtManager btManager = getBtManager();
            if (null != btManager) {
                if (btManager.isForOAD(dosimeterAddress)) {
                    showFwUpdateDialog();
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Same check as the disconnect receiver, triggered by firmware update data, so whichever
     * broadcast comes first opens the dialog.
     */
    private BroadcastReceiver oadDataUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDrarirelBtManager btManager = getBtManager();
            if (null != btManager) {
                if (btManager.isForOAD(dosimeterAddress)) {
                    showFwUpdateDialog();
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Only refreshes the rows when Bluetooth data changes.
     */
    private BroadcastReceiver updateDataBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Refreshes the rows when the manager's list of dosimeters changes.
     */
    private BroadcastReceiver brDosimeterListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Fired when the dosimeter's charge is too low for a firmware update.
     */
    private BroadcastReceiver batteryInsuffientBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInsufficientCharge();
        }
    };

    /**
     * Fired when writing the firmware to the dosimeter fails.
     */
    private BroadcastReceiver programmingErrorBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProgrammingError();
        }
    };

    /**
     * Hides any waiting progress and clears fwFailedPrompt before the duplicate checks, so both
     * happen even when no new dialog opens. Duplicates are stopped by the flag and also by a tag
     * lookup in the child fragment manager, which finds a dialog kept across recreation.
     */
    private void showFwUpdateDialog() {
        hideProgDialog();
        fwFailedPrompt = false;
        if (updateDialogCalled) { return; }
        updateDialogCalled = true;
        FragmentManager fm = getChildFragmentManager();
        if (null != fm) {
            DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(UpdateFwDialog.TAG);
            if (null == fragment) {
                UpdateFwDialog dialog = new UpdateFwDialog();
                // The dismiss callback is the only place in this class that clears
                // updateDialogCalled; it also refreshes the rows to show the state after the
                // update.
                dialog.setController(new IUpdateFwDialogController() {
                    @Override
                    public void onDismissFwDialog() {
                        updateDialogCalled = false;
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                dialog.setDosimeterAddress(dosimeterAddress);
                // The dialog is kept across configuration changes, and the tag lookup above then
                // finds it instead of creating another.
                dialog.setRetainInstance(true);
                dialog.show(getChildFragmentManager(), UpdateFwDialog.TAG);
            }
        }
    }

    /**
     * Removes the address from the firmware queue so the update does not go on, hides progress,
     * and shows an alert with the stored minimum level filled into the message's integer
     * placeholder.
     */
    private void showInsufficientCharge() {

        if (batteryWarningCalled) {return;}
        batteryWarningCalled = true;

        IDrarirelBtManager btManager = getBtManager();
        if (null != btManager) {
            btManager.removeFromOadQueue(dosimeterAddress);
        }
        hideProgDialog();
        int voltage = SharedPrefUtils.getMinDosimeterVoltageForOad(getContext());

        DialogUtil.displayAlert(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                String.format(
                        AppUtils.getStringFromResource(getContext(), R.string.label_fw_update_insufficient_charge, "Firmware update cancelled, please ensure that the dosimeter battery level is more than %d&#37;&#37;"),
                        voltage),
                AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        batteryWarningCalled = false;
                    }
                });
    }

    /**
     * Dequeues the failed address, hides progress, and offers a retry that repeats the same path
     * as a confirmed update in showConfirmFw.
     */
    private void showProgrammingError() {

        if (fwFailedPrompt) {return;}
        fwFailedPrompt = true;

        // Without an address there is nothing to dequeue or retry.
        if (null==dosimeterAddress) { return; }

        IDrarirelBtManager btManager = getBtManager();
        if (null != btManager) {
            btManager.removeFromOadQueue(dosimeterAddress);
        }
        hideProgDialog();

        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                AppUtils.getStringFromResource(getContext(), R.string.label_fw_update_failed, "Firmware update has failed, do you want to retry?"),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {

                        // A retry records a new start time for the address before it is queued
                        // again.
                        SharedPrefUtils.setPeripheralOadStartTime(getContext(), dosimeterAddress, appData.getCurrentGmtTime());

                        IDrarirelBtManager btManager = getBtManager();
                        if (null != btManager) {
                            btManager.addToOadQueue(dosimeterAddress);
                            if (btManager.isPreferredActive()) {
                                showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_renewing_connection, "Waiting for dosimeter...") );
                            } else {
                                // Opening the update dialog clears fwFailedPrompt, as cancel does.
                                // Until then, further error broadcasts bring no second prompt.
                                showFwUpdateDialog();
                            }
                        } else {
                            showFwUpdateDialog();
                        }
                    }

                    @Override
                    public void onCancelPress() {
                        // Cancelling clears the guard so a later failure prompts again.
                        fwFailedPrompt = false;
                    }
                }
        );
    }

    /**
     * One instance serves every unpair request; unpairDosimeter sets the serial on it before each
     * task starts.
     */
    private UnpairDosimeterCallback unpairDosimeterCb = new UnpairDosimeterCallback();
    /**
     * Handles the server reply to an unpair request: on success it clears a matching preferred
     * device and starts an account sync.
     */
    private class UnpairDosimeterCallback implements Callback<API2UnpairDosimeterResponse> {

        private String serialNumber;

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        @Override
        public void onResponse(Call<API2UnpairDosimeterResponse> call, Response<API2UnpairDosimeterResponse> response) {
            // Replies that arrive while paused are dropped without hiding the progress dialog.
            if (isPaused) {return;}

            // On an unsuccessful HTTP reply only the server message is shown; preferences and the
            // local database are left as they were.
            if (!response.isSuccessful()) {
                hideProgDialog();
                showToast(response.message());
                return;
            }

            // Clear the preferred device if the unpaired dosimeter was the preferred one
            if (serialNumber.equalsIgnoreCase(adapter.getPreferredDosimeterId()) || serialNumber.trim().equalsIgnoreCase(adapter.getPreferredDosimeterId())) {
                // Marks the shared connected-dosimeter record as disconnected so other screens
                // stop showing the unpaired device as connected.
                if (appData.getConnectedDosimeter().isConnected()) {
                    appData.getConnectedDosimeter().setConnected(false);
                }
                if (null != getContext()) {
                    // Empty strings replace the stored preferred address and serial, so no device
                    // is preferred afterwards.
                    SharedPrefUtils.setPreferredDevice(getContext(), "");
                    SharedPrefUtils.setPreferredDosimeterSerial(getContext(), "");
                }
            }
            // The progress dialog is not hidden here; the sync started next shows its own message,
            // and accountDosimeterCb hides it.
            doSyncDosimeters();
            adapter.notifyDataSetChanged();
            if (null != controller) {
                controller.onDeviceSettingsChanged();
            }
        }

        @Override
        public void onFailure(Call<API2UnpairDosimeterResponse> call, Throwable t) {
            if (isPaused) {return;}
            hideProgDialog();
            showToast(t.getLocalizedMessage());
        }
    }

    /**
     * Replaces the local dosimeter rows for the logged-in account with the server list, tells
     * listeners when the list is empty, then leaves the screen.
     */
    private Callback<List<API2AccountDosimeterItem>> accountDosimeterCb = new Callback<List<API2AccountDosimeterItem>>() {
        @Override
        public void onResponse(Call<List<API2AccountDosimeterItem>> call, Response<List<API2AccountDosimeterItem>> response) {
            if (isPaused) {return;}

            // getContext is needed below, and it is only available while the fragment is attached.
            if (!isAdded()) {return;}
            List<API2AccountDosimeterItem> body = response.body();
            if (null != body) {
                DrarirelDb drarirelDb = DrarirelDb.getInstance(getContext());
                LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
                if (null != loginResponse) {
                    // Rows are deleted before saving so that dosimeters removed on the server
                    // disappear locally; without a login response nothing is deleted and the new
                    // list is only saved.
                    drarirelDb.deleteDosimetersForAccount(loginResponse.Account);
                }
                drarirelDb.saveAccountDosimeters(body);

                // No dosimeters left on the account, notify listeners
                if (body.size() == 0) {
                    Intent intent = new Intent(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue());
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
                    lbm.sendBroadcast(intent);
                }

                adapter.notifyDataSetChanged();

                if (null != controller) {
                    controller.onDeviceSettingsChanged();
                }
            }
            hideProgDialog();

            // Runs after every reply that gets past the paused and attached checks, even one with
            // no body, so the screen always closes once the sync answers.
            AppUtils.pressBack(DeviceDetailsFragment.this);
        }

        @Override
        public void onFailure(Call<List<API2AccountDosimeterItem>> call, Throwable t) {
            if (isPaused) {return;}
            hideProgDialog();
            // The throwable is null-checked before its message is shown.
            if (null !=t) {
                showToast(t.getLocalizedMessage());
            }
        }
    };

    /**
     * Progress is shown only while attached, but the task runs regardless; it is kept in
     * currentTask like the unpair task.
     */
    private void doSyncDosimeters() {
        if (isAdded()) {
            showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_getting_account_dosimeters, "Getting dosimeters...") );
        }
        currentTask = new AccountDosimeterTask(getContext(), accountDosimeterCb);
        currentTask.execute();
    }

    /**
     * A null id does nothing; otherwise the serial is set on the shared callback before the task
     * runs, so onResponse compares against this request's serial.
     */
    private void unpairDosimeter(String dosimeterId) {
        if (null != dosimeterId) {
            if (isAdded()) {
                showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_unpairing_dosimeter, "Unpairing..."));
            }

            unpairDosimeterCb.setSerialNumber(dosimeterId);
            // Both the serial and the Bluetooth address resolved in onCreate go to the task.
            currentTask = new UnpairDosimeterTask(getContext(), dosimeterId, dosimeterAddress, unpairDosimeterCb);
            currentTask.execute();
        }
    }

    /**
     * Looks for this dosimeter among the manager's scan results by trimmed, case-insensitive
     * serial; the first match leads to the confirmation, and with no data or no match an error
     * alert is shown.
     */
    private void pairDosimeter() {

        String preferredDosimeterId = null;

        if (null != dosimeterData) {
            preferredDosimeterId = dosimeterData.DosimeterId.trim();

            // Starts as an empty map, so without a manager the loop finds nothing and the alert is
            // shown.
            Map<String, DeviceInfoData> dosimeters = new HashMap<>();
            IDrarirelBtManager btManager = getBtManager();

            if (null != btManager) {
                dosimeters = btManager.getFoundDosimeters();
            }

            Set<String> keys = dosimeters.keySet();
            for (String address : keys) {
                DeviceInfoData dosimeter = dosimeters.get(address);
                String newSerialNumber = dosimeter.getSerialNumber().trim();
                writeLog(TAG, "pairDosimeter processorSerial=" + newSerialNumber + ", dosimeterData.DosimeterId=" + preferredDosimeterId);
                if (newSerialNumber.equalsIgnoreCase(preferredDosimeterId)) {
                    // Found dosimeter
                    promptUser(dosimeter);
                    return;
                }
            }
        }

        // Dosimeter not found nearby
        DialogUtil.displayAlert(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                AppUtils.getStringFromResource(getContext(), R.string.error_message_unable_to_find_dosimeter, "Unable to find this dosimeter nearby"),
                AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), null);
    }

    private void savePreferences(DeviceInfoData dosimeter) {
        Context ctx = getContext();
        if (null != ctx) {
            // The last read time for the new address is reset to 0 and its hourly record time set
            // to now before it becomes the preferred device.
            SharedPrefUtils.setDeviceLastReadTime(getContext(), dosimeter.getAddress(), 0l);
            SharedPrefUtils.setPreferredDevice(getContext(), dosimeter.getAddress());
            SharedPrefUtils.setPreferredDosimeterSerial(getContext(), dosimeter.getSerialNumber());
            DrarirelBtProcTracker.setLastHourlyRecordTime(getContext(), dosimeter.getAddress(), appData.getCurrentGmtTime());

            adapter.notifyDataSetChanged();

            // Show the connection state for the new preferred dosimeter
            IDrarirelBtManager btManager = getBtManager();
            // With a manager whose preferred connection is active, the status reads connecting;
            // with a manager that is not active it is left unchanged; with no manager it reads
            // scanning.
            if (null != btManager) {
                if (btManager.isPreferredActive()) {
                    appData.setConnectedDosimeter(new LocalDosimeterData(AppUtils.getStringFromResource(getContext(), R.string.label_connecting, "Connecting...")));
                }
            } else {
                appData.setConnectedDosimeter(new LocalDosimeterData(AppUtils.getStringFromResource(getContext(), R.string.label_scanning, "Looking for dosimeter...")));
            }

            // Three broadcasts follow: UPDATE_DATA makes listeners refresh,
            // PREFERRED_DEVICE_DISCONNECTED reaches preferredDeviceDcBr here and elsewhere, and
            // CHANGED_PREFERRED updates the tabs.
            Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

            intent = new Intent(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue());
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

            intent = new Intent(DrarirelBtProcessorBroadcast.CHANGED_PREFERRED.getValue()); // update tab view to reflect preferred
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

            // The host must be a TabbedDrarirelActivity, or this cast throws ClassCastException.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((TabbedDrarirelActivity) activity).renderTitleVisibility();
            }
        }
    }

    /**
     * The found serial fills the message's %s using the default locale; only Yes changes the
     * preferred device through savePreferences.
     */
    private void promptUser(final DeviceInfoData dosimeter) {
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_info, "Info"),
                String.format(Locale.getDefault(), AppUtils.getStringFromResource(getContext(), R.string.dialog_message_change_preferred_device, "Do you want to set %s as your preferred dosimeter?"),
                        dosimeter.getSerialNumber()),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {
                        savePreferences(dosimeter);
                    }

                    @Override
                    public void onCancelPress() {
                        // Do nothing
                    }
                });
    }
}
