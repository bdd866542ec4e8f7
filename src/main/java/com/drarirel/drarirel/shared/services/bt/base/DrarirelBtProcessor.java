/*
 * Runs one Bluetooth LE session with one dosimeter as a step machine: each GATT callback
 * dispatches on currentServiceIndex and currentCharIndex, handles the read or write that just
 * finished, and issues the next request. Step 1 reads device info, then checkIfPreferredDevice
 * picks step 2 (clock check and sync), 3 (stored hourly and error records), 4 (live values) or 5
 * (battery check, then firmware block transfer). After readings are parsed, step 0 resets the
 * device's connection timer and the session is suspended on a delayed runnable, then resumed.
 * Readings, records and alerts are queued in shared preferences and passed to background services,
 * and a disconnect callback tears everything down through resetReference.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.APIPushAlertRequestBody;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.DrarirelReadingTrend;
import com.drarirel.drarirel.shared.fragments.models.DosimeterConnectionLogData;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.UserLocation;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBt;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtServiceCharacteristic;
import com.drarirel.drarirel.shared.services.bt.base.constants.ResultParamType;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtOadProcessor;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtProcessorOadData;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOad;
import com.drarirel.drarirel.shared.services.bt.oad.constants.OadConstants;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOadProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.utils.ImgHdr;
import com.drarirel.drarirel.shared.services.bt.oad.utils.ProgInfo;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.ByteUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.PeripheralUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.example.ti.ble.common.GattInfo;
import com.example.ti.util.Conversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one device for one connection. It is its own GATT callback and also
 * implements the firmware-update processor interface. The GATT callbacks, the private
 * HandlerThread that runs connectionStarter and the delayed suspend toggle, and the one-second
 * watchdog timer all touch the same fields. Only the public entry points and a few helpers are
 * synchronized; the step methods are not.
 */
public class DrarirelBtProcessor extends BluetoothGattCallback implements IDrarirelBtOadProcessor {
    private static final String TAG = "DrarirelBtProcessor";

    public static final int NOTIFICATION_ID = 5001;

    /**
     * Last GATT handle seen. Almost every callback and step method reassigns it, and
     * setConnectionPriority and programBlock use the field rather than a parameter.
     */
    private BluetoothGatt btGatt;
    /**
     * Filled in onServicesDiscovered and indexed by step number in gotoStep: slots 0, 2, 3 and 4
     * hold the legacy command service, slot 1 the device-info service, and slot 5 the OAD service,
     * which may be null.
     */
    private BluetoothGattService[] dosimeterServices;
    private BluetoothGattService serviceInfo;
    private BluetoothGattService serviceLegacy;
    private BluetoothGattService serviceOad;

    /**
     * Set to true only in startProcess and cleared by connectionStarter and resetReference. Nearly
     * every step method returns at once while it is false, so late callbacks after a teardown do
     * nothing.
     */
    private boolean isConnected;
    private Handler handler;
    private HandlerThread handlerThread;
    private BluetoothDevice device;
    private IDrarirelBtManager btManager;
    private DrarirelBtProcessorData data;
    private Context context;
    private DrarirelLogger dLogger;
    /**
     * Tracks whether this code believes the link runs at high connection priority. startProcess
     * sets it and startProgramming and stopProgramming flip it.
     */
    private boolean highPriorityConnection;

    /**
     * Counts reads of the results characteristic since the last parameter request. getResultsInfo
     * resets it, and onReadResultsInfo compares it against RESULT_MAX_LOOP to stop retrying on
     * empty reads.
     */
    private int currentLoop;
    /**
     * Selects which handler each GATT callback runs: 0 connection-timer reset, 1 device info, 2
     * clock, 3 stored records, 4 live values, 5 firmware update. Any other value makes the
     * callbacks disconnect.
     */
    private int currentServiceIndex;
    /**
     * Sub-step within the current step. Its meaning differs per step: a characteristic index in
     * step 1, a command index in steps 3 and 4, and in step 5 0 means the battery check and 1
     * means programming.
     */
    private int currentCharIndex;
    /**
     * Holds the stored last-read time while checkIfPreferredDevice compares it, then that method
     * overwrites it with the current time.
     */
    private long time;
    /**
     * Lets the comm-params command be read back once per step-4 pass. Its second write completion
     * moves on instead of re-reading, and getLegacyInfo clears it before saving.
     */
    private boolean hasCheckedComm;
    /**
     * Flipped by every toggleSuspend call. While true, the link stays open but no request is
     * issued until the delayed toggle or the preferred-device broadcast resumes it.
     */
    private boolean isSuspended;
    /**
     * Becomes true once live readings are parsed. After that, onWriteResetConnTimer suspends
     * instead of restarting at step 1, and checkIfPreferredDevice may suspend when the last read
     * was less than four seconds ago.
     */
    private boolean readingsSaved;
    /**
     * Stays false until readings are saved. A disconnect while it is still false raises the
     * failed-connection count, and setConnectionCounter uses it to reset that count to zero.
     */
    private boolean connectionStable;
    /**
     * Set when the saved status word has the more-records bit (or always on firmware 15).
     * toggleSuspend then resumes into step 3, and the first results read clears it.
     */
    private boolean timeToReadResults;
    /**
     * Sequence number of the last record queued for upload. It is sent back to the dosimeter as
     * the acknowledgement, in the AckAndNext request on firmware 19 and later or in the separate
     * ack command before that, and a record with a lower number ends the batch.
     */
    private int lastResultsSeqNum;
    /**
     * Sequence number decoded from the record being handled, as four little-endian bytes at
     * offsets 2 to 5.
     */
    private int resultsSequenceNumber;
    /**
     * While true, the next parameter request uses the First command instead of Next or AckAndNext.
     * It is reset to true when a batch ends after repeated empty reads and when the clock check
     * passes.
     */
    private boolean firstResultsRecord;
    /**
     * Accumulates the chunks of one record across reads. getResultsInfo clears it before every
     * command, so each record starts empty.
     */
    private byte[] resultsRecord;
    /**
     * Record type taken from the first chunk of a record. Later chunks are validated against the
     * expected length for this type.
     */
    private int currentResultsRecordType;
    /**
     * Last sequence number the dosimeter accepted through the separate ack command. checkSeqNumAck
     * skips the ack when it already equals lastResultsSeqNum.
     */
    private int lastResultsSeqNumAck;
    private boolean armResultsGeoTag;
    private boolean processStarted;
    /**
     * Records decoded in the current batch. Above MAX_HR_READ the batch ends, and checkSeqNumAck
     * resets it to zero.
     */
    private int throttleCnt;
    /**
     * Runs progressCheckTask once a second from the first start call until resetReference cancels
     * it.
     */
    private Timer progressCheckTimer;

    /**
     * onReadResultsInfo increments currentLoop before comparing, so a batch ends on an empty read
     * once five reads have followed the last parameter request.
     */
    private static final int RESULT_MAX_LOOP = 4;

    /**
     * resetConnAfterSave forces a disconnect for a low battery reading while the stored resolve
     * counter is at most 3, so counters 0 to 3 allow four forced disconnects before the reading is
     * ignored.
     */
    private static final int RESOLVE_LIMIT = 3;

    private static final long FUDGE_FACTOR_MILLIS = 56000;
    private static final long FUDGE_FACTOR_SECONDS = 56;

    /**
     * LOGIN_WAIT is the default suspend delay, also used when the user is not logged in or the
     * preferred device is a different one. PREFERRED_WAIT applies when no preferred device is set,
     * and SLEEP_PERIOD_MILLIS is the last-read age under which a saved session suspends instead of
     * reading again.
     */
    private static final long LOGIN_WAIT = 15000;
    private static final long LOGIN_WAIT_SECONDS = 15;
    private static final long PREFERRED_WAIT = 30000;
    private static final long PREFERRED_WAIT_SECONDS = 30;
    private static final long SLEEP_PERIOD_MILLIS = 4000;
    private static final long SLEEP_PERIOD_SECONDS = 4;

    private static final long RECONNECT_TIMER = 15000;
    private static final long MILLIS_PER_SECOND = 1000;
    /**
     * onReadResultsInfo ends a batch once throttleCnt exceeds this, that is on the 26th record
     * read in one batch.
     */
    private static final long MAX_HR_READ = 25;

    /**
     * Battery values are raw readings from the dosimeter. Percentages are computed as (raw -
     * BATTERY_MIN) / 650, clamped to 0..1, and 650 is BATTERY_MAX minus BATTERY_MIN, so 3500 maps
     * to 0 and 4150 to 1.
     */
    private static final double BATTERY_MAX = 4150;
    private static final double BATTERY_MIN = 3500;

    /**
     * Arrays.copyOf pads a shorter value with zero bytes and truncates a longer one. Parsing
     * therefore always sees exactly these lengths, and missing trailing fields read as zero.
     */
    private static final int LENGTH_RADIOLOGICAL_1 = 20;
    private static final int LENGTH_RADIOLOGICAL_2 = 15;
    private static final int LENGTH_RADIOLOGICAL_NOW = 15;

    /**
     * All three are compared to the firmware minor number. Above FW_MIN_VERSION the 16-bit status
     * layout applies, from FW_MIN_CUMULATIVE_NOW the newer record and cumulative formats apply,
     * and from FW_MIN_ACK_AND_NEXT (with major 0) acknowledgement rides on the next-record
     * request.
     */
    private static final int FW_MIN_VERSION = 15;
    private static final int FW_MIN_CUMULATIVE_NOW = 18;
    private static final int FW_MIN_ACK_AND_NEXT = 19;


    /**
     * Year bytes from the dosimeter count years since this offset. They are added to it when
     * decoding and subtracted from it when syncing the clock.
     */
    private static final int DATE_OFFSET = 2000;

    /**
     * Bit masks over the status word decoded from Radiological2. Only DOSIMESTATUSMORERECS (bit 8)
     * is tested here, to decide whether stored records must be fetched.
     */
    private static final long DOSIMESTATUSALARM = 0x0001;
    private static final long DOSIMESTATUSBATTERY = 0x0002;
    private static final long DOSIMESTATUSTEMP = 0x0004;
    private static final long DOSIMESTATUSSHOCKS = 0x0008;
    private static final long DOSIMESTATUSOPTICAL = 0x0010;
    private static final long DOSIMESTATUSINCRADLE = 0x0020;
    private static final long DOSIMESTATUSORPHAN = 0x0040;
    private static final long DOSIMESTATUSBADTIME = 0x0080;
    private static final long DOSIMESTATUSMORERECS = 0x0100;


    //OAD Request elements
    private ProgInfo        mProgInfo;
    /**
     * Holds one block packet: a two-byte block index followed by oad_block_size bytes of the
     * image. It is allocated in startProgramming and dropped in stopProgramming.
     */
    private byte[]          mOadBuffer;
    /**
     * Block and identify characteristics are picked by position from the OAD service in
     * setWriteTypeNoResponse. Block notifications drive programBlock.
     */
    private BluetoothGattCharacteristic mCharBlock = null;
    private BluetoothGattCharacteristic mCharIdentify = null;
    /**
     * Header parsed from the loaded image. It supplies the identify request and the block count
     * used by ProgInfo.
     */
    private ImgHdr mFileImgHdr;
    // Miscellaneous variables
    private final byte[] mFileBuffer = new byte[OadConstants.FILE_BUFFER_SIZE];
    /**
     * True from startProgramming until the last block is sent or a block write is refused. The
     * watchdog only counts stalls while it is true, and onOadCharacteristicWrite treats write
     * completions differently while it is set.
     */
    private boolean         mProgramming = false;
    /**
     * Tells onOadDescriptorWrite whether the descriptor write enabled notifications (start
     * programming) or disabled them (finish).
     */
    private boolean         mProgrammingEnded = false;
    /**
     * packetsSent counts accepted block writes. wrCounter goes up per block write and down per
     * write completion after the first block.
     */
    private int             packetsSent = 0;
    private int             wrCounter = 0;
    /**
     * Packet sizes for the transfer. initializeProgram resets them to the standard constants and
     * switches them to the larger fast-algorithm constants unless AppData reports the slow
     * algorithm.
     */
    private int oad_buffer_size = OadConstants.OAD_BUFFER_SIZE;
    private int oad_block_size = OadConstants.OAD_BLOCK_SIZE;
    private int hal_flash_word_size = OadConstants.HAL_FLASH_WORD_SIZE;
    private boolean slowAlgo = false;

    /**
     * When set, the next write completion aborts the pending reliable-write transaction and clears
     * the flag.
     */
    private boolean isReliableWrite;

    /**
     * Starts a dedicated HandlerThread so connectionStarter and the delayed suspend toggle run off
     * the caller's thread. data must be created before setConnectionState, which returns early
     * while data is null. The receiver registered here stays registered until resetReference
     * unregisters it.
     */
    public DrarirelBtProcessor(Context context,
                             BluetoothDevice device,
                             IDrarirelBtManager btManager){
        this.context = context;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.device = device;
        this.btManager = btManager;
        currentServiceIndex = 0;
        currentCharIndex = 0;
        currentLoop = 0;
        time = 0;
        lastResultsSeqNum = 0;
        resultsSequenceNumber = 0;
        lastResultsSeqNumAck = 0;
        isConnected = false;
        hasCheckedComm = false;
        isSuspended = false;
        timeToReadResults = false;
        firstResultsRecord = true;
        armResultsGeoTag = false;
        resultsRecord = null;
        data = new DrarirelBtProcessorData();
        data.setAddress(device.getAddress());
        setConnectionState(DrarirelBtConnectionState.IN_RANGE);
        throttleCnt = 0;
        processStarted = false;
        highPriorityConnection = false;
        dLogger = DrarirelLogger.getInstance(context);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(changedDeviceBr, new
                        IntentFilter(
                        DrarirelBtProcessorBroadcast.CHANGED_PREFERRED
                                .getValue()));
    }

    @Override
    public synchronized void start(){
        if(handler == null){
            return;
        }

        try {
            handler.post(connectionStarter);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }

        if(progressCheckTimer == null) {
            progressCheckTimer = new Timer();
            progressCheckTimer.schedule(progressCheckTask, 0, 1000);
        }
    }

    /*
        Clears all state and releases the references held by this processor.
    */
    @Override
    public synchronized void resetReference(){
        writeLog(TAG,"resetReference");
        currentServiceIndex = 0;
        currentCharIndex = 0;
        currentLoop = 0;
        isConnected = false;
        readingsSaved = false;
        hasCheckedComm = false;
        isSuspended = false;
        firstResultsRecord = true;
        lastResultsSeqNum = 0;
        resultsSequenceNumber = 0;
        lastResultsSeqNumAck = 0;
        armResultsGeoTag = false;
        resultsRecord = null;
        processStarted = false;
        highPriorityConnection = false;
        serviceLegacy = null;
        serviceInfo = null;
        dosimeterServices = null;

        if(context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(changedDeviceBr);
        }

        if(btManager != null){
            btManager.removeDevice(data);
        }

        btManager = null;
        device = null;
        data = null;
        dLogger = null;
        handler = null;
        if(handlerThread != null){
            handlerThread.quit();
            handlerThread = null;
        }
        context = null;

        if(progressCheckTimer != null) {
            progressCheckTimer.cancel();
            progressCheckTimer.purge();
            progressCheckTimer = null;
        }
    }

    @Override
    public synchronized String getAddress(){
        String address = "";

        if(data != null) {
            try {
                address = data.getAddress();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return address;
    }

    @Override
    public synchronized String getSerialNumber(){
        if(data == null) return "";
        return data.getSerialNumber();
    }

    @Override
    public IDrarirelBtProcessorBaseData getData(){
        return data;
    }

    @Override
    public IDrarirelBtProcessorOadData getOadData(){
        return data;
    }

    @Override
    public synchronized void disconnect(){
        if(btGatt != null) {
            disconnect(btGatt);
        }
    }

    /**
     * Gives an empty string once context is released, so status messages become blank rather than
     * failing.
     */
    private synchronized String getStringFromContext(int id){
        String value = "";
        if(context != null){
            try{
                value = context.getString(id);
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Null here means context is gone. Callers treat that as a reason to stop the current step.
     */
    private SharedPreferences getSharedPref(String prefKey, int id){
        SharedPreferences sharedPref = null;
        if(context == null){
            return null;
        }

        try {
            sharedPref = context.getSharedPreferences(prefKey, id);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }

        return sharedPref;
    }

    private synchronized AssetManager getAssets(Context context){
        if(context != null){
            try {
                return context.getAssets();
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the new state to this processor's data and to the manager's map of found dosimeters,
     * keyed by address, so scan-result views and the active session agree. A null state, null data
     * or null numeric value leaves everything unchanged.
     */
    private void setConnectionState(DrarirelBtConnectionState connectionState){
        if(connectionState == null) return;
        if(data == null) return;

        Integer newConnectionState = connectionState.getValue();
        if(newConnectionState == null) return;

        data.setConnectionState(newConnectionState);
        writeLog(TAG,"newConnectionState=" + newConnectionState);

        if(btManager != null) {
            ConcurrentHashMap<String, DeviceInfoData> dosimeterData =
                    btManager.getFoundDosimeters();
            if(dosimeterData != null) {
                String address = getAddress();

                if(address != null) {
                    DeviceInfoData deviceInfoData = dosimeterData.get(address);
                    if(deviceInfoData != null) {
                        deviceInfoData.setConnectionState(newConnectionState);
                    }
                }
            }
        }
    }

    /**
     * Falls back to NOT_IN_RANGE when data has already been released.
     */
    private int getConnectionState(){
        int connectionState = DrarirelBtConnectionState
                .NOT_IN_RANGE
                .getValue();
        if(data != null) {
            connectionState = data.getConnectionState();
        }

        return connectionState;
    }

    private synchronized BluetoothManager getBtManager(Context context){
        if(context != null) {
            try{
                return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks the system Bluetooth service for this device's GATT profile state. Only STATE_CONNECTED
     * counts; connecting, disconnecting, disconnected and unknown states are just logged and
     * return false.
     */
    private boolean isAlreadyConnected(BluetoothManager btManager){
        if(btManager != null) {
            int connectionState = btManager.getConnectionState(device,
                    BluetoothProfile.GATT);

            switch (connectionState) {
                case BluetoothProfile.STATE_CONNECTED:
                    writeLog(TAG, "isAlreadyConnected current state=BluetoothProfile.STATE_CONNECTED");
                    return true;
                case BluetoothProfile.STATE_CONNECTING:
                    writeLog(TAG, "isAlreadyConnected current state=BluetoothProfile.STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    writeLog(TAG, "isAlreadyConnected current state=BluetoothProfile.STATE_DISCONNECTED");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    writeLog(TAG, "isAlreadyConnected current state=BluetoothProfile.STATE_DISCONNECTING");
                    break;
                default:
                    writeLog(TAG, "isAlreadyConnected current state=unknown");
                    break;
            }
        }

        return false;
    }

    /**
     * Requests the disconnect only while isConnected is set. The DISCONNECTED callback then closes
     * the handle and resets this processor.
     */
    private synchronized void disconnect(BluetoothGatt btGatt){
        if(btGatt == null) return;

        if(isConnected) {
            writeLog(TAG, "disconnect");
            btGatt.disconnect();
        }
        else {
            writeLog(TAG, "unable to disconnect");
        }
    }

    /**
     * Guarded by processStarted because connectionStarter and the CONNECTED callback may both call
     * it for the same link. With the "always high priority" preference the flag records whether
     * the HIGH request was accepted. Otherwise BALANCED is requested and the flag is true only if
     * that request was refused. The sequence then waits for onServicesDiscovered.
     */
    private synchronized void startProcess(BluetoothGatt btGatt){
        if(processStarted) {
            return;
        }

        if(btGatt == null) return;

        writeLog(TAG, "startProcess");
        processStarted = true;
        isConnected = true;
        readingsSaved = false;
        connectionStable = false;
        highPriorityConnection = false;
        AppData appData = AppData.getInstance();

        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
        this.btGatt = btGatt;
        boolean alwaysHighPriority = DrarirelBtProcTracker
                .isHighPriorityConnection(context);
        writeLog(TAG,"Connection priority always high = " +
                        alwaysHighPriority);
        if(alwaysHighPriority){
            highPriorityConnection = setConnectionPriority(
                    BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        else {
            highPriorityConnection = !setConnectionPriority(
                    BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        writeLog(TAG, "setConnection High Priority=" +
                highPriorityConnection);
        int stepIndex = 1;
        writeLog(TAG,
                "currentServiceIndex set to " + stepIndex + " in onConnectionStateChange",
                true);
        btGatt.discoverServices();

    }

    /**
     * Requires dosimeterServices to be filled and step to be 0 through 5. Resetting
     * currentCharIndex makes every step start at its first sub-step.
     */
    private void gotoStep(int step, BluetoothGatt btGatt){
        if(!isConnected) return;
        currentServiceIndex = step;
        currentCharIndex = 0;
        this.btGatt = btGatt;
        getCharacteristicsForService(btGatt, dosimeterServices[step]);
    }

    /**
     * Uses the app-local broadcast manager, so only receivers inside this app see these intents.
     */
    private void sendBroadcast(Intent intent){
        if(context == null){
            return;
        }

        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
    }

/**
 *  Overrides
 * */
    @Override
    public void onConnectionStateChange(BluetoothGatt btGatt,
                                        int status,
                                        int newState) {
        if(context == null){
            return;
        }

        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        // Without a logged-in user no step runs. A disconnect is requested, and the state that
        // finally reports DISCONNECTED releases the processor and handle.
        if(loginResponse == null){
            writeLog(TAG, "onConnectionStateChange loginResponse==null disconnect gatt");
            disconnect(btGatt);
            if(newState == BluetoothProfile.STATE_DISCONNECTED){
                resetReference();
                btGatt.close();
            }
            return;
        }

        SharedPreferences sharedPref = getSharedPref(
                getStringFromContext(R.string.shared_pref_key),
                Context.MODE_PRIVATE);

        if(sharedPref == null){
            writeLog(TAG, "onConnectionStateChange sharedPref == null disconnect gatt");
            return;
        }

        String preferredDevice = SharedPrefUtils.getPreferredDevice(context);

        String addressCopy = getAddress();

        if(addressCopy == null){
            addressCopy = "";
        }

        // The address is captured before resetReference can null data at the end of this method.
        addressCopy = new String(addressCopy);

        if (newState == BluetoothProfile.STATE_CONNECTING) {
            writeLog(TAG, "onConnectionStateChange STATE_CONNECTING");

        } else if (newState == BluetoothProfile.STATE_CONNECTED) {

            // A second CONNECTED report for a live session is dropped. startProcess also guards
            // itself with processStarted.
            if(isConnected){
                writeLog(TAG, "onConnectionStateChange STATE_CONNECTED, processor is" +
                        " already previously connected, skip startProcess");
                return;
            }

            writeLog(TAG, "onConnectionStateChange STATE_CONNECTED");
            startProcess(btGatt);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTING){
            writeLog(TAG, "onConnectionStateChange STATE_DISCONNECTING");
        }
        else {   // Device disconnected
            writeLog(TAG, "onConnectionStateChange STATE_DISCONNECTED");
            // The shared connected flag is read before it is cleared, so the preferred-device
            // branch below knows whether a reading was showing.
            boolean wasConnected = appData.getConnectedDosimeter().isConnected();
            appData.getConnectedDosimeter().setConnected(false);
            // A session that ended before readings were saved counts as one more failed connection
            // for this address. setConnectionCounter resets the count once a session saves
            // readings.
            if(!connectionStable){
                int failedConnections = DrarirelBtProcTracker.getFailedConnections(context,
                        getAddress());
                DrarirelBtProcTracker.setFailedConnections(context,
                        getAddress(),
                        failedConnections + 1);
            }
            setConnectionState(DrarirelBtConnectionState
                    .NOT_IN_RANGE);

            // isForOad still sees isConnected as true here because resetReference runs later, so a
            // dropped firmware update is reported as a programming error.
            if (isForOad()) {
                data.setMessage(getStringFromContext(R.string
                        .loading_renewing_connection));

                displayStats();

                Intent localIntent = new Intent(DrarirelBtOadProcessorBroadcast
                        .PROGRAMMING_ERROR
                        .getValue());

                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }

            if (addressCopy.equalsIgnoreCase(preferredDevice)) {
                writeLog(TAG, "has disconnected...");

                // The shared dosimeter shown in the UI is replaced with an empty placeholder
                // labelled as scanning, but only if it had been marked connected and the user is
                // still logged in.
                if(wasConnected) {
                    loginResponse = UserDataUtils.getLoginResponse(context);

                    if(loginResponse == null) {
                        return;
                    }

                    appData.setConnectedDosimeter(new LocalDosimeterData(
                            getStringFromContext(
                                    R.string.label_scanning)));
                }

                Intent intent = new Intent(DrarirelBtProcessorBroadcast
                        .PREFERRED_DEVICE_DISCONNECTED
                        .getValue());
                sendBroadcast(intent);
            }

            Intent intent = new Intent(DrarirelBtProcessorBroadcast
                    .UPDATE_DATA
                    .getValue());

            sendBroadcast(intent);

            // Order matters: broadcasts and tracker updates above need context and the address,
            // which resetReference nulls. The handle is closed last.
            resetReference();

            btGatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt btGatt, int status) {
        if(!isConnected) return;
        writeLog(TAG, "onServicesDiscovered");
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());

        List<BluetoothGattService> services = btGatt.getServices();
        UUID uuid;

        for(BluetoothGattService service : services){
            uuid = service.getUuid();
            writeLog(TAG, "service UUID=" + uuid.toString());
            if(uuid != null) {
                if (uuid.compareTo(DrarirelBt.Services
                        .DeviceInfo
                        .UUID) == 0) {
                    this.serviceInfo = service;

                } else if (uuid.compareTo(DrarirelBt.Services
                        .InstadoseLegacy
                        .UUID) == 0) {
                    this.serviceLegacy = service;

                } else if (uuid.compareTo(DrarirelBtOad.Services
                        .Main.UUID) == 0) {
                    this.serviceOad = service;

                }
            }
        }

        if(serviceInfo != null){
            BluetoothGattService repeatService = serviceLegacy;
            dosimeterServices = new BluetoothGattService[]{
                    repeatService,
                    serviceInfo,
                    repeatService,
                    repeatService,
                    repeatService,
                    serviceOad
            };
            gotoStep(1, btGatt);
        } else {
            if(serviceInfo == null){
                writeLog(TAG, "onServicesDiscovered serviceInfo not found...");
            }

            if(serviceLegacy == null){
                writeLog(TAG, "onServicesDiscovered serviceLegacy not found...");
            }

            disconnect(btGatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt btGatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        if(!isConnected) return;
        writeLog(TAG, "onCharacteristicRead currentServiceIndex=" +
                        currentServiceIndex + ", currentCharIndex=" + currentCharIndex
                + ", status=" + status);
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());

        this.btGatt = btGatt;

        if(currentServiceIndex == 1){
            onReadDeviceInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 2) {
            onReadDosimeterDateInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 3) {
            onReadResultsInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 4) {
            onReadLegacyInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 5) {
            onReadBatteryInfo(btGatt, characteristic, status);
        }
        else{
            disconnect(btGatt);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt btGatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status){
        if(!isConnected) return;
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());

        this.btGatt = btGatt;
        endReliableWrite(btGatt);

        if(currentServiceIndex == 0){
            onWriteResetConnTimer(btGatt, characteristic, status);
        } else if (currentServiceIndex == 2) {
            onWriteDosimeterDateInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 3) {
            onWriteResultsInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 4) {
            onWriteLegacyInfo(btGatt, characteristic, status);
        } else if (currentServiceIndex == 5) {
            onOadCharacteristicWrite(btGatt, characteristic, status);
        }
        else{
            disconnect(btGatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                 BluetoothGattCharacteristic characteristic) {
        if(!isConnected) return;
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
        if(currentServiceIndex == 5){
            onOadCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
        if(!isConnected) return;
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
        if(currentServiceIndex == 5){
            onOadDescriptorWrite(gatt, descriptor, status);
        }
    }

/**
 *  Helpers
 * */

    private void reliableWrite(BluetoothGatt btGatt,
                               BluetoothGattCharacteristic characteristic){
        if(!isConnected) return;

        btGatt.writeCharacteristic(characteristic);
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
    }

    /**
     * From KitKat on, abortReliableWrite takes no argument; the older overload takes the device.
     */
    private void endReliableWrite(BluetoothGatt btGatt){
        if(!isConnected) return;

        if(isReliableWrite) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                btGatt.abortReliableWrite();
            }
            else {
                btGatt.abortReliableWrite(device);
            }
            isReliableWrite = false;
        }
        AppData appData = AppData.getInstance();
        DrarirelBtProcTracker.setLastActivity(context, getAddress(), appData.getCurrentGmtTime());
    }

    /**
     * Every line is prefixed with the device address. Logging stops silently once device or data
     * is released.
     */
    private void writeLog(String tag, String message){
        if(device == null){
            return;
        }

        if(data == null){
            return;
        }

        String address = getAddress();

        if(address == null){
            return;
        }

        if(dLogger != null) {
            try {
                dLogger.write(tag, address + " " + message);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs only while connected. With header set the message is framed by star lines so step
     * changes stand out in the log.
     */
    private void writeLog(String tag, String message, boolean header){
        if(!isConnected) return;

        if(data == null){
            return;
        }

        String address = getAddress();

        if(address == null){
            return;
        }

        if(dLogger != null) {
            try{
                if(header) {
                    dLogger.write(tag, address + " ************************************************");
                }
                dLogger.write(tag, address + " " + message);

                if(header) {
                    dLogger.write(tag, address + " ************************************************");
                }
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the absolute age in milliseconds of this user's stored GMT sync time. Without
     * context, login or preferences it returns 7200000 (two hours). When the key is missing, the
     * 7200000 default is treated as a timestamp, so the age is roughly the current time. Both
     * results exceed the one-hour limit callers use, so the clock check is skipped.
     */
    private long getLastGmtSync(){
        if(context == null) return 7200000;

        AppData appData = AppData.getInstance();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if(loginResponse == null){
            return 7200000;
        }

        String userId = loginResponse.ID;

        SharedPreferences sharedPref = getSharedPref(
                getStringFromContext(R.string.shared_pref_key),
                Context.MODE_PRIVATE);

        if(sharedPref == null){
            return 7200000;
        }

        long lastGmtSync = sharedPref.getLong(SharedPrefKey
                        .LAST_GMT_SYNC
                        .getValue() + "_" + userId,
                7200000);

        return Math.abs(
                lastGmtSync - appData.getCurrentGmtTime());
    }

    /**
     * Compares this device's address to the stored preferred address, ignoring case. Missing
     * context or preferences count as not preferred.
     */
    private boolean isAddressSameWithPreferred(){
        if(context == null) return false;

        SharedPreferences sharedPref = getSharedPref(
                getStringFromContext(R.string.shared_pref_key),
                Context.MODE_PRIVATE);

        if(sharedPref == null){
            return false;
        }

        String preferred = SharedPrefUtils.getPreferredDevice(context);

        if(getAddress().equalsIgnoreCase(preferred)){
            writeLog(TAG, "isAddressSameWithPreferred preferred=" +
                    preferred + " true");
            return true;
        }
        writeLog(TAG, "isAddressSameWithPreferred preferred=" +
                preferred + " false");

        return false;
    }

    /**
     * Decodes device-info and device-name bytes as UTF-8, giving an empty string if the charset is
     * unavailable.
     */
    private String convertToString(byte[] bytes) {
        String strValue = "";

        try {
            strValue = new String(bytes, "UTF-8");
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return strValue;
    }

    /**
     * True only while connected and only if the manager has this address queued for a firmware
     * update.
     */
    private boolean isForOad(){
        if(!isConnected) return false;
        if(btManager == null) return false;
        return btManager.isForOAD(getAddress());
    }


/**
 *  Services and Characteristic Processing
 * */
    private void getCharacteristicsForService(BluetoothGatt btGatt,
                 BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "getCharacteristicsForService=" +
                currentServiceIndex);
        this.btGatt = btGatt;
        if(currentServiceIndex == 0){
            resetConnTimer(btGatt, service);
        } else if (currentServiceIndex == 1) {
            updateConnectedDosimeterMessage(getStringFromContext(R.string
                    .label_checking_device_info));
            getDeviceInfo(btGatt, service);
        } else if (currentServiceIndex == 2) {
            updateConnectedDosimeterMessage(getStringFromContext(R.string
                    .label_checking_dosimeter_time));
            getDosimeterDateInfo(btGatt, service);
        } else if (currentServiceIndex == 3) {
            updateConnectedDosimeterMessage(getStringFromContext(R.string
                    .label_checking_hourly_dose_records));
            getResultsInfo(btGatt, service);
        } else if (currentServiceIndex == 4) {
            updateConnectedDosimeterMessage(getStringFromContext(R.string
                    .label_reading_dose));
            getLegacyInfo(btGatt, service);
        } else if(currentServiceIndex == 5){
            doOadProcess(btGatt, service);
        }
        else {
            disconnect(btGatt);
        }
    }

    /**
     * Decides what a connected device does after device info or a resume. Without login or a
     * preferred-device key it disconnects. A device queued for a firmware update goes to step 5.
     * The preferred device either suspends (read less than SLEEP_PERIOD_MILLIS ago and readings
     * already saved) or reads. A device being newly paired is suspended rather than dropped, and
     * every other case disconnects.
     */
    private void checkIfPreferredDevice(BluetoothGatt btGatt){
        if(!isConnected) return;
        if(context == null) return;

        AppData appData = AppData.getInstance();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if(loginResponse == null){
            writeLog(TAG, "checkIfPreferredDevice user not logged in... disconnect");
            disconnect(btGatt);
            return;
        }

        String userId = UserDataUtils.getPreferredDeviceKey(context);

        if (userId == null) {
            disconnect(btGatt);
            return;
        }

        // The device is registered with the manager before any branch, so even a device that is
        // about to be disconnected appears in the found list.
        btManager.addDosimeterInfo(data);
        if(isForOad()){
            gotoStep(5, btGatt);
        } else {
            SharedPreferences sharedPref = getSharedPref(
                    getStringFromContext(R.string.shared_pref_key),
                    Context.MODE_PRIVATE);

            // With no preferences the method returns without disconnecting or starting a step.
            if(sharedPref == null) {
                return;
            }

            String preferred = SharedPrefUtils.getPreferredDevice(context);
            writeLog(TAG, "checkIfPreferredDevice=" +
                    preferred);
            if (preferred.length() > 0) {
                if (getAddress().equalsIgnoreCase(preferred)) {
                    long timeNow = appData.getCurrentGmtTime();
                    // Stores the last read time into the field and uses it in the same expression.
                    // The field is overwritten with the current time when a read starts.
                    long timeDiff = Math.abs(timeNow -
                            (time = SharedPrefUtils.getDeviceLastReadTime(context, getAddress())));

                    writeLog(TAG, "checkIfPreferredDevice found... timeDifference=" +
                            timeDiff + ", SLEEP_PERIOD_MILLIS=" + SLEEP_PERIOD_MILLIS +
                            ", readingsSaved=" + readingsSaved);

                    if(timeDiff < SLEEP_PERIOD_MILLIS && readingsSaved) {
                        writeLog(TAG,
                                "Sleep for " + SLEEP_PERIOD_MILLIS);
                        toggleSuspend(btGatt);
                    }
                    else {
                        writeLog(TAG, "Start read dose");
                        time = timeNow;

                        int goTo = currentServiceIndex;

                        // Only a call arriving at step 0 (from getDeviceInfo) chooses the step
                        // here. A call from toggleSuspend keeps the step that toggleSuspend
                        // already set.
                        if(currentServiceIndex == 0){
                            long lastDeviceState = SharedPrefUtils.getDeviceLastStateTime(context, getAddress());

                            long lastGmtSync = getLastGmtSync();
                            long lastGmtSyncDiff = Math.abs(appData.getCurrentGmtTime(
                            ) - lastDeviceState);

                            writeLog(TAG, "lastGmtSync=" +
                                    lastGmtSync + ", lastSyncDiff=" + lastGmtSyncDiff
                                    + ", ONE_HOUR_IN_MILLIS=3600000, DOSIMETER_DATE_CHECK_INTERVAL=600000");

                            // The clock check runs when the last device-state time is at least 10
                            // minutes old and the GMT sync is at most one hour old. For example, a
                            // state time 15 minutes old and a sync 20 minutes old give step 2,
                            // while a sync 90 minutes old gives step 4.
                            if(lastGmtSyncDiff >= 600000L &&
                                    lastGmtSync <= 3600000L) {
                                goTo = 2;
                                int stepIndex = goTo;
                                writeLog(TAG,
                                        "currentServiceIndex set to " + stepIndex + " in checkIfPreferredDevice",
                                        true);
                            }
                            else {
                                goTo = 4;
                                int stepIndex = goTo;
                                writeLog(TAG,
                                        "currentServiceIndex set to " + stepIndex + " in checkIfPreferredDevice",
                                        true);
                            }
                        }

                        // Entering the live-value step marks the device READING and refreshes
                        // listeners, unless it already shows CONNECTED from an earlier pass.
                        if(goTo == 4 && data != null) {
                            int connectionState = getConnectionState();
                            writeLog(TAG, "lastConnectionState=" +
                                            connectionState + ", CONNECTED=" +
                                    DrarirelBtConnectionState.CONNECTED.getValue());
                            if(connectionState != DrarirelBtConnectionState
                                    .CONNECTED
                                    .getValue()) {
                                setConnectionState(DrarirelBtConnectionState
                                        .READING);
                                sendBroadcast(new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA
                                        .getValue()));
                            }
                        }

                        gotoStep(goTo, btGatt);


                    }
                    return;
                }
                else {
                    // During pairing, an unpaired device that is not the preferred one is kept
                    // connected and suspended instead of being dropped, so the pairing flow can
                    // still use it.
                    if(btManager != null && btManager.isPairing() &&
                            !UserDataUtils.alreadyPairedToDeviceWithSerial(context,
                                    getSerialNumber())){
                        writeLog(TAG, "checkIfPreferredDevice pairing to new device, do not " +
                                "disconnect device for now");
                        toggleSuspend(btGatt);
                        return;
                    }

                    writeLog(TAG, "checkIfPreferredDevice this is not preferred... disconnect this device");
                }
            }

            writeLog(TAG, "checkIfPreferredDevice no device set... disconnect this device");
            disconnect(btGatt);
        }
    }

    /**
     * Read interval from preferences, used as the suspend delay for the preferred device.
     */
    private long getReadInterval(){
        return SharedPrefUtils.getDosimeterReadIntervalValue(context);
    }

    /**
     * Each call flips the suspended state. Suspending only schedules the shared suspendToggle
     * runnable, so the next call comes from that runnable or from the preferred-device broadcast.
     * Resuming picks step 3 when records are pending, otherwise step 2 or 4 by the same clock rule
     * as checkIfPreferredDevice, which then re-checks the device.
     */
    private void toggleSuspend(BluetoothGatt btGatt){
        if(!isConnected) return;
        if(data == null) return;
        if(context == null) return;

        isSuspended = !isSuspended;
        String toggleState = "Active";
        long wait = 0;
        this.btGatt = btGatt;
        if(isSuspended) {
            toggleState = "Suspended";

            // The delay starts at LOGIN_WAIT. With login and a preferred-device key set, it
            // becomes the read interval for the preferred device or PREFERRED_WAIT when no
            // preferred device exists. A different preferred device keeps LOGIN_WAIT.
            wait = LOGIN_WAIT;

            if(UserDataUtils.getLoginResponse(context) != null &&
                    UserDataUtils.getPreferredDeviceKey(context) != null) {
                String preferred = SharedPrefUtils.getPreferredDevice(context);

                if (preferred.length() > 0) {
                    if (getAddress().equalsIgnoreCase(
                            preferred)) {
                        wait = getReadInterval();
                    }
                }
                else {
                    wait = PREFERRED_WAIT;
                    }
            }

            writeLog(TAG, "toggleSuspend state=" + toggleState + ", wait=" + wait);

            // The handler is gone after resetReference, so a suspend after teardown schedules
            // nothing.
            if(handler != null) {
                suspendToggle.setGatt(btGatt);
                handler.postDelayed(suspendToggle, wait);
            }
        }
        else {
            writeLog(TAG, "toggleSuspend state=" + toggleState);

            if (timeToReadResults) {
                currentServiceIndex = 3;
                int stepIndex = currentServiceIndex;
                writeLog(TAG,
                        "currentServiceIndex set to " + stepIndex + " in toggleSuspend",
                        true);
            }
            else {
                SharedPreferences sharedPref = getSharedPref(
                        getStringFromContext(R.string
                                .shared_pref_key),
                        Context.MODE_PRIVATE);

                // Without preferences the resume stops here, leaving the session unsuspended and
                // idle.
                if(sharedPref == null) {
                    return;
                }

                long lastDeviceState = SharedPrefUtils.getDeviceLastStateTime(context,
                        getAddress());

                long lastGmtSync = getLastGmtSync();
                long lastGmtSyncDiff = Math.abs(AppData.getInstance().getCurrentGmtTime() -
                        lastDeviceState);

                writeLog(TAG, "lastGmtSync=" +
                        lastGmtSync + ", lastSyncDiff=" + lastGmtSyncDiff
                        + ", ONE_HOUR_IN_MILLIS=3600000, DOSIMETER_DATE_CHECK_INTERVAL=600000");

                if(lastGmtSyncDiff >= 600000L &&
                        lastGmtSync <= 3600000L) {
                    currentServiceIndex = 2;
                    int stepIndex = currentServiceIndex;
                    writeLog(TAG,
                            "currentServiceIndex set to " + stepIndex + " in toggleSuspend",
                            true);
                }
                else {
                    currentServiceIndex = 4;
                    int stepIndex = currentServiceIndex;
                    writeLog(TAG,
                            "currentServiceIndex set to " + stepIndex + " in toggleSuspend",
                            true);
                }
            }

            checkIfPreferredDevice(btGatt);
        }
    }

    /**
     * Connection priority requests exist from Lollipop on. On older systems this reports false,
     * which startProcess reads as "balanced request refused", meaning high priority is assumed.
     */
    private boolean setConnectionPriority(int connectionPriority){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return btGatt.requestConnectionPriority(connectionPriority);
        }

        return false;
    }

    /**
     * All legacy commands go through one command characteristic: a write whose first byte is a
     * command TYPE, optionally followed by arguments, and the answer is read back from the same
     * characteristic. Here the write carries just the reset-connection-time TYPE.
     */
    private void resetConnTimer(BluetoothGatt btGatt, BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "resetConnTimer");
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(DrarirelBt.Services
                .InstadoseLegacy
                .Characteristics
                .UUID);

        if(characteristic != null){
            writeLog(TAG, "characteristic found... " +
                            DrarirelBt.Services
                            .InstadoseLegacy
                            .Characteristics
                            .ResetConnTime
                            .NAME);


            byte[] bytes = new byte[]{DrarirelBt.Services
                    .InstadoseLegacy
                    .Characteristics
                    .ResetConnTime
                    .TYPE};
            characteristic.setValue(bytes);

            this.btGatt = btGatt;
            reliableWrite(btGatt,
                    characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * The write status is only logged; the step continues either way. Before readings are saved it
     * restarts from device info. After saving, this is the end of a read cycle, and the session
     * suspends.
     */
    private void onWriteResetConnTimer(BluetoothGatt btGatt,
                                       BluetoothGattCharacteristic characteristic,
                                       int status){
        if(!isConnected) return;
        if(status == BluetoothGatt.GATT_SUCCESS){
            writeLog(TAG, "onWriteResetConnTimer ok");
        }
        else{
            writeLog(TAG, "onWriteResetConnTimer failed");
        }

        if(!readingsSaved) {
            int stepIndex = 1;
            writeLog(TAG,
                    "currentServiceIndex set to " + stepIndex + " in onWriteResetConnTimer",
                    true);
            gotoStep(stepIndex, btGatt);
        }
        else {
            toggleSuspend(btGatt);
        }
    }

    /**
     * Reads the three device-info characteristics one at a time by index. The read callback
     * advances the index, and a characteristic missing from the service is skipped by recursing.
     * After index 2, the step is set to 0 so checkIfPreferredDevice chooses the next step itself.
     */
    private void getDeviceInfo(BluetoothGatt btGatt,
                               BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "getDeviceInfo=" +
                currentCharIndex);
        // Device info service holds three characteristics
        if(currentCharIndex < 3)
        {
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(DrarirelBt.Services
                            .DeviceInfo
                            .Characteristics
                            .getCharAtIndex(currentCharIndex)
                            .UUID);


            if(characteristic != null){
                writeLog(TAG, "characteristic found..." +
                        DrarirelBt.Services
                                .DeviceInfo
                                .Characteristics
                                .getCharAtIndex(currentCharIndex)
                                .NAME);
                this.btGatt = btGatt;
                btGatt.readCharacteristic(characteristic);
            }
            else{
                currentCharIndex++;
                getDeviceInfo(btGatt, service);
            }

        }
        else {
            int stepIndex = 0;
            writeLog(TAG,
                    "currentServiceIndex set to " + stepIndex + " in getDeviceInfo",
                    true);
            currentServiceIndex = stepIndex;
            checkIfPreferredDevice(btGatt);
        }
    }

    /**
     * Index 0 gives the firmware revision and index 1 the serial number, which must be numeric.
     * Index 2 gives the manufacturer name and is the only one allowed to be empty. A failed read,
     * a null value, an empty revision or serial, or a non-numeric serial ends the session.
     */
    private void onReadDeviceInfo(BluetoothGatt btGatt,
                                  BluetoothGattCharacteristic characteristic,
                                  int status){

        if(!isConnected) return;
        writeLog(TAG, "onReadDeviceInfo currentCharIndex=" +
                currentCharIndex + ", status=" + status);
        if (status == BluetoothGatt.GATT_SUCCESS){
            byte[] value = characteristic.getValue();

            if(value != null){
                String strValue = convertToString(value);
                writeLog(TAG, "onReadDeviceInfo currentCharIndex=" +
                        currentCharIndex + ", length=" + value.length +
                        ", strValue=" + strValue);

                if(strValue.length() > 0 || currentCharIndex == 2) {

                    switch (currentCharIndex) {
                        case 2:
                            data.setManufacturerName(strValue);
                            break;
                        case 1:
                            String serialNumber = strValue.trim();

                            if(!PeripheralUtils.isNumeric(serialNumber)){
                                writeLog(TAG, "Found invalid serial number.. disconnecting device");
                                disconnect(btGatt);
                                return;
                            }

                            data.setSerialNumber(serialNumber);
                            break;
                        default:
                            data.setFirmwareRevision(strValue.trim());
                            break;
                    }

                    currentCharIndex++;
                    this.btGatt = btGatt;
                    getDeviceInfo(btGatt, characteristic.getService());

                    return;
                }
            }

        }

        disconnect(btGatt);
    }

    /**
     * Sends the Time command. Its write callback reads the characteristic back, and that value is
     * checked by checkDosimeterDate.
     */
    private void getDosimeterDateInfo(BluetoothGatt btGatt,
                                      BluetoothGattService service) {
        if(!isConnected) return;
        writeLog(TAG, "getDosimeterDateInfo");
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .UUID);

        if(characteristic != null){
            writeLog(TAG, "characteristic found... " +
                            DrarirelBt.Services
                                    .InstadoseLegacy
                                    .Characteristics
                                    .Time
                                    .NAME);

            byte[] bytes = new byte[]{DrarirelBt.Services
                    .InstadoseLegacy
                    .Characteristics.Time
                    .TYPE};
            characteristic.setValue(bytes);

            this.btGatt = btGatt;
            reliableWrite(btGatt,
                    characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * A successful Time write, whether the query or a sync, is always followed by a read. After a
     * sync, the clock is checked again from the fresh value.
     */
    private void onWriteDosimeterDateInfo(BluetoothGatt btGatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status){
        if(!isConnected) return;
        writeLog(TAG, "onWriteDosimeterDateInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            this.btGatt = btGatt;
            btGatt.readCharacteristic(characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    private void onReadDosimeterDateInfo(BluetoothGatt btGatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status){
        if(!isConnected) return;
        writeLog(TAG, "onReadDosimeterDateInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            this.btGatt = btGatt;
            checkDosimeterDate(btGatt, characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * Value layout is day, month (1-based), year since DATE_OFFSET, hour, minute, plus a sixth
     * byte not used here. Month is shifted to Calendar's 0-based form and compared field by field
     * with the current UTC time from AppData, down to the minute. A mismatch writes the phone time
     * and loops back through the read; a match records the state time and moves to step 4.
     */
    private void checkDosimeterDate(BluetoothGatt btGatt,
                                    BluetoothGattCharacteristic characteristic){
        if(!isConnected) return;
        if(context == null) return;

        writeLog(TAG, "checkDosimeterDate");

        byte[] timeValues = characteristic.getValue();

        // The time characteristic is six bytes long
        if(timeValues.length != 6){
            // A wrong-length answer ends the session instead of risking an out-of-range index
            // below.
            writeLog(TAG, "checkDosimeterDate time size is invalid... ");
            disconnect(btGatt);
        }
        else{
            int dosimeterYear = ByteUtils.unsignedIntFromByte(timeValues[2]) +
                    DATE_OFFSET;
            int dosimeterMonth = ByteUtils.unsignedIntFromByte(timeValues[1]) - 1;
            int dosimeterDay = ByteUtils.unsignedIntFromByte(timeValues[0]);
            int dosimeterHour = ByteUtils.unsignedIntFromByte(timeValues[3]);
            int dosimeterMinute = ByteUtils.unsignedIntFromByte(timeValues[4]);

            AppData appData = AppData.getInstance();
            Calendar calendar = Calendar
                    .getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(appData.getCurrentGmtTime());

            int phoneYear = calendar.get(Calendar.YEAR);
            int phoneMonth = calendar.get(Calendar.MONTH);
            int phoneDay = calendar.get(Calendar.DAY_OF_MONTH);
            int phoneHour= calendar.get(Calendar.HOUR_OF_DAY);
            int phoneMinute = calendar.get(Calendar.MINUTE);


            String keys[] = {"year","month","day","hour","minute"};
            int dosimeterValues[] = {dosimeterYear,dosimeterMonth,dosimeterDay,dosimeterHour,
                    dosimeterMinute};
            int phoneValues[] = {phoneYear,phoneMonth,phoneDay,phoneHour,phoneMinute};


            boolean isEqual = true;
            // Comparison stops at the first field that differs. Later fields are not logged in
            // that case.
            for(int a = 0; a < keys.length && isEqual; a++) {
                writeLog(TAG, "checkDosimeterDate " + keys[a]+" dosimeter=" +
                        dosimeterValues[a] + " phone=" + phoneValues[a]);
                if (dosimeterValues[a] != phoneValues[a]) {
                    isEqual = false;
                }
            }

            if(!isEqual){
                // Clearing the stored state time means that if the session drops before the sync
                // is confirmed, the next selection sees an old time and checks the clock again.
                SharedPrefUtils.setDeviceLastStateTime(context, getAddress(), 0);
                syncDosimeterDate(btGatt, characteristic, calendar);
            }
            else {
                writeLog(TAG,
                        "checkDosimeterDate firstResultsRecord set to true", true);
                writeLog(TAG, "checkDosimeterDate date is OK! Get readings...");
                int stepIndex = 4;
                writeLog(TAG,
                        "currentServiceIndex set to " + stepIndex + " in checkDosimeterDate",
                        true);
                SharedPrefUtils.setDeviceLastStateTime(context,
                        getAddress(),
                        appData.getCurrentGmtTime());

                // Re-arming the First request means the next records batch starts from the
                // dosimeter's first stored record.
                firstResultsRecord = true;
                getResultsGoToReadingsStep(btGatt);
            }
        }
    }

    /**
     * Writes seven bytes: Time TYPE, day, month (1-based), year minus DATE_OFFSET, hour, minute,
     * and a last byte left at zero. For 14:05 on day 3 of month 9, bytes 1, 2, 4 and 5 are 3, 9,
     * 14 and 5. The write callback at step 2 reads back, so checkDosimeterDate verifies the
     * result.
     */
    private void syncDosimeterDate(BluetoothGatt btGatt,
                                   BluetoothGattCharacteristic characteristic,
                                   Calendar calendar){
        if(!isConnected) return;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        byte[] value = new byte[7];
        value[0] = DrarirelBt.Services
                .InstadoseLegacy
                .Characteristics
                .Time
                .TYPE;
        value[1] = (byte) day;
        value[2] = (byte) month;
        value[3] = (byte) (year - DATE_OFFSET);
        value[4] = (byte) (hour);
        value[5] = (byte) (minute);

        characteristic.setValue(value);
        this.btGatt = btGatt;
        reliableWrite(btGatt,
                characteristic);
        updateConnectedDosimeterMessage(getStringFromContext(R.string
                .label_updating_dosimeter_time));
        writeLog(TAG, "syncDosimeterDate");
    }

    /**
     * Ends record handling and moves to the live-value step 4. A device not yet CONNECTED is shown
     * as READING first.
     */
    private void getResultsGoToReadingsStep(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "Go to old GetReadings step");
        int goTo = 4;
        int stepIndex = goTo;
        writeLog(TAG,
                "currentServiceIndex set to " + stepIndex + " in getResultsGoToReadingsStep",
                true);
        if(data != null) {
            int connectionState = getConnectionState();
            writeLog(TAG, "lastConnectionState=" +
                            connectionState + ", CONNECTED=" +
                    DrarirelBtConnectionState.CONNECTED.getValue());
            if(connectionState != DrarirelBtConnectionState
                    .CONNECTED
                    .getValue()) {
                setConnectionState(DrarirelBtConnectionState
                        .READING);
                sendBroadcast(new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA
                        .getValue()));
            }
        }
        gotoStep(goTo, btGatt);
    }

    /**
     * Starts the next parameter request (sub-step 0) after a record was handled.
     */
    private void getResultsRecursion(BluetoothGatt btGatt,
                                     BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "getResultsRecursion");
        currentCharIndex = 0;
        this.btGatt = btGatt;
        getResultsInfo(btGatt, service);
    }

    /**
     * Sub-step 1 writes the reset-connection-time command in the middle of a batch; its completion
     * resumes with the next request.
     */
    private void getResultsResetConn(BluetoothGatt btGatt,
                                     BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "Perform Reset Conn");
        currentCharIndex = 1; // Jump to writing reset conn step
        this.btGatt = btGatt;
        getResultsInfo(btGatt, service);
    }

    /**
     * Sub-step 2 writes the separate acknowledgement used by firmware older than 19.
     */
    private void getResultsAcknowledgeHourlyRecord(BluetoothGatt btGatt,
                                                   BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "Perform Acknowledge Hourly Record");
        currentCharIndex = 2; // Jump to writing hourly record ack step
        this.btGatt = btGatt;
        getResultsInfo(btGatt, service);
    }

    /**
     * Builds the command for the current sub-step. At sub-step 0, the first request of a batch
     * uses First, firmware before 19 (major 0) uses Next, and later firmware uses AckAndNext with
     * lastResultsSeqNum as four little-endian bytes, so 0x00010203 is sent as 03 02 01 00.
     * Sub-step 1 resets the connection time. Sub-step 2 acknowledges with the low and high bytes
     * of the sequence number, or on newer firmware skips straight to step 4 because AckAndNext
     * already acknowledged.
     */
    private void getResultsInfo(BluetoothGatt btGatt,
                                BluetoothGattService service){
        if(!isConnected) return;

        // Each new command starts a fresh record buffer, so chunks of different records never mix.
        resultsRecord = null;
        byte [] params = new byte[] {DrarirelBt.Services
                .InstadoseLegacy
                .Characteristics
                .Results
                .TYPE,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .ResetConnTime
                        .TYPE,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .Results
                        .TYPE
        };

        writeLog(TAG, "getResultsInfo");

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .UUID);

        if(characteristic != null){

            byte[] bytes = null;
            if (currentCharIndex == 0) { // Writing command char to read hourly params
                bytes = new byte[4];
                bytes[0] = params[currentCharIndex];
                // Retries for empty answers are counted from each new parameter request.
                currentLoop = 0;
                if (firstResultsRecord) {
                    writeLog(TAG, "getResultsInfo get params... First");
                    bytes[1] = DrarirelBt.Services
                            .InstadoseLegacy
                            .Characteristics
                            .Results
                            .First;
                    firstResultsRecord = false;
                }
                else {
                    if (data.getFwMaj() == 0 && data.getFwMin() < FW_MIN_ACK_AND_NEXT) {
                        writeLog(TAG, "getResultsInfo get params... Next (FW < 19)");
                        bytes[1] = DrarirelBt.Services
                                .InstadoseLegacy
                                .Characteristics
                                .Results
                                .Next;
                        bytes[2] = 1;
                    }
                    else {
                        bytes = new byte[6];
                        writeLog(TAG, "getResultsInfo get params... AckAndNext (FW >= 19)");
                        bytes[0] = params[currentCharIndex];
                        bytes[1] = DrarirelBt.Services.InstadoseLegacy.Characteristics
                                .Results.AckAndNext;
                        int seqNum = lastResultsSeqNum;
                        bytes[2] = (byte)(seqNum & 0xff);
                        bytes[3] = (byte)((seqNum >> 8) & 0xff);
                        bytes[4] = (byte)((seqNum >> 16) & 0xff);
                        bytes[5] = (byte)((seqNum >> 24) & 0xff);
                    }
                }
            } else if (currentCharIndex == 1) { // Reset conn time
                writeLog(TAG, "getResultsInfo reset conn time...");
                bytes = new byte[1];
                bytes[0] = params[currentCharIndex];
            } else {
                // A newer device never needs the separate ack, so this path leaves record handling
                // at once.
                if (data.getFwMaj() != 0 || data.getFwMin() >= FW_MIN_ACK_AND_NEXT) {
                    getResultsGoToReadingsStep(btGatt);
                    return;
                }
                else {
                    writeLog(TAG, "getResultsInfo acknowledge...");
                    bytes = new byte[4];
                    bytes[0] = params[currentCharIndex];
                    bytes[1] = DrarirelBt.Services.InstadoseLegacy.Characteristics.Results.AckId;
                    int seqNum = lastResultsSeqNum;
                    bytes[2] = (byte)(seqNum & 0xff);
                    bytes[3] = (byte)((seqNum >> 8) & 0xff);
                }
            }

            characteristic.setValue(bytes);
            this.btGatt = btGatt;
            reliableWrite(btGatt, characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * After a parameter request the answer is read from the same characteristic. After a
     * connection-time reset the next record is requested. After an ack the acknowledged number is
     * remembered and the step moves to 4. A failed write ends the session.
     */
    private void onWriteResultsInfo(BluetoothGatt btGatt,
                                    BluetoothGattCharacteristic characteristic,
                                    int status){
        if(!isConnected) return;
        writeLog(TAG, "onWriteResultsInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(currentCharIndex == 0) {
                writeLog(TAG, "onWriteResultsInfo write for results param");
                this.btGatt = btGatt;
                btGatt.readCharacteristic(characteristic);
            }
            else if (currentCharIndex == 1) {
                writeLog(TAG, "onWriteResultsInfo write for reset conn");
                getResultsRecursion(btGatt,  characteristic.getService());
            }
            else {
                writeLog(TAG, "onWriteResultsInfo write for acknowledge");
                lastResultsSeqNumAck = lastResultsSeqNum;
                getResultsGoToReadingsStep(btGatt);
            }
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * Handles one chunk of a record answer. An empty read is retried until currentLoop passes
     * RESULT_MAX_LOOP. A first chunk of the production type or the hourly type for this firmware
     * is buffered and another read issued, so those records are expected to take two reads; other
     * types are validated after one. A valid record is decoded and routed by its first byte to the
     * error, hourly or other handler.
     */
    private void onReadResultsInfo(BluetoothGatt btGatt,
                                   BluetoothGattCharacteristic characteristic,
                                   int status){
        if(!isConnected) return;

        writeLog(TAG, "onReadResultsInfo");
        writeLog(TAG, "timeToReadResults set to false in onReadResultsInfo", true);
        // Any results read counts as servicing the pending-records flag, so a later resume does
        // not return to step 3 unless a new save sets it again.
        timeToReadResults = false;

        if(status == BluetoothGatt.GATT_SUCCESS){
            if(currentCharIndex == 0){
                currentLoop++;
                byte[] values = characteristic.getValue();
                writeLog(TAG, "onReadResultsInfo value.length=" + values.length);

                if(values.length > 0){
                    int resultsRecordType = values[0];
                    writeLog(TAG, "onReadResultsInfo resultType=" + resultsRecordType);

                    ResultParamType resultParamType = DrarirelBt
                            .Services
                            .InstadoseLegacy
                            .Characteristics
                            .Results
                            .PARAMS
                            .HOURLY;

                    // Firmware before 18 sends the older hourly layout, which has its own TYPE and
                    // length.
                    if(data.getFwMin() < FW_MIN_CUMULATIVE_NOW){
                        resultParamType = DrarirelBt
                                .Services
                                .InstadoseLegacy
                                .Characteristics
                                .Results
                                .PARAMS
                                .HOURLY_LEGACY;
                    }

                    if(resultsRecord == null){
                        currentResultsRecordType = resultsRecordType;
                    }

                    // The check combines a null buffer with a type match. Only a first chunk of
                    // those two types asks for a continuation. A second chunk, or any chunk of
                    // another type, goes to validation.
                    if((resultsRecord == null && ((resultsRecordType ==
                            DrarirelBt
                                    .Services
                                    .InstadoseLegacy
                                    .Characteristics
                                    .Results
                                    .PARAMS
                                    .PROD
                                    .TYPE) ||
                            (resultsRecordType ==
                                    resultParamType
                                            .TYPE)))){
                        appendToResultsRecord(values);

                        this.btGatt = btGatt;
                        btGatt.readCharacteristic(characteristic);
                    }
                    else{
                        appendToResultsRecord(values);

                        boolean validSize = checkRecordLength(currentResultsRecordType);

                        // A record whose length does not match its type ends the batch through the
                        // acknowledgement check rather than decoding partial data.
                        if(!validSize){
                            writeLog(TAG, "Invalid length...");
                            checkSeqNumAck(btGatt, characteristic, status);
                            return;
                        }

                        writeLog(TAG, "Valid length...");

                        writeLog(TAG, "resultsRecord=" +
                                ByteUtils.printBytesUnsigned(resultsRecord));

                        resultsSequenceNumber = 0;

                        // Combine results sequence number bytes (UInt32)

                        resultsSequenceNumber =
                                ByteUtils.unsignedIntFromByte(resultsRecord[2]);
                        // The sequence number is four unsigned little-endian bytes at offsets 2 to
                        // 5. For example, bytes 0x10, 0x27, 0, 0 give 16 + 0x27·256 = 10000.
                        resultsSequenceNumber =
                                resultsSequenceNumber +
                                        (ByteUtils
                                                .unsignedIntFromByte(resultsRecord[3]) << 8);

                        resultsSequenceNumber =
                                resultsSequenceNumber +
                                        (ByteUtils
                                                .unsignedIntFromByte(resultsRecord[4]) << 16);

                        resultsSequenceNumber =
                                resultsSequenceNumber +
                                        (ByteUtils
                                                .unsignedIntFromByte(resultsRecord[5]) << 24);

                        throttleCnt++;
                        writeLog(TAG, "resultsSequenceNumber = " +
                                resultsSequenceNumber +
                                " lastResultsSeqNum=" + lastResultsSeqNum);
                        // A sequence number below the last queued one means the device is
                        // repeating older data, so the batch ends instead of queuing duplicates.
                        if (resultsSequenceNumber < lastResultsSeqNum) {
                            checkSeqNumAck(btGatt, characteristic, status);
                            return;
                        }

                        // Routing uses the first byte of the assembled record, while the length
                        // check used the type of the first chunk. Records of any other valid type,
                        // such as production records, are skipped by moving to the next request.
                        if (resultsRecord[0] == DrarirelBt
                                .Services
                                .InstadoseLegacy
                                .Characteristics
                                .Results
                                .PARAMS
                                .ERROR
                                .TYPE) {
                            handleErrorRecords(btGatt, characteristic, status);
                        } else if (resultsRecord[0] == resultParamType.TYPE) {
                            handleHourlyRecords(btGatt, characteristic, status);
                        } else {
                            checkResetConn(btGatt, characteristic, status);
                        }

                        // Past the per-batch limit the batch ends here, after the handler above
                        // has already queued the record.
                        if(throttleCnt > MAX_HR_READ){
                            checkSeqNumAck(btGatt, characteristic, status);
                            return;
                        }
                    }
                }
                else{
                    writeLog(TAG, "onReadResultsInfo value.length=" + values.length +
                            ", currentLoop=" + currentLoop + ", RESULT_MAX_LOOP=" +
                    RESULT_MAX_LOOP);
                    // On the fifth read since the request, an empty answer ends the batch. The
                    // next batch then starts again with First.
                    if (currentLoop > RESULT_MAX_LOOP) {
                        writeLog(TAG, "onReadResultsInfo setting armResultsGeoTag to" +
                                " true", true);
                        armResultsGeoTag = true;
                        writeLog(TAG, "onReadResultsInfo firstResultsRecord set" +
                                " to true", true);
                        firstResultsRecord = true;
                        checkSeqNumAck(btGatt, characteristic, status);
                    }
                    else {
                        this.btGatt = btGatt;
                        btGatt.readCharacteristic(characteristic);
                    }
                }
            }
        }
        else{
            disconnect(btGatt);
            return;
        }

    }
    /**
     * Firmware 19 and later (or any major version above 0) already acknowledged through
     * AckAndNext, so it goes straight to step 4. Older firmware sends the separate ack only when a
     * record was queued (number above 0) and that number has not been acknowledged yet. For
     * example, last 37 and acked 30 sends an ack for 37, while 37 and 37 skips it.
     */
    private void checkSeqNumAck(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status){
        if(!isConnected) return;
        if(data.getFwMaj() > 0 || (data.getFwMin() >= FW_MIN_ACK_AND_NEXT))  {
            getResultsGoToReadingsStep(btGatt);
            return;
        }

        writeLog(TAG, "checkSeqNumAck lastResultsSeqNum=" +
                lastResultsSeqNum + ", lastResultsSeqNumAck=" +
                lastResultsSeqNumAck);
        writeLog(TAG, "checkSeqNumAck throttleCnt " + throttleCnt + " lastResultsSeqNum " + lastResultsSeqNum);
        throttleCnt = 0;
        if (lastResultsSeqNum > 0 && lastResultsSeqNum !=
                lastResultsSeqNumAck) {
            getResultsAcknowledgeHourlyRecord(btGatt, characteristic.getService()); // acknowledge the last hourly record
        } else {
            getResultsGoToReadingsStep(btGatt);
        }
    }

    /**
     * Returns true only when the buffer length exactly equals the SIZE declared for the matching
     * type: the hourly type for this firmware, error or production. An unknown type is always
     * invalid.
     */
    private boolean checkRecordLength(int resultsRecordType){
        if(!isConnected) return false;

        ResultParamType resultParamType = DrarirelBt
                .Services
                .InstadoseLegacy
                .Characteristics
                .Results
                .PARAMS
                .HOURLY;
        int fwMin = data.getFwMin();
        writeLog(TAG, "fwMin=" + fwMin + " FW_MIN_CUMULATIVE_NOW=" + FW_MIN_CUMULATIVE_NOW);
        if(fwMin < FW_MIN_CUMULATIVE_NOW){
            resultParamType = DrarirelBt
                    .Services
                    .InstadoseLegacy
                    .Characteristics
                    .Results
                    .PARAMS
                    .HOURLY_LEGACY;
        }

        ResultParamType[] params = {
        resultParamType,
                DrarirelBt
                        .Services
                        .InstadoseLegacy
                        .Characteristics
                        .Results
                        .PARAMS
                        .ERROR,
                DrarirelBt
                        .Services
                        .InstadoseLegacy
                        .Characteristics
                        .Results
                        .PARAMS
                        .PROD
        };

        for(int a = 0; a < params.length; a++){
            if(params[a].TYPE == resultsRecordType){
                writeLog(TAG, "checkRecordLength " + params[a].NAME +
                        " buffer length=" + resultsRecord.length +
                        ", expected=" + params[a].SIZE);
                return resultsRecord.length == params[a].SIZE;
            }
        }
        return false;
    }

    /**
     * Concatenates the new chunk after the bytes already held. A null input leaves the buffer
     * unchanged.
     */
    private void appendToResultsRecord(byte[] input){
        if(!isConnected) return;
        if(input == null) return;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            if(resultsRecord != null){
                outputStream.write(resultsRecord);
            }

            outputStream.write(input);
            outputStream.close();
            resultsRecord = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeLog(TAG, "appendToResultsRecord length=" + input.length);
    }

    /**
     * Every record whose sequence number is a multiple of 20 (0, 20, 40 and so on) is followed by
     * a connection-time reset before the next request. For example, 40 resets and 41 goes straight
     * on.
     */
    private void checkResetConn(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status){
        if(!isConnected) return;
        writeLog(TAG, "checkResetConn...");
        if(resultsSequenceNumber % 20 == 0){
            getResultsResetConn(btGatt, characteristic.getService());
        }
        else{
            getResultsRecursion(btGatt, characteristic.getService());
        }
    }

    /**
     * Error record layout: bytes 6 to 11 are day, month, year since DATE_OFFSET, hour, minute and
     * second, bytes 12 and 13 a little-endian code, and bytes 14 to 17 a little-endian info value.
     * Code and info are only logged. The queued body carries the serial, sequence number and UTC
     * time string, and goes through the same upload path as hourly records.
     */
    private void handleErrorRecords(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status){
        if(!isConnected) return;

        updateConnectedDosimeterMessage(getStringFromContext(R.string
                .label_sending_error_records));

        writeLog(TAG, "handleErrorRecords...");

        byte[] dosimeterDate = new byte[6];

        dosimeterDate[0] = resultsRecord[6];
        dosimeterDate[1] = resultsRecord[7];
        dosimeterDate[2] = resultsRecord[8];
        dosimeterDate[3] = resultsRecord[9];
        dosimeterDate[4] = resultsRecord[10];
        dosimeterDate[5] = resultsRecord[11];

        int seqHigh = ByteUtils.unsignedIntFromByte(resultsRecord[0]);
        int seqLow = ByteUtils.unsignedIntFromByte(resultsRecord[1]);

        int resultsCode = 0;
        resultsCode = resultsCode + ByteUtils
                .unsignedIntFromByte(resultsRecord[12]);
        resultsCode = resultsCode + (ByteUtils
                .unsignedIntFromByte(resultsRecord[13]) << 8);

        int resultsInfo = 0;
        resultsInfo = resultsInfo + ByteUtils
                .unsignedIntFromByte(resultsRecord[14]);
        resultsInfo = resultsInfo + (ByteUtils
                .unsignedIntFromByte(resultsRecord[15]) << 8);
        resultsInfo = resultsInfo + (ByteUtils
                .unsignedIntFromByte(resultsRecord[16]) << 16);
        resultsInfo = resultsInfo + (ByteUtils
                .unsignedIntFromByte(resultsRecord[17]) << 24);

        writeLog(TAG, "resultsCode=" +
                resultsCode + ", resultsInfo=" +
                resultsInfo);

        writeLog(TAG, "Send exceptions to API");
        HourlyRecordRequestBody requestBody = new HourlyRecordRequestBody();
        requestBody.DosimeterId = data.getSerialNumber();
        requestBody.SequenceId = (double) resultsSequenceNumber;

        int dosimeterYear = ByteUtils.unsignedIntFromByte(dosimeterDate[2]) +
                DATE_OFFSET;
        int dosimeterMonth = ByteUtils.unsignedIntFromByte(dosimeterDate[1]) - 1;
        int dosimeterDay = ByteUtils.unsignedIntFromByte(dosimeterDate[0]);
        int dosimeterHour = ByteUtils.unsignedIntFromByte(dosimeterDate[3]);
        int dosimeterMinute = ByteUtils.unsignedIntFromByte(dosimeterDate[4]);
        int dosimeterSecond = ByteUtils.unsignedIntFromByte(dosimeterDate[5]);

        // Calendar.getInstance starts from the current time, and only year down to second are
        // overwritten with the record's values.
        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, dosimeterYear);
        calendar.set(Calendar.MONTH, dosimeterMonth);
        calendar.set(Calendar.DAY_OF_MONTH, dosimeterDay);
        calendar.set(Calendar.HOUR_OF_DAY, dosimeterHour);
        calendar.set(Calendar.MINUTE, dosimeterMinute);
        calendar.set(Calendar.SECOND, dosimeterSecond);

        long timestamp = calendar.getTimeInMillis();
        writeLog(TAG, "dosimeterYear=" + dosimeterYear +
                "dosimeterMonth=" + dosimeterMonth +
                "dosimeterDay=" + dosimeterDay +
                "dosimeterHour=" + dosimeterHour +
                "dosimeterMinute=" + dosimeterMinute +
                "dosimeterSecond=" + dosimeterSecond);

        String strDate = DateUtils.millisToStringInTimezone(
                TimeZone.getTimeZone("UTC"),
                timestamp,
                "yyyy-MM-dd'T'HH:mm:ss");

        requestBody.DateTime = strDate;
        requestBody.timestamp = new Long(timestamp);

        pushHourlyRecordData(btGatt,
                characteristic,
                status,
                requestBody,
                timestamp);
    }

    /**
     * Hourly record layout, all little-endian: bytes 6 to 11 are the timestamp fields as in error
     * records, 12 to 15 the dose, 16 to 19 the dose rate, 20 to 23 the maximum rate, 24 and 25 the
     * battery, 26 and 27 the alert time, 28 and 29 single code bytes. Rates and dose go through
     * DosageUtil.adjustRawValue before being queued.
     */
    private void handleHourlyRecords(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status){
        if(!isConnected) return;
        updateConnectedDosimeterMessage(getStringFromContext(R.string
                .label_sending_hourly_records));

        writeLog(TAG, "handleHourlyRecords...");

        int seqHigh = ByteUtils.unsignedIntFromByte(resultsRecord[0]);
        int seqLow = ByteUtils.unsignedIntFromByte(resultsRecord[1]);

        byte[] dosimeterDate = new byte[6];

        dosimeterDate[0] = resultsRecord[6];
        dosimeterDate[1] = resultsRecord[7];
        dosimeterDate[2] = resultsRecord[8];
        dosimeterDate[3] = resultsRecord[9];
        dosimeterDate[4] = resultsRecord[10];
        dosimeterDate[5] = resultsRecord[11];

        int doseRaw = 0;
        doseRaw = doseRaw + ByteUtils
                .unsignedIntFromByte(resultsRecord[12]);
        doseRaw = doseRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[13]) << 8);
        doseRaw = doseRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[14]) << 16);
        doseRaw = doseRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[15]) << 24);

        int doseRateRaw = 0;
        doseRateRaw = doseRateRaw + ByteUtils
                .unsignedIntFromByte(resultsRecord[16]);
        doseRateRaw = doseRateRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[17]) << 8);
        doseRateRaw = doseRateRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[18]) << 16);
        doseRateRaw = doseRateRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[19]) << 24);

        int doseRateMaxRaw = 0;
        doseRateMaxRaw = doseRateMaxRaw + ByteUtils
                .unsignedIntFromByte(resultsRecord[20]);
        doseRateMaxRaw = doseRateMaxRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[21]) << 8);
        doseRateMaxRaw = doseRateMaxRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[22]) << 16);
        doseRateMaxRaw = doseRateMaxRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[23]) << 24);

        int batteryRaw = 0;
        batteryRaw = batteryRaw + ByteUtils
                .unsignedIntFromByte(resultsRecord[24]);
        batteryRaw = batteryRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[25]) << 8);

        int alertTimeRaw = 0;
        alertTimeRaw = alertTimeRaw + ByteUtils
                .unsignedIntFromByte(resultsRecord[26]);
        alertTimeRaw = alertTimeRaw + (ByteUtils
                .unsignedIntFromByte(resultsRecord[27]) << 8);

        byte tempAlarmCode = resultsRecord[28];

        byte doseUnitCode = resultsRecord[29];

        int readPeriodRaw = 0;  // bytes 30 thru 31
        int doseRaw2 = 0;  // bytes 32 thru 35

        // From firmware 18, bytes 30 and 31 carry a read period and bytes 32 to 35 a second dose
        // value. That second value replaces Dose in the queued body.
        if (data.getFwMin() >= FW_MIN_CUMULATIVE_NOW) {
            readPeriodRaw = 0;
            readPeriodRaw += ByteUtils.unsignedIntFromByte(resultsRecord[30]);
            readPeriodRaw += (ByteUtils.unsignedIntFromByte(resultsRecord[31]) << 8);
            doseRaw2 = 0;
            doseRaw2 += ByteUtils.unsignedIntFromByte(resultsRecord[32]);
            doseRaw2 += (ByteUtils.unsignedIntFromByte(resultsRecord[33]) << 8);
            doseRaw2 += (ByteUtils.unsignedIntFromByte(resultsRecord[34]) << 16);
            doseRaw2 += (ByteUtils.unsignedIntFromByte(resultsRecord[35]) << 24);
        }

        writeLog(TAG, "Send dosages to API");


        int dosimeterYear = ByteUtils.unsignedIntFromByte(dosimeterDate[2]) +
                DATE_OFFSET;
        int dosimeterMonth = ByteUtils.unsignedIntFromByte(dosimeterDate[1]) - 1;
        int dosimeterDay = ByteUtils.unsignedIntFromByte(dosimeterDate[0]);
        int dosimeterHour = ByteUtils.unsignedIntFromByte(dosimeterDate[3]);
        int dosimeterMinute = ByteUtils.unsignedIntFromByte(dosimeterDate[4]);
        int dosimeterSecond = ByteUtils.unsignedIntFromByte(dosimeterDate[5]);

        writeLog(TAG,
                "dosimeterYear=" + dosimeterYear + "\n" +
                        "dosimeterMonth=" + dosimeterMonth + "\n" +
                        "dosimeterDay=" + dosimeterDay + "\n" +
                        "dosimeterHour=" + dosimeterHour + "\n" +
                        "dosimeterMinute=" + dosimeterMinute + "\n" +
                        "dosimeterSecond=" + dosimeterSecond);

        Calendar calendar = Calendar
                .getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, dosimeterYear);
        calendar.set(Calendar.MONTH, dosimeterMonth);
        calendar.set(Calendar.DAY_OF_MONTH, dosimeterDay);
        calendar.set(Calendar.HOUR_OF_DAY, dosimeterHour);
        calendar.set(Calendar.MINUTE, dosimeterMinute);
        calendar.set(Calendar.SECOND, dosimeterSecond);

        long timestamp = calendar.getTimeInMillis();
        String strDate = DateUtils.millisToStringInTimezone(
                TimeZone.getTimeZone("UTC"),
                timestamp,
                "yyyy-MM-dd'T'HH:mm:ss");

        Double doseRate = DosageUtil.adjustRawValue(doseRateRaw);
        Double maxRate = DosageUtil.adjustRawValue(doseRateMaxRaw);
        Double dose = DosageUtil.adjustRawValue(doseRaw);

        HourlyRecordRequestBody requestBody = new HourlyRecordRequestBody();
        requestBody.SequenceId = (double) resultsSequenceNumber;
        requestBody.DosimeterId = data.getSerialNumber();
        requestBody.DateTime = strDate;
        requestBody.Dose = dose;
        requestBody.DoseRate = doseRate;
        requestBody.DoseRateHour = doseRate;
        requestBody.DoseRateMax = maxRate;
        requestBody.MaxDoseRate = maxRate;
        requestBody.BatteryVoltage =  new Double(batteryRaw);
        requestBody.BatteryVoltage = requestBody.BatteryVoltage;
        requestBody.AlertTime = new Double(alertTimeRaw);
        requestBody.timestamp = new Long(timestamp);

        if (data.getFwMin() >= FW_MIN_CUMULATIVE_NOW) {
            requestBody.ReadPeriod = new Double(readPeriodRaw);
            requestBody.Dose = DosageUtil.adjustRawValue(doseRaw2);
        }

        // Receiving any hourly record clears the no-record notification and stamps the last-record
        // time, which resetConnAfterSave uses to decide whether to start the upload service.
        DrarirelBtNotificationUtils.dismissNoHourlyRecordNotification(context);
        DrarirelBtProcTracker.setLastHourlyRecordTime(context,
                getAddress(), AppData.getInstance().getCurrentGmtTime());
        pushHourlyRecordData(btGatt,
                characteristic,
                status,
                requestBody,
                timestamp);
    }

    /**
     * Adds user and account from the login, if any. The record gets the position of the nearest
     * stored connection log when that log is within 30 minutes of the record time, and only then
     * is it checked for an alert. The record is queued in preferences and the upload service
     * started. Setting lastResultsSeqNum afterwards makes this record the next one acknowledged,
     * and checkResetConn continues the batch.
     */
    private void pushHourlyRecordData(BluetoothGatt btGatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status,
                                      HourlyRecordRequestBody requestBody,
                                      long timestamp){
        if(!isConnected) return;
        if(context == null) return;

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if(loginResponse != null){

            String userId = loginResponse.ID;

            if (userId != null) {
                requestBody.User = userId;
            }

            String accountId = loginResponse.Account;

            if (accountId != null) {
                requestBody.Account = accountId;
            }
        }

        // The geo-tag flag is only logged here. Coordinates depend solely on the connection-log
        // time match below.
        boolean withGeoLocation = armResultsGeoTag;

        writeLog(TAG,"pushHourlyRecordData shoulAddLocation=" +
                withGeoLocation);

        DosimeterConnectionLogData dosimeterConnectionLogData = DrarirelDb.getInstance(context)
                .getNearestConnectionLog(getAddress(), timestamp);

        if (dosimeterConnectionLogData != null) {
            long lastReadTime = dosimeterConnectionLogData.getDate();
            long currentTime = timestamp;
            long timeDifference = Math.abs(currentTime - lastReadTime);
            long halfHour = 1800000;
            writeLog(TAG, "pushHourlyRecordData lastReadTime=" + lastReadTime +
                    ", readTimeMillis=" + currentTime +
                    ", timeDifference=" + DosageUtil.convertDuration(context,
                    timeDifference,
                    true));

            if (timeDifference <= halfHour) {
                // Double.parseDouble throws on a null or non-numeric stored coordinate. Nothing
                // here catches that exception.
                requestBody.Latitude = Double.parseDouble(
                        dosimeterConnectionLogData.getLatitude());
                requestBody.Longitude = Double.parseDouble(dosimeterConnectionLogData
                        .getLongitude());
                checkForAlert(requestBody, dosimeterConnectionLogData);
            }
        }

        writeLog(TAG, "pushHourlyRecordData start");

        SharedPrefUtils.addHourlyRecord(context, requestBody);

        activateHourlyDoseService();

        lastResultsSeqNum = resultsSequenceNumber;

        checkResetConn(btGatt, characteristic, status);
    }


    /**
     * Step 4 sends six commands in order, each writing a TYPE to the command characteristic:
     * device name, comm params, reset connection time, Radiological1, Radiological2 and
     * RadiologicalCumulative. The write and read callbacks advance currentCharIndex, and the reset
     * command (index 2) is written without a read. Past the last index, the collected values are
     * parsed by saveReadings.
     */
    private void getLegacyInfo(BluetoothGatt btGatt,
                               BluetoothGattService service){
        if(!isConnected) return;
        writeLog(TAG, "legacyInfo=" +
                currentCharIndex);

        DrarirelBtServiceCharacteristic[] params = {
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .DeviceName,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .CommParams,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .ResetConnTime,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .Radiological1,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .Radiological2,
                DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .RadiologicalCumulative
        };

        if(currentCharIndex < params.length)
        {
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(DrarirelBt.Services
                            .InstadoseLegacy
                            .Characteristics
                            .UUID);


            if(characteristic != null){
                writeLog(TAG, "characteristic found..." +
                        params[currentCharIndex].NAME);

                byte[] bytes = new byte[]{params[currentCharIndex].TYPE};
                characteristic.setValue(bytes);
                this.btGatt = btGatt;
                reliableWrite(btGatt, characteristic);
            }
            else{
                // All six commands use the same characteristic, so when it is missing the
                // recursion runs the index past the end and goes straight to saveReadings.
                currentCharIndex++;
                getLegacyInfo(btGatt, service);
            }

        }
        else {
            hasCheckedComm = false;
            saveReadings(btGatt);
        }

    }

    /**
     * Decides whether a finished command write is followed by a read. Name and the three
     * radiological commands are always read back. Comm params are read after the first write, but
     * after the corrective write from updateCommParams the step moves on. The reset command simply
     * advances.
     */
    private void onWriteLegacyInfo(BluetoothGatt btGatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status){
        if(!isConnected) return;
        writeLog(TAG, "onWriteLegacyInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            switch(currentCharIndex){
                case 0:
                    btGatt.readCharacteristic(characteristic);
                    break;
                case 1:
                    if(!hasCheckedComm){
                        hasCheckedComm = true;
                        this.btGatt = btGatt;
                        btGatt.readCharacteristic(characteristic);
                    }
                    else{
                        currentCharIndex++;
                        getLegacyInfo(btGatt, characteristic.getService());
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    btGatt.readCharacteristic(characteristic);
                    break;
                default:
                    currentCharIndex++;
                    getLegacyInfo(btGatt, characteristic.getService());
                    break;
            }
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * Stores a copy of each answer on data by index. The comm-params answer goes to
     * checkCommParams, which decides whether to advance or rewrite, so the common advance below is
     * skipped for it.
     */
    private void onReadLegacyInfo(BluetoothGatt btGatt,
                                  BluetoothGattCharacteristic characteristic,
                                  int status) {
        if(!isConnected) return;
        writeLog(TAG, "onReadLegacyInfo");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] value = characteristic.getValue();

            byte[] newArray = Arrays.copyOf(value, value.length);

            switch (currentCharIndex) {
                case 0:
                    data.setDeviceName(convertToString(newArray));
                    break;
                case 1:
                    data.setCommParams(newArray);
                    checkCommParams(btGatt, characteristic);
                    return;
                case 3:
                    writeLog(TAG, "Radiological1 length=" + newArray.length);
                    data.setRadiological1(newArray);
                    break;
                case 4:
                    writeLog(TAG, "Radiological2 length=" + newArray.length);
                    data.setRadiological2(newArray);
                    break;
                case 5:
                    writeLog(TAG, "RadiologicalCumulative length=" + newArray.length);
                    data.setRadiologicalCumulative(newArray);
                    break;
            }

            currentCharIndex++;
            this.btGatt = btGatt;
            getLegacyInfo(btGatt, characteristic.getService());
        } else {
            disconnect(btGatt);
        }
    }

    /**
     * Checks the connection-time field of the comm params. A 6-byte value holds it in byte 5 and
     * must equal 60. A longer value holds it as little-endian bytes 5 and 6 and must equal 60000;
     * for example 0x60 and 0xEA give 96 + 59904 = 60000 and pass. Values shorter than 6 bytes are
     * not checked. A mismatch rewrites the params.
     */
    private void checkCommParams(BluetoothGatt btGatt,
                                 BluetoothGattCharacteristic characteristic){
        if(!isConnected) return;
        int commParamsLength = characteristic.getValue().length;
        writeLog(TAG, "updateCommParams commParamsLength=" + commParamsLength);
        if(commParamsLength < 6)
        {
            currentCharIndex++;
            getLegacyInfo(btGatt, characteristic.getService());
            return;
        }

        byte[] newArray = Arrays
                .copyOf(characteristic.getValue(), commParamsLength);
        long connectionTime = 60;
        int connectionTimeByte1 = ByteUtils
                .unsignedIntFromByte(
                newArray[5]);
        int connectionTimeByte2 = 0;

        if(commParamsLength > 6) {
            writeLog(TAG, "updateCommParams, commParamsArray length=" +
                    newArray.length + " value= " +
                    newArray[0] + " " +
                    newArray[1] + " " +
                    newArray[2] + " " +
                    newArray[3] + " " +
                    newArray[4] + " " +
                    newArray[5] + " " +
                    newArray[6]);

            connectionTime = 60000;
            connectionTimeByte2 = ByteUtils
                    .unsignedIntFromByte(newArray[6]);
            connectionTimeByte2 = connectionTimeByte2 << 8;
        }
        else {
            writeLog(TAG, "updateCommParams, commParamsArray length=" +
                    newArray.length + " value= " +
                    newArray[0] + " " +
                    newArray[1] + " " +
                    newArray[2] + " " +
                    newArray[3] + " " +
                    newArray[4] + " " +
                    newArray[5]);
        }

        connectionTimeByte1 = connectionTimeByte1 + connectionTimeByte2;
        writeLog(TAG, "checkCommParams connectionTime=" + connectionTime + ", tempConnectionTime=" + connectionTimeByte1);

        if (connectionTime == connectionTimeByte1) { // comm params are updated
            writeLog(TAG, "Comm Params are updated...");
            currentCharIndex++;
            getLegacyInfo(btGatt, characteristic.getService());
        }
        else {
            updateCommParams(btGatt, characteristic);
        }
    }

    /**
     * Sends the comm-params TYPE followed by the current params, with only the connection-time
     * field replaced: 60 (byte 5 = 0x3C) for 6-byte params, or 60000 (bytes 5 and 6 = 0x60 and
     * 0xEA) for longer ones. hasCheckedComm is already true, so the write callback advances
     * instead of re-reading.
     */
    private void updateCommParams(BluetoothGatt btGatt,
                                 BluetoothGattCharacteristic characteristic) {
        if(!isConnected) return;
        int commParamsLength = characteristic.getValue().length;

        byte[] commParamsArray = Arrays
                .copyOf(characteristic.getValue()
                ,commParamsLength);

        // One extra byte at the front holds the command TYPE; the params follow from index 1.
        byte[] bytes = new byte[commParamsLength + 1];
        long value = 60;

        if(commParamsLength > 6) {
            writeLog(TAG, "updateCommParams, value before: " +
                    commParamsArray[0] + " " +
                    commParamsArray[1] + " " +
                    commParamsArray[2] + " " +
                    commParamsArray[3] + " " +
                    commParamsArray[4] + " " +
                    commParamsArray[5] + " " +
                    commParamsArray[6]);
        }
        else {
            writeLog(TAG, "updateCommParams, value before: " +
                    commParamsArray[0] + " " +
                    commParamsArray[1] + " " +
                    commParamsArray[2] + " " +
                    commParamsArray[3] + " " +
                    commParamsArray[4] + " " +
                    commParamsArray[5]);
        }

        if(commParamsLength > 6) {
            value *= 1000;
        }

        commParamsArray[5] = (byte) (value & 0xFF);

        if(commParamsLength > 6) {
            commParamsArray[6] = (byte) ((value >> 8) & 0xFF);
        }

        bytes[0] = DrarirelBt.Services
                .InstadoseLegacy
                .Characteristics
                .CommParams
                .TYPE;

        for(int a = 0; a < commParamsLength; a++){
            bytes[a + 1] = commParamsArray[a];
        }


        if(commParamsLength > 6) {
            writeLog(TAG, "updateCommParams, value after: " +
                    bytes[0] + " " +
                    bytes[1] + " " +
                    bytes[2] + " " +
                    bytes[3] + " " +
                    bytes[4] + " " +
                    bytes[5] + " " +
                    bytes[6] + " " +
                    bytes[7]);
        }
        else {
            writeLog(TAG, "updateCommParams, value after: " +
                    bytes[0] + " " +
                    bytes[1] + " " +
                    bytes[2] + " " +
                    bytes[3] + " " +
                    bytes[4] + " " +
                    bytes[5] + " " +
                    bytes[6]);
        }

        characteristic.setValue(bytes);
        this.btGatt = btGatt;
        reliableWrite(btGatt,
                characteristic);
    }
    
    /**
     * The firmware update starts with a battery check through the legacy service. The OAD service
     * is only required to exist here and is used later by prepareForOad.
     */
    private void doOadProcess(BluetoothGatt btGatt, BluetoothGattService service){
        if(!isConnected) return;
        
        if(serviceOad != null) {
            getBatteryInfo(btGatt, this.serviceLegacy);
        } else {
            disconnect(btGatt);
        }
    }

    /**
     * Sends the Radiological2 command. currentCharIndex 0 marks the battery phase, so
     * onOadCharacteristicWrite passes this write to onWriteBatteryInfo, which reads the answer
     * back.
     */
    private void getBatteryInfo(BluetoothGatt btGatt,
                                BluetoothGattService service){
        if(!isConnected) return;

        writeLog(TAG, "getBatteryInfo");
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(DrarirelBt.Services
                        .InstadoseLegacy
                        .Characteristics
                        .Radiological2
                        .UUID);

        currentCharIndex = 0;

        if(characteristic != null){
            writeLog(TAG, "characteristic found..." +
                    DrarirelBt.Services
                            .InstadoseLegacy
                            .Characteristics
                            .Radiological2
                            .NAME);

            byte[] bytes = new byte[]{DrarirelBt.Services
                    .InstadoseLegacy
                    .Characteristics.Radiological2
                    .TYPE};
            characteristic.setValue(bytes);

            this.btGatt = btGatt;
            reliableWrite(btGatt,
                    characteristic);
        }
        else{
            writeLog(TAG, "characteristic not found..." +
                    DrarirelBt.Services
                            .InstadoseLegacy
                            .Characteristics
                            .Radiological2
                            .NAME);

            disconnect(btGatt);
        }
    }

    private void onWriteBatteryInfo(BluetoothGatt btGatt,
                                  BluetoothGattCharacteristic characteristic,
                                  int status){
        if(!isConnected) return;
        writeLog(TAG, "onWriteBatteryInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            btGatt.readCharacteristic(characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    private void onReadBatteryInfo(BluetoothGatt btGatt,
                                   BluetoothGattCharacteristic characteristic,
                                   int status){
        if(!isConnected) return;
        writeLog(TAG, "onReadBatteryInfo");
        if(status == BluetoothGatt.GATT_SUCCESS){
            checkBatteryInfo(btGatt, characteristic);
        }
        else{
            disconnect(btGatt);
        }
    }

    /**
     * The battery sits in two bytes of Radiological2. Firmware before 18 uses offsets 12 and 13
     * when above FW_MIN_VERSION and 11 and 12 otherwise, and firmware 18 and later uses 12 and 13.
     * The value becomes a 0 to 100 percentage; for example 3825 gives (325/650)·100 = 50. Below
     * the stored minimum, an insufficient-voltage broadcast goes out and the session returns to
     * step 1 instead of updating.
     */
    private void checkBatteryInfo(BluetoothGatt btGatt,
                                             BluetoothGattCharacteristic characteristic){
        if(!isConnected) return;

        int batteryByte1 = 0;
        int batteryByte2 = 0;
        int battery = 0;

        byte[] newArray = Arrays
                .copyOf(characteristic.getValue(), LENGTH_RADIOLOGICAL_2);

        if(data.getFwMin() < FW_MIN_CUMULATIVE_NOW) {
            if(data.getFwMin() > FW_MIN_VERSION) {
                batteryByte1 = ByteUtils.unsignedIntFromByte(newArray[12]);
                batteryByte2 = ByteUtils.unsignedIntFromByte(newArray[13]);
            }
            else {
                batteryByte1 = ByteUtils.unsignedIntFromByte(newArray[11]);
                batteryByte2 = ByteUtils.unsignedIntFromByte(newArray[12]);
            }
        }
        else {
            batteryByte1 = ByteUtils
                    .unsignedIntFromByte(newArray[12]);
            batteryByte2 = ByteUtils
                    .unsignedIntFromByte(newArray[13]);
        }

        // Little-endian: the second byte is the high byte.
        battery = batteryByte1 + (batteryByte2 << 8);
        
        double tempVoltage = (new Double(battery - BATTERY_MIN)/650);
        writeLog(TAG,"tempVoltage raw=" +
                tempVoltage);
        int voltage = (int)(Math.max(0, Math.min(1.0, tempVoltage)) * 100);

        writeLog(TAG, "voltage=" +
                voltage);

        int minVoltage = SharedPrefUtils.getMinDosimeterVoltageForOad(context);

        writeLog(TAG, "Minimum voltage to OAD=" +
                minVoltage);

        if(voltage < minVoltage) {
            writeLog(TAG, "not enough voltage for OAD... " +
                    voltage);

            Intent localIntent = new Intent(DrarirelBtOadProcessorBroadcast
                    .INSUFFICENT_VOLTAGE
                    .getValue());

            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            gotoStep(1, btGatt);
            return;
        }

        writeLog(TAG, "dosimeter charge is ok... ");
        prepareForOad(btGatt, serviceOad);
    }

    /**
     * currentCharIndex 1 marks the programming phase for the write callback. The characteristics
     * are picked, then the image is loaded and notifications enabled. Programming itself starts
     * from the descriptor-write callback.
     */
    private void  prepareForOad(BluetoothGatt btGatt, BluetoothGattService service){
        if(!isConnected) return; 
        writeLog(TAG, "prepareForOad");

        data.setMessage(getStringFromContext(R.string
                .loading_renewing_connection));

        displayStats();
        currentCharIndex = 1;

        setWriteTypeNoResponse(btGatt, service);
        
        initializeProgram(btGatt);
    }

    /**
     * Runs once notifications are enabled. Raises connection priority if it is not already high,
     * allocates the block buffer and progress tracker, and writes the image's identify request.
     * From then on, each notification on the block characteristic triggers programBlock.
     */
    private void startProgramming(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "startProgramming");

        if(!highPriorityConnection){
            highPriorityConnection = setConnectionPriority(
                                    BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            writeLog(TAG, "setConnectionPriority=" + highPriorityConnection);
        }

        slowAlgo = !AppData.getInstance().isFastAlgo();
        mOadBuffer = new byte[oad_buffer_size];

        mProgInfo = new ProgInfo(mFileImgHdr, oad_block_size, 4);

        mProgramming = true;
        packetsSent = 0;
        wrCounter = 0;

        displayStats();
        // Send image identify request
        mCharIdentify.setValue(mFileImgHdr.getRequest());   // Fill with image identifying data from hdr
        btGatt.writeCharacteristic(mCharIdentify);

        mProgInfo.reset();
    }

    /**
     * Finishes a transfer either way and restores balanced priority. At 100 percent the device
     * leaves the OAD queue, PROGRAMMING_END is broadcast and the link is dropped. Otherwise
     * PROGRAMMING_ERROR is broadcast and the session returns to normal reading at step 1. The
     * general UPDATE_DATA broadcast goes out in both cases.
     */
    private void stopProgramming(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "stopProgramming");
        
        if(highPriorityConnection){
            highPriorityConnection = !setConnectionPriority(
                    BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            writeLog(TAG, "setConnection High Priority=" +
                    highPriorityConnection);
        }

        long oadStartTime = SharedPrefUtils
                .getPeripheralOadStartTime(context, getAddress());

        long timeDifference = AppData.getInstance()
                .getCurrentGmtTime() - oadStartTime;

        int currentProgress = data.getProgress().getCurrent();
        if(currentProgress == 100){
            btManager.removeFromOadQueue(getAddress());

            Intent localIntent = new Intent(DrarirelBtOadProcessorBroadcast
                    .PROGRAMMING_END
                    .getValue());

            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            writeLog(TAG, "Update finished in " + DosageUtil.convertDuration(context,
                    timeDifference,
                    true));
            mOadBuffer = null;
            disconnect(btGatt);
        }
        else {
            Intent localIntent = new Intent(DrarirelBtOadProcessorBroadcast
                    .PROGRAMMING_ERROR
                    .getValue());

            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            writeLog(TAG, "Update failed in " + DosageUtil.convertDuration(context,
                    timeDifference,
                    true));
            mOadBuffer = null;

            gotoStep(1, btGatt);
        }

        Intent requestIntent = new Intent(DrarirelBtProcessorBroadcast
                        .UPDATE_DATA
                        .getValue());

        LocalBroadcastManager.getInstance(context).sendBroadcast(requestIntent);
    }

    /**
     * After a complete transfer, records the new firmware version on data and re-registers the
     * device with the manager. If cached device info exists, it queues a pairing update with
     * serial, account, user and firmware, and starts the sync service. Then it finishes through
     * stopProgramming.
     */
    private void saveDosimeterData(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "saveDosimeterData");
        AppData appData = AppData.getInstance();
        FwDefinition fwDefinition = appData.getFwDefinition();
        if(fwDefinition != null){
            data.setFirmwareRevision(fwDefinition.getFwVersion());
        }

        //dismiss not in range notification
        DrarirelBtNotificationUtils.dismissNotInRangeNotification(context);

        btManager.addDosimeterInfo(data);
        DeviceInfoData dosimeterInfo = DrarirelDb.getInstance(context)
                .getCachedDeviceInfoForAddress(data.getAddress());
        if(dosimeterInfo != null){
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            PairDosimeterRequestBody requestBody = new PairDosimeterRequestBody();
            requestBody.DosimeterId = dosimeterInfo.getSerialNumber();
            requestBody.AccountId = loginResponse.Account;
            requestBody.UserId = loginResponse.ID;
            requestBody.FwVersion = dosimeterInfo.getFirmwareRevision();

            DrarirelBtProcTracker.setLastDosimeterInfoUpdate(context,
                    getAddress(), appData.getCurrentGmtTime());
            SharedPrefUtils.addDosimeterUpdate(context, requestBody);

            activateDosimeterDataSyncService();
        }

        stopProgramming(btGatt);
    }

/**
 *  OAD Processes
 * */
    private void initializeProgram(BluetoothGatt btGatt) {
        if(!isConnected) return;
        FwDefinition fwDefinition = AppData.getInstance().getFwDefinition();
        String fileName = fwDefinition.getFwDirectory();
        boolean isAsset = AppData.getInstance().getFwDefinition().isAsset();

        slowAlgo = !AppData.getInstance().isFastAlgo();
        oad_buffer_size = OadConstants.OAD_BUFFER_SIZE;
        oad_block_size = OadConstants.OAD_BLOCK_SIZE;
        hal_flash_word_size = OadConstants.HAL_FLASH_WORD_SIZE;

        // Fast algorithm uses larger blocks
        if(!slowAlgo) {
            oad_buffer_size = OadConstants.OAD_BUFFER_SIZE_FAST;
            oad_block_size = OadConstants.OAD_BLOCK_SIZE_FAST;
            hal_flash_word_size = OadConstants.HAL_FLASH_WORD_SIZE_FAST;
        }

        if(!loadImgFile(fileName, isAsset)){
            disconnect(btGatt);
            return;
        }

        writeLog(TAG, "initializeProgram file loaded=" +
                fileName);

        registerToCharacteristicUpdates(btGatt);
    }

    /**
     * Clearing mProgrammingEnded makes the coming descriptor-write callback start programming
     * rather than finish it.
     */
    private void registerToCharacteristicUpdates(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "registerToCharacteristicUpdates");
        mProgrammingEnded = false;
        setCharacteristicNotification(btGatt, mCharBlock, true);
    }

    /**
     * Reads the image from app assets or from a file path. A single read call fills at most
     * FILE_BUFFER_SIZE bytes, and the count it returned is passed to ImgHdr. Returns false when
     * the stream cannot be opened or read. A null asset manager yields false without an exception.
     */
    private boolean loadImgFile(String fileName, boolean isAsset) {
        InputStream inStream = null;
        int bytesInBinFile = 0;
        boolean success = false;

        try {
            if(isAsset) {
                AssetManager assets = getAssets(context);
                if(assets != null) {
                    inStream = assets.open(fileName);
                }
            }
            else{
                File file = new File(fileName);
                inStream = new FileInputStream(file);
            }
            if(inStream != null) {
                bytesInBinFile = inStream.read(mFileBuffer, 0, mFileBuffer.length);
                inStream.close();

                mFileImgHdr = new ImgHdr(TAG, mFileBuffer, bytesInBinFile, oad_block_size, hal_flash_word_size);
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            writeLog(TAG, "loadImgFile file open failed");
        } finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Logs progress and time since the stored OAD start, then broadcasts an OAD update so progress
     * views refresh.
     */
    private void displayStats() {
        if(data == null) return;
        long oadStartTime = SharedPrefUtils
                .getPeripheralOadStartTime(context, getAddress());

        long timeDifference = AppData.getInstance()
                .getCurrentGmtTime() - oadStartTime;

        writeLog(TAG, "progress=" + data.getProgress().getCurrent()
                + ", elapsed=" + DosageUtil.convertDuration(context,
                timeDifference,
                true));

        Intent requestIntent = new Intent(DrarirelBtOadProcessorBroadcast
                .UPDATE_DATA
                .getValue());

        LocalBroadcastManager.getInstance(context).sendBroadcast(requestIntent);
    }

   // Picks the identify and block characteristics and sets the block characteristic to write without response.
   private void setWriteTypeNoResponse(BluetoothGatt btGatt, BluetoothGattService service) {
       if(!isConnected) return;
       List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

       // The identify and block characteristics are taken by position, index 0 and index 1, not by
       // UUID. Write type 1 is WRITE_TYPE_NO_RESPONSE, so block writes are not acknowledged by the
       // device.
       if(characteristicList.size() < 3){  // Checking if all characteristics are discovered. There are three required.
           disconnect(btGatt);
           return;
       }

       writeLog(TAG, "setWriteTypeNoResponse");
       mCharIdentify = characteristicList.get(0);
       writeLog(TAG, "mCharIdentify="+
               mCharIdentify.getUuid().toString());
       mCharBlock = characteristicList.get(1);
       mCharBlock.setWriteType(1);
       writeLog(TAG, "mCharBlock=" +
               mCharBlock.getUuid().toString());
   }

    /**
     * Enables or disables notifications locally, then writes the client configuration descriptor;
     * the step continues in onDescriptorWrite. When the local call fails or the descriptor is
     * missing, no descriptor write is issued, so that callback does not fire.
     */
    private void setCharacteristicNotification(BluetoothGatt btGatt,
                                               BluetoothGattCharacteristic characteristic,
                                               boolean enable) {
        if(!isConnected) return;
        if (btGatt.setCharacteristicNotification(characteristic, enable)) {
            // Client characteristic configuration descriptor
            UUID configUuid = GattInfo.CLIENT_CHARACTERISTIC_CONFIG;
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(configUuid);
            if (clientConfig != null) {
                if(enable) {
                    writeLog(TAG, "setCharacteristicNotification done... enable=" +
                            enable);

                    clientConfig.setValue(BluetoothGattDescriptor
                            .ENABLE_NOTIFICATION_VALUE);
                }
                else{
                    writeLog(TAG, "setCharacteristicNotification done... enable=" +
                            enable);
                    clientConfig.setValue(BluetoothGattDescriptor
                            .DISABLE_NOTIFICATION_VALUE);
                }

                btGatt.writeDescriptor(clientConfig);
            }
            else {
                writeLog(TAG, "setCharacteristicNotification done... clientConfig=" +
                        clientConfig);
            }
        }
        else{
            writeLog(TAG, "setCharacteristicNotification failed...");
        }
    }

    /**
     * Setting mProgrammingEnded first makes the descriptor-write callback finish the transfer
     * instead of starting it.
     */
    private void unregisterToCharacteristicUpdates(BluetoothGatt btGatt){
        if(!isConnected) return;
        writeLog(TAG, "unregisterToCharacteristicUpdates");
        mProgrammingEnded = true;
        setCharacteristicNotification(btGatt,
                mCharBlock,
                false);
    }

    /**
     * Sends one block per block notification. The packet is the block index as low then high byte
     * (block 258 gives 0x02, 0x01) followed by oad_block_size image bytes from iBytes. Only an
     * accepted write advances the counters. Progress is integer percent, so 37 of 200 blocks gives
     * 18. Once the block count is reached, or a write is refused, mProgramming drops and stats are
     * refreshed.
     */
    private void programBlock(BluetoothGatt btGatt) {
        if(!isConnected) return;
        if (!mProgramming) {
            return;
        }

        // Send next Program Block
        if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
            boolean success = false;
            String errMsg = "";

            mProgramming = true;

            // Create the block buffer
            errMsg = new String();
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
            System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, oad_block_size);
            mCharBlock.setValue(mOadBuffer);

            success = this.btGatt.writeCharacteristic(mCharBlock);	// return true; only indicates the request was accepted by the stack

            wrCounter++;

            // The status message switches from "renewing connection" to "updating" on the first
            // block only, since it no longer matches afterwards.
            if(data.getMessage().equalsIgnoreCase(getStringFromContext(R.string
                    .loading_renewing_connection))){
                data.setMessage(getStringFromContext(R.string
                        .loading_updating_fw));

                displayStats();
            }

            if (success) {
                packetsSent++;
                mProgInfo.iBlocks++;                        // Increment number of blocks sent
                mProgInfo.iBytes += oad_block_size;                       // Add to the number of bytes sent
                int progressInt = (mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);

                data.getProgress().setCurrent(progressInt);

                long oadStartTime = SharedPrefUtils
                        .getPeripheralOadStartTime(context, getAddress());

                long timeDifference = AppData.getInstance()
                        .getCurrentGmtTime() - oadStartTime;

                checkProgress();
            } else {
                mProgramming = false;
                errMsg = "writeCharacteristic failed\n";
            }

            if (!success) {
                writeLog(TAG, errMsg);
            }
        } else {
            mProgramming = false;
        }

        // Progress is broadcast every 100 blocks.
        if (mProgInfo.iBlocks % 100 == 0) {
            displayStats();
        }

        if(!mProgramming){
            // Update Statistics
            displayStats();
        }
    }

    /**
     * The transfer counts as finished when every block has been sent, which stops the watchdog and
     * makes the next write completion disable notifications.
     */
    private void checkProgress() {
        if(!isConnected) return;
        if(mProgInfo.iBlocks == mProgInfo.nBlocks){
            mProgramming = false;
            writeLog(TAG, "Programming finished at block " + (mProgInfo.iBlocks+1) + "\n");
        }
    }

/**
 *  OAD Characteristics
 * */

    private void onOadCharacteristicChanged(BluetoothGatt btGatt,
                                            BluetoothGattCharacteristic characteristic) {
        if(!isConnected) return;

        // UUID strings are compared ignoring case. Only block-characteristic notifications drive
        // programming.
        if (characteristic.getUuid().toString().equalsIgnoreCase(mCharBlock.getUuid().toString())) {
            byte[] data = characteristic.getValue();
            programBlock(btGatt);
        }
    }

    private void onOadDescriptorWrite(BluetoothGatt btGatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status){

        // The same callback serves both descriptor writes: before the end it starts programming,
        // after it finishes with saveDosimeterData at 100 percent or stopProgramming otherwise.
        if(!mProgrammingEnded){
            startProgramming(btGatt);
        }
        else {
            int progress = data.getProgress().getCurrent();
            boolean success = progress == 100;

            if (success) {
                saveDosimeterData(btGatt);
            } else {
                stopProgramming(btGatt);
            }
        }
    }

    private void onOadCharacteristicWrite(BluetoothGatt btGatt, BluetoothGattCharacteristic
            characteristic, int status) {
        // Outside programming, sub-step 1 means the final block write completed, so notifications
        // are disabled. Sub-step 0 means the battery command was written and must be read back.
        // During programming, a completion only decreases the pending-write counter once blocks
        // have been sent.
        if(!mProgramming){
            if (currentCharIndex == 1) {
                int progress = data.getProgress().getCurrent();
                unregisterToCharacteristicUpdates(btGatt);
            } else {
                onWriteBatteryInfo(btGatt, characteristic, status);
            }
        }
        else {
            if(packetsSent > 0) {
                wrCounter--;
            }
        }
    }

/**
 *  Update UI
 * */
    private void updateConnectedDosimeterMessage(String message){
        // Only the preferred device changes the shared status message shown in the UI.
        if(data == null) return;
        if(context == null) return;

        if(isAddressSameWithPreferred()) {
            writeLog(TAG, "updateConnectedDosimeterMessage=" +
                    message);
            AppData.getInstance().getConnectedDosimeter().setMessage(message);

            Intent requestIntent = new Intent(DrarirelBtProcessorBroadcast
                    .UPDATE_DATA
                    .getValue());

            sendBroadcast(requestIntent);
        }
    }

    /**
     * For the preferred device only, stores its serial as the preferred serial, keeps a snapshot
     * of the displayed data through the tracker, and notifies listeners.
     */
    private void updateConnectedDosimeterData(LocalDosimeterData localDosimeterData){
        if(!isConnected) return;
        writeLog(TAG, "updateConnectedDosimeterData");

        if(isAddressSameWithPreferred()){
            writeLog(TAG, "updateConnectedDosimeterData isAddressSameWithPreferred");
            if(localDosimeterData != null){

                if(data != null) {
                    writeLog(TAG, "updateConnectedDosimeterData isAddressSameWithPreferred " +
                            "localDosimeterData != null, connectionState=" +
                            getConnectionState());
                }

                SharedPrefUtils.setPreferredDosimeterSerial(
                        context, getSerialNumber());

                DrarirelBtProcTracker.setLastDosimeterData(context, getAddress(), localDosimeterData);

                Intent intent = new Intent(DrarirelBtProcessorBroadcast
                        .UPDATE_DATA
                        .getValue());

                sendBroadcast(intent);
            }
        }
    }

    /**
     * Parses firmware before 18. Radiological1 holds four 32-bit little-endian values (cdr, ccd,
     * tcdr, tccd at offsets 0, 4, 8, 12) and two 16-bit counts (16, 18). Radiological2 holds a
     * signed trend byte at 0 and a day, month, year, hour, minute, second timestamp at 4 to 9.
     * Above FW_MIN_VERSION, status, battery and user flag sit at 10 to 11, 12 to 13 and 14;
     * otherwise at 10, 11 to 12 and 13.
     */
    private void saveReadingsLegacy(BluetoothGatt btGatt){
        if(!isConnected) return;

        if(data == null) return;
        if(data.getRadiological1() == null) return;
        if(data.getRadiological2() == null) return;

        if(context == null) return;

        AppData appData = AppData.getInstance();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if(loginResponse == null){
            disconnect(btGatt);
            return;
        }

        String userId = loginResponse.ID;

        writeLog(TAG, "saveReadingsLegacy");

        long gmtTimeNow = appData.getCurrentGmtTime();

        byte[] radiological1Array = Arrays.copyOf(data.getRadiological1(),
                LENGTH_RADIOLOGICAL_1);

        byte[] radiological2Array = Arrays.copyOf(data.getRadiological2(),
                LENGTH_RADIOLOGICAL_2);

        int cdr = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[0])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[1]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[2]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[3]) << 24);

        int ccd = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[4])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[5]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[6]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[7]) << 24);

        int tcdr = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[8])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[9]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[10])  << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[11]) << 24);

        int tccd = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[12])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[13]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[14]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[15]) << 24);

        int countsCdr = 0 + (ByteUtils.unsignedIntFromByte(radiological1Array[16])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[17]) << 8);

        int countsCcd = 0 + (ByteUtils.unsignedIntFromByte(radiological1Array[18])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[19]) << 8);

        int trend = radiological2Array[0];
        int status = 0;
        int battery = 0;
        int userFlag = 0;

        if(data.getFwMin() > FW_MIN_VERSION){
            status = ByteUtils.unsignedIntFromByte(radiological2Array[10]) +
                    (ByteUtils.unsignedIntFromByte(radiological2Array[11]) << 8);

            battery = ByteUtils.unsignedIntFromByte(radiological2Array[12]) +
                    (ByteUtils.unsignedIntFromByte( radiological2Array[13]) << 8);
            userFlag = ByteUtils.unsignedIntFromByte(radiological2Array[14]);

            // With the more-records bit set, the next resume goes to step 3 to fetch stored
            // records.
            if((status & DOSIMESTATUSMORERECS) != 0L){
                writeLog(TAG,
                        "timeToReadResults set to true in saveReadings (FW16)",
                        true);
                timeToReadResults = true;
            }
            else{
                writeLog(TAG, "saveReadings setting " +
                        "armResultsGeoTag to true", true);
                armResultsGeoTag = true;
            }
        }
        else { // FW 15
            status = ByteUtils.unsignedIntFromByte(radiological2Array[10]);
            battery = ByteUtils.unsignedIntFromByte(radiological2Array[11])
                    + (ByteUtils.unsignedIntFromByte(radiological2Array[12]) << 8);

            userFlag = ByteUtils.unsignedIntFromByte(radiological2Array[13]);
            writeLog(TAG,
                    "timeToReadResults set to true in saveReadings (FW15)",
                    true);
            // For this layout records are always fetched.
            timeToReadResults = true; // FW15 always reads the stored records
        }

        // The last-read time is stored only when no records are pending. The quick re-suspend
        // check in checkIfPreferredDevice depends on that time.
        if(!timeToReadResults) {
            SharedPreferences sharedPref = getSharedPref(
                    getStringFromContext(
                            R.string.shared_pref_key),
                    Context.MODE_PRIVATE);

            if(sharedPref == null){
                return;
            }

            writeLog(TAG, "set DEVICE_LAST_READ_TIME " + gmtTimeNow);

            SharedPrefUtils.setDeviceLastReadTime(context, getAddress(), gmtTimeNow);
        }

        // A test flag forces the battery to 3100, below BATTERY_MIN, which drives the low-power
        // path and a 0 voltage.
        if (SharedPrefUtils.shouldSimulateDosimeterPowerInvalid(context)) {
            battery = 3100;
        }

        double tempVoltage = (new Double(battery - BATTERY_MIN) / 650);
        writeLog(TAG,"tempVoltage raw=" +
                tempVoltage);
        double voltage = Math.max(0, Math.min(1.0, tempVoltage));
        writeLog(TAG, "tempVoltage=" +
                voltage);

        // A low reading stores the current time when no time is stored yet or the stored one is
        // under one second old. Any normal reading clears both the stored time and the resolve
        // counter used by resetConnAfterSave.
        if (battery < BATTERY_MIN) {
            long timeInvalid = DrarirelBtProcTracker.
                    getTimeDosimeterPowerInvalid(context, getAddress());
            long timeNow = System.currentTimeMillis();
            long timeDiff = timeNow - timeInvalid;
            if (timeInvalid == 0 || timeDiff < 1000) {
                DrarirelBtProcTracker.setTimeDosimeterPowerInvalid(
                        context, getAddress(), timeNow);
            }
        }
        else {
            DrarirelBtProcTracker.clearTimeDosimeterPowerInvalid(
                    context, getAddress());
            DrarirelBtProcTracker.clearDosimeterPowerResolveCounter(
                    context, getAddress());
        }

        writeLog(TAG,"RL1VAR=" +
                ByteUtils.printBytesUnsigned(radiological1Array));
        writeLog(TAG,"RL2VAR=" +
                ByteUtils.printBytesUnsigned(radiological2Array));
        writeLog(TAG,"RAD1: CDR: " + cdr + " CCD: " + ccd +
                " TCDR: " + tcdr + " TCCD: " + tccd + " CountsCDR: " +
                countsCdr + " CountsCCD: " + countsCcd);
        writeLog(TAG,"RAD2: Trend: " + trend +
                " ModeTime: " + ByteUtils.unsignedIntFromByte(radiological2Array[1]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[2]) + " " +
                ByteUtils.unsignedIntFromByte(radiological2Array[3]) + " Time: " +
                ByteUtils.unsignedIntFromByte(radiological2Array[4]) + " " + ByteUtils
                .unsignedIntFromByte(radiological2Array[5]) + " " +
                ByteUtils.unsignedIntFromByte(radiological2Array[6]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[7]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[8]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[9]) + " Status: " +
                status + " Battery: " + battery + " UserID: " + userFlag);

        if (!appData.isSimulateAlert()) {
            writeLog(TAG, "isSimulateAlert=false");
            double adjustedCDR = (DosageUtil.adjustRawValue(
                    (new Double(cdr)).doubleValue()));
            appData.getConnectedDosimeter().setCdr(adjustedCDR);
        }
        else {
            // In alert simulation, cdr is forced to 200 when the simulated level is 10.0,
            // otherwise to 2000 times the raw value (at least 1). Either way the threshold check
            // below sees a high value.
            writeLog(TAG, "isSimulateAlert=true");
            int simCDR = (cdr == 0 ? 1 : cdr);

            if(DosageUtil.getSimulatedAlertLevel(context) == 10.0) {
                appData.getConnectedDosimeter().setCdr(200.0);
            }
            else {
                appData.getConnectedDosimeter().setCdr(2000 * simCDR);
            }
        }

        // The trend byte is signed: negative, positive and zero select decreasing, rising and
        // steady.
        if(trend < 0) {
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.DECREASING);
        } else if (trend > 0){
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.RISING);
        } else { // (trend == 0)
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.STEADY);
        }

        double adjustedCCD = DosageUtil.adjustRawValue((new Double(ccd)).doubleValue());
        appData.getConnectedDosimeter().setCcd(adjustedCCD);

        // Dosimeter's time for the time it last changed states.
        int ccdDateYear = ByteUtils.unsignedIntFromByte(radiological2Array[6]) + DATE_OFFSET;
        int ccdDateMonth = ByteUtils.unsignedIntFromByte(radiological2Array[5]);
        int ccdDateDay = ByteUtils.unsignedIntFromByte(radiological2Array[4]);
        int ccdDateHour = ByteUtils.unsignedIntFromByte(radiological2Array[7]);
        int ccdDateMinute = ByteUtils.unsignedIntFromByte(radiological2Array[8]);
        int ccdDateSecond = ByteUtils.unsignedIntFromByte(radiological2Array[9]);

        writeLog(TAG,"ccdDateYear=" + ccdDateYear
                + ", ccdDateMonth=" + ccdDateMonth
                + ", ccdDateDay=" + ccdDateDay
                + ", ccdDateHour=" + ccdDateHour
                + ", ccdDateMinute=" + ccdDateMinute
                + ", ccdDateSecond=" + ccdDateSecond);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, ccdDateYear);
        calendar.set(Calendar.MONTH, ccdDateMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, ccdDateDay);
        calendar.set(Calendar.HOUR_OF_DAY, ccdDateHour);
        calendar.set(Calendar.MINUTE, ccdDateMinute);
        calendar.set(Calendar.SECOND, ccdDateSecond);

        appData.getConnectedDosimeter().setCcdTime(calendar.getTimeInMillis());
        appData.getConnectedDosimeter().setVoltage(voltage);

        // The age is derived from tccd seconds: a tccd of 90 gives the current time minus 90000
        // ms.
        long timeFromLastStateChange = appData
                .getCurrentGmtTime() + ((long)tccd * -1l * 1000l);

        writeLog(TAG, "timeFromLastStateChange=" +
                timeFromLastStateChange);

        appData.getConnectedDosimeter()
                .setTimeFromLastChange(timeFromLastStateChange);

        writeLog(TAG, "cdr=" + appData.getConnectedDosimeter().getCdr() +
                " ccd=" + appData.getConnectedDosimeter().getCcd());

        // These flags must be set before setConnectionCounter, which resets the failed-connection
        // count only for a stable connection.
        readingsSaved = true;
        connectionStable = true;

        double threshold = DosageUtil.getAlertWarningThreshhold(context);
        double adjustedDosage = DosageUtil
                .adjustDosage((float) appData
                .getConnectedDosimeter()
                .getCdr());

        writeLog(TAG, "dosage threshold = " + threshold +
                ", adjustedDosage=" + adjustedDosage);

        setConnectionCounter();

        LocalDosimeterData localDosimeterData = appData.getConnectedDosimeter();
        localDosimeterData.setConnected(true);
        DrarirelDb.getInstance(context).saveDosimeterConnectionLog(getAddress(),
                appData.getCurrentGmtTime());
        setConnectionCounter();

        setConnectionState(DrarirelBtConnectionState
                .CONNECTED);

        DrarirelBtNotificationUtils.dismissNotInRangeNotification(context);
        updateConnectedDosimeterData(appData.getConnectedDosimeter());

        // A dose at or above the warning threshold queues an alert first; both paths end in
        // resetConnAfterSave.
        if(adjustedDosage >= threshold){
            pushAlert(btGatt, appData.getConnectedDosimeter());
        }
        else {
            resetConnAfterSave(btGatt);
        }
    }

    /**
     * Parses firmware 18 and later. cdr and ccd come from RadiologicalCumulative bytes 0 to 3 and
     * 4 to 7. tcdr, tccd and counts still come from Radiological1, and status, battery and user
     * flag from the 16-bit layout of Radiological2. The time since the last state change is taken
     * from the cumulative timestamp (bytes 8 to 13), not computed from tccd.
     */
    private void saveReadingsNew(BluetoothGatt btGatt){
        if(!isConnected) return;

        if(context == null) return;

        AppData appData = AppData.getInstance();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if(loginResponse == null){
            disconnect(btGatt);
            return;
        }

        String userId = loginResponse.ID;

        writeLog(TAG, "saveReadingsNew");

        long gmtTimeNow = appData.getCurrentGmtTime();

        byte[] radiological1Array = Arrays.copyOf(data.getRadiological1(),
                LENGTH_RADIOLOGICAL_1);

        byte[] radiological2Array = Arrays.copyOf(data.getRadiological2(),
                LENGTH_RADIOLOGICAL_2);


        byte[] radiologicalCumulative = Arrays.copyOf(data.getRadiologicalCumulative(),
                LENGTH_RADIOLOGICAL_NOW);

        int cdr = 0 +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[0])) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[1]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[2]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[3]) << 24);

        int ccd = 0 +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[4])) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[5]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[6]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiologicalCumulative[7]) << 24);

        int tcdr = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[8])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[9]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[10])  << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[11]) << 24);

        int tccd = 0 +
                (ByteUtils.unsignedIntFromByte(radiological1Array[12])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[13]) << 8) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[14]) << 16) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[15]) << 24);

        int countsCdr = 0 + (ByteUtils.unsignedIntFromByte(radiological1Array[16])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[17]) << 8);

        int countsCcd = 0 + (ByteUtils.unsignedIntFromByte(radiological1Array[18])) +
                (ByteUtils.unsignedIntFromByte(radiological1Array[19]) << 8);

        int trend = radiological2Array[0];
        int status = 0;
        int battery = 0;
        int userFlag = 0;

        status = ByteUtils.unsignedIntFromByte(radiological2Array[10]) +
                (ByteUtils.unsignedIntFromByte(radiological2Array[11]) << 8);

        battery = ByteUtils.unsignedIntFromByte(radiological2Array[12]) +
                (ByteUtils.unsignedIntFromByte( radiological2Array[13]) << 8);
        userFlag = ByteUtils.unsignedIntFromByte(radiological2Array[14]);

        // Same decision as the older path: the more-records bit sends the next resume to step 3.
        if((status & DOSIMESTATUSMORERECS) != 0L){
            writeLog(TAG,
                    "timeToReadResults set to true in saveReadings (FW16)",
                    true);
            timeToReadResults = true;
        }
        else{
            writeLog(TAG, "saveReadings setting " +
                    "armResultsGeoTag to true", true);
            armResultsGeoTag = true;
        }


        if(!timeToReadResults) {
            SharedPreferences sharedPref = getSharedPref(
                    getStringFromContext(
                            R.string.shared_pref_key),
                    Context.MODE_PRIVATE);

            if(sharedPref == null){
                return;
            }

            writeLog(TAG, "set DEVICE_LAST_READ_TIME " + gmtTimeNow);

            SharedPrefUtils.setDeviceLastReadTime(context, getAddress(), gmtTimeNow);
        }

        if (SharedPrefUtils.shouldSimulateDosimeterPowerInvalid(context)) {
            battery = 3100;
        }

        double tempVoltage = (new Double(battery - BATTERY_MIN) / 650);
        writeLog(TAG,"tempVoltage raw=" +
                tempVoltage);
        double voltage = Math.max(0, Math.min(1.0, tempVoltage));
        writeLog(TAG, "tempVoltage=" +
                voltage);

        if (battery < BATTERY_MIN) {
            long timeInvalid = DrarirelBtProcTracker.
                    getTimeDosimeterPowerInvalid(context, getAddress());
            long timeNow = System.currentTimeMillis();
            long timeDiff = timeNow - timeInvalid;
            // A low reading stores the current time only when the stored time is less than one
            // second old.
            if (timeDiff < 1000) {
                DrarirelBtProcTracker.setTimeDosimeterPowerInvalid(
                        context, getAddress(), timeNow);
            }
        }
        else {
            DrarirelBtProcTracker.clearTimeDosimeterPowerInvalid(
                    context, getAddress());
            DrarirelBtProcTracker.clearDosimeterPowerResolveCounter(
                    context, getAddress());
        }

        writeLog(TAG,"RL1VAR=" +
                ByteUtils.printBytesUnsigned(radiological1Array));
        writeLog(TAG,"RL2VAR=" +
                ByteUtils.printBytesUnsigned(radiological2Array));
        writeLog(TAG,"RAD1: CDR: " + cdr + " CCD: " + ccd +
                " TCDR: " + tcdr + " TCCD: " + tccd + " CountsCDR: " +
                countsCdr + " CountsCCD: " + countsCcd);
        writeLog(TAG,"RAD2: Trend: " + trend +
                " ModeTime: " + ByteUtils.unsignedIntFromByte(radiological2Array[1]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[2]) + " " +
                ByteUtils.unsignedIntFromByte(radiological2Array[3]) + " Time: " +
                ByteUtils.unsignedIntFromByte(radiological2Array[4]) + " " + ByteUtils
                .unsignedIntFromByte(radiological2Array[5]) + " " +
                ByteUtils.unsignedIntFromByte(radiological2Array[6]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[7]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[8]) +
                " " + ByteUtils.unsignedIntFromByte(radiological2Array[9]) + " Status: " +
                status + " Battery: " + battery + " UserID: " + userFlag);

        if (!appData.isSimulateAlert()) {
            writeLog(TAG, "isSimulateAlert=false");
            double adjustedCDR = (DosageUtil.adjustRawValue(
                    (new Double(cdr)).doubleValue()));
            appData.getConnectedDosimeter().setCdr(adjustedCDR);
        }
        else {
            writeLog(TAG, "isSimulateAlert=true");
            int simCDR = (cdr == 0 ? 1 : cdr);

            if(DosageUtil.getSimulatedAlertLevel(context) == 10.0) {
                appData.getConnectedDosimeter().setCdr(200.0);
            }
            else {
                appData.getConnectedDosimeter().setCdr(2000 * simCDR);
            }
        }

        if(trend < 0) {
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.DECREASING);
        } else if (trend > 0){
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.RISING);
        } else { // (trend == 0)
            appData.getConnectedDosimeter().setTrend(DrarirelReadingTrend.STEADY);
        }

        double adjustedCCD = DosageUtil.adjustRawValue((new Double(ccd)).doubleValue());
        appData.getConnectedDosimeter().setCcd(adjustedCCD);

        // Dosimeter's time for the time it last changed states.
        int ccdDateYear = ByteUtils.unsignedIntFromByte(radiological2Array[6]) + DATE_OFFSET;
        int ccdDateMonth = ByteUtils.unsignedIntFromByte(radiological2Array[5]);
        int ccdDateDay = ByteUtils.unsignedIntFromByte(radiological2Array[4]);
        int ccdDateHour = ByteUtils.unsignedIntFromByte(radiological2Array[7]);
        int ccdDateMinute = ByteUtils.unsignedIntFromByte(radiological2Array[8]);
        int ccdDateSecond = ByteUtils.unsignedIntFromByte(radiological2Array[9]);

        writeLog(TAG,"ccdDateYear=" + ccdDateYear
                + ", ccdDateMonth=" + ccdDateMonth
                + ", ccdDateDay=" + ccdDateDay
                + ", ccdDateHour=" + ccdDateHour
                + ", ccdDateMinute=" + ccdDateMinute
                + ", ccdDateSecond=" + ccdDateSecond);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, ccdDateYear);
        calendar.set(Calendar.MONTH, ccdDateMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, ccdDateDay);
        calendar.set(Calendar.HOUR_OF_DAY, ccdDateHour);
        calendar.set(Calendar.MINUTE, ccdDateMinute);
        calendar.set(Calendar.SECOND, ccdDateSecond);

        appData.getConnectedDosimeter().setCcdTime(calendar.getTimeInMillis());
        appData.getConnectedDosimeter().setVoltage(voltage);

        int cumulativeDateYear = ByteUtils.unsignedIntFromByte(radiologicalCumulative[10]) + DATE_OFFSET;
        int cumulativeDateMonth = ByteUtils.unsignedIntFromByte(radiologicalCumulative[9]);
        int cumulativeDateDay = ByteUtils.unsignedIntFromByte(radiologicalCumulative[8]);
        int cumulativeDateHour = ByteUtils.unsignedIntFromByte(radiologicalCumulative[11]);
        int cumulativeDateMinute = ByteUtils.unsignedIntFromByte(radiologicalCumulative[12]);
        int cumulativeDateSecond = ByteUtils.unsignedIntFromByte(radiologicalCumulative[13]);

        writeLog(TAG,"cumulativeDateYear=" + cumulativeDateYear
                + ", cumulativeDateMonth=" + cumulativeDateMonth
                + ", cumulativeDateDay=" + cumulativeDateDay
                + ", cumulativeDateHour=" + cumulativeDateHour
                + ", cumulativeDateMinute=" + cumulativeDateMinute
                + ", cumulativeDateSecond=" + cumulativeDateSecond);


        // The same calendar is reused; all six fields are overwritten, so nothing from the
        // state-change timestamp remains.
        calendar.set(Calendar.YEAR, cumulativeDateYear);
        calendar.set(Calendar.MONTH, cumulativeDateMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, cumulativeDateDay);
        calendar.set(Calendar.HOUR_OF_DAY, cumulativeDateHour);
        calendar.set(Calendar.MINUTE, cumulativeDateMinute);
        calendar.set(Calendar.SECOND, cumulativeDateSecond);

        long timeFromLastStateChange = calendar.getTimeInMillis();

        writeLog(TAG, "timeFromLastStateChange=" +
                timeFromLastStateChange);

        appData.getConnectedDosimeter()
                .setTimeFromLastChange(timeFromLastStateChange);

        writeLog(TAG, "cdr=" + appData.getConnectedDosimeter().getCdr() +
                " ccd=" + appData.getConnectedDosimeter().getCcd());

        readingsSaved = true;
        connectionStable = true;

        double threshold = DosageUtil.getAlertWarningThreshhold(context);
        double adjustedDosage = DosageUtil
                .adjustDosage((float) appData
                        .getConnectedDosimeter()
                        .getCdr());

        writeLog(TAG, "dosage threshold = " + threshold +
                ", adjustedDosage=" + adjustedDosage);

        LocalDosimeterData localDosimeterData = appData.getConnectedDosimeter();
        localDosimeterData.setConnected(true);
        DrarirelDb.getInstance(context).saveDosimeterConnectionLog(getAddress(),
                appData.getCurrentGmtTime());
        setConnectionCounter();

        setConnectionState(DrarirelBtConnectionState
                .CONNECTED);

        DrarirelBtNotificationUtils.dismissNotInRangeNotification(context);
        updateConnectedDosimeterData(appData.getConnectedDosimeter());

        if(adjustedDosage >= threshold){
            pushAlert(btGatt, appData.getConnectedDosimeter());
        }
        else {
            resetConnAfterSave(btGatt);
        }
    }

    /**
     * Resets the failed-connection count for this address once readings have been saved in this
     * session.
     */
    private void setConnectionCounter(){
        if(connectionStable) {
            DrarirelBtProcTracker.setFailedConnections(context,
                    getAddress(), 0);
        }
    }

    /**
     * Logs the gap between AppData's GMT time and the device clock and the identity fields. It
     * then picks the parser by firmware: before 18 the legacy one, otherwise the cumulative one.
     */
    private void saveReadings(BluetoothGatt btGatt){
        if(!isConnected) return;

        AppData appData = AppData.getInstance();
        long serverGmtTime = appData.getCurrentGmtTime();
        long deviceGmtTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        writeLog(TAG, "serverGmtTime=" + serverGmtTime +
        " deviceGmtTime=" + deviceGmtTime + " difference=" +
                Math.abs(serverGmtTime - deviceGmtTime));


        writeLog(TAG, "saveReadings");
        String keys[] = {
                "FirmwareRevision",
                "ManufacturerName",
                "SerialNumber",
                "DeviceName"
        };

        String values[] = {
                data.getFirmwareRevision(),
                data.getManufacturerName(),
                data.getSerialNumber(),
                data.getDeviceName()
        };

        for(int b = 0; b < keys.length; b++){
            writeLog(TAG, keys[b] + "=" +
                            values[b] + "\n");
        }
        writeLog(TAG, "fwMaj=" + data.getFwMaj() +
                ", fwMin=" + data.getFwMin() +
                ", fwRev=" + data.getFwRev());

        if(data.getFwMin() < FW_MIN_CUMULATIVE_NOW) {
            saveReadingsLegacy(btGatt);
        }
        else {
            saveReadingsNew(btGatt);
        }
    }

    /**
     * Ends a read cycle. If no hourly record arrived for two hours it starts the hourly-dose
     * service. If the low-power time is at least 30 minutes old, it may force a disconnect.
     * Otherwise it goes to step 0, whose write callback suspends the session because readings are
     * saved.
     */
    private void resetConnAfterSave(BluetoothGatt btGatt){
        if(!isConnected) return;

        long lastRecordPush = DrarirelBtProcTracker.getLastHourlyRecordTime(context,
                getAddress());
        long currentGmtTime = AppData.getInstance()
                .getCurrentGmtTime();
        long timeDifference = Math.abs(currentGmtTime - lastRecordPush);
        long timeOut = 7200000L;
        writeLog(TAG, "hourly dose check lastRecordPush=" + lastRecordPush +
                ", timeDiff=" + timeDifference + ", timeOut=" + timeOut);

        if(timeDifference >= timeOut){
            activateHourlyDoseService();
        }

        long timeDosimeterPowerInvalid = DrarirelBtProcTracker.
                getTimeDosimeterPowerInvalid(context, getAddress());
        long timePowerInvalidTimeDiff = System.currentTimeMillis()
                - timeDosimeterPowerInvalid;
        writeLog(TAG, "dosimeter power invalid? timeDiff="
                + timePowerInvalidTimeDiff);
        long minuteMillis = 1800000L;
        if (timePowerInvalidTimeDiff >= minuteMillis) {
            int resolveCounter = DrarirelBtProcTracker.
                    getDosimeterPowerResolveCounter(context, getAddress());
            writeLog(TAG, "dosimeter power invalid resolveCounter=" + resolveCounter);
            // Forced disconnects are counted per address. Each one increments the counter, clears
            // the low-power time and the simulation flag, and drops the link.
            if (resolveCounter <= RESOLVE_LIMIT) {
                writeLog(TAG, "detected invalid dosimeter power reading... proceeding to" +
                        " disconnect");
                DrarirelBtProcTracker.setDosimeterPowerResolveCounter(
                        context, getAddress(), resolveCounter + 1);
                DrarirelBtProcTracker.clearTimeDosimeterPowerInvalid(
                        context, getAddress());
                SharedPrefUtils.setSimulateDosimeterPowerInvalid(context, false);
                disconnect(btGatt);
            }
            else {
                writeLog(TAG, "dosimeter power reading is invalid but resolve counter has" +
                        " reached max! ignoring value..");
            }
        }
        else {
            int stepIndex = 0;
            writeLog(TAG,
                    "currentServiceIndex set to " + stepIndex + " in resetConnAfterSave",
                    true);
            gotoStep(stepIndex, btGatt);
        }
    }

    /**
     * Queues at most one alert every 30 seconds, based on the stored last-alert time; a newer
     * alert is skipped. The alert carries the displayed cdr, the current location and the user.
     * The display name is first and last name when both are non-null and not both empty, otherwise
     * the part of the email before @, otherwise "N/A". The push-alert service is started, then the
     * cycle finishes in resetConnAfterSave.
     */
    private void pushAlert(BluetoothGatt btGatt, LocalDosimeterData localDosimeterData){
        if(!isConnected) return;

        AppData appData = AppData.getInstance();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if(loginResponse == null){
            disconnect(btGatt);
            return;
        }

        String userId = loginResponse.ID;

        long currentGmtTime = appData.getCurrentGmtTime();
        long lastPushAlertGmt = SharedPrefUtils.getTimeLastPushAlert(context);
        long timeDifference = Math.abs(currentGmtTime - lastPushAlertGmt);

        writeLog(TAG, "pushAlert timeDifference=" + DosageUtil.convertDuration(context, timeDifference, true) + " ALERT_INTERVAL=30000");
        if(timeDifference < 30000L){
            resetConnAfterSave(btGatt);
            return;
        }

        AlertData alertData = new AlertData();
        alertData.setCcd(localDosimeterData.getCdr());
        UserLocation userLocation = appData.getCurrenLocation();
        alertData.setLocation(userLocation);
        alertData.setDate(currentGmtTime);
        alertData.setDuration(20000L);
        alertData.setDosimeterID(data.getSerialNumber());

        API2User user = new API2User();
        user.ID=userId;
        user.FirstName = loginResponse.FirstName;
        user.LastName=loginResponse.LastName;
        user.Email = loginResponse.Email;
        alertData.setUser(user);

        String username = "N/A";
        if(user.FirstName != null && user.LastName != null && user.FirstName.length() + user.LastName.length() > 0){
            username = user.FirstName + " " + user.LastName;
        }
        if(user.Email != null && username.equalsIgnoreCase("N/A")){
            int atIndex = user.Email.indexOf("@");
            username = atIndex >= 0 ? user.Email.substring(0, atIndex) : user.Email;
        }

        String title = getStringFromContext(R.string.title_high_dosage);
        String messageFormat = getStringFromContext(R.string.format_high_dosage_message);
        String message = String.format(Locale.getDefault(),
                messageFormat,
                username);

        writeLog(TAG, "pushAlert title=" + title + ", message=" + message);

        APIPushAlertRequestBody requestBody = new APIPushAlertRequestBody(
                title,
                message,
                alertData.getCcd(),
                alertData.getLocation());

        SharedPrefUtils.addPushAlert(context, requestBody);
        activatePushAlertsService();

        resetConnAfterSave(btGatt);
    }

/**
 *  Push Alerts
 * */
    private void checkForAlert(HourlyRecordRequestBody requestBody, DosimeterConnectionLogData
            dosimeterConnectionLogData) {
        double threshold = DosageUtil.getAlertWarningThreshhold(context);

        if(requestBody != null) {
            if(requestBody.DoseRate != null) {
                double adjustedDosage = DosageUtil.adjustDosage(requestBody.DoseRate.floatValue());

                writeLog(TAG, "checkForAlert threshold = " + threshold +
                        ", adjustedDosage=" + adjustedDosage);
                if(adjustedDosage >= threshold){
                    long readTimeMillis = requestBody.timestamp;
                    long currentTime = System.currentTimeMillis();

                    long timeDifference = Math.abs(currentTime - readTimeMillis);
                    long halfHour = 1800000;
                    writeLog(TAG, "checkForAlert readTimeMillis=" + readTimeMillis +
                            ", currentTime=" + currentTime +
                            ", timeDifference=" +
                            DosageUtil.convertDuration(context,
                            timeDifference,
                            true));
                    if(timeDifference <= halfHour){
                        long lastPushAlertTime = SharedPrefUtils.getTimeLastPushAlert(context);
                        long pushAlertTimeDifference = Math.abs(currentTime - lastPushAlertTime);

                        writeLog(TAG, "checkForAlert lastPushAlertTime=" + lastPushAlertTime +
                                ", currentTime=" + currentTime +
                                ", timeDifference=" +
                                DosageUtil.convertDuration(context,
                                        pushAlertTimeDifference,
                                        true));

                        if(pushAlertTimeDifference >= halfHour) {
                            pushHourlyDoseAlert(requestBody, dosimeterConnectionLogData);
                        }
                    }
                }
            }
            else{
                writeLog(TAG, "checkForAlert requestBody.DoseRate is null");
            }
        }
        else{
            writeLog(TAG, "checkForAlert requestBody is null");
        }
    }

    /**
     * Builds the alert from the record: dose rate, record time, its coordinates and the nearest
     * log's location name. It uses the same name fallback as pushAlert, then queues it and starts
     * the push-alert service. It does nothing without a login.
     */
    private void pushHourlyDoseAlert(HourlyRecordRequestBody requestBody, DosimeterConnectionLogData
            dosimeterConnectionLogData){

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);

        if(loginResponse == null){
            return;
        }

        AlertData alertData = new AlertData();
        alertData.setCcd(requestBody.DoseRate);
        alertData.setDate(requestBody.timestamp);
        alertData.setDuration(20000L);
        alertData.setDosimeterID(data.getSerialNumber());

        UserLocation userLocation = new UserLocation();
        userLocation.setLatitude(requestBody.Latitude);
        userLocation.setLongitude(requestBody.Longitude);
        userLocation.setLocationName(dosimeterConnectionLogData.getLocation_name());
        alertData.setLocation(userLocation);

        API2User user = new API2User();
        user.ID = loginResponse.ID;
        user.FirstName = loginResponse.FirstName;
        user.LastName = loginResponse.LastName;
        user.Email = loginResponse.Email;
        alertData.setUser(user);

        String username = "N/A";
        if(user.FirstName != null && user.LastName != null && user.FirstName.length() + user.LastName.length() > 0){
            username = user.FirstName + " " + user.LastName;
        }
        if(user.Email != null && username.equalsIgnoreCase("N/A")){
            int atIndex = user.Email.indexOf("@");
            username = atIndex >= 0 ? user.Email.substring(0, atIndex) : user.Email;
        }

        String title = getStringFromContext(R.string.title_high_dosage);
        String messageFormat = getStringFromContext(R.string.format_high_dosage_message);
        String message = String.format(Locale.getDefault(),
                messageFormat,
                username);

        writeLog(TAG, "pushAlert title=" + title + ", message=" + message);

        APIPushAlertRequestBody apiPushAlertRequestBody = new APIPushAlertRequestBody(
                title,
                message,
                alertData.getCcd(),
                alertData.getLocation());

        SharedPrefUtils.addPushAlert(context, apiPushAlertRequestBody);
        activatePushAlertsService();
    }

    /**
     * Hands the queued hourly records to the job-based upload service; the intent itself carries
     * no data.
     */
    private void activateHourlyDoseService(){
        if(context != null){
            writeLog(TAG, "activateHourlyDoseService");
            DrarirelBtHourlyDoseService.enqueueWork(context, new Intent());
        }
    }

    /**
     * The push-alert service reads queued alerts from preferences, so a plain intent is enough.
     */
    private void activatePushAlertsService(){
        if(context != null){
            Intent updateIntent = new Intent(context, DrarirelBtPushAlertService.class);
            context.startService(updateIntent);
        }
    }

    private void activateDosimeterDataSyncService(){
        if(context != null){
            Intent updateIntent = new Intent(context, DrarirelBtDosimeterDataUpdateService.class);
            context.startService(updateIntent);
        }
    }

/**
 *  Broadcast Receivers
 * */
    private BroadcastReceiver changedDeviceBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isConnected) return;
            writeLog(TAG, "changedDeviceBr");
            if(isSuspended){
                toggleSuspend(btGatt);
            }
        }
    };

/**
 *  Runnables
 * */
    private Runnable connectionStarter = new Runnable() {
        @Override
        public void run() {
            writeLog(TAG, "Start Processor");
            isConnected = false;
            if(device == null){
                writeLog(TAG, "Start Processor...  abort, device is null");
                return;
            }

            if(context == null) return;

            try{
                BluetoothGatt gatt = device.connectGatt(context,
                        false,
                        DrarirelBtProcessor.this);
                btGatt = gatt;

                AppData appData = AppData.getInstance();
                appData.getConnectedDosimeter().setConnected(false);

                updateConnectedDosimeterMessage(getStringFromContext(R.string
                        .label_connecting));

                BluetoothManager btManager = getBtManager(context);
                if(isAlreadyConnected(btManager)){
                    writeLog(TAG, "Start Processor... device is already " +
                            "connected start first step");
                    startProcess(btGatt);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Carries the GATT handle into the delayed toggle. run first removes any other pending posts
     * of itself, so a double post results in a single toggle.
     */
    private class SuspendToggleRunnable implements Runnable {

        private BluetoothGatt gatt;

        public void setGatt(BluetoothGatt gatt){
            this.gatt = gatt;
        }

        @Override
        public void run() {
            try {
                if(handler != null) {
                    handler.removeCallbacks(this);
                }
            }
            catch(NullPointerException e){
                e.printStackTrace();
            }

            if(gatt != null) {
                toggleSuspend(gatt);
            }
        }
    }

    /**
     * A single shared instance: toggleSuspend sets the handle and reposts this same object.
     */
    private SuspendToggleRunnable suspendToggle = new SuspendToggleRunnable();

    /**
     * Watchdog running every second. While programming, it counts ticks in which the sent-block
     * count did not change. After 20 such ticks in a row (about 20 seconds) it disconnects, and
     * the disconnect callback then reports the transfer as failed.
     */
    private TimerTask progressCheckTask = new TimerTask() {

        private int timeoutCounter = 0;
        private int lastProgress = 0;

        @Override
        public void run() {
            if(mProgramming) {
                int currentProgress = mProgInfo.iBlocks;
                if(lastProgress == currentProgress){
                    timeoutCounter++;
                }
                else{
                    lastProgress = currentProgress;
                    timeoutCounter = 0;
                }
            }
            if(timeoutCounter >= 20){
                timeoutCounter = 0;
                disconnect();
            }
        }
    };
}
