/*
 * Drives one Bluetooth LE connection to a cradle. It connects, reads the device information
 * characteristics, records them with the manager, and then either disconnects or, when the manager
 * has queued this address for an over-the-air update, streams a firmware image to the cradle block
 * by block. Connection attempts run on a private handler thread and are retried every 15 seconds
 * until a connection is seen, while a one-second timer watches for a stalled transfer. Later work
 * is driven by GATT callbacks that dispatch on currentServiceIndex: 0 for the device information
 * step, 1 for the update step. A disconnection tears the processor down through resetReference,
 * after which the isConnected guards make the other callbacks return early.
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
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBt;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOad;
import com.drarirel.drarirel.shared.services.bt.oad.constants.OadConstants;
import com.drarirel.drarirel.shared.services.bt.oad.constants.DrarirelBtOadProcessorBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.utils.ImgHdr;
import com.drarirel.drarirel.shared.services.bt.oad.utils.ProgInfo;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.PeripheralUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.example.ti.ble.common.GattInfo;
import com.example.ti.util.Conversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DrarirelBtCradleProcessor extends BluetoothGattCallback implements IDrarirelBtProcessor {

    // MEMBERS
    private final static String TAG = DrarirelBtCradleProcessor.class.getSimpleName();
    /**
     * Delay in milliseconds before connectionChecker tests whether the attempt started by
     * connectionStarter has connected; if not, it starts another attempt.
     */
    private static final long RECONNECT_TIMER = 15 * 1000;
    private static final long WAIT_TIME  = 20 * 1000;
    private Context context;
    private BluetoothDevice device;
    private BluetoothGatt btGatt;
    private IDrarirelBtManager btManager;
    /**
     * Set by startProcess and cleared by connectionStarter and resetReference. Almost every step
     * checks it first, so clearing it stops the callback chain.
     */
    private boolean isConnected;
    /**
     * Guards startProcess. The already-connected path in connectionStarter and the STATE_CONNECTED
     * callback can both reach it, and only the first one gets to discover services.
     */
    private boolean processStarted;
    /**
     * Filled in onServicesDiscovered as [device info service, OAD service] and indexed by
     * gotoStep. The OAD entry may be null; doOadProcess handles that case.
     */
    private BluetoothGattService[] dosimeterServices;
    /**
     * Position in the device information characteristic list. It is reset to 0 by gotoStep and
     * advanced after each read, or when a characteristic is missing.
     */
    private int currentCharIndex;
    /**
     * 0 while reading device information and 1 while updating firmware. The read, write, notify
     * and descriptor callbacks use it to decide which handler runs.
     */
    private int currentServiceIndex;
    private DrarirelLogger dLogger;
    /**
     * Shared with the manager through addCradleInfo and removeDevice. It holds the address, name,
     * serial, firmware revision, message and progress that the broadcasts announce.
     */
    private DrarirelBtCradleProcessorData data;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Runs progressCheckTask every second. It is created once in start() and cancelled in
     * resetReference.
     */
    private Timer progressCheckTimer;
    /**
     * True selects the regular OAD buffer, block and word sizes, and false selects the fast ones.
     * initializeProgram sets it from the app setting.
     */
    private boolean slowAlgo = true;
    private ImgHdr mFileImgHdr;
    // IO Buffers
    private final byte[] mFileBuffer = new byte[OadConstants.FILE_BUFFER_SIZE]; // File buffer
    /**
     * True from startProgramming until every block has been sent or a block write fails.
     * programBlock only sends while it is true, and progressCheckTask only counts stalls while it
     * is true.
     */
    private boolean mProgramming = false;
    /**
     * Tells onDescriptorWrite which notification change just finished. False after enabling, so
     * programming starts; true after disabling, so the result is saved or reported.
     */
    private boolean mProgrammingEnded = false;
    private ProgInfo mProgInfo;
    private byte[] mOadBuffer;
    /**
     * First characteristic of the OAD service. It receives the image header request that starts
     * the transfer.
     */
    private BluetoothGattCharacteristic mCharIdentify;
    /**
     * Second characteristic of the OAD service. The cradle's notifications on it ask for the next
     * block, and each block is written to it without response.
     */
    private BluetoothGattCharacteristic mCharBlock;
    /**
     * These three sizes start at the regular values and are replaced in initializeProgram before
     * the image is parsed and the transfer begins.
     */
    private int oad_buffer_size  = OadConstants.OAD_BUFFER_SIZE;
    private int oad_block_size  = OadConstants.OAD_BLOCK_SIZE;
    private int hal_flash_word_size  = OadConstants.HAL_FLASH_WORD_SIZE;


    // SERVICES
    private BluetoothGattService serviceInfo;
    private BluetoothGattService serviceOad;

    /**
     * Creates the processor and starts its handler thread right away. No connection is made until
     * start() posts connectionStarter to that thread.
     */
    public DrarirelBtCradleProcessor(Context context, BluetoothDevice device, IDrarirelBtManager btManager) {
        this.context = context;
        this.device = device;
        this.btManager = btManager;
        this.isConnected = false;
        this.processStarted = false;
        this.dLogger = DrarirelLogger.getInstance((context));
        this.data = new DrarirelBtCradleProcessorData();
        // Address and name are copied into the data object at once, so getAddress and writeLog
        // work before any GATT traffic.
        this.data.setAddress(device.getAddress());
        this.data.setDeviceName(device.getName());
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

    }

    /**
     * Prefixes every log line with the cradle address. It silently drops the message once
     * resetReference has cleared device, data or the logger.
     */
    private void writeLog(String tag, String msg) {
        if (this.device == null) return;
        if (this.data == null) return;
        String address = getAddress();
        if (address == null) return;
        if (this.dLogger != null) {
            try {
                this.dLogger.write(tag, address+" "+msg);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
    Required Interface Implementation
     */

    @Override
    public void start() {
        // The connection attempt runs on the handler thread. The timer is created only on the
        // first call, so the repeated start() calls from connectionChecker do not stack timers.
        this.handler.post(this.connectionStarter);
        if (this.progressCheckTimer == null){
            this.progressCheckTimer = new Timer();
            this.progressCheckTimer.schedule(this.progressCheckTask, 0L, 1000L);
        }
    }


    @Override
    public void resetReference() {
        String tag = TAG;
        writeLog(tag, "resetReference");
        this.isConnected = false;
        this.processStarted = false;
        if (this.btManager != null) {
            // Must run before data is cleared, because the manager removes the entry by this data
            // object.
            this.btManager.removeDevice(this.data);
        }
        this.btManager = null;
        this.device = null;
        this.data = null;
        this.dLogger = null;
        // Clearing the handler stops connectionStarter from scheduling a further check, and
        // clearing data and dLogger makes a pending connectionChecker return without reconnecting.
        this.handler = null;
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
        this.context = null;
        if (this.progressCheckTimer != null){
            this.progressCheckTimer.cancel();
            this.progressCheckTimer.purge();
            this.progressCheckTimer = null;
        }
    }

    @Override
    public String getAddress() {
        // Falls back to an empty string when data has already been cleared, so callers such as
        // isForOad and the shared-preference lookups never receive null from here.
        String address = "";
        if (this.data != null) {
            try {
                address = this.data.getAddress();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return address;
    }

    @Override
    public String getSerialNumber() {
        if (this.data == null) return "";
        return this.data.getSerialNumber();
    }

    @Override
    public synchronized DrarirelBtCradleProcessorData getData() {
        return this.data;
    }

    @Override
    public synchronized void disconnect() {
        if (this.btGatt != null) disconnect(this.btGatt);
    }

    /**
     * Requests a disconnection only when a connection was established. The resulting
     * STATE_DISCONNECTED callback then does the broadcasts and cleanup; otherwise this only logs.
     */
    private synchronized void disconnect(BluetoothGatt btGatt) {
        if (btGatt == null) return;
        if (this.isConnected) {
            writeLog(TAG, "disconnect");
            btGatt.disconnect();
        }
        else {
            writeLog(TAG, "unable to disconnect");
        }
    }

    /*
    Callback Functionalities
     */
    private void startProcess(BluetoothGatt gatt) {
        if (this.processStarted) return;
        writeLog(TAG, "startProcess");
        this.processStarted = true;
        this.isConnected = true;
        this.btGatt = gatt;
        this.btGatt.discoverServices();
    }

    /**
     * When the connection state of the device changes we will decide the next step it might take
     * @param gatt               GATT client
     * @param status             Status of the connect or disconnect operation. {@link
     *                           BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     * @param newState           Returns the new connection state. Can be one of {@link
     *                           BluetoothProfile#STATE_DISCONNECTED} or {@link
     *                           BluetoothProfile#STATE_CONNECTED}
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            writeLog(TAG, "onConnectionStateChange STATE_CONNECTING");
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            writeLog(TAG, "onConnectionStateChange STATE_CONNECTED");
            startProcess(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            writeLog(TAG, "onConnectionStateChange STATE_DISCONNECTING");
        } else {
            writeLog(TAG, "onConnectionStateChange STATE_DISCONNECTED");
            // Every state other than connecting, connected and disconnecting is handled as a
            // disconnection. The found cradle is marked not in range before the processor is torn
            // down.
            this.data.setMessage(getStringFromContext(R.string.loading_renewing_connection_cradle));
            this.displayStats();
            DeviceInfoData d = this.btManager.getFoundCradles().get(this.data.getAddress());
            d.setConnectionState(DrarirelBtConnectionState.NOT_IN_RANGE.getValue());
            // Must be checked before resetReference, since that clears isConnected and btManager
            // and would make isForOad return false.
            if (this.isForOad()) {
                this.btManager.removeFromOadQueue(this.getAddress());
                Intent intent = new Intent(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue());
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }
            Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            // Clears data, btManager and context. Nothing after this line may use them, which is
            // why the broadcasts come first.
            this.resetReference();
            gatt.close();
        }
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors for the remote
     * device have been updated, ie new services have been discovered.
     * This callback is triggered by a successful call to discoverServices
     * @param gatt           GATT client invoked discoverServices
     * @param status         {@link
     *                       BluetoothGatt#GATT_SUCCESS} if the remote device has been explored
     *                       successfully.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!this.isConnected) return;
        // Scans every discovered service. Only the device information and OAD services are kept;
        // other services are ignored.
        for (BluetoothGattService service : gatt.getServices()) {
            UUID serviceUUID = service.getUuid();

            // save device info service
            if (serviceUUID.compareTo(DrarirelBt.Services.DeviceInfo.UUID) == 0) {
                writeLog(TAG, "onServicesDiscovered found Info Service");
                this.serviceInfo = service;
            }
            // save Over the air service
            if (serviceUUID.compareTo(DrarirelBtOad.Services.Main.UUID) == 0) {
                writeLog(TAG, "onServicesDiscovered found OAD Service");
                this.serviceOad = service;
            }
        }
        // make sure we found the Device info service which is required
        if (this.serviceInfo != null) {
            this.dosimeterServices = new BluetoothGattService[2];
            this.dosimeterServices[0] = this.serviceInfo;
            this.dosimeterServices[1] = this.serviceOad;
            gotoStep(0, gatt);
        } else {
            this.disconnect(gatt);
        }
    }

    /**
     * Callback reporting the result of a characteristic read operation.
     * @param gatt           GATT client invoked BluetoothGatt#readCharacteristic
     * @param characteristic Characteristic that was read from the associated
     *                       remote device.
     * @param status         {@link
     *                       BluetoothGatt#GATT_SUCCESS} if the read operation
     *                       was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!this.isConnected) return;
        // Reads are only issued during the device information step, so read results in the OAD
        // step are ignored.
        if (this.currentServiceIndex == 0) {
            onReadDeviceInfo(gatt, characteristic, status);
        }
    }

    /**
     * Callback indicating the result of a characteristic write operation.
     * <p>If this callback is invoked while a reliable write transaction is
     * in progress, the value of the characteristic represents the value
     * reported by the remote device. An application should compare this
     * value to the desired value to be written. If the values don't match,
     * the application must abort the reliable write transaction.
     * @param gatt           GATT client invoked
     *                       BluetoothGatt#writeCharacteristic
     * @param characteristic Characteristic that was written to the associated
     *                       remote device.
     * @param status         The result of the write operation
     *                       {@link BluetoothGatt#GATT_SUCCESS}
     *                       if the operation succeeds.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!this.isConnected) return;
        // In step 0 a write result continues the device information sequence at the current index,
        // the same way a read result does.
        if (this.currentServiceIndex == 0){
            byte[] bValue = characteristic.getValue();
            String sValue = convertToString(bValue);
            writeLog(TAG, "onCharacteristicWrite serial..."+sValue +" length=" +bValue.length);
            this.getDeviceInfo(gatt, characteristic.getService());

        } else if (this.currentServiceIndex == 1) {
            // In step 1 this waits for the first write result after mProgramming has gone false
            // (all blocks sent, or a failed write). It then switches notifications off, and the
            // descriptor write callback finishes the update.
            if (!this.mProgramming) {
                int current = this.data.getProgress().getCurrent();
                writeLog(TAG, "onCharacteristicWrite current=" + current);
                this.unregisterToCharacteristicUpdates(gatt);
            }
        }


    }

    /**
     * Callback triggered as a result of a remote characteristic notification.
     * @param gatt           GATT client the characteristic is associated with
     * @param characteristic Characteristic that has been updated as a result
     *                       of a remote notification event.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!this.isConnected) return;
        if (this.currentServiceIndex == 0) {
            writeLog(TAG, "onCharacteristicChanged "+"serial...");
        } else if (this.currentServiceIndex == 1) {
            // Each notification on the block characteristic is the cradle asking for the next
            // block, so every notification sends exactly one block.
            if (characteristic.getUuid().toString().equalsIgnoreCase(this.mCharBlock.getUuid().toString())) {
                this.programBlock(gatt);
            }
        }
    }

    /**
     * Callback indicating the result of a descriptor write operation.
     * @param gatt       GATT client invoked BluetoothGatt#writeDescriptor
     * @param descriptor Descriptor that was written to the associated
     *                   remote device.
     * @param status     The result of the write operation
     *                   {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!this.isConnected) return;
        if (this.currentServiceIndex == 1) {
            // Descriptor writes only happen in the OAD step. Enabling notifications leads to
            // startProgramming; disabling them leads to saving the result (100 percent) or
            // reporting a failure.
            if (!this.mProgrammingEnded) {
                this.startProgramming(gatt);
            } else {
                if (this.data.getProgress().getCurrent() == 100) {
                    this.saveCradleData(gatt);
                } else {
                    this.stopProgramming(gatt);
                }
            }
        }
    }

    /**
     * Switches to a step and restarts its characteristic index at 0. gotoStep(0) is also used
     * after a failed update to read the device information again.
     */
    private void gotoStep(int serviceIndex, BluetoothGatt gatt) {
        if (!this.isConnected) return;
        this.currentServiceIndex = serviceIndex;
        this.currentCharIndex = 0;
        this.btGatt = gatt;
        this.getCharacteristicsForService(gatt, this.dosimeterServices[serviceIndex]);
    }


    private void getCharacteristicsForService(BluetoothGatt gatt, BluetoothGattService service) {
        if (!this.isConnected) return;
        writeLog(TAG, "getCharacteristicsForService="+this.currentServiceIndex);
        if (this.currentServiceIndex == 0){
            this.getDeviceInfo(gatt, service);
        } else if ( this.currentServiceIndex == 1){
            this.doOadProcess(gatt, service);
        } else {
            this.disconnect(gatt);
        }
    }


    /**
     * Decodes a characteristic value as UTF-8. An empty string stands in for a failed decode, so
     * callers never see null.
     */
    private String convertToString(byte[] value) {
        String str = null;
        try {
            str = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (str == null) str = "";
        return str;
    }

    /**
     * True only while connected, with a manager that has this address queued for an over-the-air
     * update.
     */
    private boolean isForOad() {
        if (!this.isConnected) return false;
        if (this.btManager == null) return false;
        return this.btManager.isForOAD(this.getAddress());
    }

    /**
     * Returns an empty string once the context has been cleared by resetReference.
     */
    private synchronized String getStringFromContext(int id) {
        String str = "";
        if (this.context != null) {
            try {
                str = this.context.getString(id);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return str;
    }
    
    /**
     * Reads one characteristic per call. The next call comes from onReadDeviceInfo after the read
     * completes, so reads never overlap. A missing characteristic is skipped by recursing with the
     * next index.
     */
    private void getDeviceInfo(BluetoothGatt gatt, BluetoothGattService service) {
        if (!this.isConnected) return;
        String tag = TAG;
        writeLog(tag, "getDeviceInfo="+this.currentCharIndex);
        // firmware revision, serial number and manufacturer name are read in turn
        if (this.currentCharIndex < 3) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(DrarirelBt.Services.DeviceInfo.Characteristics.getCharAtIndex(this.currentCharIndex).UUID);
            if (characteristic != null) {
                writeLog(tag, "characteristic found..."+DrarirelBt.Services.DeviceInfo.Characteristics.getCharAtIndex(this.currentCharIndex).NAME);
                gatt.readCharacteristic(characteristic);

            } else {
                this.currentCharIndex++;
                getDeviceInfo(gatt, service);
            }
        } else {
            // After index 2 the cradle counts as connected. The manager receives its info and the
            // UI is told, whether or not an update follows.
            writeLog(tag, "fwRevision="+this.data.getFirmwareRevision()+"\n"+
                    "serialNumber="+this.data.getSerialNumber()+"\n"+
                    "manufacturer="+this.data.getManufacturerName());
            // this section is proving that the device is connected
            this.data.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());
            this.btManager.addCradleInfo(this.data);
            Intent intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            if (this.isForOad()) {
                this.gotoStep(1, gatt);
            } else {
                // Cradles that are not queued for an update are only queried, then released.
                writeLog(tag, "disconnect this cradle since it is not needed in current operations...");
                this.disconnect(gatt);
            }
        }
    }

    private void onReadDeviceInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!this.isConnected) return;
        String tag = TAG;
        writeLog(tag, "onReadDeviceInfo currentCharIndex="+this.currentCharIndex+", status="+status);
        // Any failed read, null value, or empty value outside index 2 falls through to the
        // disconnect at the end of the method.
        boolean disconnectDevice = true;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] bValue = characteristic.getValue();
            if (bValue != null) {
                String sValue = convertToString(bValue);
                // An empty value is accepted only for the manufacturer at index 2, so a blank
                // manufacturer name does not abort the step.
                if (sValue.length() > 0 || this.currentCharIndex == 2){
                    // we have a usable value
                    switch (this.currentCharIndex) {
                        case 1: // Serial Number
                            String serialNumber = this.data.getSerialNumber();
                            // A serial already held from an earlier read must match the new one,
                            // ignoring case. A mismatch deletes the cached cradle record and
                            // disconnects without reading further.
                            if (serialNumber != null && serialNumber.length() != 0) {
                                if (!serialNumber.equalsIgnoreCase(sValue)) {
                                    writeLog(tag, "Serial number has been reset.. clear cache and disconnect cradle");
                                    DeviceInfoData cradleData = new DeviceInfoData(this.data);
                                    DrarirelDb db = DrarirelDb.getInstance(this.context);
                                    db.deleteCradleInfo(cradleData);
                                    this.disconnect(gatt);
                                    return;
                                }
                            } else {
                                // A first-time serial is trimmed and must be numeric. For example
                                // "123456 " is stored as "123456", while "A12" disconnects the
                                // cradle.
                                sValue = sValue.trim();
                                writeLog(tag, "setSerialNumber="+sValue);
                                if (!PeripheralUtils.isNumeric(sValue)) {
                                    writeLog(tag, "Found invalid serial number.. disconnecting device");
                                    this.disconnect(gatt);
                                    return;
                                }
                                this.data.setSerialNumber(sValue);
                            }
                            break;
                        case 2: // manufacturer
                            writeLog(tag, "setManufacturerName="+sValue);
                            this.data.setManufacturerName(sValue);
                            break;
                        default:
                            // Index 0, the firmware revision, is trimmed. The manufacturer name at
                            // index 2 is stored as read.
                            sValue = sValue.trim();
                            writeLog(tag, "setFirmwareRevision="+sValue);
                            this.data.setFirmwareRevision(sValue);
                            break;
                    }
                    // Advancing here starts the next read. Success for the last index reaches the
                    // completion branch of getDeviceInfo instead.
                    this.currentCharIndex++;
                    getDeviceInfo(gatt, characteristic.getService());
                    disconnectDevice = false;
                }
            }
        }
        if (disconnectDevice) this.disconnect(gatt);

    }

    /**
     * Without an OAD service the update cannot run, so the cradle is disconnected. The message
     * shown while connecting is set before the transfer begins.
     */
    private void doOadProcess(BluetoothGatt gatt, BluetoothGattService service) {
        if (!this.isConnected) return;
        if (this.serviceOad != null) {
            this.data.setMessage(getStringFromContext(R.string.loading_renewing_connection_cradle));
            this.displayStats();
            this.setWriteTypeNoResponse(gatt, service);
            // mCharBlock stays null when the service has fewer than three characteristics, and
            // setWriteTypeNoResponse has then already requested the disconnection.
            if (this.mCharBlock != null) this.initializeProgram(gatt);
        } else {
            this.disconnect(gatt);
        }
    }


    private void setWriteTypeNoResponse(BluetoothGatt gatt, BluetoothGattService service) {
        if (!this.isConnected) return;
        // Characteristic Block is set to Write Type No Response
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        if (characteristics.size() >= 3){
            this.mCharIdentify = characteristics.get(0);
            writeLog(TAG, "mCharIdentify="+this.mCharIdentify.getUuid().toString());
            this.mCharBlock = characteristics.get(1);
            // Block writes use no-response, so each block is acknowledged by the cradle's next
            // notification rather than by a write response.
            this.mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeLog(TAG, "mCharBlock="+this.mCharBlock.getUuid().toString());
        } else {
            this.disconnect(gatt);
        }



    }

    /**
     * Reads the firmware location and the speed setting from app-wide state. The image must be
     * parsed with the chosen block and word sizes before notifications are enabled.
     */
    private void initializeProgram(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        String fileName;
        fileName = AppData.getInstance().getCradleFwDefinition().getFwDirectory();
        boolean fromAssets = AppData.getInstance().getCradleFwDefinition().isAsset();
        this.slowAlgo = !AppData.getInstance().isFastAlgo();
        this.oad_buffer_size = OadConstants.OAD_BUFFER_SIZE;
        this.oad_block_size = OadConstants.OAD_BLOCK_SIZE;
        this.hal_flash_word_size = OadConstants.HAL_FLASH_WORD_SIZE; // also called boundary
        if (!this.slowAlgo) {
            this.oad_buffer_size = OadConstants.OAD_BUFFER_SIZE_FAST;
            this.oad_block_size = OadConstants.OAD_BLOCK_SIZE_FAST;
            this.hal_flash_word_size = OadConstants.HAL_FLASH_WORD_SIZE_FAST; // also called boundary
        }
        boolean fileIsCorrrect = this.loadImgFile(fileName, fromAssets);
        if (fileIsCorrrect) {
            writeLog(TAG,"initializeProgram file loaded="+fileName);
            this.registerToCharacteristicUpdates(gatt);
        } else {
            this.disconnect(gatt);
        }
    }

    /**
     * Reads up to FILE_BUFFER_SIZE bytes from an asset or a file path in one read call and builds
     * the image header from the bytes returned. Only an IOException makes it report failure.
     */
    private boolean loadImgFile(String filename, boolean fromAssets) {
        boolean success = false;
        InputStream is = null;
        try {
            if (fromAssets) {
                is = this.context.getAssets().open(filename);
            } else {
                File file = new File(filename);
                is  = new FileInputStream(file);
            }
            // Read the image into the file buffer
            int nbytes;
            nbytes = is.read(this.mFileBuffer, 0, mFileBuffer.length);
            is.close();
            this.mFileImgHdr = new ImgHdr(TAG, this.mFileBuffer, nbytes, this.oad_block_size, this.hal_flash_word_size);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            writeLog(TAG, "loadImgFile file open failed");
        }
        return success;
    }


    /**
     * Clearing mProgrammingEnded before the descriptor write makes onDescriptorWrite start
     * programming when the enable completes.
     */
    private void registerToCharacteristicUpdates(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        writeLog(TAG, "registerToCharacteristicUpdates");
        this.mProgrammingEnded = false;
        this.setCharacteristicNotification(gatt, this.mCharBlock, true);
    }

    /**
     * Setting mProgrammingEnded before the descriptor write makes onDescriptorWrite finish the
     * update when the disable completes.
     */
    private void unregisterToCharacteristicUpdates(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        writeLog(TAG, "unregisterToCharacteristicUpdates");
        this.mProgrammingEnded = true;
        this.setCharacteristicNotification(gatt, this.mCharBlock, false);
    }

    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic c, boolean enable) {
        if (!this.isConnected) return;
        // The local notification switch must succeed, and the client configuration descriptor must
        // exist, before the descriptor is written. Either failure only logs, so no descriptor
        // callback follows.
        if (gatt.setCharacteristicNotification(c, enable)) {
            BluetoothGattDescriptor clientConfig = c.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
                if (enable) {
                    writeLog(TAG, "setCharacteristicNotification done... enable=true");
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    writeLog(TAG, "setCharacteristicNotification done... enable=false");
                    clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(clientConfig);
            } else {
                writeLog(TAG, "setCharacteristicNotification done... clientConfig="+clientConfig);
            }
        } else {
            writeLog(TAG, "setCharacteristicNotification failed...");
        }
    }

    /**
     * Requests a connection priority on the stored GATT handle. Below API 21 nothing is requested
     * and false is returned.
     */
    private boolean setConnectionPriority(int priority) {
        boolean priorityChanged = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            priorityChanged = this.btGatt.requestConnectionPriority(priority);
        }
        return priorityChanged;
    }


    private void startProgramming(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        String tag = TAG;
        writeLog(tag, "startProgramming");
        // A fresh buffer per run holds a 2-byte block index followed by one block of image data.
        this.mOadBuffer = new byte[this.oad_buffer_size];
        this.mProgInfo = new ProgInfo(this.mFileImgHdr, this.oad_block_size, this.hal_flash_word_size);
        this.mProgramming = true;
        this.displayStats();
        // High priority shortens the connection interval, which speeds up the
        // block-per-notification exchange.
        boolean priorityChanged = this.setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        writeLog(tag, "setConnectionPriority HIGH="+priorityChanged);
        // Sends the image header request to the identify characteristic. The cradle then asks for
        // blocks through notifications on the block characteristic.
        this.mCharIdentify.setValue(this.mFileImgHdr.getRequest());
        gatt.writeCharacteristic(this.mCharIdentify);
        this.mProgInfo.reset();

    }

    /**
     * Ends a transfer. At 100 percent it removes the address from the OAD queue, reports the end
     * and disconnects. Below that it reports an error and restarts at the device information step,
     * which starts the update again if the address is still queued.
     */
    private void stopProgramming(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        String tag = TAG;
        writeLog(tag, "stopProgramming");
        // Elapsed time is the current GMT time minus the start time stored for this address, and
        // is only used for the log line.
        long timeStarted = SharedPrefUtils.getPeripheralOadStartTime(this.context, this.getAddress());
        Long elapsed = AppData.getInstance().getCurrentGmtTime() - timeStarted;
        if (this.data.getProgress().getCurrent() == 100) {
            this.btManager.removeFromOadQueue(this.getAddress());
            Intent intent = new Intent(DrarirelBtOadProcessorBroadcast.PROGRAMMING_END.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            writeLog(tag, "Update finished in "+DosageUtil.convertDuration(this.context, elapsed, true));
            intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            this.mOadBuffer = null;
            this.disconnect(gatt);
        } else {
            Intent intent = new Intent(DrarirelBtOadProcessorBroadcast.PROGRAMMING_ERROR.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            writeLog(tag, "Update failed in "+DosageUtil.convertDuration(this.context, elapsed, true));
            intent = new Intent(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            this.mOadBuffer = null;
            this.gotoStep(0, gatt);
        }

    }

    /**
     * Records the version of the configured firmware image as the cradle's firmware revision and
     * pushes the data to the manager before stopProgramming reports the end.
     */
    private void saveCradleData(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        FwDefinition fwObj = AppData.getInstance().getCradleFwDefinition();
        if (fwObj != null) this.data.setFirmwareRevision(fwObj.getFwVersion());
        writeLog(TAG, "saveCradleData ADDRESS="+this.data.getAddress()+"\n"+
                "NAME="+this.data.getDeviceName()+"\n"+
                "SERIAL_NUMBER="+this.data.getSerialNumber()+"\n"+
                "FIRMWARE_REVISION="+this.data.getFirmwareRevision()+"\n"+
                "MANUFACTURER_NAME="+this.data.getManufacturerName()
        );
        this.data.setConnectionState(DrarirelBtConnectionState.CONNECTED.getValue());
        this.btManager.addCradleInfo(this.data);
        this.stopProgramming(gatt);
    }


    /**
     * Logs progress and elapsed time and broadcasts an OAD update so listeners refresh. It does
     * nothing after resetReference has cleared data.
     */
    private void displayStats() {
        if (this.data == null) return;
        long timeStarted = SharedPrefUtils.getPeripheralOadStartTime(this.context, this.getAddress());
        Long elapsed = AppData.getInstance().getCurrentGmtTime() - timeStarted;
        writeLog(TAG, "progress="+this.data.getProgress().getCurrent()+", elapsed="+DosageUtil.convertDuration(this.context, elapsed, true));
        Intent intent = new Intent(DrarirelBtOadProcessorBroadcast.UPDATE_DATA.getValue());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Sends the next block in answer to a cradle notification. Notifications that arrive after the
     * last block, or after a failed write, only refresh the stats.
     */
    private void programBlock(BluetoothGatt gatt) {
        if (!this.isConnected) return;
        if (!this.mProgramming) {
            return;
        }

        // Update progress
        if(this.mProgInfo.iBlocks < this.mProgInfo.nBlocks) {
            this.mProgramming = true;
            boolean success = true;
            String message = new String();

            // Prepare block
            this.mOadBuffer[0] = Conversion.loUint16(this.mProgInfo.iBlocks);
            this.mOadBuffer[1] = Conversion.hiUint16(this.mProgInfo.iBlocks);
            // Copies one block starting at iBytes. With a 16-byte block size, block 3 is taken
            // from bytes 48 to 63 of the file buffer.
            System.arraycopy(this.mFileBuffer, this.mProgInfo.iBytes, this.mOadBuffer,2, this.oad_block_size);

            // Send block
            this.mCharBlock.setValue(this.mOadBuffer);
            success = gatt.writeCharacteristic(this.mCharBlock);
            String msg = this.data.getMessage();
            // The message changes only once, on the first block sent, because afterwards it no
            // longer matches the connecting text.
            if (msg.equalsIgnoreCase(this.getStringFromContext(R.string.loading_renewing_connection_cradle))){
                this.data.setMessage(this.getStringFromContext(R.string.loading_updating_fw));
                this.displayStats();
            }
            if (success) {
                // Update stats
                this.mProgInfo.iBlocks++;
                this.mProgInfo.iBytes += this.oad_block_size;
                // Integer percentage: 50 of 200 blocks gives 25, and only the last block reaches
                // 100, which onDescriptorWrite and stopProgramming test for.
                this.data.getProgress().setCurrent(this.mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);

                long timeStarted = SharedPrefUtils.getPeripheralOadStartTime(this.context, this.getAddress());
                Long elapsed = AppData.getInstance().getCurrentGmtTime() - timeStarted;

                this.checkProgress();
            } else {
                // A refused write ends sending for this run, and the next write result then starts
                // disabling notifications.
                this.mProgramming = false;
                message = "GATT writeCharacteristic failed\n";
            }

            if(!success) {
                writeLog(TAG, message);
            }
        } else {
            // Device is done
            this.mProgramming = false;

        }
        // Broadcasts every hundredth block, for example after blocks 100 and 200, and once more
        // when sending stops.
        if (this.mProgInfo.iBlocks % 100 == 0) this.displayStats();
        if (!this.mProgramming) this.displayStats();
    }

    private void checkProgress() {
        if (!this.isConnected) return;
        // Verify
        if(this.mProgInfo.iBlocks == this.mProgInfo.nBlocks) {
            this.mProgramming = false;
            writeLog(TAG, "Programming finished at block " + (this.mProgInfo.iBlocks + 1) + "\n");
        }
    }

    /*
    Runnables
     */
    private Runnable connectionStarter = new Runnable() {
        // Runs on the handler thread. It closes any earlier GATT handle, opens a new direct
        // connection and schedules a timeout check.
        @Override
        public void run() {
            isConnected = false;
            if (device == null) {
                writeLog(TAG, "Start Processor...  abort, device is null");
                return;
            }
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btGatt != null) btGatt.close();
            BluetoothGatt gatt = device.connectGatt(context, false, DrarirelBtCradleProcessor.this);
            btGatt = gatt;
            // If the system already reports the device as connected, no connected callback may
            // follow, so the process is started here. processStarted prevents a second start.
            if (manager != null && device != null) {
                int connectionState = manager.getConnectionState(device, BluetoothGatt.GATT);
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    String message = "Start Processor... device is already connected start first step";
                    writeLog(TAG, message);
                    DrarirelBtCradleProcessor.this.startProcess(gatt);
                }
            } else {
                writeLog(TAG, "Start Processor...");
            }
            if (handler == null) return;
            // The handler is null after resetReference, in which case no timeout check is
            // scheduled.
            handler.postDelayed(connectionChecker, RECONNECT_TIMER);
        }
    };

    private Runnable connectionChecker = new Runnable() {
        // If no connection has been made within the delay, start() runs again. It returns once
        // resetReference has cleared the logger or data, which ends the retry loop.
        @Override
        public void run() {
            if  (!isConnected) {
                if (dLogger == null) return;
                if (data == null) return;
                writeLog(TAG, "connection timeout... reconnecting");
                start();
            } else {

                writeLog(TAG, "connection ok...");
            }
        }
    };
    
    /**
     * Runs every second from start(). It counts ticks in which the block index has not moved while
     * programming. Once 20 such ticks have passed in a row, it disconnects.
     */
    private TimerTask progressCheckTask = new TimerTask() {
        private int timeoutCounter = 0;
        private int lastProgress = 0;

        @Override
        public void run() {
            if (mProgramming) {
                // The block index only moves when programBlock queues a write, so an unchanged
                // value means the cradle has not asked for more blocks.
                int currentProgress = mProgInfo.iBlocks;
                if (lastProgress == currentProgress) {
                    timeoutCounter++;
                } else {
                    lastProgress = currentProgress;
                    timeoutCounter = 0;
                }
            }
            // disconnect() only acts on a live connection. The disconnected callback then runs
            // resetReference, which cancels this timer.
            if (timeoutCounter >= 20) {
                disconnect();
            }
        }
    };
}
