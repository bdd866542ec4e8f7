/*
 * Runs a long-lived Android service that scans for Bluetooth LE dosimeters and cradles in a
 * repeating start and stop cycle, and hands each accepted device to its own processor. The cycle
 * runs on a private handler thread. startScan checks its gates and posts a start, the start
 * schedules a stop after the active period, and each stop schedules the next start after the
 * paused period, with both lengths taken from AppData. Scan callbacks classify devices by
 * advertised name and record them in the shared DrarirelBtSharedData maps. Within the AppData
 * device limit they open processors for the preferred dosimeter or, while some device waits for
 * OAD, for other dosimeters and cradles. A Timer runs checkStates every minute to drop idle
 * connections, raise notifications and restart scanning, and receivers react to adapter power
 * changes and local events; scan times and counters persist in shared preferences.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.ServicesFgNotificationUtil;
import com.drarirel.drarirel.shared.services.bt.base.constants.BtManagerMessageIntentData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtOadProcessor;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppPackageUtils;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.PeripheralUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Main Drarirel BT manager, scanning components are implemented here
 */
@SuppressWarnings("FieldCanBeLocal")
public class DrarirelBtManagerService extends IntentService implements IDrarirelBtManager {

    private static final String TAG = "DrarirelBtManagerService";
    private DrarirelLogger dLogger;
    /**
     * Shared store of found and connected dosimeters and cradles. Connected processors are kept
     * both in a list and in a map keyed by address, and the code here updates the two together.
     */
    private DrarirelBtSharedData data;
    /**
     * Holds a ScanCallback on API 21 and later, or a BluetoothAdapter.LeScanCallback below it,
     * chosen once in initializeScanCallback. The scan and stop methods cast it using the same
     * version check, so those checks must stay in step.
     */
    private Object scanCallback;
    /**
     * Name fragments loaded from resources in onCreate. A device counts as a dosimeter when its
     * advertised name contains any of them, and the same fragments are stripped from the name to
     * get its serial.
     */
    private ConcurrentSkipListSet<String> dosimeterNames;
    /**
     * Cradle name fragments, used for the cradle substring test and for stripping the cradle
     * serial out of the name.
     */
    private ConcurrentSkipListSet<String> cradleNames;
    /**
     * True from the moment a scan starts, or an idle scan period is staged for an unstable or
     * failing adapter, until scanStopFacade runs on the handler thread. startScan reads it to
     * avoid posting a second start, and stopScan reads it to decide whether an adapter stop is
     * needed.
     */
    private boolean scanning;
    private boolean isScreenAwake;
    /**
     * Set through setPairing. While true, getWaitPeriod keeps the unpaired periods, and startScan
     * keeps scanning with the preferred device connected, but only while the app is in the
     * foreground.
     */
    private boolean isPairing;
    /**
     * False until setIncludeCradles is called; while false, checkDeviceType logs devices
     * recognised as cradles and otherwise ignores them.
     */
    private boolean includeCradles;
    /**
     * Runs checkStates on its own thread, separate from the scan handler thread, so checkStates
     * and the scan methods rely on their synchronized modifiers; cancelled in onDestroy.
     */
    private Timer timer;

    //  dev addresses below should be ignored
    private Map<String, String> unknowDevices = new ConcurrentHashMap<>();

    private long lastScreenWake = 0;

    private IBinder binder = new DrarirelBtManagerBinder();

    /**
     * Scheduled at a fixed rate in onCreate: first run 30000 ms after creation, then every 60000
     * ms.
     */
    private TimerTask checkStatesTask = new TimerTask() {
        @Override
        public void run() {
            checkStates();
        }
    };

    /**
     * Reacts to system adapter power changes only. STATE_ON resumes scanning. STATE_OFF marks the
     * app-level dosimeter as disconnected, drops connected processors and ends the scan period.
     * Transitional states such as turning on or turning off are ignored.
     */
    private BroadcastReceiver btAdapterStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_ON");
                        startScan();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_OFF");
                        AppData.getInstance().getConnectedDosimeter().setConnected(false);
                        clearConnectedDevices();
                        // stopScan still schedules a restart, but startScan returns early while
                        // the adapter is not on and schedules nothing, so the cycle halts until
                        // STATE_ON arrives.
                        stopScan();
                        break;
                }
            }
        }
    };

    /**
     * Restarts scanning when the preferred device is reported disconnected; startScan's own gates
     * decide whether a scan actually begins.
     */
    private BroadcastReceiver preferredDeviceDcListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            writeLog(TAG, "preferredDeviceDcListener onReceive");

            startScan();
        }

    };

    /**
     * When the account has no dosimeters, the stored preferred address and serial are blanked,
     * which makes isPreferredDeviceSet return false from then on.
     */
    private BroadcastReceiver accountDosimetersEmptyBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearPreferences();
        }
    };

    //  as triggered by restartScan()
    private Runnable scanStarter = new Runnable() {
        // Runs startScan on the handler thread after the paused period. Removing this runnable
        // beforehand drops any other pending scanStarter posts, because every stopScan queues one
        // and several can pile up.
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {
                handler.removeCallbacks(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            startScan();
        }
    };

    //  triggered by startScan(), performs actual scanning
    private Runnable scanStartFacade = new Runnable() {
        // Runs on the handler thread after startScan posts it. pauseScan is scheduled even when
        // the start did nothing (no permission, no scanner, refused start), so the stop and
        // restart steps still run and the cycle keeps retrying.
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanLevel21();
            } else {
                scanLegacy();
            }

            pauseScan();
        }
    };

    /**
     * Posted by pauseScan after the active period. stopScan schedules the next start, and removing
     * this runnable afterwards drops any duplicate stop queued by an earlier pauseScan.
     */
    private Runnable scanStopper = new Runnable() {
        @Override
        public void run() {
            stopScan();

            try {
                handler.removeCallbacks(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Performs the adapter stop on the handler thread, after stopScan posts it. scanning is
     * cleared and broadcast before the adapter call, and the version check matches the one used to
     * start the scan.
     */
    private Runnable scanStopFacade = new Runnable() {
        @Override
        public void run() {
            setScanning(false);

            writeLog(TAG, "stopScan");

            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopLevel21();
            } else {
                stopLegacy();
            }
        }
    };

    /**
     * Single background thread on which the start, stop and callback-clearing runnables run one
     * after another, in the order they were posted.
     */
    private HandlerThread handlerThread;

    private Handler handler;
    private PowerManager.WakeLock wakeLock;

    /**
     * IntentService needs a worker-thread name, and TAG is used for it.
     */
    public DrarirelBtManagerService() {
        super(TAG);
    }

    /**
     * Sets up, in dependency order, the shared data and logger, the name sets, the receivers, the
     * handler thread, the timer and the scan callback. The first startScan comes last because it
     * posts to the handler and hands the callback to the scanner.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        data = DrarirelBtSharedData.getInstance(context);

        dLogger = DrarirelLogger.getInstance(context);

        scanning = false;

        //  init names
        dosimeterNames = new ConcurrentSkipListSet<>();
        dosimeterNames.add(context.getString(R.string.dosimeter_name));
        dosimeterNames.add(context.getString(R.string.dosimeter_name_2));

        cradleNames = new ConcurrentSkipListSet<>();
        cradleNames.add(context.getString(R.string.cradle_name));

        AppData appData = AppData.getInstance();

        // The OAD set is shared through AppData. It is created here if absent, so that later size
        // and contains calls in this class have a set to read.
        if (appData.getOadSet() == null) {
            appData.setOadSet(new ConcurrentSkipListSet<String>());
        }

        context.registerReceiver(btAdapterStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        localBroadcastManager.registerReceiver(preferredDeviceDcListener, new IntentFilter(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue()));
        localBroadcastManager.registerReceiver(accountDosimetersEmptyBr, new IntentFilter(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue()));

        // The thread must be running and the handler built before the startScan at the end of
        // onCreate, which posts to this handler.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        timer = new Timer();
        timer.scheduleAtFixedRate(checkStatesTask, 30000, 60000);

        // Treats service start as the last hourly record push for the preferred device, so the
        // no-hourly-record alert in checkStates waits a full two hours from now.
        long currentTime = appData.getCurrentGmtTime();
        DrarirelBtProcTracker.setLastHourlyRecordTime(context, SharedPrefUtils.getPreferredDevice(context), currentTime);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "::MyWakelockTag");

        // Must run before startScan, because the start runnable passes this callback to the
        // scanner.
        initializeScanCallback();

        // Publishes this instance through AppData so other components can reach the manager;
        // onDestroy sets it back to null.
        AppData.getInstance().setBtManager(this);

        startScan();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Empty. onStartCommand below is overridden without calling the IntentService version, so
     * intents are not queued to this worker; all work comes from onCreate, the handler thread and
     * the timer.
     */
    @Override
    protected void onHandleIntent(Intent intent) { }

    /**
     * Each start request only refreshes the foreground notification. START_STICKY asks the system
     * to recreate the service after it is killed, which runs onCreate and starts scanning again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        renderNotification();

        return START_STICKY;
    }

    /**
     * The notification is shown only when the foreground-service preference is on and a user is
     * logged in; in every other case it is dismissed.
     */
    @Override
    public void renderNotification() {
        boolean showNotif = SharedPrefUtils.getServicesForeground(getApplicationContext());

        if (!showNotif) {
            ServicesFgNotificationUtil.dismiss(getApplicationContext(), this);
        } else {
            if (UserDataUtils.hasUserLogged(getApplicationContext())) {
                //  show notification
                ServicesFgNotificationUtil.show(getApplicationContext(), this);
            } else {
                //  dismiss
                ServicesFgNotificationUtil.dismiss(getApplicationContext(), this);
            }
        }
    }

    /**
     * Tear-down order matters. stopScan queues the adapter stop and also schedules a delayed
     * restart, and the next line cancels that restart. The posted runnable below clears the
     * callback only after the queued stop has used it.
     */
    @Override
    public void onDestroy() {

        writeLog(TAG, "onDestroy");

        stopScan();
        handler.removeCallbacks(scanStarter);

        timer.cancel();

        Context context = getApplicationContext();

        context.unregisterReceiver(btAdapterStateListener);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        localBroadcastManager.unregisterReceiver(preferredDeviceDcListener);
        localBroadcastManager.unregisterReceiver(accountDosimetersEmptyBr);

        // The queued stop reads the callback, so it is cleared on the handler thread after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanCallback != null) {
                    scanCallback = null;
                }
            }
        });

        // quitSafely still delivers messages that are already due, such as the queued stop and the
        // callback clear, but drops delayed ones that are still waiting.
        handlerThread.quitSafely();

        AppData.getInstance().setBtManager(null);

        super.onDestroy();
    }

    /**
     * Returns false when the device has no Bluetooth adapter. Otherwise it is true only in
     * STATE_ON, not while the adapter is turning on.
     */
    @Override
    public synchronized boolean isTurnedOn() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            return (btAdapter.getState() == BluetoothAdapter.STATE_ON);
        }

        return false;
    }

    /**
     * Returns the local scanning flag, or false when the device has no adapter.
     */
    @Override
    public synchronized boolean isScanning() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            return scanning;
        }

        return false;
    }

    /**
     * Compares each connected processor's address with the stored preferred address, ignoring
     * case. A processor without an address throws a NullPointerException, which is caught and
     * skipped, so the search goes on. True as soon as a processor exists, whatever its connection
     * state.
     */
    @Override
    public synchronized boolean isPreferredActive() {
        String preferred = SharedPrefUtils.getPreferredDevice(getApplicationContext());

        for (IDrarirelBtProcessor processor : data.getConnectedDosimeterList()) {
            try {
                if (processor.getAddress().equalsIgnoreCase(preferred)) {
                    return true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Like isPreferredActive, but the matching processor's data must also report CONNECTED. The
     * first match that has data decides the result; a match without data lets the search continue.
     */
    @Override
    public boolean isPreferredConnected() {

        String preferred = SharedPrefUtils.getPreferredDevice(getApplicationContext());

        for (IDrarirelBtProcessor processor : data.getConnectedDosimeterList()) {
            try {
                if (processor.getAddress().equalsIgnoreCase(preferred)) {

                    IDrarirelBtProcessorBaseData procData = processor.getData();
                    if (procData != null) {
                        return procData.getConnectionState().equals(DrarirelBtConnectionState.CONNECTED.getValue());
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * True only when the address is in the shared OAD set. A null address or a missing set gives
     * false. The match is exact, so letter case must agree with how the address was added.
     */
    @Override
    public synchronized boolean isForOAD(String address) {
        if (address != null) {
            AppData data = AppData.getInstance();
            if (data.getOadSet() != null) {
                if (data.getOadSet().contains(address)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A missing set is created first. The contains check and the set itself both keep each address
     * at most once.
     */
    @Override
    public synchronized void addToOadQueue(String address) {
        writeLog(TAG, "addToOadQueue=" + address);

        if (address != null) {
            AppData data = AppData.getInstance();
            if (data.getOadSet() == null) {
                data.setOadSet(new ConcurrentSkipListSet<String>());
            }

            if (!data.getOadSet().contains(address)) {
                data.getOadSet().add(address);
            }
        }
    }

    @Override
    public synchronized void removeFromOadQueue(String address) {
        writeLog(TAG, "removeFromOadQueue=" + address);

        if (address != null) {
            AppData data = AppData.getInstance();
            if (data.getOadSet() != null) {
                data.getOadSet().remove(address);
            }
        }
    }

    /**
     * Linear search of the found dosimeters by serial, ignoring case. Returns an empty string, not
     * null, when the serial is null or nothing matches.
     */
    @SuppressWarnings("unused")
    @Override
    public synchronized String getAddressForSerial(String serial) {
        if (serial != null) {
            for (DeviceInfoData data: this.data.getFoundDosimeters().values()) {
                if (data.getSerialNumber().equalsIgnoreCase(serial)) {
                    return data.getAddress();
                }
            }
        }

        return "";
    }

    //////////////////////////////////////
    // private
    //////////////////////////////////////

    private void writeLog(String location, String text) {
        // Logging is best effort. It is skipped until onCreate sets the logger, and a
        // NullPointerException from the logger is swallowed, so logging never interrupts the scan
        // flow.
        if (dLogger != null) {
            try {
                dLogger.write(location, text);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Substring test against every configured dosimeter fragment. A device that advertises no name
     * is never a dosimeter. For example, a name made of a configured fragment followed by a serial
     * contains that fragment and matches.
     */
    private synchronized boolean isDosimeter(BluetoothDevice device) {
        if (dosimeterNames == null) {
            return false;
        }

        String name = device.getName();

        writeLog(TAG, "isDosimeter name=" + name + ", address=" + device.getAddress());

        if (name != null) {
            for (String target: dosimeterNames) {
                if (name.indexOf(target) > -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same substring test against the cradle fragments. cradleNames is filled in onCreate before
     * the first scan can report a device.
     */
    private synchronized boolean isCradle(BluetoothDevice device) {
        String name = device.getName();

        writeLog(TAG, "isCradle name=" + name + ", address=" + device.getAddress());

        if (name != null) {
            for (String target: cradleNames) {
                if (name.indexOf(target) > -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes every configured dosimeter fragment from the name and returns the rest; for example,
     * a fragment followed by 12345 gives 12345, and null stays null. replaceAll treats each
     * fragment as a regular expression, so regex characters in a fragment change what gets
     * removed.
     */
    @SuppressWarnings({"CharsetObjectCanBeUsed", "unused"})
    private String getDosimeterSerialFromName(String name) {
        if (name != null) {
            for (String target: dosimeterNames) {
                name = name.replaceAll(target, "");
            }
        }

        return name;
    }

    /**
     * Cradle counterpart of getDosimeterSerialFromName, with the same regular-expression handling.
     */
    private String getCradleSerialFromName(String name) {
        if (name != null) {
            for (String target: cradleNames) {
                name = name.replaceAll(target, "");
            }
        }

        return name;
    }

    /**
     * Logged in means a stored login response whose ID is non-empty; the AppData check only guards
     * against a null singleton.
     */
    private synchronized boolean isLoggedIn() {

        Context context = getApplicationContext();
        AppData appData = AppData.getInstance();

        if (appData != null) {
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse != null) {
                String userId = loginResponse.ID;
                if (userId != null) {
                    return userId.length() > 0;
                }
            }
        }

        return false;
    }

    /**
     * Called from the scan callbacks for each advertisement that was not skipped. The dosimeter
     * test comes first, so a name containing both kinds of fragment is treated as a dosimeter. A
     * device that is neither is stored in unknowDevices, so later reports under the same name are
     * dropped early by shouldSkipDevice.
     */
    private synchronized void checkDeviceType(BluetoothDevice device) {
        if (device != null) {
            //  check if device is dosimeter or cradle
            String address = device.getAddress();

            AppData appData = AppData.getInstance();

            writeLog(TAG, "found device=" + address);

            if (isDosimeter(device) && address != null) {
                //  dosimeter

                writeLog(TAG, "checkDeviceType found dosimeter " + address + ", serial=" + getDosimeterSerialFromName(device.getName()));

                //  update the found dosimeters and their timestamp
                updateFoundDosimeters(device);

                // The found entry was just refreshed, even for devices already connected, which
                // keeps getFoundDosimeters reporting them in range. Checking the connected map
                // next gives each address at most one processor.
                if (data.getConnectedDosimeters() != null) {
                    try {
                        if (data.getConnectedDosimeters().get(address) == null) {
                            //  not yet connected
                            writeLog(TAG, "connectedDosimeters does not contain " + address);

                            // New processors open only while fewer than AppData's maximum are
                            // connected. For example, with a limit of 1 and one processor already
                            // present, further dosimeters are only listed as found.
                            if (data.getConnectedDosimeters().size() < appData.getMaxDevice()) {
                                processDosimeterForReading(device);
                            } else {
                                writeLog(TAG, "connectedDosimeters reached max count");
                            }
                        } else {
                            writeLog(TAG, "connectedDosimeters already contains " + address);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    writeLog(TAG, "connectedDosimeters is null");
                }
            } else if (isCradle(device)) {
                //  cradle
                writeLog(TAG, "checkDeviceType found cradle " + address + ", serial=" + getCradleSerialFromName(device.getName()));

                // Unlike dosimeters, cradles are not even added to the found list unless cradle
                // mode is on.
                if (includeCradles) {
                    //  update the found cradles and their timestamp
                    updateFoundCradles(device);

                    if (data.getConnectedCradles() != null) {

                        if (data.getConnectedCradles().get(address) == null) {
                            //  not yet connected
                            writeLog(TAG, "connectedCradles does not contain " + address);

                            if (data.getConnectedCradles().size() < appData.getMaxDevice()) {
                                processCradle(device);
                            } else {
                                writeLog(TAG, "connectedCradles reached max count");
                            }
                        } else {
                            writeLog(TAG, "connectedCradles already contains " + address);
                        }

                    } else {
                        writeLog(TAG, "connectedCradles is null");
                    }
                } else {
                    writeLog(TAG, "Skip processing, do not include cradles on this scan..");
                }

            } else {
                addToUnknown(device);
            }
        }
    }

    /**
     * Decides whether a newly seen dosimeter gets a processor. The preferred address is handled
     * directly. Any other address needs a logged-in user and a non-empty OAD set. When no
     * preferred device is stored, recoverPreferredDosimeter is tried first, and if it picks an
     * address the method runs again so the new preference applies.
     */
    private synchronized void processDosimeterForReading(BluetoothDevice device) {
        Context context = getApplicationContext();

        String name = device.getName();
        String address = device.getAddress();

        // The address is trimmed and must not be empty, because it becomes the key in the
        // connected map.
        if (address == null) {
            writeLog(TAG, "processDosimeterForReading skip invalid address=" + address);
            return;
        }

        address = address.trim();

        if (address.length() == 0) {
            writeLog(TAG, "processDosimeterForReading skip invalid address=" + address);
            return;
        }

        writeLog(TAG, "processDosimeterForReading " + address);

        //  message broadcast
        Intent messageBroadcast = new Intent(DrarirelBtManagerBroadcast.BT_MESSAGE_SENT.getValue());
        // The "found" message is built once but is sent only in the preferred path and in the OAD
        // path for non-preferred devices.
        messageBroadcast.putExtra(BtManagerMessageIntentData.TITLE.getValue(), context.getString(R.string.dialog_title_info));
        messageBroadcast.putExtra(BtManagerMessageIntentData.CONTENT.getValue(), String.format(context.getString(R.string.label_found), name));

        AppData appData = AppData.getInstance();
        if (isAddressSameWithPreferred(address)) {
            if (!isForOAD(address)) {
                //  update broadcast
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageBroadcast);

                //  update the connected dosimeter message
                appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_connecting));

                // Asks listeners to redraw the app-level dosimeter, which now shows the connecting
                // message.
                Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                writeLog(TAG, "device " + address + " firmware needs to be updated. skip connection...");
            }
        } else {
            //  check if user is currently logged in
            if (UserDataUtils.getLoginResponse(context) != null) {

                if (!isPreferredDeviceSet()) {
                    //  try to set based on account dosimeters
                    if (recoverPreferredDosimeter()) {
                        // The recursion ends, because after a successful recovery
                        // isPreferredDeviceSet is true and this branch is not reached again.
                        processDosimeterForReading(device);
                        return;
                    }
                }

                // A non-preferred dosimeter is opened only when some device waits for a firmware
                // update. The set is read without a null check; onCreate creates it when missing.
                if (appData.getOadSet().size() == 0) {
                    //  ignore this dosimeter
                    writeLog(TAG, "This is not the preferred device, skip reading");
                    return;
                }

                //  update broadcast
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageBroadcast);
            }
        }

        //  add new thread
        DrarirelBtProcessor processor = new DrarirelBtProcessor(context, device, this);
        // The processor is registered in both collections before it starts, so a later report of
        // the same address finds it in the connected map and no second processor is opened.
        data.getConnectedDosimeterList().add(processor);
        data.getConnectedDosimeters().put(address, processor);
        processor.start();
    }

    /**
     * A cradle gets a processor only while at least one address is queued for OAD; otherwise it
     * stays a found entry.
     */
    private synchronized void processCradle(BluetoothDevice device) {
        Context context = getApplicationContext();

        String address = device.getAddress();

        if (address == null) {
            writeLog(TAG, "processCradle skip invalid address=" + address);
            return;
        }

        address = address.trim();

        if (address.length() == 0) {
            writeLog(TAG, "processCradle skip invalid address=" + address);
            return;
        }

        writeLog(TAG, "processCradle " + address);

        ConcurrentSkipListSet<String> oadSet = AppData.getInstance().getOadSet();

        if (oadSet == null || oadSet.size() == 0) {
            //  ignore this cradle
            writeLog(TAG, "Skip reading since there is nothing for OAD");
            return;
        }

        //  add new thread
        DrarirelBtCradleProcessor processor = new DrarirelBtCradleProcessor(context, device, this);
        data.getConnectedCradleList().add(processor);
        data.getConnectedCradles().put(address, processor);
        processor.start();
    }

    /**
     * Returns the active (scanning) or paused (idle) duration in milliseconds, converted from
     * AppData values in seconds. The paired values apply only when the app-level dosimeter is
     * connected, nothing is queued for OAD and no pairing is in progress; in all other cases the
     * unpaired values apply. Example: a paired active value of 10 keeps the scan running 10 × 1000
     * = 10000 ms before it stops.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private long getWaitPeriod(boolean active) {

        long rawValue;

        AppData appData = AppData.getInstance();

        rawValue = (active ? appData.getScanUnpairedActive() :
            appData.getScanUnpairedPaused());

        ConcurrentSkipListSet<String> oadSet = appData.getOadSet();

        if (oadSet != null) {
            if (appData.getConnectedDosimeter().isConnected()) {
                if (oadSet.size() == 0) {
                    if (!isPairing) {
                        rawValue = (active ? appData.getScanPairedActive() : appData.getScanPairedPaused());
                    }
                }
            }
        }

        return rawValue * 1000;
    }

    /**
     * Reads the start time of the last scan attempt, written by setScanning and by each startScan
     * abort path, or 0 if never written. getFoundDosimeters uses it as the in-range cut-off.
     */
    @Override
    public long getLastBtScan() {
        Context context = getApplicationContext();
        long result = 0;

        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
            result = sharedPreferences.getLong(SharedPrefKey.LAST_BT_SCAN.getValue(), 0);
        }

        writeLog(TAG, "getLastBtScan=" + result);

        return result;
    }

    /**
     * Unstable means the tracker's failed-connection count for the preferred address is strictly
     * greater than MAX_ALLOWED_DOSIMETER_DISCONNECTION. An empty preferred address is never
     * unstable.
     */
    @SuppressWarnings({"FieldCanBeLocal", "BooleanMethodIsAlwaysInverted"})
    private synchronized boolean isPreferredDeviceConnectionUnstable() {
        boolean unstable = false;
        Context context = getApplicationContext();

        if (context != null) {
            String preferredDevice = SharedPrefUtils.getPreferredDevice(context);
            //noinspection ConstantConditions
            if (preferredDevice.length() > 0) {
                int failedConnections = DrarirelBtProcTracker.getFailedConnections(context, preferredDevice);

                if (failedConnections > MAX_ALLOWED_DOSIMETER_DISCONNECTION) {
                    unstable = true;
                }
            }
        }

        writeLog(TAG, "isPreferredDeviceConnectionUnstable=" + unstable);
        return unstable;
    }

    /**
     * Compares the persisted empty-scan counter kept by compareScanResults with
     * MAX_ALLOWED_SCAN_FAIL; reaching the limit counts as failing.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private synchronized boolean isAdapterScanFailing() {
        Context context = getApplicationContext();

        return SharedPrefUtils.getEmptyScans(context) >= MAX_ALLOWED_SCAN_FAIL;
    }

    /**
     * True when the connected map holds a processor under the exact preferred address, whatever
     * its connection state. startScan uses it to stop scanning once the preferred dosimeter has a
     * processor.
     */
    @SuppressWarnings("unused")
    private synchronized boolean isPreferredDeviceConnected() {
        Context context = getApplicationContext();

        if (context != null && data.getConnectedDosimeters() != null) {
            String preferredDevice = SharedPrefUtils.getPreferredDevice(context);

            return data.getConnectedDosimeters().containsKey(preferredDevice);
        }

        return false;
    }

    /**
     * Runs every minute from the timer and can also be called through the interface. It first
     * disconnects dosimeters idle for the limit below, unless the tracker says to ignore idleness.
     * Then, if a preferred device is set, it handles the no-connection case or checks how long ago
     * an hourly record was pushed.
     */
    @Override
    public synchronized void checkStates() {

        Context context = getApplicationContext();

        AppData appData = AppData.getInstance();

        long currentTime = appData.getCurrentGmtTime();
        String preferredDevice = SharedPrefUtils.getPreferredDevice(context);
        long lastActivity = DrarirelBtProcTracker.getLastActivity(context, preferredDevice);

        // The idle limit is 10 × 60 × 1000 = 600000 ms. The same limit is used for the
        // not-in-range alert below.
        long timeIdle, timeLimit = (10 * 60 * 1000);

        boolean ignoreIdleness = DrarirelBtProcTracker.shouldIgnoreDeviceIdle(context);

        if (!ignoreIdleness) {

            writeLog(TAG, "checkStates of connected dosimeters");

            if (data.getFoundDosimeters() != null && data.getConnectedDosimeters() != null) {

                // Only addresses present in the found map are checked here; a connected processor
                // whose address is not in that map is not aged out.
                for (String dosimeter : data.getFoundDosimeters().keySet()) {

                    if (data.getConnectedDosimeters().containsKey(dosimeter)) {
                        //  check for last activity timestamp
                        long dosimeterLastActivity = DrarirelBtProcTracker.getLastActivity(context, dosimeter);
                        // Math.abs makes a last-activity time in the future count as idle as well.
                        // Example: current 1000000 and last activity 300000 give 700000 ms, which
                        // is at least 600000, so the dosimeter is disconnected.
                        timeIdle = Math.abs(currentTime - dosimeterLastActivity);

                        writeLog(TAG, "dosimeter=" + dosimeter + ", currentTimeGmt=" + currentTime + ", lastActivity=" + dosimeterLastActivity + ", timeIdle=" + timeIdle + ", timeLimit=" + timeLimit);

                        if (timeIdle >= timeLimit) {
                            //  disconnect the device
                            IDrarirelBtProcessor connectedProcessor = this.data.getConnectedDosimeters().get(dosimeter);
                            if (connectedProcessor != null) {
                                connectedProcessor.disconnect();
                                connectedProcessor.resetReference();
                                this.data.getConnectedDosimeterList().remove(connectedProcessor);
                            }

                            this.data.getConnectedDosimeters().remove(dosimeter);

                            // The found entry is kept, but its firmware goes back to the default
                            // string and it is marked not in range.
                            if (this.data.getFoundDosimeters().get(dosimeter) != null) {

                                this.data.getFoundDosimeters().get(dosimeter).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                                this.data.getFoundDosimeters().get(dosimeter).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                            }
                        }
                    }
                }
            }

        } else {
            writeLog(TAG, "checkStates will ignore idle dosimeters");
        }

        boolean dosimeterSet = isPreferredDeviceSet();

        if (dosimeterSet) {

            //  check timestamp of last hourly record push
            long lastRecordPush = DrarirelBtProcTracker.getLastHourlyRecordTime(context, preferredDevice);
            long timeDiff = Math.abs(currentTime - lastRecordPush);
            // Two hours: 2 × 60 × 60 × 1000 = 7200000 ms.
            long hourlyRecordTimeLimit = (2 * 60 * 60 * 1000);

            String currentGmt = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), currentTime, "yyyy-MM-dd'T'HH:mm:ss");
            String prevPush = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), lastRecordPush, "yyyy-MM-dd'T'HH:mm:ss");

            boolean enableNoHourlyRecordNotification = SharedPrefUtils.shouldEnableNoHourlyRecordNotification(context);

            writeLog(TAG, "checkStates currentGmt=" + currentGmt + ", lastRecordPush=" + prevPush + ", timeDiff=" + DosageUtil.convertDuration(context, timeDiff, true) + ", hourlyRecordTimeLimit=" + hourlyRecordTimeLimit
                + ", enableNoHourlyRecordNotification=" + enableNoHourlyRecordNotification
            );

            int connectedDosimeterCount = data.getConnectedDosimeters().size();
            writeLog(TAG, "checkStates connectedDosimeters=" + connectedDosimeterCount);

            // With no dosimeter connected, the app-level connected flag is cleared and the UI
            // refreshed. The user may be told the preferred dosimeter is out of range, and
            // scanning restarts if it is idle.
            if (connectedDosimeterCount == 0) {
                if (appData.getConnectedDosimeter().isConnected()) {
                    appData.getConnectedDosimeter().setConnected(false);

                    Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

                    if (localBroadcastManager != null) {
                        localBroadcastManager.sendBroadcast(intent);

                        writeLog(TAG, "checkStates update connected dosimeter data");
                    }
                }

                // timeDiff is reused for the preferred device's last activity, so the not-in-range
                // alert fires once that device has been silent for at least 600000 ms.
                timeDiff = Math.abs(currentTime - lastActivity);

                boolean enableDosimeterDcNotification = SharedPrefUtils.shouldEnableDosimeterDcNotification(context);

                writeLog(TAG, "checkStates preferred device timeDiff=" + timeDiff +", enableDosimeterDcNotification=" + enableDosimeterDcNotification);

                if (timeDiff >= timeLimit) {
                    if (enableDosimeterDcNotification) {
                        //  notify user that the preferred device is not accessible
                        DrarirelBtNotificationUtils.promptDosimeterNotInRange(context);
                    }
                }

                writeLog(TAG, "checkStates isPreferredDeviceSet=" + dosimeterSet + ", isScanning=" + scanning);

                //  check if scanning is already in progress
                if (!scanning) {
                    //  start the scan
                    startScan();
                }
            } else if (timeDiff >= hourlyRecordTimeLimit) {
                // Reached only while at least one dosimeter is connected. Here timeDiff still
                // holds the time since the last hourly record push; for example, 7500000 exceeds
                // 7200000 and raises the alert if it is enabled.
                if (enableNoHourlyRecordNotification) {
                    //  trigger alert
                    DrarirelBtNotificationUtils.promptDosimeterNoHourlyRecords(context);
                }
            }
        } else {
            writeLog(TAG, "checkStates dosimeterSet=" + dosimeterSet);
        }

    }

    /**
     * Uses the same preferences file as getLastBtScan; commit writes the value synchronously on
     * the calling thread.
     */
    private void setLastBtScan(long timestamp) {
        writeLog(TAG, "setLastBtScan=" + timestamp);

        Context context = getApplicationContext();

        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SharedPrefKey.LAST_BT_SCAN.getValue(), timestamp);
            editor.commit();
        }
    }

    /**
     * Picks the callback type once; the scan and stop methods repeat the same version check before
     * casting scanCallback.
     */
    private void initializeScanCallback() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initializeLevel21();
        } else {
            initializeLegacy();
        }
    }

    @SuppressWarnings("unused")
    private void initializeLevel21() {

        // Results arrive one by one, because scanLevel21 sets the report delay to 0. Batch results
        // and scan failures are only logged, so a failed start later shows up as an empty scan in
        // compareScanResults.
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

                writeLog(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                writeLog(TAG, "onScanFailed");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                BluetoothDevice device = result.getDevice();

                if (device != null) {
                    // Devices already classified as unknown, whose name has not changed, are
                    // dropped before any counting or processing.
                    if (shouldSkipDevice(device)) {
                        return;
                    }
                }

                Context context = getApplicationContext();
                long lastLeDiscoveryStart = SharedPrefUtils.getLeDiscoveryStart(context);
                int devicesDiscovered = SharedPrefUtils.getLeDevicesDiscovered(context);

                //  register device for next check
                if (System.currentTimeMillis() >= lastLeDiscoveryStart) {
                    devicesDiscovered++;

                    SharedPrefUtils.setLeDevicesDiscovered(context, devicesDiscovered);
                }

                checkDeviceType(result.getDevice());
            }
        };
    }

    /**
     * Same skip, count and classify steps as the API 21 callback, for the pre-Lollipop adapter
     * API.
     */
    private void initializeLegacy() {
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                if (device != null) {
                    if (shouldSkipDevice(device)) {
                        return;
                    }
                }

                Context context = getApplicationContext();
                long lastLeDiscoveryStart = SharedPrefUtils.getLeDiscoveryStart(context);
                int devicesDiscovered = SharedPrefUtils.getLeDevicesDiscovered(context);

                //  register device for next check
                if (System.currentTimeMillis() >= lastLeDiscoveryStart) {
                    devicesDiscovered++;

                    SharedPrefUtils.setLeDevicesDiscovered(context, devicesDiscovered);
                }

                //  process...
                checkDeviceType(device);
            }
        };
    }

    /**
     * Drops every connected dosimeter and cradle whose address is also in the found maps, and
     * marks those found entries not in range with the default firmware. Dosimeter processors are
     * disconnected before their reference is reset; cradle processors only have their reference
     * reset.
     */
    @Override
    public synchronized void clearConnectedDevices() {

        writeLog(TAG, "clearConnectedDevices");

        Context context = getApplicationContext();

        for (String dosimeter : data.getFoundDosimeters().keySet()) {
            if (data.getConnectedDosimeters().containsKey(dosimeter)) {
                //  clear
                writeLog(TAG, "connectedDosimeters contains " + dosimeter);

                IDrarirelBtProcessor connectedProcessor = this.data.getConnectedDosimeters().get(dosimeter);
                if (connectedProcessor != null) {
                    connectedProcessor.disconnect();
                    connectedProcessor.resetReference();
                    this.data.getConnectedDosimeterList().remove(connectedProcessor);
                }

                this.data.getConnectedDosimeters().remove(dosimeter);

                if (this.data.getFoundDosimeters().get(dosimeter) != null) {
                    this.data.getFoundDosimeters().get(dosimeter).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                    this.data.getFoundDosimeters().get(dosimeter).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                }
            }
        }

        for (String cradle : data.getFoundCradles().keySet()) {
            if (data.getConnectedCradles().containsKey(cradle)) {
                //  clear
                writeLog(TAG, "connectedCradles contains " + cradle);

                IDrarirelBtProcessor connectedProcessor = this.data.getConnectedCradles().get(cradle);
                if (connectedProcessor != null) {
                    connectedProcessor.resetReference();
                    this.data.getConnectedCradleList().remove(connectedProcessor);
                }

                this.data.getConnectedCradles().remove(cradle);

                if (this.data.getFoundCradles().get(cradle) != null) {
                    this.data.getFoundCradles().get(cradle).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                    this.data.getFoundCradles().get(cradle).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                }
            }
        }

        AppData appData = AppData.getInstance();
        // After clearing, the app-level status shows the scanning message again and listeners are
        // told to refresh.
        appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));

        Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every change is broadcast as BT_SCAN_STATE_CHANGE. Only a start also stamps the last-scan
     * time, which sets the in-range cut-off used by getFoundDosimeters.
     */
    private void setScanning(boolean isScanning) {
        this.scanning = isScanning;

        if (isScanning) {
            //  update last bt scan
            AppData data = AppData.getInstance();
            long currentGmtTime = data.getCurrentGmtTime();
            setLastBtScan(currentGmtTime);
        }

        Context context = getApplicationContext();

        Intent intent = new Intent(DrarirelBtManagerBroadcast.BT_SCAN_STATE_CHANGE.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Case-insensitive comparison with the stored preferred address; a null address or a null
     * context gives false.
     */
    private boolean isAddressSameWithPreferred(String address) {
        if (address!= null) {
            Context context = getApplicationContext();

            if (context != null) {
                String preferredAddress = SharedPrefUtils.getPreferredDevice(context);
                return (address.equalsIgnoreCase(preferredAddress));
            }
        }

        return false;
    }

    /**
     * A preferred device counts as set when the stored address is non-empty; clearPreferences
     * stores an empty string to unset it.
     */
    @Override
    public boolean isPreferredDeviceSet() {
        Context context = getApplicationContext();
        String preferred = (context != null ? SharedPrefUtils.getPreferredDevice(context) : "");

        return preferred.length() > 0;
    }

    /**
     * True when the connected map holds a processor under the preferred address. Scan starts use
     * it to keep the connecting message instead of replacing it with the scanning message.
     */
    private boolean isPreferreDeviceConnecting() {
        Context context = getApplicationContext();
        boolean result = false;

        if (context != null) {
            String preferredDevice = SharedPrefUtils.getPreferredDevice(context);

            if (data.getConnectedDosimeters().get(preferredDevice) != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Refreshes and returns the found dosimeters keyed by address. A device that is not connected
     * becomes IN_RANGE if it was seen at or after the last scan start, and NOT_IN_RANGE otherwise;
     * connected devices keep their state. The returned map is new but holds the same
     * DeviceInfoData objects, so the shared entries change too. Example: last scan at 5000, a
     * device dated 6000 is IN_RANGE and one dated 4000 is NOT_IN_RANGE.
     */
    @Override
    public ConcurrentHashMap<String, DeviceInfoData> getFoundDosimeters() {
        Set<String> keys = data.getFoundDosimeters().keySet();
        ConcurrentHashMap<String, DeviceInfoData> results = new ConcurrentHashMap<>();

        DeviceInfoData data;
        long lastScan = getLastBtScan();

        for (String key: keys) {
            data = this.data.getFoundDosimeters().get(key);

            //  check last scan to update connection state
            if (lastScan <= data.getDate()) {
                //  this should be in range
                if (this.data.getConnectedDosimeters().get(key) == null) {
                    //  this is not connected
                    data.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                }
            } else {
                //  not in range
                if (this.data.getConnectedDosimeters().get(key) == null) {
                    //  this is not connected
                    data.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                }
            }

            results.put(key, data);
        }

        return results;
    }

    /**
     * Applies the same in-range rule as getFoundDosimeters to cradles, using the connected cradle
     * map.
     */
    @Override
    public ConcurrentHashMap<String, DeviceInfoData> getFoundCradles() {

        Set<String> keys = data.getFoundCradles().keySet();
        ConcurrentHashMap<String, DeviceInfoData> results = new ConcurrentHashMap<>();

        DeviceInfoData data;
        long lastScan = getLastBtScan();

        for (String key: keys) {
            data = this.data.getFoundCradles().get(key);

            //  check last scan to update connection state
            if (lastScan <= data.getDate()) {
                //  this should be in range
                if (this.data.getConnectedCradles().get(key) == null) {
                    //  this is not connected
                    data.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                }
            } else {
                //  not in range
                if (this.data.getConnectedCradles().get(key) == null) {
                    //  this is not connected
                    data.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                }
            }

            results.put(key, data);
        }

        return results;
    }

    /**
     * Returns the live shared map, not a copy, so callers see later changes and their own changes
     * affect the scan logic.
     */
    @Override
    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedDosimeters() {
        return data.getConnectedDosimeters();
    }

    @Override
    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedCradles() {
        return data.getConnectedCradles();
    }

    /**
     * Starts the pre-Lollipop scan. The discovery counter, start time and scanning flag change
     * only if the adapter accepts the start; a refused start leaves scanning false.
     */
    @SuppressWarnings("deprecation")
    private void scanLegacy() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            writeLog(TAG, "scanLegacy btAdapter is null");
            return;
        }

        boolean isScanning = false;

        try {
            isScanning = btAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isScanning) {

            Context context = getApplicationContext();
            SharedPrefUtils.setLeDevicesDiscovered(context, 0);
            SharedPrefUtils.setLeDiscoveryStart(context, System.currentTimeMillis());

            if (!isPreferreDeviceConnecting()) {
                AppData appData = AppData.getInstance();
                appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));
            }

            setScanning(true);

            writeLog(TAG, "scanLegacy has started");

        } else {
            writeLog(TAG, "scanLegacy unable to start");
        }
    }

    /**
     * Chooses a scan mode, then starts a scan with no filters, so every advertisement reaches the
     * callback and devices are classified by name. The mode is BALANCED by default. It is
     * LOW_LATENCY when the always-high preference is on, or when no dosimeter is connected and the
     * app is in the foreground. It is LOW_POWER when a dosimeter is connected and the app is in
     * the background.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLevel21() {
        //  verify first if permission was granted
        Context context = getApplicationContext();

        // Without the location permissions, nothing is started and scanning is reported as off.
        // The start runnable still schedules the stop and the restart.
        if (!DeviceInfoUtil.areRequiredLocationPermissionsGranted(context)) {
            writeLog(TAG, "scanLevel21 cancelled, location permission is not granted...");
            setScanning(false);
            return;
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            writeLog(TAG, "scanLevel21 btAdapter is null");
        } else {
            BluetoothLeScanner bleScanner = btAdapter.getBluetoothLeScanner();

            if (bleScanner != null) {
                writeLog(TAG, "scanLevel21");

                AppData appData = AppData.getInstance();

                ScanSettings.Builder builder = new ScanSettings.Builder();

                // A report delay of 0 delivers each result at once through onScanResult instead of
                // batching.
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                builder.setReportDelay(0);

                boolean alwaysHighScanMode = SharedPrefUtils.isBtScanningAlwaysHigh(context);
                writeLog(TAG, "scanLevel21 isBtScanningAlwaysHigh=" + alwaysHighScanMode);

                if (alwaysHighScanMode) {
                    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    builder.setReportDelay(0);

                    writeLog(TAG, "scanLevel21 mode SCAN_MODE_LOW_LATENCY");
                } else {
                    if (!appData.getConnectedDosimeter().isConnected()) {
                        if (!isPreferreDeviceConnecting()) {
                            appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));
                        }

                        if (appData.isForeground()) {
                            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            builder.setReportDelay(0);

                            writeLog(TAG, "scanLevel21 mode SCAN_MODE_LOW_LATENCY");
                        } else {
                            writeLog(TAG, "scanLevel21 mode SCAN_MODE_BALANCED");
                        }
                    } else {
                        if (!appData.isForeground()) {
                            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                            builder.setReportDelay(0);

                            writeLog(TAG, "scanLevel21 mode SCAN_MODE_LOW_POWER");
                        } else {
                            writeLog(TAG, "scanLevel21 mode SCAN_MODE_BALANCED");
                        }
                    }
                }

                if (scanCallback != null) {
                    // Results still pending from an earlier run are flushed to the callback before
                    // the new scan starts.
                    bleScanner.flushPendingScanResults((ScanCallback) scanCallback);
                    try {
                        bleScanner.startScan(null, builder.build(), (ScanCallback) scanCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Resetting the counter starts a new sample for compareScanResults, which judges
                // whether this scan period found anything.
                SharedPrefUtils.setLeDevicesDiscovered(context, 0);
                SharedPrefUtils.setLeDiscoveryStart(context, System.currentTimeMillis());

                setScanning(true);
            } else {
                setScanning(false);
            }
        }
    }

    /**
     * Schedules scanStarter after the paused period. stopScan and the not-logged-in path of
     * startScan both call it to keep the cycle going.
     */
    private void restartScan() {

        long duration = getWaitPeriod(false);
        writeLog(TAG, "startScan after " + duration);
        handler.postDelayed(scanStarter, duration);
    }

    /**
     * Gate for every scan. It first returns when the device lacks Bluetooth, has no adapter, the
     * adapter is not on, or nobody is logged in; all four stamp the last-scan time, and only the
     * not-logged-in case schedules a retry. It then handles an unstable connection or a failing
     * adapter, and skips when nothing needs scanning. The start is posted only when every gate
     * passes and no scan is running.
     */
    @Override
    public synchronized void startScan() {

        boolean hasBt = AppPackageUtils.hasBluetooth(getApplicationContext());

        if (!hasBt) {
            writeLog(TAG, "startScan hasBt=" + hasBt + " skip scanning");
            AppData appData = AppData.getInstance();
            setLastBtScan(appData.getCurrentGmtTime());
            return;
        }

        writeLog(TAG, "startScan hasBt=" + hasBt + ", includeCradles=" + includeCradles);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        writeLog(TAG, "startScan for device=" + DeviceInfoUtil.getDeviceName() + ", sdk=" + Build.VERSION.SDK_INT);

        if (btAdapter == null) {
            writeLog(TAG, "startScan btAdapter is null");
            AppData appData = AppData.getInstance();
            setLastBtScan(appData.getCurrentGmtTime());

            return;
        }

        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            writeLog(TAG, "startScan btAdapter state is not on");
            AppData appData = AppData.getInstance();
            setLastBtScan(appData.getCurrentGmtTime());

            return;
        }

        if (!isLoggedIn()) {
            writeLog(TAG, "startScan aborted since user is not logged in");
            AppData appData = AppData.getInstance();
            setLastBtScan(appData.getCurrentGmtTime());

            restartScan();

            return;
        }

        boolean isPreferredConnectionUnstable = false;
        AppData appData = AppData.getInstance();

        boolean shouldIgnoreConnectionFailure = DrarirelBtProcTracker.shouldIgnoreConnectionFailure(getApplicationContext());

        if (!shouldIgnoreConnectionFailure) {
            isPreferredConnectionUnstable = isPreferredDeviceConnectionUnstable();
        }

        if (isPreferredConnectionUnstable) {
            writeLog(TAG, "startScan aborted since connection to dosimeter is unstable");
            AppData data = AppData.getInstance();
            setLastBtScan(data.getCurrentGmtTime());

            // Setting scanning and calling pauseScan runs a scan period without touching the
            // adapter. stopScan then sees scanning as true, posts the stop and schedules the next
            // start, so this check repeats every cycle.
            if (!scanning) {
                scanning = true;
                pauseScan();
            }

            return;
        }

        boolean isAdapterScanFailing = false;

        boolean shouldIgnoreScanFailure = DrarirelBtProcTracker.shouldIgnoreScanFailure(getApplicationContext());

        if (!shouldIgnoreScanFailure) {
            isAdapterScanFailing = isAdapterScanFailing();
        }

        if (isAdapterScanFailing) {
            writeLog(TAG, "startScan aborted since adapter is unable to detect any devices nearby");
            AppData data = AppData.getInstance();
            setLastBtScan(data.getCurrentGmtTime());

            // Same idle scan period as the unstable-connection case, repeated until empty scans
            // stop being counted or failures are ignored.
            if (!scanning) {
                scanning = true;
                pauseScan();
            }

            return;
        }

        boolean preferredSet = this.isPreferredDeviceSet();
        boolean preferredConnected = this.isPreferredDeviceConnected();
        // noDeviceForOad is true when the OAD set is missing or empty, or when every queued
        // address already has a dosimeter or cradle processor; a queued device without a processor
        // keeps scanning going.
        boolean noDeviceForOad = appData.getOadSet() == null || appData.getOadSet().size() == 0;

        if (!noDeviceForOad) {
            noDeviceForOad = this.areDevicesForOadConnected();
        }

        boolean notPairing = true;

        // Pairing keeps the scan alive only while the app is in the foreground; in the background
        // notPairing stays true whatever isPairing is.
        if (appData.isForeground()) {
            notPairing = !this.isPairing;
        }

        writeLog(TAG, "preferredSet=" + preferredSet + ", noDeviceForOad=" + noDeviceForOad + ", notPairing=" + notPairing);

        // With a preferred device set, scanning stops only when it is connected, no OAD device is
        // waiting and no foreground pairing is active. Without one, it stops when no OAD device is
        // waiting and no foreground pairing is active. These returns schedule no retry;
        // checkStates, removeDevice and the receivers start scanning again.
        if (preferredSet) {
            writeLog(TAG, "preferredConnected=" + preferredConnected);
            if (preferredConnected && noDeviceForOad && notPairing) {
                writeLog(TAG, "startScan aborted since preferred device is already connected, not pairing, and no device for OAD");
                AppData data = AppData.getInstance();
                setLastBtScan(data.getCurrentGmtTime());

                return;
            }
        } else {
            if (noDeviceForOad && notPairing) {
                writeLog(TAG, "startScan aborted since there is no preferred device set, not pairing, and no device for OAD");
                AppData data = AppData.getInstance();
                setLastBtScan(data.getCurrentGmtTime());

                return;
            }
        }

        // The scanning flag stops a second start from being posted while a scan period is running.
        if (!scanning) {
            handler.post(scanStartFacade);
        } else {
            writeLog(TAG, "startScan btAdapter is already scanning");
        }
    }

    /**
     * Counts the finished scan with compareScanResults before stopping it; both steps are skipped
     * when the adapter is missing or not on.
     */
    @SuppressWarnings("deprecation")
    private synchronized void stopLegacy() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            writeLog(TAG, "stopLegacy btAdapter is null");
            return;
        }

        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            writeLog(TAG, "stopLegacy btAdapter state is not on");
            return;
        }

        writeLog(TAG, "stopLegacy");

        compareScanResults();

        try {
            btAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as stopLegacy: results are compared first, then the scanner is stopped. An
     * adapter that is off, or a missing scanner, skips both steps.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLevel21() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            writeLog(TAG, "stopLevel21 btAdapter is null");
            return;
        }

        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            writeLog(TAG, "stopLevel21 btAdapter state is not on");
            return;
        }

        BluetoothLeScanner bleScanner = btAdapter.getBluetoothLeScanner();

        if (bleScanner != null) {
            compareScanResults();

            try {
                bleScanner.stopScan((ScanCallback) scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            writeLog(TAG, "stopLevel21 bleScanner is null");
        }
    }

    /**
     * Schedules scanStopper after the active period. It is called at the end of every start
     * attempt and from startScan's unstable and failing paths.
     */
    private void pauseScan() {
        long duration = getWaitPeriod(true);
        writeLog(TAG, "stopScan after " + duration);
        handler.postDelayed(scanStopper, duration);
    }

    /**
     * Ends a scan period and schedules the next start through restartScan whenever an adapter
     * exists. If a scan was running, it may first warn that the preferred connection is unstable,
     * then posts the adapter stop. If no scan was running, it still counts the period with
     * compareScanResults while the adapter is on.
     */
    private void stopScan() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            writeLog(TAG, "stopScan btAdapter is null");
            return;
        }

        Context context = getApplicationContext();

        if (scanning) {
            //  check if connection to the dosimeter is unstable
            if (isPreferredDeviceConnectionUnstable()) {
                // The warning reuses the ADAPTER_SCAN_FAILING broadcast, and it is not sent when
                // the tracker says to ignore connection failures.
                boolean shouldIgnoreConnectionFailure = DrarirelBtProcTracker.shouldIgnoreConnectionFailure(getApplicationContext());

                if (!shouldIgnoreConnectionFailure) {
                    writeLog(TAG, "stopScan warn that connection to dosimeter is unstable");

                    Intent localIntent = new Intent(DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                } else {
                    writeLog(TAG, "stopScan ignore connection failures");
                }
            }

            handler.post(scanStopFacade);
        } else {
            writeLog(TAG, "stopScan scanning is already stopped");

            if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
                compareScanResults();
            }
        }

        restartScan();
    }

    /**
     * Counts consecutive empty scans, but only while a preferred device is set. Any discovery
     * resets the counter to 0. A scan with no discoveries adds one only if the previous scan also
     * found none. Example: previous 3 and now 0 leaves the counter unchanged; previous 0 and now 0
     * raises it from 2 to 3. At MAX_ALLOWED_SCAN_FAIL, ADAPTER_SCAN_FAILING is broadcast unless
     * scan failures are ignored.
     */
    private synchronized void compareScanResults() {

        Context context = getApplicationContext();

        int devicesDiscovered = SharedPrefUtils.getLeDevicesDiscovered(context);

        writeLog(TAG, "compareScanResults devices discovered=" + devicesDiscovered);

        int emptyScans = SharedPrefUtils.getEmptyScans(context);

        if (isPreferredDeviceSet()) {
            int prevLeResults = SharedPrefUtils.getPrevLeResults(context);

            if (devicesDiscovered > 0) {
                SharedPrefUtils.setEmptyScans(context, 0);
            } else {
                if ((prevLeResults == devicesDiscovered)) {
                    if (prevLeResults == 0) {
                        writeLog(TAG, "Unable to detect devices nearby...");
                        emptyScans++;
                        SharedPrefUtils.setEmptyScans(context, emptyScans);
                    }
                }
            }

            // The current count is saved as the previous one on every comparison, so the next
            // empty scan can tell whether this one was empty too.
            SharedPrefUtils.setPrevLeResults(context, devicesDiscovered);
        }

        if (emptyScans >= MAX_ALLOWED_SCAN_FAIL) {
            //  check if we should ignore scan failures
            boolean ignoreFailures = DrarirelBtProcTracker.shouldIgnoreScanFailure(context);

            if (!ignoreFailures) {
                writeLog(TAG, "Trigger reset adapter might be needed");

                Intent localIntent = new Intent(DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            } else {
                writeLog(TAG, "Ignore scan failures");
            }
        }
    }

    /**
     * Creates or refreshes the found entry for a scanned dosimeter. New entries start with the
     * default firmware name. The address and the name-derived serial are set on every call. A
     * NOT_IN_RANGE entry becomes IN_RANGE, while other states such as CONNECTED are kept.
     * DOSIMETER_LIST_CHANGE is then broadcast.
     */
    private synchronized void updateFoundDosimeters(BluetoothDevice device) {

        String address = device.getAddress();

        if (address != null) {

            address = address.trim();

            if (address.length() > 0) {

                Context context = getApplicationContext();

                DeviceInfoData deviceInfo = data.getFoundDosimeters().get(address);

                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfoData();
                    deviceInfo.setFirmwareRevision(AppUtils.getStringFromResource(context, R.string.default_name, "N/A"));
                }

                deviceInfo.setAddress(address);
                deviceInfo.setSerialNumber(getDosimeterSerialFromName(device.getName()));

                if (deviceInfo.getConnectionState().equals(DrarirelBtConnectionState.NOT_IN_RANGE.getValue())) {
                    //  set to in range if previously NOT_IN_RANGE
                    deviceInfo.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                }

                AppData appData = AppData.getInstance();

                // This seen time is what getFoundDosimeters compares with the last scan start.
                deviceInfo.setDate(appData.getCurrentGmtTime());

                writeLog(TAG, "updateFoundDosimeters address=" + address + ", serial=" + deviceInfo.getSerialNumber() + ", firmware=" + deviceInfo.getFirmwareRevision());

                data.getFoundDosimeters().put(address, deviceInfo);

                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Takes data read from a connected dosimeter. Its database row is deleted and saved again with
     * state CONNECTED. A new entry then replaces the found entry for that address, so the
     * processor's serial and firmware take the place of the scanned values.
     */
    @Override
    public synchronized void addDosimeterInfo(IDrarirelBtProcessorBaseData dosimeterInfo) {

        if (dosimeterInfo != null) {
            String address = dosimeterInfo.getAddress();

            if (address != null && address.length() > 0) {

                Context context = getApplicationContext();

                DeviceInfoData deviceInfo = new DeviceInfoData(dosimeterInfo);

                DrarirelDb drarirelDb = DrarirelDb.getInstance(context);

                drarirelDb.deleteDeviceInfo(deviceInfo);

                deviceInfo.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());

                drarirelDb.saveDeviceInfo(deviceInfo);

                AppData appData = AppData.getInstance();
                deviceInfo.setDate(appData.getCurrentGmtTime());

                writeLog(TAG, "addDosimeterInfo address=" + address + ", serial=" + deviceInfo.getSerialNumber() + ", firmware=" + deviceInfo.getFirmwareRevision());

                data.getFoundDosimeters().put(address, deviceInfo);

                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Unlike dosimeters, a scanned cradle is set to IN_RANGE unconditionally, even if it was
     * CONNECTED. The broadcast reuses DOSIMETER_LIST_CHANGE.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private synchronized void updateFoundCradles(BluetoothDevice device) {

        String address = device.getAddress();

        if (address != null) {

            address = address.trim();

            if (address.length() > 0) {

                Context context = getApplicationContext();

                DeviceInfoData deviceInfo = data.getFoundCradles().get(address);

                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfoData();
                    deviceInfo.setFirmwareRevision(AppUtils.getStringFromResource(context, R.string.default_name, "N/A"));
                }

                deviceInfo.setAddress(address);
                deviceInfo.setSerialNumber(getCradleSerialFromName(device.getName()));
                deviceInfo.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());

                AppData appData = AppData.getInstance();
                deviceInfo.setDate(appData.getCurrentGmtTime());

                writeLog(TAG, "updateFoundCradles address=" + address + ", serial=" + deviceInfo.getSerialNumber() + ", firmware=" + deviceInfo.getFirmwareRevision());

                data.getFoundCradles().put(address, deviceInfo);

                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Cradle counterpart of addDosimeterInfo. The address is trimmed first, and the cradle
     * database methods are used.
     */
    @Override
    public synchronized void addCradleInfo(IDrarirelBtProcessorBaseData cradleInfo) {

        if (cradleInfo != null) {
            String address = cradleInfo.getAddress();

            if (address != null) {

                address = address.trim();

                if (address.length() > 0) {

                    Context context = getApplicationContext();

                    DeviceInfoData deviceInfo = new DeviceInfoData(cradleInfo);

                    DrarirelDb drarirelDb = DrarirelDb.getInstance(context);

                    drarirelDb.deleteCradleInfo(deviceInfo);

                    deviceInfo.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());
                    drarirelDb.saveCradleInfo(deviceInfo);

                    AppData appData = AppData.getInstance();
                    deviceInfo.setDate(appData.getCurrentGmtTime());

                    writeLog(TAG, "addCradleInfo address=" + address + ", serial=" + deviceInfo.getSerialNumber() + ", firmware=" + deviceInfo.getFirmwareRevision());

                    data.getFoundCradles().put(address, deviceInfo);

                    Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Removes the address from whichever connected collections hold it, stores it in the database
     * as NOT_IN_RANGE with default firmware, and marks the found entries the same way. The
     * processor is only unregistered here, not disconnected. If the removed dosimeter is the
     * preferred one and no scan is running, scanning restarts so it can be found again.
     */
    @Override
    public synchronized void removeDevice(IDrarirelBtProcessorBaseData deviceData) {

        if (deviceData != null) {
            String address = deviceData.getAddress();

            if (address != null) {

                address = address.trim();

                if (address.length() > 0) {

                    Context context = getApplicationContext();

                    DrarirelDb drarirelDb = DrarirelDb.getInstance(context);

                    DeviceInfoData deviceInfo = new DeviceInfoData(deviceData);

                    if (data.getConnectedDosimeters() != null && data.getConnectedDosimeters().containsKey(address)) {

                        IDrarirelBtProcessor connectedProcessor = data.getConnectedDosimeters().get(address);

                        data.getConnectedDosimeterList().remove(connectedProcessor);
                        data.getConnectedDosimeters().remove(address);

                        drarirelDb.deleteDeviceInfo(deviceInfo);
                        deviceInfo.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                        deviceInfo.setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());

                        drarirelDb.saveDeviceInfo(deviceInfo);

                        if (data.getConnectedDosimeters().get(address) != null) {
                            writeLog(TAG, "dosimeter=" + address + " not removed");
                        } else {
                            writeLog(TAG, "dosimeter=" + address + " has been removed");
                            //  start new scan, since the removed device is the preferred one
                            //  check first if scanning is already in progress
                            if (isAddressSameWithPreferred(address)) {
                                if (!scanning) {
                                    //  start the scan
                                    startScan();
                                }
                            }
                        }
                    }

                    if (data.getFoundDosimeters() != null && data.getFoundDosimeters().get(address) != null) {
                        data.getFoundDosimeters().get(address).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                        data.getFoundDosimeters().get(address).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                    }

                    if (data.getConnectedCradles() != null && data.getConnectedCradles().containsKey(address)) {

                        IDrarirelBtProcessor connectedProcessor = data.getConnectedCradles().get(address);

                        data.getConnectedCradleList().remove(connectedProcessor);
                        data.getConnectedCradles().remove(address);

                        drarirelDb.deleteCradleInfo(deviceInfo);
                        deviceInfo.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                        deviceInfo.setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());

                        drarirelDb.saveCradleInfo(deviceInfo);

                        if (data.getConnectedCradles().get(address) != null) {
                            writeLog(TAG, "cradle=" + address + " not removed");
                        } else {
                            writeLog(TAG, "cradle=" + address + " has been removed");
                        }
                    }

                    if (data.getFoundCradles() != null && data.getFoundCradles().get(address) != null) {
                        data.getFoundCradles().get(address).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                        data.getFoundCradles().get(address).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                    }
                }
            }
        }
    }

    /**
     * Returns the connected dosimeter processor only if it also implements the OAD interface;
     * otherwise returns null.
     */
    @Override
    public synchronized IDrarirelBtOadProcessor getOadProcessorForDeviceWithAddress(String address) {
        if (address != null && data.getConnectedDosimeters() != null) {
            IDrarirelBtProcessor processor = data.getConnectedDosimeters().get(address);

            if (processor != null) {
                if (processor instanceof IDrarirelBtOadProcessor) {
                    return (IDrarirelBtOadProcessor) processor;
                }
            }
        }

        return null;
    }

    @Override
    public synchronized IDrarirelBtProcessor getProcessorForCradleWithAddress(String address) {
        if (address != null && data.getConnectedCradles() != null) {
            IDrarirelBtProcessor processor = data.getConnectedCradles().get(address);

            if (processor != null) {
                return processor;
            }
        }

        return null;
    }

    /**
     * The location string only labels the log line, so the source of each pairing change can be
     * traced.
     */
    @Override
    public synchronized void setPairing(String location, boolean isPairing) {
        //  track the origin of the state update
        writeLog(TAG, "tag=" + location + ", isPairing=" + isPairing);
        this.isPairing = isPairing;
    }

    @Override
    public boolean isPairing() {
        return this.isPairing;
    }

    /**
     * Takes effect at the next advertisement checked; cradles that already have processors are not
     * touched.
     */
    @Override
    public void setIncludeCradles(boolean mode) {
        this.includeCradles = mode;
    }

    /**
     * Re-keys the found dosimeters by trimmed serial and skips entries with an empty serial. If
     * two addresses share a serial, the one visited last wins. The values are the shared
     * DeviceInfoData objects.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public synchronized ConcurrentHashMap<String, DeviceInfoData> getDosimeterSerialMap() {
        Set<String> keys = data.getFoundDosimeters().keySet();
        ConcurrentHashMap<String, DeviceInfoData> results = new ConcurrentHashMap<>();
        DeviceInfoData data;
        String serialNumber;

        for (String node: keys) {
            data = this.data.getFoundDosimeters().get(node);
            serialNumber = data.getSerialNumber().trim();

            writeLog(TAG, "getDosimeterSerialMap serialNumber=" + serialNumber + ", address=" + data.getAddress() + ", fw=" + data.getFirmwareRevision());

            if (serialNumber.length() > 0) {
                results.put(serialNumber, data);
            }
        }

        return results;
    }

    /**
     * Picks a preferred dosimeter only when the logged-in user has exactly one account dosimeter
     * whose trimmed, numeric ID equals the serial of a found dosimeter. It stores that dosimeter's
     * address and serial as preferred and resets its hourly record time to now, so the two-hour
     * alert starts fresh. In every other case it returns false.
     */
    private boolean recoverPreferredDosimeter() {
        Context context = getApplicationContext();

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if (loginResponse == null) {
            return false;
        }

        String userId = loginResponse.ID;

        if (userId != null) {
            DrarirelDb drarirelDb = DrarirelDb.getInstance(context);

            List<AccountDosimeterData> accountDosimeters = drarirelDb.getDosimetersForUser(userId);

            if (accountDosimeters != null) {
                //  only when exactly one dosimeter is assigned
                if (accountDosimeters.size() == 1) {
                    AccountDosimeterData accountDosimeterData = accountDosimeters.get(0);

                    String dosimeterId = accountDosimeterData.DosimeterId.trim();

                    if (dosimeterId.length() > 0) {
                        if (PeripheralUtils.isNumeric(dosimeterId)) {

                            DeviceInfoData infoData = getDosimeterSerialMap().get(dosimeterId);

                            if (infoData != null && context != null) {
                                SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);

                                if (sharedPreferences != null) {
                                    String address = infoData.getAddress();

                                    //  set mac address as default for connection
                                    SharedPrefUtils.setPreferredDevice(context, address);
                                    //  update shared preferences
                                    SharedPrefUtils.setPreferredDosimeterSerial(context, dosimeterId);

                                    long currentTime = AppData.getInstance().getCurrentGmtTime();
                                    DrarirelBtProcTracker.setLastHourlyRecordTime(context, address, currentTime);

                                    return true;
                                }

                                return false;
                            }

                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks only that the user has exactly one account dosimeter; unlike
     * recoverPreferredDosimeter, it does not need that dosimeter to have been found nearby.
     */
    @Override
    public boolean canRecoverPreferred() {

        Context context = getApplicationContext();

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if (loginResponse == null) {
            return false;
        }

        String userId = loginResponse.ID;

        DrarirelDb drarirelDb = DrarirelDb.getInstance(context);

        List<AccountDosimeterData> accountDosimeters = drarirelDb.getDosimetersForUser(userId);

        //  should be exactly one
        return accountDosimeters.size() == 1;
    }

    /**
     * True when every queued OAD address has a processor in either connected map, and also when
     * the set is missing or empty.
     */
    private boolean areDevicesForOadConnected() {

        AppData appData = AppData.getInstance();

        ConcurrentSkipListSet<String> oadSet = appData.getOadSet();

        if (oadSet != null) {
            for (String target: oadSet) {
                if (!data.getConnectedDosimeters().containsKey(target) && !data.getConnectedCradles().containsKey(target)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void clearPreferences() {
        Context context = getApplicationContext();

        if (context != null) {
            //  update shared preferences
            SharedPrefUtils.setPreferredDevice(context, "");
            SharedPrefUtils.setPreferredDosimeterSerial(context, "");
        }
    }

    /**
     * Remembers the name each unrecognised address advertised, or an empty string if it had none,
     * so shouldSkipDevice can drop repeats.
     */
    private void addToUnknown(BluetoothDevice device) {
        if (device != null) {
            String address = device.getAddress();

            if (address != null) {
                String name = device.getName();
                if (name == null) {
                    name = "";
                }

                unknowDevices.put(address, name);
            }
        }
    }

    /**
     * Skips a null device or address, and any cached unknown address whose current name equals the
     * stored one, ignoring case. If the name changed, for example a device first seen without a
     * name now advertises one, the address leaves the cache and the device is classified again.
     */
    private boolean shouldSkipDevice(BluetoothDevice device) {
        if (device != null) {
            String address = device.getAddress();

            if (address != null) {

                if (unknowDevices.containsKey(address)) {

                    String validName = unknowDevices.get(address);

                    if (validName == null) {
                        validName = "";
                    }

                    String current = device.getName();
                    if (current == null) {
                        current = "";
                    }

                    if (validName.equalsIgnoreCase(current)) {
                        return true;
                    } else {
                        unknowDevices.remove(address);
                    }
                }

                return false;
            }
        }

        return true;
    }

    //////////////////////////////////////
    // public
    //////////////////////////////////////

    public class DrarirelBtManagerBinder extends Binder {
        /**
         * Gives clients bound through onBind direct access to the running service instance.
         */
        public DrarirelBtManagerService getService() {
            return DrarirelBtManagerService.this;
        }
    }

}
