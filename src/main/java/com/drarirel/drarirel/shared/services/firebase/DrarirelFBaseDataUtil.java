/*
 * Wraps Firebase Realtime Database and Storage calls for the device. It reads and writes
 * per-device settings, records the push token and notification deliveries, uploads a compressed
 * debug log archive and downloads firmware config files. The public methods are static and return
 * before the work finishes, reporting through one of the nested callback interfaces, usually from
 * a later Firebase callback. Each database writer attaches a one-shot listener to the parent node
 * and then calls setValue, so its success or failure callback follows that read of the parent
 * rather than the write's own completion. Records kept per user are keyed by an MD5 hash of the
 * login email, or of the fixed text N_A when no login is stored.
 */
package com.drarirel.drarirel.shared.services.firebase;

import android.content.Context;
import android.net.Uri;

import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.FileUtils;
import com.drarirel.drarirel.shared.utils.FwConfigUtils;
import com.drarirel.drarirel.shared.utils.MD5;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class DrarirelFBaseDataUtil {
    public  static final String TAG             = DrarirelFBaseDataUtil.class.getSimpleName();
    /**
     * Passed by the messaging service as the notification id to AlertUtils.generate when remote
     * settings arrive.
     */
    public  static final int NOTIFICATION_ID    = 5002;

    /**
     * Database and Storage path segments: config/firmware/files in the database lists firmware
     * file names, while config/firmware in Storage holds the files themselves.
     */
    private static final String DB_FIRMWARE     = "firmware";
    private static final String DB_FILES        = "files";
    private static final String DB_CONFIGS      = "config";
    private static final String DB_DEBUG_LOGS   = "debug_logs";
    private static final String DB_DEBUG_USERS  = "debug_users";
    private static final String DB_DEVICE_SETTINGS = "device_settings";
    private static final String DB_NOTIFICATION_DELIVERY = "delivered_notifications";
    private static final String DB_SYNC_NOTIFICATION_DELIVERY = "delivered_sync_notifications";

    /**
     * Logs through the shared DrarirelLogger and silently drops the text when no logger instance
     * is available.
     */
    private static final void writeLog(Context context, String text) {
        DrarirelLogger dLogger = DrarirelLogger.getInstance(context);
        if (dLogger != null) {
            dLogger.write(TAG, text);
        }
    }

    /**
     * Maps one device node to FBaseDeviceSettingsData and returns null for a null snapshot or a
     * node with no children, so a missing or empty device entry reaches the caller as a null
     * config rather than an empty object.
     */
    private static final FBaseDeviceSettingsData convertFBaseData(Context context, DataSnapshot dataSnapshot) {
        if (dataSnapshot != null) {
            long children = dataSnapshot.getChildrenCount();
            writeLog(context, "children="+children);
            if (children > 0 && dataSnapshot.getChildren() != null) {
                writeLog(context, "convertFBaseData data found");
                return dataSnapshot.getValue(FBaseDeviceSettingsData.class);
            }
        }
        writeLog(context, "convertFBaseData no data found");
        return null;
    }

    /**
     * Reads device_settings once and passes the entry under this device's all-caps config name to
     * cb.onReadConfig, or null when that entry is absent or empty; a cancelled read calls
     * onCancelledReadConfig instead.
     */
    public static final void getConfigForDevice(final Context context, IConfigForDeviceCallback cb) {
        final String deviceName = ServiceSettingsUtil.getCfgNameAllCaps(context);
        writeLog(context, "getConfigForDevice="+deviceName);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(DB_DEVICE_SETTINGS);
        // Declared with var so the variable keeps the anonymous class type, which lets
        // setCallback, a method ValueEventListener does not have, be called when the listener is
        // attached.
        var valueEventListener = new ValueEventListener() {
            private String device;
            private IConfigForDeviceCallback cb;

            public ValueEventListener setCallback(String device, IConfigForDeviceCallback cb) {
                this.device = device;
                this.cb  = cb;
                return this;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FBaseDeviceSettingsData cfgData = null;

                writeLog(context, "getConfigForDevice onDataChange");

                if (dataSnapshot != null) {
                    // Looks up the child keyed by the all-caps device name, so a node stored under
                    // a different casing is not found.
                    DataSnapshot deviceShot = dataSnapshot.child(device);
                    if (deviceShot != null) {
                        cfgData = convertFBaseData(context, deviceShot);
                        if (cfgData != null) {
                            writeLog(context, "DEVICE_NAME="+cfgData.DEVICE_NAME);
                        }
                    } else {
                        writeLog(context, "getConfigForDevice no cfg found");
                    }
                }
                // cb is called even when cfgData is null, so callers must handle a null config.
                if (cb != null) {
                    cb.onReadConfig(cfgData);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                writeLog(context, "getConfigForDevice onCancelled");
                if (cb != null) {
                    cb.onCancelledReadConfig();
                }
            }
        };
        ref.addListenerForSingleValueEvent(valueEventListener.setCallback(deviceName, cb));
    }

    /**
     * Overwrites device_settings/<deviceName> with settings, replacing that whole node, and
     * reports through cb.
     */
    public static final void pushConfigForDevice(final Context context, final String deviceName, final FBaseDeviceSettingsData settings, IPushDeviceConfigCallback cb) {
        writeLog(context, "pushConfigForDevice="+deviceName);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(DB_DEVICE_SETTINGS);

        var valueEventListener = new ValueEventListener() {
            private String device;
            private IPushDeviceConfigCallback cb;

            public ValueEventListener setCallback(String device, IPushDeviceConfigCallback cb) {
                this.device = device;
                this.cb  = cb;
                return this;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                writeLog(context, "pushConfigForDevice onDataChange "+device);
                if (cb != null) {
                    // Hands back the settings object that was sent, not values read back from the
                    // database.
                    cb.onPushConfigOk(settings);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                writeLog(context, "pushConfigForDevice onCancelled");
                if (cb != null) {
                    cb.onPushConfigFailed();
                }
            }
        };
        // The one-shot listener is attached before the write, and the outcome of its read, not of
        // the write, decides which callback runs.
        ref.addListenerForSingleValueEvent(valueEventListener.setCallback(deviceName, cb));
        ref.child(deviceName).setValue(settings);
    }

    /**
     * Builds a debug record of app version, device name, device id, current push token, UTC time
     * and user, and stores it at debug_users/<MD5 of email>/<device id>, so each device of a user
     * has one entry that each call overwrites.
     */
    public static final void updateDeviceToken(final Context context, IUpdateDeviceTokenCallback cb) {
        // create db data
        DrarirelFBaseDebugUserData debugData = new DrarirelFBaseDebugUserData();

        debugData.app_version   = AppUtils.getVersionString(context);
        debugData.device        = ServiceSettingsUtil.getUnformattedCfgName(context);
        debugData.device_id     = DeviceInfoUtil.getDeviceId(context);
        debugData.token         = FirebaseInstanceId.getInstance().getToken();
        long currentTime        = System.currentTimeMillis();
        // Formatted in UTC rather than device local time, to the second; milliseconds are dropped.
        debugData.time          = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), currentTime, "yyyy/MM/dd HH:mm:ss");

        // Without a stored login, userEmail stays N_A and user stays N/A, so every logged-out
        // device is filed under the hash of N_A and told apart only by device id.
        String userEmail = "N_A";
        LoginResponse userInfo = UserDataUtils.getLoginResponse(context);
        debugData.user = "N/A";
        if (userInfo != null) {
            userEmail = userInfo.Email;
            debugData.user = userInfo.Email + " (" + userInfo.FirstName + " " + userInfo.LastName + ")";
        }

        writeLog(context, "updateDeviceToken="+userEmail);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(DB_DEBUG_USERS);

        var valueEventListener = new ValueEventListener() {
            private String device;
            private IUpdateDeviceTokenCallback cb;

            public ValueEventListener setCallback(String device, IUpdateDeviceTokenCallback cb) {
                this.device = device;
                this.cb  = cb;
                return this;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                writeLog(context, "updateDeviceToken onDataChange "+device);
                if (cb != null) {
                    cb.onUpdateDeviceTokenOk();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                writeLog(context, "updateDeviceToken onCancelled "+device);
                if (cb != null) {
                    cb.onUpdateDeviceTokenFailed();
                }
            }
        };

        // device is passed only for the listener's log lines.
        ref.addListenerForSingleValueEvent(valueEventListener.setCallback(debugData.device, cb));
        String md5Email = MD5.generateHash(userEmail);
        ref.child(md5Email).child(debugData.device_id).setValue(debugData);
    }

    /**
     * Compresses debug files into an archive with PrepareDebugFilesTask and uploads it to Storage
     * at debug_logs/<email>/<archive name>. A missing login fails at once, before any compression
     * starts.
     */
    public static final void pushDebugLogs(final Context context, final IPushDebugLogsCallback cb) {
        LoginResponse userInfo = UserDataUtils.getLoginResponse(context);

        if (userInfo == null) {
            if (cb != null) {
                cb.onPushDebugLogsFailed();
            }
            return;
        }

        new PrepareDebugFilesTask(context, new IPrepareDebugFilesTaskCallback() {
            @Override
            public void onStartCompression() {}

            @Override
            public void onEndCompression(String archivePath) {
                // execute log uploading
                String fName = archivePath.substring(archivePath.lastIndexOf('/') + 1);
                // fName is the text after the last '/' of archivePath, e.g. /a/b/logs.zip gives
                // logs.zip; a path with no '/' gives lastIndexOf -1, so the whole path is used.
                writeLog(context, "fileName="+fName);
                // The login is read again because compression ends later; if it is gone by then,
                // the push fails instead of uploading.
                LoginResponse userInfo = UserDataUtils.getLoginResponse(context);
                if (userInfo == null) {
                    if (cb != null) {
                        cb.onPushDebugLogsFailed();
                    }
                    return;
                }
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference();
                StorageReference logsRef = storageRef.child(DB_DEBUG_LOGS);
                // Unlike the database records, this Storage path uses the plain email, not its
                // hash.
                logsRef = logsRef.child(userInfo.Email);
                File logArchFile = new File(archivePath);
                Uri uri = FileUtils.getUriFromFile(context, logArchFile);
                UploadTask uploadTask = logsRef.child(fName).putFile(uri);
                // The upload task ends in either success or failure, so exactly one of these two
                // listeners finishes the push by calling cb.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (cb != null) {
                            cb.onPushDebugLogsFailed();
                        }
                    }
                });

                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        if (cb != null) {
                            cb.onPushDebugLogsOk();
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Downloads files[index] from dirRef into the local firmware config directory, then recurses
     * with index+1 from the download's success or failure listener, so files are fetched one at a
     * time in list order. Once index reaches files.size() it calls onDownloadFwConfigOk;
     * single-file failures are only logged and skipped, so this chain never reports
     * onDownloadFwConfigFailed. Example: files [a, b] fetches a at index 0 and b at index 1, and
     * reports success at index 2.
     */
    private static final void getRemoteFile(final Context context, final StorageReference dirRef, final List<String> files, final int index, final IDownloadFwConfigCallback cb) {
        if (index < files.size()) {
            final String fName = files.get(index);
            final StorageReference fileRef = dirRef.child(fName);

            // create local file
            final File localFile = new File(FwConfigUtils.getFwConfigDirectory(context) + "/" + fName);
            // An empty local file is created first if needed; if that creation returns false or
            // throws, the file is skipped and the chain moves on to the next index.
            boolean exists = localFile.exists();
            if (!exists) {
                try {
                    exists = localFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (exists) {
                FileDownloadTask ftask = fileRef.getFile(localFile);

                writeLog(context, "getRemoteFile "+fName);

                ftask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        writeLog(context, "getRemoteFile onFailure="+fName+", "+e.getMessage());
                        getRemoteFile(context, dirRef, files, index+1, cb);
                    }
                });

                ftask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        writeLog(context, "getRemoteFile downloaded="+fName);
                        getRemoteFile(context, dirRef, files, index+1, cb);
                    }
                });
            } else {
                getRemoteFile(context, dirRef, files, index+1, cb);
            }
        } else {
            if (cb != null) {
                cb.onDownloadFwConfigOk();
            }
        }
    }

    /**
     * Records that a push message arrived by writing device, device id, command, UTC time and user
     * under delivered_notifications/<MD5 of email>/<device id>/<command>/<timestamp>. A null notif
     * is recorded as SYNC_ALERTS.
     */
    public static final void confirmNotificationDelivery(final Context context, String notif, INotificationDeliveryCallback cb) {
        // create db data
        DrarirelFBaseNotificationDeliveryData deliveryData = new DrarirelFBaseNotificationDeliveryData();

        deliveryData.device         = ServiceSettingsUtil.getCfgNameAllCaps(context);
        deliveryData.device_id      = DeviceInfoUtil.getDeviceId(context);
        deliveryData.command        = new String(DrarirelFBaseMessageDataValues.SYNC_ALERTS);
        if (notif != null) {
            deliveryData.command = new String(notif);
        }

        // One currentTime feeds both the stored time field and the timestamp key, so the two agree
        // to the second.
        long currentTime            = System.currentTimeMillis();
        deliveryData.time           = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), currentTime, "yyyy/MM/dd HH:mm:ss");

        String userEmail = "N_A";
        LoginResponse userInfo = UserDataUtils.getLoginResponse(context);
        deliveryData.user = "N/A";
        if (userInfo != null) {
            userEmail = userInfo.Email;
            deliveryData.user = userInfo.Email + " (" + userInfo.FirstName + " " + userInfo.LastName + ")";
        }

        writeLog(context, "confirmNotificationDelivery="+userEmail);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(DB_NOTIFICATION_DELIVERY);

        var valueEventListener = new ValueEventListener() {
            private String device;
            private INotificationDeliveryCallback cb;

            public ValueEventListener setCallback(String device, INotificationDeliveryCallback cb) {
                this.device = device;
                this.cb  = cb;
                return this;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                writeLog(context, "confirmNotificationDelivery onDataChange "+device);
                if (cb != null) {
                    cb.onNotificationDeliveryOk();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                writeLog(context, "confirmNotificationDelivery onCancelled "+device);
                if (cb != null) {
                    cb.onNotificationDeliveryFailed();
                }
            }
        };

        ref.addListenerForSingleValueEvent(valueEventListener.setCallback(deliveryData.device, cb));
        String md5Email = MD5.generateHash(userEmail);
        // The key timestamp keeps milliseconds, e.g. ..._09:05:07:042, so only deliveries of one
        // command in the same millisecond share a key; its '-', '_' and ':' separators avoid '/',
        // which Firebase treats as a path separator.
        ref.child(md5Email).child(deliveryData.device_id).child(deliveryData.command).child(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), currentTime, "yyyy-MM-dd_HH:mm:ss:SSS")).setValue(deliveryData);
    }

    // CALLBACKS - INTERFACES (BEGIN)
    public static interface INotificationDeliveryCallback {
        /**
         * Exactly one of these runs per confirmNotificationDelivery call, after the one-shot read
         * of delivered_notifications; Failed means that read was cancelled.
         */
        public void onNotificationDeliveryOk();
        public void onNotificationDeliveryFailed();
    }

    public static interface IConfigForDeviceCallback {
        /**
         * config is null when the device has no non-empty entry.
         */
        public void onReadConfig(FBaseDeviceSettingsData config);
        public void onCancelledReadConfig();
    }

    public static interface IPushDeviceConfigCallback {
        public void onPushConfigOk(FBaseDeviceSettingsData config);
        public void onPushConfigFailed();
    }

    public static interface IUpdateDeviceTokenCallback {
        public void onUpdateDeviceTokenOk();
        public void onUpdateDeviceTokenFailed();
    }

    public static interface IPushDebugLogsCallback {
        public void onPushDebugLogsOk();
        public void onPushDebugLogsFailed();
    }

    public static interface IDownloadFwConfigCallback {
        /**
         * Ok is also reported when the file list is empty or when single downloads fail; Failed is
         * reported only when reading the file list is cancelled.
         */
        public void onDownloadFwConfigOk();
        public void onDownloadFwConfigFailed();
    }
    // CALLBACKS - INTERFACES (END)

    public static final void downloadFwConfigs(final Context context, final IDownloadFwConfigCallback cb) {
        // Reads the list of file names from config/firmware/files in the database, then fetches
        // each one from the Storage folder config/firmware.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(DB_CONFIGS);
        ref = ref.child(DB_FIRMWARE);
        ref = ref.child(DB_FILES);

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> files = new ArrayList<>();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    // Each child value is converted with String.valueOf, so a child with no value
                    // becomes the text null.
                    String fName = String.valueOf(snap.getValue());
                    writeLog(context, "fileName="+fName);
                    files.add(fName);
                }
                if (files.size() > 0) {
                    StorageReference refX = FirebaseStorage.getInstance().getReference();
                    refX = refX.child(DB_CONFIGS);
                    refX = refX.child(DB_FIRMWARE);
                    getRemoteFile(context, refX, files, 0, cb);
                } else {
                    // nothing to download
                    if (cb != null) {
                        cb.onDownloadFwConfigOk();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (cb != null) {
                    cb.onDownloadFwConfigFailed();
                }
            }
        };
        ref.addListenerForSingleValueEvent(listener);
    }
}
