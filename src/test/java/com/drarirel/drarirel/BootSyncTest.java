/*
 * Checks, under Robolectric, what the app does when the phone boots with a login already stored.
 * Each test starts a local AccountServer and a fresh process before building the Phone. savedLogin
 * then logs in through the app's own API and leaves behind the encrypted credentials and the login
 * response. The boot tests turn persistent services on, boot, give the syncs simulated time, and
 * read the results back from DrarirelDb, SharedPrefUtils and the notification shadow. The last
 * test skips booting and drives the location service directly, with fixes from the Phone.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.drarirel.drarirel.shared.services.location.DrarirelLocationService;
import com.drarirel.drarirel.api.LoginRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.utils.CryptoConf;
import com.drarirel.drarirel.shared.utils.Cryptographic;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootSyncTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Started before anything touches the app, so that savedLogin's login call and the syncs
        // that follow a boot find a server listening.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        // Each test begins in a new simulated process; the tests that boot more than once call it
        // again before each later boot.
        Phone.newProcess();
        phone = new Phone();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the fixed port that the next test's setUp starts a server on
        // again.
        server.stop();
    }

    /** What an earlier login left: the encrypted credentials, the user's data and the session cookies. */
    static void savedLogin(String user, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The call runs synchronously through execute(), so the response body is ready when
        // saveUserData stores it below.
        LoginResponse login = DrarirelApiWrapper.getInstance(context).getApi2()
                .login(new LoginRequestBody(user, password)).execute().body();
        // The password-replacing test uses the same CryptoConf key and IV, so both writes store
        // values encrypted the same way.
        String key = CryptoConf.PSK.getValue();
        String iv = CryptoConf.IV.getValue();
        // commit() writes synchronously, so the credentials are stored before the test boots the
        // phone.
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
        // Every boot test sets this flag before phone.boot().
        SharedPrefUtils.setPersistentServices(context, true);

        phone.boot();
        // Two seconds of simulated time for the boot's syncs to reach the server and store their
        // results.
        phone.waitFor(2000);

        DrarirelDb db = DrarirelDb.getInstance(context);
        // Two contacts, one cached time zone, at least one alert and a server time together show
        // that each sync ran.
        assertEquals(2, db.getContacts("1001").size());
        assertNotNull(db.getCachedTimezoneData("7"));
        assertFalse(db.getAlerts("2001", 0, null).isEmpty());
        assertNotNull(SharedPrefUtils.getTimerServerTime(context));
        // Alice's alerts are all older than half a minute: none is notified.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is held under AlertsSyncManager's id.
        assertNull(shadowOf(notifications).getNotification(AlertsSyncManager.NOTIFICATION_ID));
    }

    @Test
    public void aNewAlertRaisesANotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JsonObject body = new JsonObject();
        body.addProperty("Title", "High dose rate");
        body.addProperty("Message", "100001 reads 120 mrem/hr");
        // The alert is stamped with the current time and pushed before the boot, so it counts as
        // new when the alerts sync reads it.
        server.state().pushAlert(server.state().findUser("2001"), body, System.currentTimeMillis());
        savedLogin("alice@northside.example", "alice-pass1");
        SharedPrefUtils.setPersistentServices(context, true);

        phone.boot();
        phone.waitFor(2000);
        Notification shown = shadowOf(notifications).getNotification(AlertsSyncManager.NOTIFICATION_ID);
        // The notification's title is the alert's Title field.
        assertEquals("High dose rate", shadowOf(shown).getContentTitle());
    }

    @Test
    public void userSyncFetchesTimeZonesOnceADayAndDropsARejectedLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        savedLogin("alice@northside.example", "alice-pass1");
        SharedPrefUtils.setPersistentServices(context, true);
        phone.boot();
        phone.waitFor(2000);
        assertNotNull(DrarirelDb.getInstance(context).getCachedTimezoneData("7"));

        // The next start within the day keeps the time zones it has.
        DrarirelDb.getInstance(context).clearCachedTimezoneData();
        // Cached time zones were cleared, so only a new fetch could bring back entry 7.
        Phone.newProcess();
        phone.boot();
        phone.waitFor(1500);
        // Still empty: this second boot, within the day, did not fetch time zones.
        assertNull(DrarirelDb.getInstance(context).getCachedTimezoneData("7"));
        assertTrue(UserDataUtils.isLoggedIn(context));

        // A saved password that the server no longer accepts is dropped.
        context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE).edit()
                .putString(SharedPrefKey.PASSWORD.getValue(),
                        Cryptographic.encrypt("old-pass", CryptoConf.PSK.getValue(), CryptoConf.IV.getValue()))
                .commit();
        // A third boot, now with a password the server rejects.
        Phone.newProcess();
        phone.boot();
        phone.waitFor(1500);
        assertFalse(UserDataUtils.isLoggedIn(context));
    }

    @Test
    public void locationFixesGetPlaceNamesFromTheGeocoder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location service gets both location permissions before it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Creating the singleton starts the service; settle lets its setup run before the first
        // fix.
        DrarirelLocationService.getInstance(app);
        phone.settle();
        AppData appData = AppData.getInstance();

        // The phone finds itself in Portland: the geocoder names it.
        phone.location(45.52, -122.68);
        phone.waitFor(1000);
        // The place name comes from the geocoder after the 1 s wait, not from the fix itself.
        assertEquals("Portland", appData.getCurrenLocation().getLocationName());

        // A minute on, a fix 300 m away within the hour is discarded; one in Seattle gets its own name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // 0.0027 degrees of latitude at about 111 km per degree is roughly 300 m from the first
        // fix.
        phone.location(45.5227, -122.68);
        phone.waitFor(500);
        // The latitude is still the first fix's 45.52, so the close fix did not replace it.
        assertEquals(45.52, appData.getCurrenLocation().getLatitude(), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        phone.location(47.60, -122.33);
        phone.waitFor(1000);
        // A distant fix replaces the location and is given its own name.
        assertEquals("Seattle", appData.getCurrenLocation().getLocationName());
    }
}
