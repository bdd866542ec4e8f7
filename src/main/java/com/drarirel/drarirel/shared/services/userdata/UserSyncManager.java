/*
 * Runs a repeating chain of server requests that refreshes the logged-in user's data: login, the
 * timezone list (at most once a day), all users, the account's dosimeters, and the device's push
 * token. Each step is started from the previous step's success callback. Any failure or missing
 * login ends the chain through restart, which clears isActive and posts syncStarter on a private
 * HandlerThread after a delay. A fully successful cycle waits a stored, longer delay instead. The
 * single instance starts the first cycle from its constructor, and results go into AppData, shared
 * preferences and the DrarirelDb cache.
 */
package com.drarirel.drarirel.shared.services.userdata;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.API2GetTimezoneResponse;
import com.drarirel.drarirel.api.API2UpdateMobileRequestBody;
import com.drarirel.drarirel.api.API2UpdateMobileResponse;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.GetAllUsersResponse;
import com.drarirel.drarirel.api.LoginRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.LoginResponseCode;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.asynctasks.UpdateMobileTask;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.services.firebase.DrarirelFBaseDataUtil;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.CryptoConf;
import com.drarirel.drarirel.shared.utils.Cryptographic;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.FwConfigUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class periodically runs a one-way sync of important user data, so
 * the devices will be fully enabled even if user data is out-of-date at startup.
 */
public class UserSyncManager {

    public static final String TAG = "UserSyncManager";

    /**
     * Five minutes in milliseconds (300,000 ms), the retry delay used after every failed or
     * skipped step.
     */
    public static final long WAIT_TIME_SHORT = 5 * 60 * 1000;
    /**
     * Fifteen minutes in milliseconds (900,000 ms).
     */
    public static final long WAIT_TIME_LONG = 15 * 60 * 1000;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile UserSyncManager instance;

    /**
     * Only the context of the first call with a non-null context is kept. A call with a null
     * context before any instance exists returns null.
     */
    public static UserSyncManager getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (UserSyncManager.class) {
                if (instance == null) {
                    instance = new UserSyncManager(context);
                }
            }
        }
        return instance;
    }

    private Handler handler;
    private HandlerThread handlerThread;
    private Context context;
    private AppData appData;
    private DrarirelLogger dLogger;

    /**
     * Building the instance starts its thread and the first sync cycle at once, so the first
     * getInstance call returns after the login request has been enqueued.
     */
    private UserSyncManager(Context context) {
        this.context = context;
        this.dLogger = DrarirelLogger.getInstance(context);
        appData = AppData.getInstance();

        // The handler's looper thread is used only to run syncStarter after the delays posted by
        // restart; the network steps run in their callbacks.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        writeLog(TAG, "init");
        startSync();
    }

    private void writeLog(String tag, String msg) {
        if (dLogger != null) {
            dLogger.write(tag, msg);
        }
    }

    /**
     * True from startSync until restart. Only restart clears it, so a second startSync cannot
     * begin a parallel chain while a cycle is in flight.
     */
    private boolean isActive;

    private void startSync() {
        if (isActive) {
            return;
        }
        isActive = true;
        writeLog(TAG, "startSync");
        doLogin();
    }

    /**
     * Copies stored preferences into AppData. It runs after each successful login or cached-data
     * fallback, before the timezone step.
     */
    private void loadAppSettings() {
        appData.setThemeKey(SharedPrefUtils.getThemeKey(context));
        appData.setSimulateNow(SharedPrefUtils.isSimulateNow(context));
        appData.setSimulateAlert(SharedPrefUtils.simulateAlert(context));
        appData.setRemoteLogging(SharedPrefUtils.remoteLogging(context));
        appData.setShowConsole(SharedPrefUtils.showConsole(context));
        appData.setMaxDevice(SharedPrefUtils.getMaxDevice(context));
        appData.setSaveLogs(SharedPrefUtils.isSaveLogs(context));
        appData.setLocationActive(SharedPrefUtils.getLocationActive(context));
        appData.setLocationPause(SharedPrefUtils.getLocationPause(context));
        appData.setScanUnpairedActive(SharedPrefUtils.getUnpairedScanActive(context));
        appData.setScanUnpairedPaused(SharedPrefUtils.getUnpairedScanPaused(context));
        appData.setScanPairedActive(SharedPrefUtils.getPairedScanActive(context));
        appData.setScanPairedPaused(SharedPrefUtils.getPairedScanPaused(context));
        appData.setShowDebugOptions(SharedPrefUtils.showDebugOptions(context));
        appData.setLatestFwOnly(SharedPrefUtils.latestFwOnly(context));

        // POSSIBLE TODO: Move this conversion to SharedPrefUtils.getAlertsSyncInterval()
        final int seconds = (int) (SharedPrefUtils.getAlertsSyncInterval(context) / 1000);
        appData.setAlertSyncInterval(seconds);
        appData.setFastAlgo(SharedPrefUtils.oadFastAlgo(context));
        appData.setDosimeterReadInterval(SharedPrefUtils.getDosimeterReadInterval(context));
        appData.setUseJwtEndpoint(SharedPrefUtils.jwtEndpointOn(context));

        // A firmware definition is chosen only when none is set yet, taking the last entry of the
        // list. An empty list leaves it null, to be tried again on the next cycle.
        if (appData.getFwDefinition() == null) {
            List<FwDefinition> defList = FwConfigUtils.getDosimeterFwDefinitions(context);
            if (defList.size() > 0) {
                appData.setFwDefinition(defList.get(defList.size()-1));
            }
        }
        if (appData.getCradleFwDefinition() == null) {
            List<FwDefinition> defList = FwConfigUtils.getCradleFwDefinitions(context);
            if (defList.size() > 0) {
                appData.setCradleFwDefinition(defList.get(defList.size()-1));
            }
        }

        appData.setPreferredDeviceKey(UserDataUtils.getPreferredDeviceKey(context));
    }

    /**
     * Ends the current chain. Clearing isActive before posting lets the delayed syncStarter pass
     * the guard in startSync.
     */
    private void restart(long waitTime) {
        writeLog(TAG, "restart=" + waitTime);
        isActive = false;
        handler.postDelayed(syncStarter, waitTime);
    }

    private void setDefaultContactIndex (LoginResponse loginResponse) {
        // Make sure appData is set to the default contact properly
        appData.setContactIndex(0);
        DrarirelDb db = DrarirelDb.getInstance(context);
        List<API2User> contactList = db.getContacts(loginResponse.Account);
        String currentContact = loginResponse.Email;
        final int n = contactList.size();
        for (int i=0; i<n; i++) {
            if (contactList.get(i).Email.equalsIgnoreCase(currentContact)) {
                appData.setContactIndex(i);
                break;
            }
        }
    }

    /**
     * Entry of each cycle. When no user is logged in, nothing is sent and the cycle is retried in
     * five minutes.
     */
    private void doLogin() {
        if (SharedPrefUtils.isLoggedIn(context)) {
            writeLog(TAG, "doLogin");
            // Marks a session refresh as running. Every path through loginResponseCb, and its
            // onFailure, sets the flag back to false.
            SharedPrefUtils.setUserSessionOngoing(context, true);
            String savedUsername = SharedPrefUtils.getUsername(context);
            String savedPassword = SharedPrefUtils.getPassword(context);
            String iv = CryptoConf.IV.getValue();
            String key = CryptoConf.PSK.getValue();
            // Both credentials are stored encrypted with the same key, each with its own IV.
            String username = Cryptographic.decrypt(savedUsername, key, iv);
            String password = Cryptographic.decrypt(savedPassword, key, iv);
            LoginRequestBody request = new LoginRequestBody(username, password);
            // The request is asynchronous; the rest of the chain continues from loginResponseCb.
            DrarirelApiWrapper.getInstance(context).
                    getApi2().
                    login(request).
                    enqueue(loginResponseCb);
        } else {
            restart(WAIT_TIME_SHORT);
        }
    }

    private Callback<LoginResponse> loginResponseCb = new Callback<LoginResponse>() {
        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
            if (response.isSuccessful()) {
                LoginResponse loginResponse = response.body();
                writeLog(TAG, "loginResponseCb success loginResponse.ID="
                        + (loginResponse != null ? loginResponse.ID : null));
                // A successful HTTP status with no body or no user ID is handled as a failed
                // login, without clearing credentials.
                if (loginResponse == null || loginResponse.ID == null) {
                    SharedPrefUtils.setUserSessionOngoing(context, false);
                    restart(WAIT_TIME_SHORT);
                } else {
                    // The contact index is chosen only when no login response is known yet, so a
                    // selection made in an earlier cycle is kept on later logins.
                    LoginResponse cachedLoginResponse = UserDataUtils.getLoginResponse(context);
                    if (cachedLoginResponse == null) {
                        // Pick the default contact if no login response is cached yet
                        setDefaultContactIndex(loginResponse);
                    }
                    appData.setLoginResponse(loginResponse);
                    // The session timestamp is written only on a real server login, not on the
                    // cached fallback below.
                    SharedPrefUtils.setLastUserSessionUpdate(context, System.currentTimeMillis());
                    SharedPrefUtils.setUserSessionOngoing(context, false);
                    loadAppSettings();
                    doSyncTimezones();
                }
            } else {
                int errorCode = response.code();
                writeLog(TAG, "loginResponseCb failure errorCode=" + errorCode);
                // Bad credentials are cleared, and the cycle waits until the user logs in again.
                if (errorCode == LoginResponseCode.INVALID_USERNAME_OR_PASSWORD.getValue()) {
                    SharedPrefUtils.setUserSessionOngoing(context, false);
                    AppUtils.clearUserCredentials(context);
                    restart(WAIT_TIME_SHORT);

                } else {
                    // Any other error code falls back to the login data saved in the database for
                    // the decrypted username. When none is found, credentials are cleared as for a
                    // bad password.
                    String savedUsername = SharedPrefUtils.getUsername(context);
                    boolean successOfLoadingOldData = false;
                    if (savedUsername != null) {
                        String iv = CryptoConf.IV.getValue();
                        String key = CryptoConf.PSK.getValue();
                        String username = Cryptographic.decrypt(savedUsername, key, iv);
                        DrarirelDb db = DrarirelDb.getInstance(context);
                        LoginResponse savedLoginResponse = db.getSavedUserData(username);
                        if (savedLoginResponse != null) {
                            successOfLoadingOldData = true;
                            SharedPrefUtils.setUserSessionOngoing(context, false);
                            appData.setLoginResponse(savedLoginResponse);
                            loadAppSettings();
                            doSyncTimezones();
                        }
                    }
                    if (!successOfLoadingOldData) {
                        SharedPrefUtils.setUserSessionOngoing(context, false);
                        AppUtils.clearUserCredentials(context);
                        restart(WAIT_TIME_SHORT);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<LoginResponse> call, Throwable t) {
            SharedPrefUtils.setUserSessionOngoing(context, false);
            restart(WAIT_TIME_SHORT);
        }
    };

    /**
     * Stops the cycle unless a user is logged in and a login response is available. The timezone
     * list is fetched only when the last fetch is at least a day away; otherwise the chain goes
     * straight to the user sync.
     */
    private void doSyncTimezones() {
        if (SharedPrefUtils.isLoggedIn(context) &&
                UserDataUtils.getLoginResponse(context) != null) {
            long lastUpdate = SharedPrefUtils.getLastTimezoneSync(context);
            long now = System.currentTimeMillis();
            // Math.abs makes a clock moved back by more than a day also trigger a fetch. Example:
            // a last sync 30 hours ago gives 108,000,000 ms, at least DAY_IN_MILLIS (86,400,000),
            // so the list is fetched; 2 hours ago skips it.
            long timeDiff = Math.abs(now - lastUpdate);
            writeLog(TAG, "timeDiff=" + timeDiff);
            if (timeDiff >= DateUtils.DAY_IN_MILLIS) {
                writeLog(TAG, "doSyncTimezones");
                DrarirelApiWrapper.getInstance(context).
                        getApi2().
                        getTimezoneList().
                        enqueue(timezoneResponseCb);
            } else {
                doSyncAllUsers();
            }
        } else {
            restart(WAIT_TIME_SHORT);
        }
    }

    private Callback<API2GetTimezoneResponse> timezoneResponseCb = new Callback<API2GetTimezoneResponse>() {
        @Override
        public void onResponse(Call<API2GetTimezoneResponse> c, Response<API2GetTimezoneResponse> r) {
            writeLog(TAG, "API2GetTimezoneResponse success");
            API2GetTimezoneResponse response = r.body();
            int responseCode = r.code();
            // Only a 200 with a body replaces the cache. The old timezones are cleared before
            // saving, and the sync time is stamped only after saving, so a failed attempt is
            // retried next cycle.
            if (responseCode == 200 && response != null) {
                DrarirelDb db = DrarirelDb.getInstance(context);
                db.clearCachedTimezoneData();
                db.saveTimezoneData(response.list);
                SharedPrefUtils.setLastTimezoneSync(context, System.currentTimeMillis());
                doSyncAllUsers();
            } else {
                restart(WAIT_TIME_SHORT);
            }
        }

        @Override
        public void onFailure(Call<API2GetTimezoneResponse> c, Throwable t) {
            writeLog(TAG, "API2GetTimezoneResponse failure");
            restart(WAIT_TIME_SHORT);
        }
    };

    /**
     * Same login guard as the timezone step; the response continues in getAllUsersCb.
     */
    private void doSyncAllUsers() {
        if (SharedPrefUtils.isLoggedIn(context) &&
                UserDataUtils.getLoginResponse(context) != null) {
            writeLog(TAG, "doSyncAllUsers");
            DrarirelApiWrapper.getInstance(context).
                    getApi2().
                    getAllUsers().
                    enqueue(getAllUsersCb);
        } else {
            restart(WAIT_TIME_SHORT);
        }
    }

    private Callback<GetAllUsersResponse> getAllUsersCb = new Callback<GetAllUsersResponse>() {
        @Override
        public void onResponse(Call<GetAllUsersResponse> c, Response<GetAllUsersResponse> r) {
            writeLog(TAG, "GetAllUsersResponse success");
            GetAllUsersResponse response = r.body();
            int responseCode = r.code();
            // A 200 with no body stops the cycle. A body whose Data is null skips saving but still
            // moves on to the dosimeter step.
            if (responseCode == 200) {
                LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
                if (loginResponse == null) {
                    restart(WAIT_TIME_SHORT);
                } else {
                    if (response != null) {
                        if (response.Data != null) {
                            // The first user whose ID matches the logged-in ID gets the api key
                            // from the login response before all users are saved as contacts.
                            for (API2User u : response.Data) {
                                // Give the logged-in user's entry the cached api key
                                if (u.ID.equals(loginResponse.ID)) {
                                    u.ApiKey = loginResponse.ApiKey;
                                    break;
                                }
                            }
                            DrarirelDb db = DrarirelDb.getInstance(context);
                            db.saveContacts(response.Data);
                            // The logged-in user's cached readings are dropped each time the
                            // contact list is refreshed.
                            db.clearReadingsCache(loginResponse.ID);
                        }
                        doSyncAccountDosimeters();
                    } else {
                        restart(WAIT_TIME_SHORT);
                    }
                }
            } else {
                restart(WAIT_TIME_SHORT);
            }
        }

        @Override
        public void onFailure(Call<GetAllUsersResponse> c, Throwable t) {
            writeLog(TAG, "GetAllUsersResponse failure");
            restart(WAIT_TIME_SHORT);
        }
    };

    /**
     * Needs a logged-in user, a login response and a non-null account, since the dosimeter request
     * is made per account. Any missing piece schedules a retry.
     */
    private void doSyncAccountDosimeters() {
        if (SharedPrefUtils.isLoggedIn(context)) {
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse != null) {
                String account = loginResponse.Account;
                if (account != null) {
                    writeLog(TAG, "doSyncAccountDosimeters");
                    DrarirelApiWrapper.getInstance(context).
                            getApi2().
                            dosimeterByAccount(account).
                            enqueue(accountDosimeterCb);
                } else {
                    restart(WAIT_TIME_SHORT);
                }
            } else {
                restart(WAIT_TIME_SHORT);
            }
        } else {
            restart(WAIT_TIME_SHORT);
        }
    }

    private Callback<List<API2AccountDosimeterItem>> accountDosimeterCb =
            new Callback<List<API2AccountDosimeterItem>>() {
        @Override
        public void onResponse(Call<List<API2AccountDosimeterItem>> call, Response<List<API2AccountDosimeterItem>> r) {
            writeLog(TAG, "AccountDosimeterResponse success");
            // An error response saves nothing, so the stored dosimeters are kept.
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse != null) {
                String account = loginResponse.Account;
                List<API2AccountDosimeterItem> list = r.body();
                // The call does not check for a null body here. On success the account's stored
                // dosimeters are deleted first, then replaced by the new list.
                if (account != null && r.isSuccessful()) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    db.deleteDosimetersForAccount(account);
                    db.saveAccountDosimeters(list);
                    // A missing or empty list sends a local ACCOUNT_DOSIMETERS_EMPTY broadcast to
                    // receivers registered in this app.
                    if (list == null || list.size() == 0) {
                        Intent intent = new Intent(DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY.getValue());
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
                // Runs after both successful and unsuccessful HTTP responses; only a missing login
                // response or a transport failure ends the cycle here.
                doSyncDeviceToken();
            } else {
                restart(WAIT_TIME_SHORT);
            }
        }

        @Override
        public void onFailure(Call<List<API2AccountDosimeterItem>> call, Throwable t) {
            writeLog(TAG, "AccountDosimeterResponse failure");
            restart(WAIT_TIME_SHORT);
        }
    };

    /**
     * Reports this device's push token and device ID for the logged-in user and account.
     * UpdateMobileTask sends it and reports back through updateMobileCb.
     */
    private void doSyncDeviceToken () {
        if (SharedPrefUtils.isLoggedIn(context)) {
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse != null) {
                try {
                    String fBaseToken = FirebaseInstanceId.getInstance().getToken();
                    String deviceId = DeviceInfoUtil.getDeviceId(context);
                    writeLog(TAG, "doSyncDeviceToken fBaseToken=" + fBaseToken + "\ndevice_id=" + deviceId);
                    API2UpdateMobileRequestBody reqBody = new API2UpdateMobileRequestBody();
                    reqBody.User = loginResponse.ID;
                    reqBody.Account = loginResponse.Account;
                    reqBody.DeviceType = "Android";
                    reqBody.DeviceToken = fBaseToken;
                    UpdateMobileTask task = new UpdateMobileTask(context, deviceId, reqBody, updateMobileCb);
                    task.execute();
                } catch (IncompatibleClassChangeError e) {
                    // Keep the sync cycle going if the device info lookup fails
                    e.printStackTrace();
                    restart(WAIT_TIME_SHORT);
                }
            } else {
                restart(WAIT_TIME_SHORT);
            }
        } else {
            restart(WAIT_TIME_SHORT);
        }
    }

    /**
     * onResponse runs for any HTTP response, error statuses included, so the last sync time is
     * stamped without checking the status.
     */
    private Callback<API2UpdateMobileResponse> updateMobileCb = new Callback<API2UpdateMobileResponse>() {

        @Override
        public void onResponse(Call<API2UpdateMobileResponse> call, Response<API2UpdateMobileResponse> response) {
            writeLog(TAG, "API2UpdateMobileResponse success");
            SharedPrefUtils.setLastGcmSync(context, System.currentTimeMillis());
            // The token's debug copy closes the cycle; its callback schedules the next one.
            DrarirelFBaseDataUtil.updateDeviceToken(context, updateDeviceTokenCallback);
        }

        @Override
        public void onFailure(Call<API2UpdateMobileResponse> call, Throwable t) {
            writeLog(TAG, "API2UpdateMobileResponse failure");
            restart(WAIT_TIME_SHORT);
        }

    };

    private DrarirelFBaseDataUtil.IUpdateDeviceTokenCallback updateDeviceTokenCallback =
            new DrarirelFBaseDataUtil.IUpdateDeviceTokenCallback() {
        @Override
        public void onUpdateDeviceTokenOk() {
            writeLog(TAG, "updateDeviceTokenCallback onUpdateDeviceTokenOk");
            // After a full successful cycle, the next one waits the delay stored in preferences
            // rather than either constant.
            restart(SharedPrefUtils.getUserSessionWaitLong(context));
        }

        @Override
        public void onUpdateDeviceTokenFailed() {
            writeLog(TAG, "updateDeviceTokenCallback onUpdateDeviceTokenFailed");
            restart(WAIT_TIME_SHORT);
        }
    };

    /**
     * Posted by restart, possibly more than once; running it restarts the chain from doLogin on
     * the handler thread.
     */
    private Runnable syncStarter = new Runnable() {
        @Override
        public void run() {
            try {
                // Cancels every other pending post of this runnable on the handler before the
                // startSync call below may post a new one.
                handler.removeCallbacks(this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            startSync();
        }
    };
}
