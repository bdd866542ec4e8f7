/*
 * Keeps one process-wide set of Bluetooth device registries. Connected dosimeters and cradles are
 * held both as address-keyed maps and as lists. Found devices are preloaded from the database
 * cache. The constructor builds every collection once and fills the found maps from DrarirelDb.
 * The getters return the live concurrent collections, so all callers read and change the same
 * shared state. Nothing here keeps a connected map and its list in step.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import android.content.Context;

import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DrarirelBtSharedData {

    private static final String TAG = DrarirelBtSharedData.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DrarirelBtSharedData instance;

    /**
     * Holds the context passed on the first successful getInstance call, for the life of the
     * process.
     */
    private Context context;

    //keeps all the connected dosimeters with address as key
    private ConcurrentHashMap<String, IDrarirelBtProcessor> connectedDosimeters;

    //keeps all the connected dosimeters as list
    private List<IDrarirelBtProcessor> connectedDosimeterList;

    //keeps all found dosimeters with address as key, loaded from the db cache
    private ConcurrentHashMap<String, DeviceInfoData> foundDosimeters;

    //keeps all the connected cradles with address as key
    private ConcurrentHashMap<String, IDrarirelBtProcessor> connectedCradles;

    //keeps all the connected cradles as list
    private List<IDrarirelBtProcessor> connectedCradleList;

    //keeps all found cradles with address as key, loaded from the db cache
    private ConcurrentHashMap<String, DeviceInfoData> foundCradles;


    /**
     * With a null context and no instance yet, this returns null. Once the instance exists, any
     * context passed later is ignored.
     */
    public static final DrarirelBtSharedData getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (DrarirelBtSharedData.class) {
                if (instance == null) {
                    // Checked again under the lock because two threads can both pass the first
                    // null check.
                    instance = new DrarirelBtSharedData(context);
                }
            }
        }
        return instance;
    }

    private DrarirelBtSharedData(Context cxt) {
        context = cxt;
        connectedDosimeters = new ConcurrentHashMap<>();
        // A copy-on-write list lets iterators read a snapshot while other threads add or remove
        // processors.
        connectedDosimeterList = new CopyOnWriteArrayList<>();
        // Runs after context is set, because loading and logging both use it.
        initFoundDosimeters();

        connectedCradles = new ConcurrentHashMap<>();
        connectedCradleList = new CopyOnWriteArrayList<>();
        initFoundCradles();
    }

    private void writeLog(String tag, String msg) {
        DrarirelLogger log = DrarirelLogger.getInstance(context);
        if (log != null) {
            log.write(tag, msg);
        }
    }

    private void initFoundDosimeters() {
        DrarirelDb db = DrarirelDb.getInstance(context);
        List<DeviceInfoData> deviceInfoDataList = db.getAllCachedDeviceInfo();

        // Built fresh here, and every entry comes from the cache; no scan results are included.
        foundDosimeters = new ConcurrentHashMap<>();

        for (DeviceInfoData info : deviceInfoDataList) {
            String addr = info.getAddress();

            if (addr != null) {
                // Keys are stored trimmed, so lookups must use trimmed addresses. Null or blank
                // addresses are skipped, and a repeated address keeps the last cached entry.
                addr = addr.trim();

                if (addr.length() > 0) {
                    writeLog(TAG, "initFoundDosimeters address=" + addr + ", serial=" + info.getSerialNumber() + ", firmware=" + info.getFirmwareRevision());
                    foundDosimeters.put(addr, info);
                }
            }
        }
    }

    /**
     * Same loading rules as initFoundDosimeters, applied to the cradle cache.
     */
    private void initFoundCradles() {
        DrarirelDb db = DrarirelDb.getInstance(context);
        List<DeviceInfoData> deviceInfoDataList = db.getAllCachedCradleInfo();

        foundCradles = new ConcurrentHashMap<>();

        for (DeviceInfoData info : deviceInfoDataList) {
            String addr = info.getAddress();

            if (addr != null) {
                addr = addr.trim();

                if (addr.length() > 0) {
                    writeLog(TAG, "initFoundCradles address=" + addr + ", serial=" + info.getSerialNumber() + ", firmware=" + info.getFirmwareRevision());
                    foundCradles.put(addr, info);
                }
            }
        }
    }

    /**
     * These getters return the stored collections themselves, not copies.
     */
    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedDosimeters() {
        return connectedDosimeters;
    }

    public List<IDrarirelBtProcessor> getConnectedDosimeterList() {
        return connectedDosimeterList;
    }

    public ConcurrentHashMap<String, DeviceInfoData> getFoundDosimeters() {
        return foundDosimeters;
    }

    public ConcurrentHashMap<String, IDrarirelBtProcessor> getConnectedCradles() {
        return connectedCradles;
    }

    public List<IDrarirelBtProcessor> getConnectedCradleList() {
        return connectedCradleList;
    }

    public ConcurrentHashMap<String, DeviceInfoData> getFoundCradles() {
        return foundCradles;
    }
}
