/*
 * Shows the cradles found by Bluetooth scanning and walks the user through rewriting a cradle's
 * firmware. Tapping a row opens firmware selection, or picks the last definition directly when
 * only the latest is allowed. A confirmation follows, with its message chosen by comparing
 * versions, and a yes queues the cradle for OAD and opens UpdateCradleFwDialog as a child
 * fragment. Local broadcasts, registered from onResume to onPause, refresh the list, open the
 * update dialog once the cradle is queued, and on a programming error restart scanning and offer a
 * retry. updateDialogCalled and fwFailedPrompt keep the update dialog and the error prompt from
 * opening twice.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.drarirel.drarirel.shared.fragments.adapters.CradleListFragmentAdapter;
import com.drarirel.drarirel.shared.fragments.controllers.ICradleListFragmentController;
import com.drarirel.drarirel.shared.fragments.controllers.IUpdateCradleFwDialogController;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.FwVersion;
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

import java.util.ArrayList;
import java.util.List;

public class CradleListFragment extends DrarirelBtFragment
        implements IUpdateCradleFwDialogController {
    public static final String TAG = "CradleListFragment";

    /**
     * Bundle key for activeCradle, prefixed with the class's simple name.
     */
    private static final String PARCEL_KEY_ACTIVE_CRADLE =
            CradleListFragment.class.getSimpleName() + ".PARCEL_KEY_ACTIVE_CRADLE";

    /**
     * Set from outside through setController and may be null, so every use checks it; it is told
     * the subview is active in onResume and inactive in onStop.
     */
    private ICradleListFragmentController controller;

    private CradleListFragmentAdapter adapter;

    /**
     * Holds the cradle from the last row click, so a later OAD data broadcast can open that
     * cradle's update dialog.
     */
    private OadBrReceiver oadDataUpdateBr = new OadBrReceiver();

    /**
     * True from the moment showFwUpdateDialog opens the dialog until onDismissFwDialog; while
     * true, onResume does not restart scanning and showFwUpdateDialog returns early.
     */
    private boolean updateDialogCalled;

    private BroadcastReceiver updateDataBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver brDosimeterListChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * On a programming error, scanning restarts with cradles included and pairing on under TAG, as
     * in onResume, so the failed cradle can be found again before the retry prompt.
     */
    private BroadcastReceiver programmingErrorBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                btManager.setIncludeCradles(true);
                btManager.setPairing(TAG, true);
                btManager.startScan();
            }

            showProgrammingError();
        }
    };

    private FwSelectionDialogListener fwSelectionDl = new FwSelectionDialogListener();
    private UpdateFwConfirmDialogListener updateFwConfirmDl = new UpdateFwConfirmDialogListener();

    private ProgrammingErrorConfirmDialogListener programmingErrorDl =
            new ProgrammingErrorConfirmDialogListener();

    /**
     * Set by the first programming error and cleared only when the retry prompt is answered, so
     * repeated error broadcasts show one prompt.
     */
    private boolean fwFailedPrompt;

    /**
     * Copy of the cradle last confirmed for update; it is saved in onSaveInstanceState and
     * restored in onCreate, so a programming error after recreation can still name the cradle to
     * retry.
     */
    private DeviceInfoData activeCradle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");

            // Parcelable
            activeCradle = savedInstanceState.getParcelable(PARCEL_KEY_ACTIVE_CRADLE);
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }

        // The hosting activity must implement IDrarirelBtActivity, or this cast throws
        // ClassCastException.
        adapter = new CradleListFragmentAdapter(getContext(), (IDrarirelBtActivity) getActivity());

        // Reset on every creation, so a new instance starts out allowed to scan and open the
        // update dialog.
        updateDialogCalled = false;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cradle_list, null);

        // Back button
        rootView.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that arrive after the fragment has been detached, when there is
                // no activity to go back through.
                if (!isAdded()) {
                    return;
                }

                FragmentActivity act = getActivity();
                if (act != null) {
                    act.onBackPressed();
                }
            }
        });

        // list view
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                writeLog(TAG, "onItemClick position=" + pos);

                // Position 0 is never treated as a cradle; only later rows are cast to
                // DeviceInfoData and open firmware selection.
                if (pos > 0) {
                    DeviceInfoData cradleInfo = (DeviceInfoData) adapter.getItem(pos);
                    // The cradle is remembered before any dialog opens, so OAD broadcasts during
                    // selection and confirmation already refer to it.
                    oadDataUpdateBr.setCradleInfo(cradleInfo);
                    showFwSelection(cradleInfo);
                }
            }
        });

        // tv items
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvCradleListTitle);
        FontUtils.setTypeface(getContext(), new TextView[] { tvTitle }, null, null);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        writeLog(TAG, "onSaveInstanceState");
        // Written before the super call along with the rest of the state; it may be null if no
        // update was confirmed yet.
        outState.putParcelable(PARCEL_KEY_ACTIVE_CRADLE, activeCradle);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        writeLog(TAG, "onResume");
        if (controller != null) {
            controller.setSubviewActive(true);
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());

        // All four receivers are registered here and unregistered in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        lbm.registerReceiver(oadDataUpdateBr,
                new IntentFilter(DrarirelBtOadProcessorBroadcast.UPDATE_DATA.getValue()));

        lbm.registerReceiver(updateDataBr,
                new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue()));

        lbm.registerReceiver(brDosimeterListChangeListener, new IntentFilter(
                DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue()));

        lbm.registerReceiver(programmingErrorBr,
                new IntentFilter(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue()));

        // Refreshes rows that may have changed while the receivers were unregistered.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Scan for cradles only while no update dialog is shown
        if (!updateDialogCalled) {
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                // In case previously set to false, this will reset to true so that cradles shown
                // in list.
                btManager.setIncludeCradles(true);
                btManager.setPairing(TAG, true);
                btManager.startScan();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume set, turning pairing off for TAG and excluding cradles so scans
        // from other screens do not list them.
        IDrarirelBtManager btManager = getBtManager();
        if (btManager != null) {
            btManager.setPairing(TAG, false);
            btManager.setIncludeCradles(false);
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(oadDataUpdateBr);
        lbm.unregisterReceiver(updateDataBr);
        lbm.unregisterReceiver(brDosimeterListChangeListener);
        lbm.unregisterReceiver(programmingErrorBr);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with setSubviewActive(true) in onResume.
        if (controller != null) {
            controller.setSubviewActive(false);
        }
    }

    @Override
    public void onDismissFwDialog() {
        // Called back by UpdateCradleFwDialog, which gets this fragment through setController;
        // clearing the flag lets the next onResume scan again and allows a new update dialog.
        updateDialogCalled = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setController(ICradleListFragmentController controller) {
        this.controller = controller;
    }

    /*
     * Private Methods
     */

    private void showFwSelection(final DeviceInfoData cradleInfo) {
        // Called only from a row click, with the cradle that row holds.
        if (!isAdded()) { return; }

        AppData appData = AppData.getInstance();
        List<FwDefinition> fwDefinitions =
                FwConfigUtils.getCradleFwDefinitions(getContext());

        // In latest-only mode the last definition is taken as the newest, so with three
        // definitions index 2 is stored; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        if (appData.isLatestFwOnly()) {
            FwDefinition fwDefinition = fwDefinitions.get(
                    fwDefinitions.size() - 1);
            appData.setCradleFwDefinition(fwDefinition);
            showConfirmFw(cradleInfo);
            return;
        }

        writeLog(TAG, "showFwSelection");

        // Items are added in the same order as fwDefinitions, so the index the dialog returns maps
        // straight back to a definition.
        List<IDialogItem> items = new ArrayList<>();
        for (final FwDefinition fw : fwDefinitions) {
            IDialogItem item = new IDialogItem() {
                private String version;

                public IDialogItem setVersion(String version) {
                    this.version = version;
                    return this;
                }

                @Override
                public String getDialogItemTitle() {
                    return version;
                }
            }.setVersion(fw.getFwVersion());
            items.add(item);
        }
        // The listener keeps the cradle and the list because the dialog only reports an index.
        fwSelectionDl.setCradleInfo(cradleInfo);
        fwSelectionDl.setFwDefinitions(fwDefinitions);

        // The dialog opens with the first item, index 0, selected.
        DialogUtil.showSingleSelectionDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_select_fw,
                    "Select Firmware"),
                AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"),
                items, 0, fwSelectionDl);
    }

    private void showConfirmFw(DeviceInfoData cradleInfo) {
        if (!isAdded()) {
            return;
        }

        writeLog(TAG, "showConfirmFw");
        AppData appData = AppData.getInstance();
        // If nothing was stored, as when confirmation runs without a prior selection, the last
        // definition is used and stored, as in latest-only mode.
        FwDefinition selectedDefinition = appData.getCradleFwDefinition();

        if (selectedDefinition == null) {
            List<FwDefinition> fwDefinitions =
                    FwConfigUtils.getCradleFwDefinitions(getContext());

            FwDefinition fwDefinition = fwDefinitions.get(
                    fwDefinitions.size() - 1);
            appData.setCradleFwDefinition(fwDefinition);
            selectedDefinition = fwDefinition;
        }

        String selectedFw = selectedDefinition.getFwVersion();
        FwVersion newFw = new FwVersion(selectedFw);

        String currentFw = cradleInfo.getFirmwareRevision();
        FwVersion currFw = new FwVersion(currentFw);

        // A missing or default revision counts as no firmware
        boolean hasCurrentFw = true;
        if (currentFw == null ||
                currentFw.compareTo(
                    DrarirelBtProcessorDataDefault.STRING.getValue()) == 0
                || currentFw.length() == 0) {
            hasCurrentFw = false;
        }

        String defaultConfirmMsg = AppUtils.getStringFromResource(
                getContext(), R.string.dialog_message_continue_cradle_fw_rewrite,
                "This cradle already has the same firmware. Do you still want to proceed?");

        // Message choice: a negative comparison with a current revision selects the downgrade
        // text, a positive one or no current revision selects the update text, and zero keeps the
        // same-firmware text. A cradle reporting an empty revision thus gets the update text even
        // when the comparison is negative.
        if (DeviceInfoUtil.compareFwVersion(newFw, currFw) < 0
                && hasCurrentFw) {
            defaultConfirmMsg = AppUtils.getStringFromResource(
                    getContext(), R.string.dialog_message_continue_fw_downgrade,
                    "Downgrade firmware?");
        } else if (DeviceInfoUtil.compareFwVersion(newFw, currFw) > 0
            || !hasCurrentFw) {
            defaultConfirmMsg = AppUtils.getStringFromResource(
                    getContext(), R.string.dialog_message_continue_fw_update,
                    "Do you wish to continue firmware updated?");
        }

        // Stored as a copy, and this one object goes to the confirm listener and to the
        // programming-error path.
        activeCradle = new DeviceInfoData(cradleInfo);
        updateFwConfirmDl.setCradleInfo(activeCradle);
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning,
                    "Warning"),
                defaultConfirmMsg,
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                updateFwConfirmDl);
    }

    private void showFwUpdateDialog(DeviceInfoData cradleInfo) {
        if (!isAdded()) { return; }

        if (cradleInfo != null) {
            writeLog(TAG, "showFwUpdateDialog " + cradleInfo.getAddress());
        }

        // hide prog dialog
        hideProgDialog();
        if (updateDialogCalled) { return; }
        updateDialogCalled = true;

        // Show update dialog
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            // A dialog already present in the child manager under this tag is left in place rather
            // than shown twice.
            DialogFragment existing = (DialogFragment) fm.findFragmentByTag(
                    UpdateCradleFwDialog.TAG);

            // Don't show dialog if already added
            if (existing == null) {
                UpdateCradleFwDialog dialog = new UpdateCradleFwDialog();
                // Passing this fragment as controller is how onDismissFwDialog gets called back.
                dialog.setController(this);
                dialog.setCradleAddress(cradleInfo.getAddress());
                dialog.setRetainInstance(true);
                dialog.show(getChildFragmentManager(), UpdateCradleFwDialog.TAG);
            }
        }
    }

    private void showProgrammingError() {
        writeLog(TAG, "showProgrammingError");

        if (fwFailedPrompt) {
            return;
        }

        fwFailedPrompt = true;

        // With no cradle confirmed there is nothing to retry, but fwFailedPrompt stays set until a
        // prompt is answered.
        if (activeCradle == null) {
            return;
        }

        // Remove Programming Error Address from OadQueue so app can scan and update.
        IDrarirelBtManager btManager = getBtManager();
        if (btManager != null) {
            btManager.removeFromOadQueue(activeCradle.getAddress());
        }

        // hide prog dialog
        hideProgDialog();

        // Prompt retry
        programmingErrorDl.setCradleInfo(activeCradle);
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                AppUtils.getStringFromResource(
                    getContext(), R.string.label_fw_update_failed,
                    "Firmware update has failed, do you want to retry?"),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"),
                programmingErrorDl);
    }

    /*
     * Internal Classes
     */

    private class FwSelectionDialogListener
            implements ISingleSelectionDialogListener {
        /**
         * Filled by showFwSelection just before the dialog opens; onSubmit reads both fields.
         */
        private DeviceInfoData cradleInfo;
        private List<FwDefinition> fwDefinitions;

        public void setCradleInfo(DeviceInfoData cradleInfo) {
            this.cradleInfo = cradleInfo;
        }

        public void setFwDefinitions(List<FwDefinition> fwDefinitions) {
            this.fwDefinitions = fwDefinitions;
        }

        @Override
        public void onSubmit(List<IDialogItem> items, int index) {
            // User picked a firmware version
            if (index > -1) {
                AppData appData = AppData.getInstance();
                // The chosen definition is stored in AppData, where showConfirmFw reads it back.
                appData.setCradleFwDefinition(fwDefinitions.get(index));
                showConfirmFw(cradleInfo);
            }
        }
    }

    /**
     * Handles the confirmation answer: yes records the start time, queues the address and opens
     * the update dialog; no does nothing.
     */
    private class UpdateFwConfirmDialogListener implements IConfirmDialogListener {
        private DeviceInfoData cradleInfo;

        public void setCradleInfo(DeviceInfoData cradleInfo) {
            this.cradleInfo = cradleInfo;
        }

        @Override
        public void onOkPress() {
            // A yes with no cradle set does nothing.
            if (cradleInfo == null) {
                return;
            }

            // User chose yes for fw update, now show fw update dialog
            String address = cradleInfo.getAddress();

            AppData appData = AppData.getInstance();

            // Record the OAD start time for this cradle
            SharedPrefUtils.setPeripheralOadStartTime(getContext(), address,
                    appData.getCurrentGmtTime());

            // The address is queued only when a manager is available, but the update dialog opens
            // either way.
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                // Set update pending for this cradle
                btManager.addToOadQueue(address);
            }

            showFwUpdateDialog(cradleInfo);
        }

        @Override
        public void onCancelPress() { }
    }

    /**
     * Same steps as UpdateFwConfirmDialogListener for a retry, except that both answers also clear
     * fwFailedPrompt so a later failure prompts again.
     */
    private class ProgrammingErrorConfirmDialogListener implements IConfirmDialogListener {
        private DeviceInfoData cradleInfo;

        public void setCradleInfo(DeviceInfoData cradleInfo) {
            this.cradleInfo = cradleInfo;
        }

        @Override
        public void onOkPress() {
            if (cradleInfo == null) {
                return;
            }

            // User chose to retry the fw update, now show fw update dialog
            AppData appData = AppData.getInstance();
            String address = cradleInfo.getAddress();

            SharedPrefUtils.setPeripheralOadStartTime(getContext(), address,
                    appData.getCurrentGmtTime());

            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                // Set update pending for this cradle
                btManager.addToOadQueue(address);
            }

            showFwUpdateDialog(cradleInfo);
            // Cleared after the dialog is requested; showFwUpdateDialog itself returns early if
            // updateDialogCalled is still true.
            fwFailedPrompt = false;
        }

        @Override
        public void onCancelPress() {
            // Declining also re-arms the prompt for the next programming error.
            fwFailedPrompt = false;
        }
    }

    /**
     * Opens the update dialog when the manager reports the remembered cradle's address as queued
     * for OAD, and with no manager only hides the progress dialog.
     */
    private class OadBrReceiver extends BroadcastReceiver {
        private DeviceInfoData cradleInfo;

        public void setCradleInfo(DeviceInfoData cradleInfo) {
            this.cradleInfo = cradleInfo;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Before any row is clicked there is no cradle to check, so the broadcast is ignored,
            // list refresh included.
            if (cradleInfo == null) {
                return;
            }

            // Show the update dialog once the selected cradle is queued for OAD
            IDrarirelBtManager btManager = getBtManager();
            if (btManager != null) {
                if (btManager.isForOAD(cradleInfo.getAddress())) {
                    showFwUpdateDialog(cradleInfo);
                }
            } else {
                hideProgDialog();
            }
            // Refreshes the list on every broadcast that gets past the null check.
            adapter.notifyDataSetChanged();
        }
    }
}
