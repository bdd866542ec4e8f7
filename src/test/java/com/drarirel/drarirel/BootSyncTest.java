package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.HandlerThread;

import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.DrarirelMasterService;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.location.DrarirelLocationService;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.services.time.DrarirelTimeKeeper;
import com.drarirel.drarirel.shared.services.userdata.UserSyncManager;
import com.drarirel.drarirel.api.LoginRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.utils.CryptoConf;
import com.drarirel.drarirel.shared.utils.Cryptographic;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class BootSyncTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        freshProcess();
        phone = new Phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A reboot ends the app's process: its singletons' threads stop and the next ones start afresh. */
    static void freshProcess() throws ReflectiveOperationException {
        Class<?>[] singletons = {AppData.class, DrarirelDb.class, DrarirelApiWrapper.class, DrarirelLogger.class,
                DrarirelMasterService.class, UserSyncManager.class, AlertsSyncManager.class, DrarirelTimeKeeper.class,
                DrarirelLocationService.class};
        for (Class<?> cls : singletons) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            for (Field f : cls.getDeclaredFields()) {
                f.setAccessible(true);
                if (instance != null && f.getType() == Timer.class) ((Timer) f.get(instance)).cancel();
                if (instance != null && f.getType() == HandlerThread.class) ((HandlerThread) f.get(instance)).quit();
            }
            field.set(null, null);
        }
    }

    /** What an earlier login left: the encrypted credentials, the user's data and the session cookies. */
    static void savedLogin(String user, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginResponse login = DrarirelApiWrapper.getInstance(context).getApi2()
                .login(new LoginRequestBody(user, password)).execute().body();
        String key = CryptoConf.PSK.getValue();
        String iv = CryptoConf.IV.getValue();
        context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE).edit()
                .putString(SharedPrefKey.USERNAME.getValue(), Cryptographic.encrypt(user, key, iv))
                .putString(SharedPrefKey.PASSWORD.getValue(), Cryptographic.encrypt(password, key, iv))
                .commit();
        DrarirelDb.getInstance(context).saveUserData(user, login);
    }

    @Test
    public void bootWithSavedLoginSyncsWithTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        savedLogin("alice@northside.example", "alice-pass1");
        SharedPrefUtils.setPersistentServices(context, true);

        phone.boot();
        phone.waitFor(2000);

        DrarirelDb db = DrarirelDb.getInstance(context);
        assertEquals(2, db.getContacts("1001").size());
        assertNotNull(db.getCachedTimezoneData("7"));
        assertFalse(db.getAlerts("2001", 0, null).isEmpty());
        assertNotNull(SharedPrefUtils.getTimerServerTime(context));
    }
}
