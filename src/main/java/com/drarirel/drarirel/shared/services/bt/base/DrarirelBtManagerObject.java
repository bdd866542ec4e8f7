/*
 * Keeps one Bluetooth LE scan cycle running, sorts every advertised device by name into
 * dosimeters, cradles or unknown devices, and starts a processor for each device it should read.
 * Found and connected devices live in the shared DrarirelBtSharedData maps, so processors and
 * screens see the same entries this class changes. startScan checks its gates and posts
 * scanStartFacade to a private handler thread. That runnable starts the platform scan and
 * schedules scanStopper, and stopScan in turn schedules scanStarter, so start and stop alternate.
 * A Timer calls checkStates every minute to drop idle connections, raise notifications and manage
 * a wake lock. Broadcast receivers react to the adapter turning on or off, to the preferred device
 * dropping, and to the account having no dosimeters.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Used as a process-wide singleton created through getInstance. Scan callbacks, the handler thread
 * and the Timer thread all reach the same state. Most methods that touch it are synchronized on
 * the instance, so a scan result being classified cannot interleave with checkStates or with a
 * device removal.
 */
public class DrarirelBtManagerObject implements IDrarirelBtManager {
    private static final String TAG = "DrarirelBtManagerObject";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to an
     * object that is only partly built.
     */
    private static volatile DrarirelBtManagerObject instance;
    private Context context;
    private DrarirelBtSharedData data;
    /**
     * True from a successful scan start until scanStopFacade clears it. startScan also sets it on
     * purpose before calling pauseScan, so the scheduled stop takes the path that posts
     * scanStopFacade. Because startScan only posts a new scan while this is false, it also blocks
     * overlapping starts.
     */
    private boolean scanning;
    /**
     * Substrings that mark an advertised name as a dosimeter. They double as regex patterns that
     * getDosimeterSerialFromName strips out, so whatever is left of the name becomes the serial.
     */
    private ConcurrentSkipListSet<String> dosimeterNames;
    /**
     * The same for cradles: a substring test in isCradle, and regex patterns removed by
     * getCradleSerialFromName.
     */
    private ConcurrentSkipListSet<String> cradleNames;
    private DrarirelLogger dLogger;
    /**
     * False until setIncludeCradles is called. While false, checkDeviceType only logs cradles it
     * sees and neither records nor connects them.
     */
    private boolean includeCradles;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper. scanStartFacade, scanStopFacade, scanStopper and
     * scanStarter all run here, off the main thread.
     */
    private Handler handler;
    /**
     * Declared as Object because it holds a ScanCallback on API 21 and above, and a
     * BluetoothAdapter.LeScanCallback below that. Each start and stop path casts it to the type
     * its branch expects. It is built once in the constructor.
     */
    private Object scanCallback;
    private Timer timer;
    /**
     * GMT milliseconds of the last checkStates run that passed the throttle. It starts at 0, so
     * the first timer tick always does the full check.
     */
    private long lastStateCheck;
    /**
     * Created lazily by GetWakeLock inside checkStates. It is acquired only with a timeout, and
     * released and set back to null once any dosimeter processor exists.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set through setPairing. While true and the app is in the foreground, startScan keeps
     * scanning even when the preferred device is already connected, and getWaitPeriod uses the
     * unpaired timings.
     */
    private boolean isPairing;
    /**
     * Maps address to the last advertised name, with "" standing for no name, for devices that
     * matched neither name set. shouldSkipDevice uses it to drop repeated results before they
     * reach the counter or checkDeviceType.
     */
    private Map<String, String> unknowDevices = new ConcurrentHashMap<>();

    /**
     * On STATE_OFF it marks the shown dosimeter as disconnected, tears down processors and stops
     * the scan. On STATE_ON it starts scanning again. Turning-on and turning-off states are
     * ignored.
     */
    private BroadcastReceiver btAdapterStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_OFF");
                        // The flag is cleared first, so the UPDATE_DATA broadcast sent at the end
                        // of clearConnectedDevices shows the dosimeter as disconnected.
                        AppData.getInstance().getConnectedDosimeter().setConnected(false);
                        clearConnectedDevices();
                        // The adapter is already off here. If scanning was true, scanStopFacade
                        // clears the flag and stopLevel21 or stopLegacy returns early. The restart
                        // that stopScan schedules then finds the adapter off and returns without
                        // rescheduling, so the cycle stays idle until STATE_ON arrives.
                        stopScan();
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        writeLog(TAG, "BluetoothAdapter BluetoothAdapter.STATE_ON");
                        startScan();
                        break;
                    }
                } // end of switch block
            } // end of if block
        }
    }; // end of btAdapterStateListener

    /**
     * Reacts to a processor reporting that the preferred dosimeter disconnected. It calls
     * startScan so the device can be found again; startScan does nothing if a scan is already
     * running.
     */
    private BroadcastReceiver preferredDeviceDcListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeLog(TAG, "preferredDeviceDcListener onReceive");
            startScan();
        } // end of onReceive
    };

    /**
     * Fires when the account has no dosimeters left. It blanks the preferred address and serial,
     * so afterwards startScan only scans while pairing or while devices wait for OAD.
     */
    private BroadcastReceiver accountDosimetersEmptyBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearPreferences();
        } // end of onReceive
    };

    /**
     * Double-checked locking. A null context before the first creation returns null. Once the
     * instance exists, the context argument is ignored.
     */
    public static final DrarirelBtManagerObject getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (DrarirelBtManagerObject.class) {
                if (instance == null) {
                    instance = new DrarirelBtManagerObject(context);
                }
            }
        }
        return instance;
    } // end of getInstance

    /**
     * The steps run in a set order. The OAD set must exist before anything reads it. The handler
     * and scanCallback must be ready before the final startScan, because startScan posts to the
     * handler and scanLevel21 passes the callback to the scanner.
     */
    private DrarirelBtManagerObject(Context context) {
        this.context = context;
        data = DrarirelBtSharedData.getInstance(context);
        dLogger = DrarirelLogger.getInstance(context);
        scanning = false;
        dosimeterNames = new ConcurrentSkipListSet<String>();
        // Both dosimeter name variants are matched. Since the set is sorted, both iteration and
        // regex stripping run in string order.
        dosimeterNames.add(context.getString(R.string.dosimeter_name));
        dosimeterNames.add(context.getString(R.string.dosimeter_name_2));
        cradleNames = new ConcurrentSkipListSet<String>();
        cradleNames.add(context.getString(R.string.cradle_name));

        // Initialize OAD set
        AppData appData = AppData.getInstance();
        // Created here only if no earlier code has set it, so an existing OAD queue survives a new
        // manager.
        if (appData.getOadSet() == null) {
            appData.setOadSet(new ConcurrentSkipListSet<String>());
        }

        // Registered on the real context because adapter state changes are system broadcasts. The
        // other two receivers use LocalBroadcastManager, since only app code sends their actions.
        context.registerReceiver(btAdapterStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        lbManager.registerReceiver(preferredDeviceDcListener,
                new IntentFilter(DrarirelBtProcessorBroadcast.PREFERRED_DEVICE_DISCONNECTED.getValue()));
        lbManager.registerReceiver(accountDosimetersEmptyBr,
                new IntentFilter(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue()));

        // Start handler thread
        handlerThread = new HandlerThread(TAG);
        // The thread must be started before getLooper is called; the Handler below needs a running
        // looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        timer = new Timer();
        // First run after 30 seconds, then every 60 seconds at a fixed rate. checkStates adds its
        // own throttle on top of this.
        timer.scheduleAtFixedRate(checkStatesTask, 1000 * 30, 1000 * 60); // 30 seconds delay, 60 seconds between executions

        // Set last hourly record time to now
        DrarirelBtProcTracker.setLastHourlyRecordTime(context, SharedPrefUtils.getPreferredDevice(context), AppData.getInstance().getCurrentGmtTime());

        // Resetting the preferred device's hourly record time to now, just above, means the
        // two-hour no-record notice in checkStates cannot fire for at least two hours after
        // startup.
        initializeScanCallback();

        // Set to AppData and start scanning
        appData.setBtManager(this);
        // Registered in AppData before scanning begins. The first startScan may still stop at a
        // gate, such as no login or adapter off.
        startScan();

    } // end of constructor

    /**
     * Only removes the three receivers. The Timer, the handler thread and any pending scan
     * runnables are left as they are.
     */
    public synchronized void unregisterRecievers() {
        if (context != null) {
            context.unregisterReceiver(btAdapterStateListener);
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
            lbManager.unregisterReceiver(preferredDeviceDcListener);
            lbManager.unregisterReceiver(accountDosimetersEmptyBr);
        }
    } // end of unregisterRecievers

    @Override
    public synchronized boolean isTurnedOn() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            return btAdapter.getState() == BluetoothAdapter.STATE_ON;
        }
        return false;
    } // end of isTurnedOn

    @Override
    public synchronized boolean isScanning() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            return scanning;
        } // end of if block
        return false;
    } // end of isScanning

    @Override
    public synchronized boolean isPreferredActive() {
        String preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
        IDrarirelBtProcessor tempProcessor;
        for (Iterator<IDrarirelBtProcessor> i = data.getConnectedDosimeterList().iterator(); i.hasNext(); ) {
            tempProcessor = i.next();
            try {
                if (tempProcessor.getAddress().equalsIgnoreCase(preferredDeviceAddress)) {
                    return true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    } // end of isPreferredActive

    @Override
    public boolean isPreferredConnected() {
        String preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
        IDrarirelBtProcessor tempProcessor;
        for (Iterator<IDrarirelBtProcessor> i = data.getConnectedDosimeterList().iterator(); i.hasNext(); ) {
            tempProcessor = i.next();
            try {
                if (tempProcessor.getAddress().equalsIgnoreCase(preferredDeviceAddress)) {
                    IDrarirelBtProcessorBaseData drarirelBtProcessorData = tempProcessor.getData();
                    if (drarirelBtProcessorData != null) {
                        writeLog(TAG, "isPreferredConnected state=" + drarirelBtProcessorData.getConnectionState());
                        return drarirelBtProcessorData.getConnectionState().equals(DrarirelBtConnectionState.CONNECTED.getValue());
                    }

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    } // end of isPreferredConnected

    @Override
    public synchronized boolean isForOAD(String address) {
        if (address != null) {
            ConcurrentSkipListSet<String> oadSet = AppData.getInstance().getOadSet();
            if (oadSet != null) {
                if (oadSet.contains(address)) {
                    return true;
                }
            } // end of if block
        } // end of if block
        return false;
    } // end of isForOAD

    @Override
    public synchronized void addToOadQueue(String address) {
        writeLog(TAG, "addToOadQueue=" + address);
        if (address != null) {
            AppData appData = AppData.getInstance();
            if (appData.getOadSet() == null) {
                appData.setOadSet(new ConcurrentSkipListSet<String>());
            }
            if (!appData.getOadSet().contains(address)) {
                appData.getOadSet().add(address);
            } // end of if block
        } // end of if block
    } // end of addToOadQueue

    @Override
    public synchronized void removeFromOadQueue(String address) {
        writeLog(TAG, "removeFromOadQueue=" + address);
        if (address != null) {
            AppData appData = AppData.getInstance();
            if (appData.getOadSet() != null) {
                appData.getOadSet().remove(address);
            } // end of if block
        } // end of if block
    } // end of removeFromOadQueue

    @Override
    public synchronized String getAddressForSerial(String serial) {
        String address = "";
        if (serial != null) {
            Collection<DeviceInfoData> foundDevices = data.getFoundDosimeters().values();
            DeviceInfoData tempDeviceInfoData;
            for (Iterator<DeviceInfoData> i = foundDevices.iterator(); i.hasNext(); ) {
                tempDeviceInfoData = i.next();
                if (tempDeviceInfoData.getSerialNumber().equalsIgnoreCase(serial)) {
                    address = tempDeviceInfoData.getAddress();
                    break;
                }
            } // end of for loop
        } // end of if block
        return address;
    } // end of getAddressForSerial

    /**
     * Swallows a NullPointerException from the logger so logging cannot break scan handling.
     */
    private void writeLog(String className, String msg) {
        if (dLogger != null) {
            try {
                dLogger.write(className, msg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    } // end of writeLog

    /**
     * Substring match: any name containing one of the dosimeter names counts. A device with no
     * advertised name is never a dosimeter. Each call is logged, even for devices that do not
     * match.
     */
    private synchronized boolean isDosimeter(BluetoothDevice device) {
        if (dosimeterNames == null) {
            return false;
        }
        boolean isDosimeter = false;
        String deviceName = device.getName();
        String logMsg = "isDosimeter name=" + deviceName + ", address=" + device.getAddress();
        writeLog(TAG, logMsg);
        if (deviceName != null) {
            for (Iterator<String> i = dosimeterNames.iterator(); i.hasNext(); ) {
                String dosimeterName = i.next();
                if (deviceName.indexOf(dosimeterName) > -1) {
                    isDosimeter = true;
                    break;
                }
            } // end of for loop
        } // end of if block
        return isDosimeter;
    } // end of isDosimeter

    /**
     * Same substring test against the cradle names. checkDeviceType calls it only after
     * isDosimeter fails, so a name matching both sets is treated as a dosimeter.
     */
    private synchronized boolean isCradle(BluetoothDevice device) {
        boolean isCradle = false;
        String deviceName = device.getName();
        String logMsg = "isCradle name=" + deviceName + ", address=" + device.getAddress();
        writeLog(TAG, logMsg);
        if (deviceName != null) {
            for (Iterator<String> i = cradleNames.iterator(); i.hasNext(); ) {
                String cradleName = i.next();
                if (deviceName.indexOf(cradleName) > -1) {
                    isCradle = true;
                    break;
                }
            } // end of for loop
        } // end of if block
        return isCradle;
    } // end of isCradle

    /**
     * Each dosimeter name is removed with replaceAll, so names are treated as regular expressions.
     * For a pattern P and an advertised name P12345, the serial becomes 12345. A null name gives a
     * null serial.
     */
    private String getDosimeterSerialFromName(String dosimeterName) {
        String serialNumber;
        serialNumber = dosimeterName;
        if (serialNumber != null) {
            for (String dosimeterNamePattern : dosimeterNames) {
                serialNumber = serialNumber.replaceAll(dosimeterNamePattern, "");
            }
        }
        return serialNumber;
    } // end of getDosimeterSerialFromName

    private String getCradleSerialFromName(String cradleName) {
        String serialNumber;
        serialNumber = cradleName;
        if (serialNumber != null) {
            for (String cradleNamePattern : cradleNames) {
                serialNumber = serialNumber.replaceAll(cradleNamePattern, "");
            }
        }
        return serialNumber;
    } // end of getCradleSerialFromName

    /**
     * Logged in means a stored login response whose ID is non-empty. A missing AppData, response
     * or ID all give false.
     */
    private synchronized boolean isLoggedIn() {
        boolean isLoggedIn = false;
        AppData appData = AppData.getInstance();
        if (appData == null) {
            return isLoggedIn;
        }
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null) {
            return isLoggedIn;
        }
        String ID = loginResponse.ID;
        if (ID == null) {
            return isLoggedIn;
        }
        if (ID.length() > 0) {
            isLoggedIn = true;
        }
        return isLoggedIn;
    } // end of isLoggedIn

    /**
     * Called for every scan result that shouldSkipDevice lets through. Dosimeters are recorded
     * and, if no processor exists yet, connected while under the device limit. Cradles get the
     * same handling only while includeCradles is set. All other devices are remembered as unknown
     * so later sightings are skipped.
     */
    private synchronized void checkDeviceType(BluetoothDevice device) {
        if (device != null) {
            String address = device.getAddress();
            AppData appData = AppData.getInstance();
            final String logMsg = "found device=" + address;
            writeLog(TAG, logMsg);
            if (isDosimeter(device) && address != null) {
                String logMsg2 = "checkDeviceType found dosimeter " + address + ", serial=" + getDosimeterSerialFromName(device.getName());
                writeLog(TAG, logMsg2);
                // The found entry is refreshed on every sighting, even when a processor already
                // exists, so its date keeps the device shown as in range.
                updateFoundDosimeters(device);
                if (data.getConnectedDosimeters() != null) {
                    try {
                        if (data.getConnectedDosimeters().get(address) == null) {
                            String logMsg3 = "connectedDosimeters does not contain " + address;
                            writeLog(TAG, logMsg3);
                            // Process the dosimeter only if max device count is not reached
                            if (data.getConnectedDosimeters().size() < appData.getMaxDevice()) {
                                // The limit counts processors, not connected links. For example,
                                // with getMaxDevice 1 and one processor still connecting, a second
                                // dosimeter is only logged.
                                processDosimeterForReading(device);
                            } else {
                                writeLog(TAG, "connectedDosimeters reached max count");
                            }
                        } else {
                            String logMsg3 = "connectedDosimeters already contains " + address;
                            writeLog(TAG, logMsg3);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    writeLog(TAG, "connectedDosimeters is null");
                }
            } else if (isCradle(device)) {
                String logMsg2 = "checkDeviceType found cradle " + address + ", serial=" + getCradleSerialFromName(device.getName());
                writeLog(TAG, logMsg2);
                // With includeCradles false, a cradle is neither recorded as found nor added to
                // the unknown map. It is therefore classified again on every result.
                if (includeCradles) {
                    updateFoundCradles(device);
                    if (data.getConnectedCradles() != null) {
                        if (data.getConnectedCradles().get(address) == null) {
                            String logMsg3 = "connectedCradles does not contain " + address;
                            writeLog(TAG, logMsg3);
                            // Process the cradle only if max device count is not reached
                            if (data.getConnectedCradles().size() < appData.getMaxDevice()) {
                                processCradle(device);
                            } else {
                                writeLog(TAG, "connectedCradles reached max count");
                            }
                        } else {
                            String logMsg3 = "connectedCradles already contains " + address;
                            writeLog(TAG, logMsg3);
                        }
                    } else {
                        writeLog(TAG, "connectedCradles is null");
                    }
                } else {
                    writeLog(TAG, "Skip processing, do not include cradles on this scan..");
                } // end of if block
            } else {
                // Add to unknown collection
                if (address != null) {
                    // Only devices whose name matched neither set end up here, keyed by address
                    // with their current name.
                    addToUnknown(device);
                }
            } // end of if block
        } // end of if block
    } // end of checkDeviceType

    /**
     * Decides whether a newly seen dosimeter gets a processor. It returns early only for a blank
     * address, or when a login is stored and the address is not the preferred one while the OAD
     * queue is empty. In every other case a processor is registered and started at the end.
     */
    private synchronized void processDosimeterForReading(BluetoothDevice device) {
        String deviceName = device.getName();
        String address = device.getAddress();
        if (address != null) {
            address = address.trim();
            if (address.length() == 0) {
                String logMsg = "processDosimeterForReading skip invalid address=" + address;
                writeLog(TAG, logMsg);
                return;
            }
        } else {
            String logMsg = "processDosimeterForReading skip invalid address=" + address;
            writeLog(TAG, logMsg);
            return;
        }
        writeLog(TAG, "processDosimeterForReading " + address);
        Intent intent = new Intent(DrarirelBtManagerBroadcast.BT_MESSAGE_SENT.getValue());
        intent.putExtra(BtManagerMessageIntentData.TITLE.getValue(), context.getString(R.string.dialog_title_info));
        intent.putExtra(BtManagerMessageIntentData.CONTENT.getValue(), String.format(context.getString(R.string.label_found), deviceName));
        String localAddress = address;
        AppData appData = AppData.getInstance();
        // For the preferred address, the found message and the connecting label are sent only when
        // the address is not queued for OAD.
        if (isAddressSameWithPreferred(localAddress)) {
            if (!isForOAD(localAddress)) {
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(intent);
                appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_connecting));
                Intent dataIntent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(dataIntent);
            } else {
                String logMsg = "device " + address + " firmware needs to be updated. skip connection...";
                writeLog(TAG, logMsg);
            }
        } else {
            // Only whether a login response exists is checked here, not whether its ID is set.
            boolean hasLogin = UserDataUtils.getLoginResponse(context) != null;
            if (hasLogin) {
                // With no preferred device yet, recovery may pick one from the single account
                // dosimeter. The recursive call then sees a non-empty preference, so it cannot
                // recurse again. It continues either down the preferred path or the non-preferred
                // path.
                if (!isPreferredDeviceSet() && recoverPreferredDosimeter()) {
                    // recover preferred dosimeter
                    processDosimeterForReading(device);
                    return;
                } else {
                    // A non-preferred dosimeter is connected only while some device is waiting for
                    // OAD. With an empty queue it is just left in the found list.
                    boolean noPendingOAD = appData.getOadSet().size() == 0;
                    if (noPendingOAD) {
                        writeLog(TAG, "This is not the preferred device, skip reading");
                        return;
                    }
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                    manager.sendBroadcast(intent);
                }
            } // end of if block
        } // end of if block

        // The processor goes into both the list and the map before start. The next scan result for
        // this address then finds it in the map, so no second processor is created.
        DrarirelBtProcessor tempProcessor = new DrarirelBtProcessor(context, device, this);
        data.getConnectedDosimeterList().add(tempProcessor);
        data.getConnectedDosimeters().put(address, tempProcessor);
        tempProcessor.start();
    } // end of processDosimeterForReading

    /**
     * Connects a cradle only while the OAD queue holds at least one address; otherwise it logs and
     * returns without registering anything.
     */
    private synchronized void processCradle(BluetoothDevice device) {
        String address = device.getAddress();
        if (address != null) {
            address = address.trim();
            if (address.length() == 0) {
                String logMsg = "processCradle skip invalid address=" + address;
                writeLog(TAG, logMsg);
                return;
            }
        } else {
            String logMsg = "processCradle skip invalid address=" + address;
            writeLog(TAG, logMsg);
            return;
        }
        // Do not process the cradle if there is nothing for OAD
        writeLog(TAG, "processCradle " + address);
        // A missing set and an empty set both block processing.
        boolean allowedProcessCradle = true;
        ConcurrentSkipListSet<String> oadSet = AppData.getInstance().getOadSet();
        if (oadSet != null && oadSet.size() != 0) {
            allowedProcessCradle = true;
        } else {
            allowedProcessCradle = false;
        }
        if (!allowedProcessCradle) {
            writeLog(TAG, "Skip reading since there is nothing for OAD");
            return;
        }
        DrarirelBtCradleProcessor tempProcessor = new DrarirelBtCradleProcessor(context, device, this);
        data.getConnectedCradleList().add(tempProcessor);
        data.getConnectedCradles().put(address, tempProcessor);
        tempProcessor.start();
    } // end of processCradle

    /**
     * With pause true, it returns how long an active scan lasts before stopping; with false, how
     * long to wait before the next scan. The paired timings apply only when a dosimeter is
     * connected, the OAD set is empty and no pairing is in progress. The setting is in seconds, so
     * 10 becomes 10000 ms.
     */
    private long getWaitPeriod(boolean pause) {
        long timeInSeconds;
        AppData appData = AppData.getInstance();
        if (pause) { // Duration of the active scan before it is stopped
            timeInSeconds = appData.getScanUnpairedActive();
            ConcurrentSkipListSet<String> oadSet = appData.getOadSet();
            if (oadSet != null && appData.getConnectedDosimeter().isConnected() && oadSet.size() == 0 && !isPairing) {
                timeInSeconds = appData.getScanPairedActive();
            }
        } else {
            timeInSeconds = appData.getScanUnpairedPaused();
            ConcurrentSkipListSet<String> oadSet = appData.getOadSet();
            if (oadSet != null && appData.getConnectedDosimeter().isConnected() && oadSet.size() == 0 && !isPairing) {
                timeInSeconds = appData.getScanPairedPaused();
            }
        } // end of if block
        return timeInSeconds * 1000;
    } // end of getWaitPeriod

    @Override
    public long getLastBtScan() {
        long timeInMilliseconds = 0;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context,
                    R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
            timeInMilliseconds = sharedPreferences.getLong(SharedPrefKey.LAST_BT_SCAN.getValue(), 0);
        } // end of if block
        writeLog(TAG, "getLastBtScan=" + timeInMilliseconds);
        return timeInMilliseconds;
    } // end of getLastBtScan

    /**
     * The preferred device counts as unstable when its tracked failed-connection count is strictly
     * above MAX_ALLOWED_DOSIMETER_DISCONNECTION. An empty preferred address gives false.
     */
    private synchronized boolean isPreferredDeviceConnectionUnstable() {
        boolean isUnstable = false;
        if (context != null) {
            String preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
            if (preferredDeviceAddress.length() > 0) {
                int failureCount = DrarirelBtProcTracker.getFailedConnections(context, preferredDeviceAddress);
                if (failureCount > MAX_ALLOWED_DOSIMETER_DISCONNECTION) {
                    isUnstable = true;
                } // end of if block
            }
        }
        writeLog(TAG, "isPreferredDeviceConnectionUnstable=" + isUnstable);
        return isUnstable;
    } // end of isPreferredDeviceConnectionUnstable

    /**
     * Unlike the check above, this one triggers at the limit itself, because it uses >= against
     * MAX_ALLOWED_SCAN_FAIL. The count comes from compareScanResults.
     */
    private synchronized boolean isAdapterScanFailing() {
        int emptyScans = SharedPrefUtils.getEmptyScans(context);
        return emptyScans >= MAX_ALLOWED_SCAN_FAIL;
    } // end of isAdapterScanFailing

    /**
     * True when any processor is registered under the exact preferred address, whether it is still
     * connecting or already connected.
     */
    private synchronized boolean isPreferredDeviceConnected() {
        if (data.getConnectedDosimeters() != null) {
            if (context != null) {
                String preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
                return data.getConnectedDosimeters().containsKey(preferredDeviceAddress);
            }
        }
        return false;
    } // end of isPreferredDeviceConnected

    @Override
    public synchronized void checkStates() {
        AppData appData = AppData.getInstance();
        long currTime = appData.getCurrentGmtTime();
        long timeDiff = Math.abs(currTime - lastStateCheck);
        long minuteInMilliSec = 60 * 1000;
        long diffLimit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appData.isForeground()) {
                diffLimit = minuteInMilliSec;
            } else {
                diffLimit = minuteInMilliSec * 5; // 5 minutes when on background
            }
        } else {
            diffLimit = minuteInMilliSec;
        }
        String diffLimitLabel = DosageUtil.convertDuration(context, diffLimit, true);
        String timeDiffLabel = DosageUtil.convertDuration(context, timeDiff, true);
        final String timeDiffMsg = "checkStates diffLimit=" + diffLimitLabel + ", lastStateCheckDiff=" + timeDiffLabel;
        writeLog(TAG, timeDiffMsg);
        // For example, in the background with 3 minutes since the last full run, 3 < 5 minutes, so
        // the call returns without changing anything.
        if (timeDiff < diffLimit) {
            writeLog(TAG, "checkStates skip");
            return;
        }
        // Updated before the work so a slow run does not shorten the next interval.
        lastStateCheck = currTime; // update last check time

        String preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
        // Check idle time of currently connected dosimeters
        long timeConnectIdleLimit = 10 * 60 * 1000L; // Wait for 10 minutes of device being idle before disconnecting the device
        // Read before the idle loop, which can remove processors. Later it measures how long the
        // preferred device has been silent.
        long lastActivity = DrarirelBtProcTracker.getLastActivity(context, preferredDeviceAddress);
        boolean shouldIgnoreDosimeterIdle = DrarirelBtProcTracker.shouldIgnoreDeviceIdle(context);
        // A processor whose tracked last activity is 10 minutes old or more is disconnected and
        // unregistered, and its found entry returns to default firmware and not in range. For
        // example, 11 minutes of silence removes it; the next scan can reconnect it.
        if (!shouldIgnoreDosimeterIdle) {
            writeLog(TAG, "checkStates of connected dosimeters");
            if (data.getFoundDosimeters() != null && data.getConnectedDosimeters() != null) {
                Set<String> dosimeterAddresses = data.getFoundDosimeters().keySet();
                for (Iterator<String> i = dosimeterAddresses.iterator(); i.hasNext(); ) {
                    String dosimeterAddress = i.next();
                    if (data.getConnectedDosimeters().containsKey(dosimeterAddress)) {
                        long dosimeterLastActivity = DrarirelBtProcTracker.getLastActivity(context, dosimeterAddress);
                        // currTime is refreshed for each device. Later code in this call uses the
                        // last value set here, or the value from the throttle check if no
                        // dosimeter was looked at.
                        currTime = appData.getCurrentGmtTime();
                        long timeIdle = Math.abs(currTime - dosimeterLastActivity);
                        String timeIdleMsg = "dosimeter=" + dosimeterAddress + ", currentTimeGmt=" + currTime
                                + ", lastActivity=" + dosimeterLastActivity + ", timeIdle=" + timeIdle + ", timeLimit=" + timeConnectIdleLimit;
                        writeLog(TAG, timeIdleMsg);
                        if (timeIdle >= timeConnectIdleLimit) {
                            IDrarirelBtProcessor tempProcessor = data.getConnectedDosimeters().get(dosimeterAddress);
                            if (tempProcessor != null) {
                                tempProcessor.disconnect();
                                tempProcessor.resetReference();
                                data.getConnectedDosimeterList().remove(tempProcessor);
                            } // end of if block
                            data.getConnectedDosimeters().remove(dosimeterAddress);
                            if (data.getFoundDosimeters().get(dosimeterAddress) != null) {
                                data.getFoundDosimeters().get(dosimeterAddress).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                                data.getFoundDosimeters().get(dosimeterAddress).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                            } // end of if block
                        } // end of if block
                    } // end of if block
                } // end of for loop
            } // end of if block
        } else {
            writeLog(TAG, "checkStates will ignore idle dosimeters");
        } // end of if block

        // With no preferred device, nothing below runs except a log line.
        boolean isDosimeterSet = isPreferredDeviceSet();
        if (isDosimeterSet) {
            // get the latest hourly record time of the preferred dosimeter
            long lastHourlyRecordTime = DrarirelBtProcTracker.getLastHourlyRecordTime(context, preferredDeviceAddress);
            String currTimeStr = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), currTime, "yyyy-MM-dd'T'HH:mm:ss");
            String lastHourlyRecordTimeStr = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), lastHourlyRecordTime, "yyyy-MM-dd'T'HH:mm:ss");
            // timeDiff is reused, now for the time since the last hourly record. Only the branch
            // where a dosimeter is connected reads this value.
            timeDiff = Math.abs(currTime - lastHourlyRecordTime);
            long hourlyRecordTimeLimit = 120 * 60 * 1000L; // 2 hour in milli seconds
            boolean enableNoHourlyRecordNotification = SharedPrefUtils.shouldEnableNoHourlyRecordNotification(context);
            String timeDiffMsg2 = "checkStates currentGmt=" + currTimeStr
                    + ", lastRecordPush=" + lastHourlyRecordTimeStr
                    + ", timeDiff=" + DosageUtil.convertDuration(context, timeDiff, true)
                    + ", hourlyRecordTimeLimit=" + hourlyRecordTimeLimit
                    + ", enableNoHourlyRecordNotification=" + enableNoHourlyRecordNotification;
            writeLog(TAG, timeDiffMsg2);

            // Counts every dosimeter processor, not only the preferred one. Zero means nothing is
            // connected or connecting.
            int dosimeterCount = data.getConnectedDosimeters().size();
            String dosimeterCountMsg = "connectedDosimeters=" + dosimeterCount;
            writeLog(TAG, dosimeterCountMsg);
            // No processor exists, so the shown dosimeter is marked disconnected, a notice may be
            // raised, the screen may be woken, and scanning is restarted.
            if (dosimeterCount == 0) { // Check preferred dosimeter
                if (appData.getConnectedDosimeter().isConnected()) {
                    // Update flag for connected dosimeter
                    appData.getConnectedDosimeter().setConnected(false);
                    // Update data on screen
                    Intent uIntent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
                    // The UPDATE_DATA broadcast makes the screen pick up the cleared flag.
                    LocalBroadcastManager localBroadManager = LocalBroadcastManager.getInstance(context);
                    if (localBroadManager != null) {
                        localBroadManager.sendBroadcast(uIntent);
                        writeLog(TAG, "checkStates update connected dosimeter data");
                    } // end of if block
                }
                // Now measures how long the preferred device has been silent, using the activity
                // time read before the idle loop.
                timeDiff = Math.abs(currTime - lastActivity);
                boolean enableDosimeterDcNotification = SharedPrefUtils.shouldEnableDosimeterDcNotification(context);
                String timeDiffMsg3 = "checkStates preferred device timeDiff=" + timeDiff
                        + ", enableDosimeterDcNotification=" + enableDosimeterDcNotification;
                writeLog(TAG, timeDiffMsg3);
                long dosimeterDcLimit = 10 * 60 * 1000L;
                // At 10 minutes or more of silence, for example 12 minutes, the not-in-range
                // notice is raised, if the user enabled it.
                if (timeDiff >= dosimeterDcLimit) { // dc limit is 10 minutes
                    // Trigger notification that dosimeter is not in range
                    if (enableDosimeterDcNotification) {
                        DrarirelBtNotificationUtils.promptDosimeterNotInRange(context);
                    }
                } // end of if block
                String dc60Msg = "checkStates dosimeter dc limit=" + DosageUtil.convertDuration(context, 60 * 30 * 1000L, true);
                writeLog(TAG, dc60Msg);
                // After 30 minutes of silence on Android O and above, the screen may be woken
                // briefly. The persisted last wake time limits this to once per 10 minutes.
                if (timeDiff >= (60 * 30 * 1000L) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    long lastScreenOn = SharedPrefUtils.getLastWakeLock(context);
                    long screenWakeDiff = System.currentTimeMillis() - lastScreenOn;
                    String screenTimeDiffMsg = "checkStates screenWakeDiff=" + screenWakeDiff
                            + "(" + DosageUtil.convertDuration(context, screenWakeDiff, true) + ")";
                    writeLog(TAG, screenTimeDiffMsg);
                    long screenTimeDiffLimit = 10 * 60 * 1000L; // 10 minutes
                    if (screenWakeDiff > screenTimeDiffLimit) {
                        // The lock is created lazily and kept for later ticks, until the connected
                        // branch drops it.
                        if (wakeLock == null) {
                            GetWakeLock();
                        }
                        if (wakeLock != null) {
                            boolean isWakeLockHeld = wakeLock.isHeld();
                            String wakeLockStateMsg = "checkStates wakeLock isHeld=" + isWakeLockHeld;
                            writeLog(TAG, wakeLockStateMsg);
                            if (!isWakeLockHeld) {
                                long currTimeMillis = System.currentTimeMillis();
                                // The time is saved before acquiring, so the next tick measures
                                // the 10-minute gap from this attempt.
                                SharedPrefUtils.setLastWakeLock(context, currTimeMillis);
                                // The timeout makes the lock release itself after 3 minutes, even
                                // if no later tick reaches the release branch.
                                wakeLock.acquire(3 * 60 * 1000L); // limit 3 minutes
                            } else {
                                writeLog(TAG, "checkStates wakeLock is already held");
                            } // end of if block
                        } else {
                            writeLog(TAG, "checkStates can't acquire because wakeLock is null");
                        } // end of if block

                    } // end of if block
                } // end of if block

                String scanningStateMsg = "checkStates isPreferredDeviceSet=" + isDosimeterSet + ", isScanning=" + scanning;
                writeLog(TAG, scanningStateMsg);
                // Restarts the cycle if it stopped, for example after startScan aborted without
                // rescheduling.
                if (!scanning) {
                    startScan();
                }
            } else {
                // A processor exists, so the screen wake lock is released and dropped. A new one
                // is created only after another long silence.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (wakeLock != null) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        wakeLock = null;
                    } else {
                        writeLog(TAG, "checkStates no need to release because wakeLock is null");
                    } // end of if block
                } // end of if block
                // For example, a last hourly record 2 h 5 min ago passes the 120-minute limit and
                // raises the no-records notice, if the user enabled it.
                if (timeDiff >= hourlyRecordTimeLimit) { // dc limit is 120 minutes for now
                    // Trigger notification that dosimeter has not taken any records
                    if (enableNoHourlyRecordNotification) {
                        DrarirelBtNotificationUtils.promptDosimeterNoHourlyRecords(context);
                    }
                } // end of if block
            } // end of if block
        } else {
            String dosimeterSetMsg = "checkStates dosimeterSet=" + isDosimeterSet;
            writeLog(TAG, dosimeterSetMsg);
        } // end of if block
    } // end of checkStates

    /**
     * Uses commit, not apply, so the time is on disk before the method returns.
     */
    private void setLastBtScan(long timeInMilliseconds) {
        writeLog(TAG, "setLastBtScan=" + timeInMilliseconds);
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context,
                    R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SharedPrefKey.LAST_BT_SCAN.getValue(), timeInMilliseconds);
            editor.commit();
        } // end of if block
    } // end of setLastBtScan

    /**
     * Chosen once at construction. Start and stop paths make the same version check, so each casts
     * scanCallback to the type stored here.
     */
    private void initializeScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initializeLevel21();
        } else {
            initializeLegacy();
        }
    } // end of initializeScanCallback

    private void initializeLevel21() {
        // The batch and failure callbacks only log. Because the report delay is 0, results
        // normally arrive one at a time through onScanResult.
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

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Set thread priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Known unknown devices are dropped before counting, so a crowd of unchanged
                // unrelated devices does not raise the discovered count.
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    if (shouldSkipDevice(device)) return;
                }

                // Increment number of devices discovered
                long discoveryStart = SharedPrefUtils.getLeDiscoveryStart(context);
                // Counts results since the scan's recorded start. compareScanResults reads the
                // count at stop time to find empty scans. A start time later than the current
                // clock stops the count from growing.
                int found = SharedPrefUtils.getLeDevicesDiscovered(context);
                long currTime = System.currentTimeMillis();
                if (currTime >= discoveryStart) {
                    found++;
                    SharedPrefUtils.setLeDevicesDiscovered(context, found);
                }

                // A result with a null device still counts as discovered, but checkDeviceType then
                // does nothing with it.
                checkDeviceType(result.getDevice());

            } // end of onScanResult
        };
    } // end of initializeLevel21

    private void initializeLegacy() {
        // Below API 21 the same steps run through the older LeScanCallback: skip, count, then
        // classify.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Set thread priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (device != null) {
                    if (shouldSkipDevice(device)) return;
                }

                // Increment number of devices discovered
                long discoveryStart = SharedPrefUtils.getLeDiscoveryStart(context);
                int found = SharedPrefUtils.getLeDevicesDiscovered(context);
                long currTime = System.currentTimeMillis();
                if (currTime >= discoveryStart) {
                    found++;
                    SharedPrefUtils.setLeDevicesDiscovered(context, found);
                }
                checkDeviceType(device);
            } // end of onLeScan
        };
    } // end of initializeLegacy

    @Override
    public synchronized void clearConnectedDevices() {

        // The found maps are the source of the addresses to check; each is looked up in the
        // connected maps.
        writeLog(TAG, "clearConnectedDevices");
        // Remove the device from connectedDosimeters
        Set<String> dosimeterAddresses = data.getFoundDosimeters().keySet();
        for (Iterator<String> i = dosimeterAddresses.iterator(); i.hasNext(); ) {
            String dosimeterAddress = i.next();
            if (data.getConnectedDosimeters().containsKey(dosimeterAddress)) {
                writeLog(TAG, "connectedDosimeters contains " + dosimeterAddress);
                IDrarirelBtProcessor tempProcessor = data.getConnectedDosimeters().get(dosimeterAddress);
                if (tempProcessor != null) {
                    tempProcessor.disconnect();
                    tempProcessor.resetReference();
                    data.getConnectedDosimeterList().remove(tempProcessor);
                } // end of if block
                data.getConnectedDosimeters().remove(dosimeterAddress);
                if (data.getFoundDosimeters().get(dosimeterAddress) != null) {
                    data.getFoundDosimeters().get(dosimeterAddress).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                    data.getFoundDosimeters().get(dosimeterAddress).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                } // end of if block
            } // end of if block
        } // end of for loop

        // Remove the device from connectedCradles
        Set<String> cradleAddresses = data.getFoundCradles().keySet();
        for (Iterator<String> i = cradleAddresses.iterator(); i.hasNext(); ) {
            String cradleAddress = i.next();
            if (data.getConnectedCradles().containsKey(cradleAddress)) {
                writeLog(TAG, "connectedCradles contains " + cradleAddress);
                IDrarirelBtProcessor tempProcessor = data.getConnectedCradles().get(cradleAddress);
                if (tempProcessor != null) {
                    tempProcessor.resetReference();
                    data.getConnectedCradleList().remove(tempProcessor);
                } // end of if block
                data.getConnectedCradles().remove(cradleAddress);
                if (data.getFoundCradles().get(cradleAddress) != null) {
                    data.getFoundCradles().get(cradleAddress).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                    data.getFoundCradles().get(cradleAddress).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                } // end of if block
            } // end of if block
        } // end of for loop
        // The label and the UPDATE_DATA broadcast go out whether or not any device was removed.
        AppData appData = AppData.getInstance();
        appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));
        Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } // end of clearConnectedDevices

    /**
     * A scan start also records the heartbeat used to judge which found devices are in range.
     * Listeners get BT_SCAN_STATE_CHANGE for both starts and stops.
     */
    private void setScanning(boolean scanState) {
        scanning = scanState;
        if (scanState) {
            long heartbeatTime = AppData.getInstance().getCurrentGmtTime();
            setLastBtScan(heartbeatTime);
        } // end of if block

        // Broadcast change
        Intent intent = new Intent(DrarirelBtManagerBroadcast.BT_SCAN_STATE_CHANGE.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    } // end of setScanning

    /**
     * Case-insensitive comparison with the stored preferred address; null address or context gives
     * false.
     */
    private boolean isAddressSameWithPreferred(String address) {
        if (address != null) {
            if (context != null) {
                String preferredDevicePreference = SharedPrefUtils.getPreferredDevice(context);
                if (address.equalsIgnoreCase(preferredDevicePreference)) {
                    return true;
                }
            }
        }
        return false;
    } // end of isAddressSameWithPreferred

    /**
     * SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at low brightness when
     * acquired. This only creates the lock; checkStates acquires it.
     */
    private void GetWakeLock() {
        PowerManager myPowerManager;
        myPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = myPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (TAG + "::WakelockTag"));
    } // end of GetWakeLock

    @Override
    public boolean isPreferredDeviceSet() {
        String preferredDeviceAddress = "";
        if (context != null) {
            preferredDeviceAddress = SharedPrefUtils.getPreferredDevice(context);
        }
        return preferredDeviceAddress.length() > 0;
    } // end of isPreferredDeviceSet

    /**
     * True when a processor is registered for the preferred address, so the scanning label does
     * not overwrite a connecting message.
     */
    private boolean isPreferreDeviceConnecting() {
        if (context != null) {
            String preferredAddress = SharedPrefUtils.getPreferredDevice(context);
            if (data.getConnectedDosimeters().get(preferredAddress) != null) {
                return true;
            } // end of if block
        } // end of if block
        return false;
    } // end of isPreferreDeviceConnecting

    @Override
    public ConcurrentHashMap<String, DeviceInfoData> getFoundDosimeters() {
        Set<String> addresses = data.getFoundDosimeters().keySet();
        ConcurrentHashMap<String, DeviceInfoData> foundDosimeters = new ConcurrentHashMap<String, DeviceInfoData>();
        long lastBtScan = getLastBtScan();
        for (Iterator<String> i = addresses.iterator(); i.hasNext(); ) {
            String address = i.next();
            DeviceInfoData deviceInfoData = data.getFoundDosimeters().get(address);
            // Devices not seen since the last scan started are not in range
            if (lastBtScan <= deviceInfoData.getDate()) {
                // An entry with a processor keeps its CONNECTED or other state.
                if (data.getConnectedDosimeters().get(address) == null) {
                    deviceInfoData.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                } // end of if block
            } else {
                if (data.getConnectedDosimeters().get(address) == null) {
                    deviceInfoData.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                } // end of if block
            } // end of if block
            foundDosimeters.put(address, deviceInfoData);
        } // end of for loop
        return foundDosimeters;
    } // end of getFoundDosimeters

    @Override
    public ConcurrentHashMap<String, DeviceInfoData> getFoundCradles() {
        Set<String> addresses = data.getFoundCradles().keySet();
        ConcurrentHashMap<String, DeviceInfoData> foundCradles = new ConcurrentHashMap<String, DeviceInfoData>();
        long lastBtScan = getLastBtScan();
        for (Iterator<String> i = addresses.iterator(); i.hasNext(); ) {
            String address = i.next();
            DeviceInfoData deviceInfoData = data.getFoundCradles().get(address);
            // Devices not seen since the last scan started are not in range
            if (lastBtScan <= deviceInfoData.getDate()) {
                if (data.getConnectedCradles().get(address) == null) {
                    deviceInfoData.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                } // end of if block
            } else {
                if (data.getConnectedCradles().get(address) == null) {
                    deviceInfoData.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                } // end of if block
            } // end of if block
            foundCradles.put(address, deviceInfoData);
        } // end of for loop
        return foundCradles;
    } // end of getFoundCradles

    @Override
    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedDosimeters() {
        return data.getConnectedDosimeters();
    } // end of getConnectedDosimeters

    @Override
    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedCradles() {
        return data.getConnectedCradles();
    } // end of getConnectedCradles

    /**
     * Below API 21. The discovered counter and start time are reset only when the platform accepts
     * the scan. scanStartFacade schedules the stop in either case.
     */
    private void scanLegacy() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            final String msg = "scanLegacy btAdapter is null";
            writeLog(TAG, msg);
            return;
        } // end of if block
        boolean scanStarted = false;
        try {
            // Exceptions are caught and treated as a failed start.
            scanStarted = btAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scanStarted) {
            // Reset device discovered and current time
            SharedPrefUtils.setLeDevicesDiscovered(context, 0);
            SharedPrefUtils.setLeDiscoveryStart(context, System.currentTimeMillis());

            // Leaves a connecting message on screen while the preferred device's processor exists.
            if (!isPreferreDeviceConnecting()) { // Do not show scanning label if currently connecting
                AppData.getInstance().getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));
            } // end of if block
            setScanning(true);

            writeLog(TAG, "scanLegacy has started");
        } else {
            writeLog(TAG, "scanLegacy unable to start");
        } // end of if block

    } // end of scanLegacy

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLevel21() {

        // Without the location permissions the scan is not started and the flag is cleared. The
        // stop that scanStartFacade schedules next still keeps the retry cycle going.
        if (!DeviceInfoUtil.areRequiredLocationPermissionsGranted(context)) {
            writeLog(TAG, "scanLevel21 cancelled, location permission is not granted...");
            setScanning(false);
            return;
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            final String msg = "scanLevel21 btAdapter is null";
            writeLog(TAG, msg);
            return;
        } // end of if block

        // The scanner is null when the adapter is not on. The flag is then cleared, and the
        // scheduled stop and restart try again later.
        BluetoothLeScanner bleScanner = btAdapter.getBluetoothLeScanner();
        if (bleScanner != null) {
            final String msg = "scanLevel21";
            writeLog(TAG, msg);

            // Set scan settings
            AppData appData = AppData.getInstance();
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            // BALANCED is the default. LOW_LATENCY is used when the user forces high performance,
            // or when no dosimeter is connected and the app is in the foreground. LOW_POWER is
            // used in the background on Android O and above with no dosimeter, or in the
            // background with one connected. Otherwise BALANCED stays.
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0);
            boolean highPerfAlwaysOn = SharedPrefUtils.isBtScanningAlwaysHigh(context);
            String scanAlwaysOnLog = "scanLevel21 isBtScanningAlwaysHigh=" + highPerfAlwaysOn;
            writeLog(TAG, scanAlwaysOnLog);
            if (highPerfAlwaysOn) {
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0);
                final String scanModeLog = "scanLevel21 mode SCAN_MODE_LOW_LATENCY";
                writeLog(TAG, scanModeLog);
            } else if (!appData.getConnectedDosimeter().isConnected()) {
                // Same guard as in scanLegacy: no scanning label while the preferred device is
                // connecting.
                if (!isPreferreDeviceConnecting()) { // Do not show scanning label if currently connecting
                    appData.getConnectedDosimeter().setMessage(context.getString(R.string.label_scanning));
                } // end of if block
                if (appData.isForeground()) {
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0);
                    final String scanModeLog = "scanLevel21 mode SCAN_MODE_LOW_LATENCY";
                    writeLog(TAG, scanModeLog);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0);
                    final String scanModeLog = "scanLevel21 mode SCAN_MODE_LOW_POWER";
                    writeLog(TAG, scanModeLog);
                } else {
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0);
                    final String scanModeLog = "scanLevel21 mode SCAN_MODE_BALANCED";
                    writeLog(TAG, scanModeLog);
                } // end of if block
            } else {
                // With a dosimeter connected and the app in the foreground, the builder keeps its
                // BALANCED default; this branch only logs it.
                if (!appData.isForeground()) {
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0);
                    final String scanModeLog = "scanLevel21 mode SCAN_MODE_LOW_POWER";
                    writeLog(TAG, scanModeLog);
                } else {
                    final String scanModeLog = "scanLevel21 mode SCAN_MODE_BALANCED";
                    writeLog(TAG, scanModeLog);
                }
            } // end of if block

            if (scanCallback != null) {
                // An empty filter list means no filtering, so every advertising device is
                // reported. Sorting by name happens in checkDeviceType.
                List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
                // Flush pending scan results to respective callback
                bleScanner.flushPendingScanResults((ScanCallback) scanCallback);
                // If startScan throws, the flag is cleared and the method returns before the
                // counters are reset.
                try {
                    bleScanner.startScan(scanFilters, scanSettingsBuilder.build(), (ScanCallback) scanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    writeLog(TAG, "scanLevel21 unable to start");
                    setScanning(false);
                    return;
                } // end of try catch block
            } // end of if block
            // Reset devices discovered and current time
            SharedPrefUtils.setLeDevicesDiscovered(context, 0);
            // The counter and its start time are reset together, so the next compareScanResults
            // sees only this scan's results.
            SharedPrefUtils.setLeDiscoveryStart(context, System.currentTimeMillis());
            setScanning(true);
        } else {
            setScanning(false);
        }
    } // end of scanLevel21

    private void restartScan() {
        // Schedule restart scanning
        long waitPeriod = getWaitPeriod(false);
        // Waits for the pause period and posts scanStarter on the handler thread.
        writeLog(TAG, "startScan after " + waitPeriod);
        handler.postDelayed(scanStarter, waitPeriod);
    } // end of restartScan

    /**
     * scanStarter runs startScan and then removes any other pending copies of itself. If stopScan
     * ran twice and queued two restarts, only the first one runs.
     */
    private Runnable scanStarter = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            startScan();
            try {
                handler.removeCallbacks(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public synchronized void startScan() {
        // Devices without Bluetooth only get a heartbeat, with no scan and no retry.
        boolean hasBt = AppPackageUtils.hasBluetooth(context);
        if (!hasBt) {
            String logMsg = "startScan hasBt=" + hasBt + " skip scanning";
            writeLog(TAG, logMsg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            return;
        }
        String logMsg = "startScan hasBt=" + hasBt + ", includeCradles=" + includeCradles;
        writeLog(TAG, logMsg);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        writeLog(TAG, "startScan for device=" + DeviceInfoUtil.getDeviceName() + ", sdk=" + Build.VERSION.SDK_INT);
        if (btAdapter == null) {
            String msg = "startScan btAdapter is null";
            writeLog(TAG, msg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            return;
        } // end of if block
        // An adapter that is off or turning on is not scanned; the STATE_ON receiver starts the
        // cycle when it comes on.
        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            String msg = "startScan btAdapter state is not on";
            writeLog(TAG, msg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            return;
        } // end of if block
        // Do not scan while the user is not logged in
        if (!isLoggedIn()) {
            // Retries after the pause period until a login appears.
            String msg = "startScan aborted since user is not logged in";
            writeLog(TAG, msg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            // restartScan schedules scanStarter, which calls startScan again; this keeps looping
            // until the user logs in.
            restartScan();
            return;
        } // end of if block

        // Do not scan if connection to preferred dosimeter is unstable
        if (!DrarirelBtProcTracker.shouldIgnoreConnectionFailure(context) && isPreferredDeviceConnectionUnstable()) {
            // Setting the flag makes the stop scheduled by pauseScan post scanStopFacade, and
            // stopScan then schedules a restart. So the check runs again after the active plus
            // paused periods. Meanwhile other startScan calls see the flag and post nothing.
            String msg = "startScan aborted since connection to dosimeter is unstable";
            writeLog(TAG, msg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            // Schedule a stop so that scanning is retried later
            if (!scanning) {
                // Done only when the flag was false; if a scan is already running, its own
                // scheduled stop and restart already continue the cycle.
                scanning = true;
                pauseScan();
            } // end of if block
            return;
        } // end of if block

        // Do not scan if adapter is unable to detect any devices nearby
        if (!DrarirelBtProcTracker.shouldIgnoreScanFailure(context) && isAdapterScanFailing()) {
            // Handled the same way as an unstable connection, this time driven by the empty-scan
            // count from compareScanResults.
            String msg = "startScan aborted since adapter is unable to detect any devices nearby";
            writeLog(TAG, msg);
            setLastBtScan(AppData.getInstance().getCurrentGmtTime());
            // Schedule a stop so that scanning is retried later
            if (!scanning) {
                // The same flag-then-pause step as above turns this abort into a delayed retry.
                scanning = true;
                pauseScan();
            } // end of if block
            return;
        } // end of if block

        AppData appData = AppData.getInstance();

        // Do not scan if dosimeter has already been retrieved and not for OAD
        boolean isPreferredConnected = isPreferredDeviceConnected();
        // nothingForOAD stays true when the queue is missing or empty, or when every queued
        // address already has a dosimeter or cradle processor.
        ConcurrentSkipListSet<String> oadSet = appData.getOadSet();

        boolean nothingForOAD = true;
        if (oadSet == null || oadSet.size() == 0) {
            nothingForOAD = true;
        } else {
            nothingForOAD = false;
        } // end of if block

        if (!nothingForOAD) {
            nothingForOAD = areDevicesForOadConnected();
        } // end of if block

        // Pairing only keeps the scan alive while the app is in the foreground; in the background
        // it is ignored.
        boolean notPairing = appData.isForeground() ? !isPairing : true;
        boolean isPreferredDeviceSet = isPreferredDeviceSet();
        String peInfo = "preferredSet=" + isPreferredDeviceSet + ", noDeviceForOad=" + nothingForOAD + ", notPairing=" + notPairing;
        writeLog(TAG, peInfo); // preferred and OAD
        // For example, a preferred device with a processor, an empty OAD queue and no foreground
        // pairing aborts the scan. If any queued OAD address lacks a processor, the scan goes
        // ahead.
        if (isPreferredDeviceSet) {
            writeLog(TAG, "preferredConnected=" + isPreferredConnected);
            if (isPreferredConnected && nothingForOAD && notPairing) {
                String msg = "startScan aborted since preferred device is already connected, not pairing, and no device for OAD";
                writeLog(TAG, msg); // preferred and OAD
                setLastBtScan(AppData.getInstance().getCurrentGmtTime());
                return;
            } // end of if block
        } else {
            // With no preferred device, scanning is done only for pairing or pending OAD work.
            if (nothingForOAD && notPairing) {
                String msg = "startScan aborted since there is no preferred device set, not pairing, and no device for OAD";
                writeLog(TAG, msg); // preferred and OAD
                setLastBtScan(AppData.getInstance().getCurrentGmtTime());
                return;
            } // end of if block
        }

        // The actual start runs on the handler thread through scanStartFacade, outside this lock.
        if (scanning == false) {
            handler.post(scanStartFacade);
        } else {
            String msg = "startScan btAdapter is already scanning";
            writeLog(TAG, msg);
        }
    } // end of startScan

    /**
     * Runs on the handler thread. pauseScan is scheduled whether or not the start worked, so a
     * failed start still ends in a stop and a restart.
     */
    private Runnable scanStartFacade = new Runnable() {
        @Override
        public void run() {
            // Set thread priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanLevel21();
            } else {
                scanLegacy();
            }
            pauseScan();
        } // end of run
    };

    /**
     * Returns early if the adapter is missing or not on, which also skips compareScanResults.
     */
    private synchronized void stopLegacy() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            final String msg = "stopLegacy btAdapter is null";
            writeLog(TAG, msg);
            return;
        } // end of if block
        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            final String msg = "stopLegacy btAdapter state is not on";
            writeLog(TAG, msg);
            return;
        } // end of if block

        writeLog(TAG, "stopLegacy");
        // Compare scan results before stopping scanning
        compareScanResults();
        try {
            // An IllegalStateException here is caught and logged, so the stop path still returns
            // normally.
            btAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } // end of try catch block

    } // end of stopLegacy

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLevel21() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            final String msg = "stopLevel21 btAdapter is null";
            writeLog(TAG, msg);
            return;
        } // end of if block
        if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
            final String msg = "stopLevel21 btAdapter state is not on";
            writeLog(TAG, msg);
            return;
        } // end of if block

        BluetoothLeScanner bleScanner = btAdapter.getBluetoothLeScanner();
        if (bleScanner != null) {
            // Compare scan results before stopping scanning
            compareScanResults();

            try {
                // A platform stop that throws IllegalStateException is caught, so scanStopFacade
                // still finishes.
                bleScanner.stopScan((ScanCallback) scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            writeLog(TAG, "stopLevel21 bleScanner is null");
        }

    } // end of stopLevel21

    private void pauseScan() {
        // Schedule stop scanning
        long waitPeriod = getWaitPeriod(true);
        // Schedules scanStopper after the active period; getWaitPeriod picks the paired or
        // unpaired length at the time of scheduling.
        writeLog(TAG, "stopScan after " + waitPeriod);
        handler.postDelayed(scanStopper, waitPeriod);
    } // end of pauseScan

    /**
     * Like scanStarter, it removes any pending copies of itself after running, so repeated
     * pauseScan calls cause only one stop.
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
        } // end of run
    };

    /**
     * When scanning, it may broadcast an unstable-connection warning and then posts
     * scanStopFacade. When already stopped, it tallies results directly, since no stop path will.
     * Either way it schedules the next start, except when there is no adapter at all.
     */
    private void stopScan() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            String msg = "stopScan btAdapter is null";
            writeLog(TAG, msg);
            return;
        } // end of if block
        // Stop scan only when it is running
        if (scanning) {
            // Warn if connection to preferred dosimeter is unstable
            if (isPreferredDeviceConnectionUnstable()) {
                // ADAPTER_SCAN_FAILING is sent here for an unstable preferred connection, not only
                // for empty scans.
                if (!DrarirelBtProcTracker.shouldIgnoreConnectionFailure(context)) {
                    String msg = "stopScan warn that connection to dosimeter is unstable";
                    writeLog(TAG, msg);
                    // Trigger signal if connection to dosimeter is unstable
                    Intent intent = new Intent(DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    writeLog(TAG, "stopScan ignore connection failures");
                } // end of if block
            } // end of if block
            // The flag is cleared inside the facade, so until it runs, startScan still sees a scan
            // as active.
            handler.post(scanStopFacade);
        } else {
            writeLog(TAG, "stopScan scanning is already stopped");
            // Compare scan results
            if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // An adapter that is not on is skipped so a turned-off adapter does not add empty
                // scans.
                compareScanResults();
            } // end of if block
        } // end of if block
        // Schedule start of scanning no matter what
        restartScan();
    } // end of stopScan

    /**
     * The flag is cleared and broadcast before the platform stop, so listeners never see a scan as
     * active after this runs.
     */
    private Runnable scanStopFacade = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
            writeLog(TAG, "stopScan");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopLevel21();
            } else {
                stopLegacy();
            } // end of if block
        }
    };

    /**
     * The empty-scan count changes only while a preferred device is set. It goes up only when this
     * scan and the previous one both found nothing, and resets on any scan that found something.
     * For example, scans finding 3, 0, 0, 0 give counts 0, 0, 1, 2. The broadcast needs 100 empty
     * scans, a limit separate from MAX_ALLOWED_SCAN_FAIL.
     */
    private synchronized void compareScanResults() {
        int found = SharedPrefUtils.getLeDevicesDiscovered(context);
        String logMsg = "compareScanResults devices discovered=" + found;
        writeLog(TAG, logMsg);
        int emptyScans = SharedPrefUtils.getEmptyScans(context);
        // This broadcast limit differs from the MAX_ALLOWED_SCAN_FAIL limit that startScan checks.
        int greaterLimit = 100;
        if (isPreferredDeviceSet()) {
            int prevValue = SharedPrefUtils.getPrevLeResults(context);
            if (found > 0) {
                emptyScans = 0;
                SharedPrefUtils.setEmptyScans(context, emptyScans);
            } else {
                // The first empty scan after a non-empty one is not counted, because the previous
                // value is still non-zero.
                if (prevValue == found && prevValue == 0) {
                    String noDiscoverMsg = "Unable to detect devices nearby...";
                    writeLog(TAG, noDiscoverMsg);
                    emptyScans++;
                    SharedPrefUtils.setEmptyScans(context, emptyScans);
                } // end of if block
            } // end of if block
            // Set the value as the previous result

            SharedPrefUtils.setPrevLeResults(context, found);

        } // end of if block

        // Trigger signal to check if adapter resetting is needed
        if (emptyScans >= greaterLimit) {
            // With no preferred device the count is unchanged but is still compared to the limit,
            // so an earlier high count can keep triggering this.
            if (!DrarirelBtProcTracker.shouldIgnoreScanFailure(context)) {
                String msg = "Trigger reset adapter might be needed";
                writeLog(TAG, msg);
                Intent intent = new Intent(DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                writeLog(TAG, "Ignore scan failures");
            } // end of if block
        } // end of if block
    } // end of compareScanResults

    /**
     * Creates or refreshes the found entry for a dosimeter on each sighting. The serial comes from
     * the name and the date becomes now. The state rises from not in range to in range, while a
     * connected or other state is kept. A list-change broadcast goes out on every sighting.
     */
    private synchronized void updateFoundDosimeters(BluetoothDevice device) {
        String address = device.getAddress();
        if (address != null) {
            address = address.trim();
            if (address.length() > 0) {
                DeviceInfoData deviceInfoData = data.getFoundDosimeters().get(address);
                if (deviceInfoData == null) {
                    deviceInfoData = new DeviceInfoData();
                    // A new entry shows the default label as firmware until a processor reports
                    // the real value through addDosimeterInfo.
                    deviceInfoData.setFirmwareRevision(AppUtils.getStringFromResource(context, R.string.default_name, "N/A"));
                }
                deviceInfoData.setAddress(address);
                deviceInfoData.setSerialNumber(getDosimeterSerialFromName(device.getName()));
                // Change state from not in range to in range
                if (deviceInfoData.getConnectionState().equals(DrarirelBtConnectionState.NOT_IN_RANGE.getValue())) {
                    // Only NOT_IN_RANGE is upgraded; CONNECTED set by addDosimeterInfo stays until
                    // a removal or idle timeout.
                    deviceInfoData.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                }
                deviceInfoData.setDate(AppData.getInstance().getCurrentGmtTime());
                final String logMsg = "updateFoundDosimeters address=" + address
                        + ", serial=" + deviceInfoData.getSerialNumber()
                        + ", firmware=" + deviceInfoData.getFirmwareRevision();
                writeLog(TAG, logMsg);
                // The date set above is what getFoundDosimeters compares with the last scan
                // heartbeat.
                data.getFoundDosimeters().put(address, deviceInfoData);
                // Trigger signal that dosimeter list has changed
                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } // end of if block
        } // end of if block
    } // end of updateFoundDosimeters

    @Override
    public synchronized void addDosimeterInfo(IDrarirelBtProcessorBaseData processorData) {
        if (processorData != null) {
            String address = processorData.getAddress();
            if (address != null && address.length() > 0) {
                DeviceInfoData dosimeterDeviceInfo = new DeviceInfoData(processorData);

                DrarirelDb db = DrarirelDb.getInstance(context);
                db.deleteDeviceInfo(dosimeterDeviceInfo);
                dosimeterDeviceInfo.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());
                db.saveDeviceInfo(dosimeterDeviceInfo);
                // Update date
                dosimeterDeviceInfo.setDate(AppData.getInstance().getCurrentGmtTime());
                // Add to collection
                String logMsg = "addDosimeterInfo address=" + address
                        + ", serial=" + dosimeterDeviceInfo.getSerialNumber()
                        + ", firmware=" + dosimeterDeviceInfo.getFirmwareRevision();
                writeLog(TAG, logMsg);
                data.getFoundDosimeters().put(address, dosimeterDeviceInfo);
                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } // end of if block
        } // end of if block
    } // end of addDosimeterInfo

    /**
     * Unlike updateFoundDosimeters, it sets the cradle to in range on every sighting, overwriting
     * a connected state.
     */
    private synchronized void updateFoundCradles(BluetoothDevice device) {
        String address = device.getAddress();
        if (address != null) {
            address = address.trim();
            if (address.length() > 0) {
                DeviceInfoData deviceInfoData = data.getFoundCradles().get(address);
                if (deviceInfoData == null) {
                    deviceInfoData = new DeviceInfoData();
                    deviceInfoData.setFirmwareRevision(AppUtils.getStringFromResource(context, R.string.default_name, "N/A"));
                }
                deviceInfoData.setAddress(address);
                deviceInfoData.setSerialNumber(getCradleSerialFromName(device.getName()));
                deviceInfoData.setConnectionState(DrarirelBtConnectionState.IN_RANGE.getValue());
                deviceInfoData.setDate(AppData.getInstance().getCurrentGmtTime());
                final String logMsg = "updateFoundCradles address=" + address
                        + ", serial=" + deviceInfoData.getSerialNumber()
                        + ", firmware=" + deviceInfoData.getFirmwareRevision();
                writeLog(TAG, logMsg);
                data.getFoundCradles().put(address, deviceInfoData);
                // Trigger signal that dosimeter list has changed
                Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } // end of if block
        } // end of if block

    } // end of updateFoundCradles

    @Override
    public synchronized void addCradleInfo(IDrarirelBtProcessorBaseData processorData) {
        if (processorData != null) {
            String address = processorData.getAddress();
            if (address != null) {
                address = address.trim();
                if (address.length() > 0) {
                    DeviceInfoData cradleDeviceInfo = new DeviceInfoData(processorData);

                    DrarirelDb db = DrarirelDb.getInstance(context);
                    db.deleteCradleInfo(cradleDeviceInfo);
                    cradleDeviceInfo.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());
                    db.saveCradleInfo(cradleDeviceInfo);
                    // Update date
                    cradleDeviceInfo.setDate(AppData.getInstance().getCurrentGmtTime());
                    // Add to collection
                    final String logMsg = "addCradleInfo address=" + address
                            + ", serial=" + cradleDeviceInfo.getSerialNumber()
                            + ", firmware=" + cradleDeviceInfo.getFirmwareRevision();
                    writeLog(TAG, logMsg);
                    data.getFoundCradles().put(address, cradleDeviceInfo);
                    Intent intent = new Intent(DrarirelBtManagerBroadcast.DOSIMETER_LIST_CHANGE.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } // end of if block
            } // end of if block
        } // end of if block
    } // end of addCradleInfo

    @Override
    public synchronized void removeDevice(IDrarirelBtProcessorBaseData processorData) {
        if (processorData != null) {
            String address = processorData.getAddress();
            if (address != null) {
                address = address.trim();
                if (address.length() > 0) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    DeviceInfoData deviceInfoData = new DeviceInfoData(processorData);
                    if (data.getConnectedDosimeters() != null) {
                        if (data.getConnectedDosimeters().containsKey(address)) {
                            IDrarirelBtProcessor tempProcessor = data.getConnectedDosimeters().get(address);
                            // Unlike the idle path in checkStates, no disconnect or resetReference
                            // is called on the processor here.
                            data.getConnectedDosimeterList().remove(tempProcessor);
                            data.getConnectedDosimeters().remove(address);
                            db.deleteDeviceInfo(deviceInfoData);
                            deviceInfoData.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                            deviceInfoData.setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                            db.saveDeviceInfo(deviceInfoData);
                            // Read again after the removal; a processor added by another thread in
                            // the meantime is logged as not removed.
                            if (data.getConnectedDosimeters().get(address) != null) {
                                String logMsg = "dosimeter=" + address + " not removed";
                                writeLog(TAG, logMsg);
                            } else {
                                String logMsg = "dosimeter=" + address + " has been removed";
                                writeLog(TAG, logMsg);
                                // Without this restart, a cycle stopped by the preferred-connected
                                // gate in startScan would stay idle.
                                if (isAddressSameWithPreferred(address) && !scanning) {
                                    startScan();
                                }
                            } // end of if block
                        } // end of if block
                    } // end of if block
                    if (data.getFoundDosimeters() != null) {
                        if (data.getFoundDosimeters().get(address) != null) {
                            data.getFoundDosimeters().get(address).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                            data.getFoundDosimeters().get(address).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                        } // end of if block
                    } // end of if block

                    // The same address is checked against cradles too, and the same DeviceInfoData
                    // object is reused for the cradle record.
                    if (data.getConnectedCradles() != null) {
                        if (data.getConnectedCradles().containsKey(address)) {
                            IDrarirelBtProcessor tempProcessor = data.getConnectedCradles().get(address);
                            data.getConnectedCradleList().remove(tempProcessor);
                            data.getConnectedCradles().remove(address);
                            db.deleteCradleInfo(deviceInfoData);
                            deviceInfoData.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                            deviceInfoData.setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                            db.saveCradleInfo(deviceInfoData);
                            if (data.getConnectedCradles().get(address) != null) {
                                String logMsg = "cradle=" + address + " not removed";
                                writeLog(TAG, logMsg);
                            } else {
                                String logMsg = "cradle=" + address + " has been removed";
                                writeLog(TAG, logMsg);
                            } // end of if block
                        } // end of if block
                    } // end of if block
                    if (data.getFoundCradles() != null) {
                        if (data.getFoundCradles().get(address) != null) {
                            data.getFoundCradles().get(address).setFirmwareRevision(DrarirelBtProcessorDataDefault.STRING.getValue());
                            data.getFoundCradles().get(address).setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
                        } // end of if block
                    } // end of if block

                } // end of if block
            } // end of if block
        } // end of if block
    } // end of removeDevice

    @Override
    public synchronized IDrarirelBtOadProcessor getOadProcessorForDeviceWithAddress(String address) {
        IDrarirelBtOadProcessor processor = null;
        if (address != null) {
            if ((data.getConnectedDosimeters() != null)) {
                IDrarirelBtProcessor tempProcessor = data.getConnectedDosimeters().get(address);
                if (tempProcessor != null) {
                    if (tempProcessor instanceof IDrarirelBtOadProcessor) {
                        processor = (IDrarirelBtOadProcessor) tempProcessor;
                    } // end of if block
                } // end of if block
            } // end of if block
        } // end of if block
        return processor;
    } // end of getOadProcessorForDeviceWithAddress

    @Override
    public synchronized IDrarirelBtProcessor getProcessorForCradleWithAddress(String address) {
        IDrarirelBtProcessor processor = null;
        if (address != null) {
            if (data.getConnectedCradles() != null) {
                processor = data.getConnectedCradles().get(address);
            } // end of if block
        } // end of if block
        return processor;
    } // end of getProcessorForCradleWithAddress

    @Override
    public synchronized void setPairing(String tag, boolean isPairing) {
        writeLog(TAG, "tag=" + tag + ", isPairing=" + isPairing);
        this.isPairing = isPairing;
    } // end of setPairing

    @Override
    public boolean isPairing() {
        return isPairing;
    } // end of isPairing

    @Override
    public void setIncludeCradles(boolean includeCradles) {
        this.includeCradles = includeCradles;
    } // end of setIncludeCradles

    @Override
    public synchronized ConcurrentHashMap<String, DeviceInfoData> getDosimeterSerialMap() {
        Set<String> addresses = data.getFoundDosimeters().keySet();
        DeviceInfoData deviceInfoData;
        ConcurrentHashMap<String, DeviceInfoData> serialMap = new ConcurrentHashMap<String, DeviceInfoData>();
        for (Iterator<String> i = addresses.iterator(); i.hasNext(); ) {
            String address = i.next();
            deviceInfoData = data.getFoundDosimeters().get(address);
            String serial = deviceInfoData.getSerialNumber().trim();
            writeLog(TAG, "getDosimeterSerialMap serialNumber=" + serial
                    + ", address=" + deviceInfoData.getAddress()
                    + ", fw=" + deviceInfoData.getFirmwareRevision());
            if (serial.length() > 0) {
                serialMap.put(serial, deviceInfoData);
            } // end of if block
        } // end of for loop
        return serialMap;
    } // end of getDosimeterSerialMap

    /**
     * Picks a preferred device when the account has exactly one dosimeter with a non-blank numeric
     * id, and that serial is among the found dosimeters. It stores the found address and serial,
     * and resets the hourly record time so the two-hour notice does not fire right away. In all
     * other cases nothing changes and it returns false.
     */
    private boolean recoverPreferredDosimeter() {
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null) {
            return false;
        } // end of if block
        String ID = loginResponse.ID;
        if (ID != null) {
            DrarirelDb db = DrarirelDb.getInstance(context);
            List<AccountDosimeterData> accountDosimeters = db.getDosimetersForUser(ID);
            if (accountDosimeters != null) {
                // Zero or several account dosimeters leave the choice to the user.
                if (accountDosimeters.size() == 1) {
                    AccountDosimeterData accountDosimeter = accountDosimeters.get(0);
                    String serial = accountDosimeter.DosimeterId.trim();
                    boolean hasSerial = serial.length() > 0;
                    if (hasSerial && PeripheralUtils.isNumeric(serial)) {
                        // Matching is by serial, so the device must already be in the found map
                        // from a scan.
                        Map<String, DeviceInfoData> serialMap = getDosimeterSerialMap();
                        DeviceInfoData deviceInfo = serialMap.get(serial);
                        if (deviceInfo != null) {
                            if (context != null) {
                                // The preferences object is only checked for null here;
                                // SharedPrefUtils does the actual writes.
                                SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context,
                                        R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
                                if (sharedPreferences != null) {
                                    // Save the device address
                                    String address = deviceInfo.getAddress();
                                    SharedPrefUtils.setPreferredDevice(context, address);
                                    SharedPrefUtils.setPreferredDosimeterSerial(context, serial);
                                    // Set last hourly record to now
                                    long currTime = AppData.getInstance().getCurrentGmtTime();
                                    DrarirelBtProcTracker.setLastHourlyRecordTime(context, address, currTime);
                                    return true;
                                } // end of if block
                            } // end of if block
                        } // end of if block
                    } // end if block
                } // end of if block
            } // end of if block
        } // end of if block
        return false;
    } // end of recoverPreferredDosimeter

    @Override
    public boolean canRecoverPreferred() {
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null) {
            return false;
        }
        DrarirelDb db = DrarirelDb.getInstance(context);
        List<AccountDosimeterData> accountDosimeters = db.getDosimetersForUser(loginResponse.ID);
        return accountDosimeters.size() == 1;
    } // end of canRecoverPreferred

    /**
     * True when every queued OAD address has a dosimeter or cradle processor, or when the set is
     * empty or missing. startScan uses it to decide whether OAD still needs scanning.
     */
    private boolean areDevicesForOadConnected() {
        ConcurrentSkipListSet<String> oadSet = AppData.getInstance().getOadSet();
        if (oadSet != null) {
            boolean connectedAll = true;
            Iterator<String> oadAddresses = oadSet.iterator();
            while (oadAddresses.hasNext()) {
                String oadAddress = oadAddresses.next();
                // An address counts as handled if it has a processor in either map.
                if (!data.getConnectedDosimeters().containsKey(oadAddress) && !data.getConnectedCradles().containsKey(oadAddress)) {
                    connectedAll = false;
                    break;
                }
            } // end of while loop
            return connectedAll;
        } else {
            return true;
        } // end of if block
    } // end of areDevicesForOadConnected

    @Override
    public void renderNotification() {

    } // end of renderNotification

    /**
     * Blanks the preferred address and serial; isPreferredDeviceSet becomes false, and
     * recoverPreferredDosimeter can choose again on a later sighting.
     */
    private void clearPreferences() {
        if (context != null) {
            SharedPrefUtils.setPreferredDevice(context, "");
            SharedPrefUtils.setPreferredDosimeterSerial(context, "");
        }
    } // end of clearPreferences

    /**
     * Runs on the Timer's own thread; checkStates is synchronized, so it cannot overlap with scan
     * callbacks inside this object.
     */
    private TimerTask checkStatesTask = new TimerTask() {
        public void run() {
            checkStates();
        } // end of run
    }; // end of checkStatesTask

    /**
     * Stores a null name as "" so shouldSkipDevice can compare without null checks.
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
    } // end of addToUnknown

    /**
     * Skips a result only when its address is a known unknown device with the same name (compared
     * case-insensitively). If the name changed, for example a device first seen without a name now
     * advertising a dosimeter name, the entry is removed and the result is classified again. A
     * null address is skipped.
     */
    private boolean shouldSkipDevice(BluetoothDevice device) {
        if (device != null) {
            String address = device.getAddress();
            if (address != null) {
                // Skip known unknown devices whose name has not changed
                boolean skipAddress = false;
                if (unknowDevices.containsKey(address)) {
                    String prevName = unknowDevices.get(address);
                    String name = device.getName();
                    if (name == null) {
                        name = "";
                    }
                    if (prevName.equalsIgnoreCase(name)) {
                        skipAddress = true;
                    } else {
                        // Removing the entry lets checkDeviceType classify the device again under
                        // its new name.
                        unknowDevices.remove(address);
                    }
                }
                return skipAddress;
            }
        }
        // Reached only for a null device; the scan callbacks check for null before calling, so
        // this path only matters to other callers.
        return true;
    } // end of shouldSkipDevice

} // end of class
