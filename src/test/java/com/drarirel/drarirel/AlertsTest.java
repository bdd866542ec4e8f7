/*
 * Robolectric tests that drive the app's Alerts tab against a local account server: each test
 * starts the server, launches the phone, logs in as alice, then checks what the tab counts, lists,
 * shows and deletes. Alerts made with freshAlert are stored on the server for user 2001, next to
 * the two the account already holds, so the expected counts are those two plus the pushed ones.
 * Helpers poll with until, and openAlerts waits for the sync dialog to close before any row is
 * read.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.AccountState;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.shared.fragments.AlertLocationFragment;
import com.drarirel.drarirel.shared.services.alerts.AlertUtils;
import com.drarirel.drarirel.shared.services.alerts.AlertsSyncManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private AccountServer server;
    private Phone phone;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
        // Gives the launched app a second to settle before the first click.
        phone.waitFor(1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        phone.logIn("alice@northside.example", "alice-pass1");
        // The background alerts sync has run once it records its time.
        until(() -> AlertUtils.getLastAlertSync(app) > 0);
        // No to the location question the Now tab asks.
        phone.click("No");
    }

    /** Lets the app work until the condition holds, for at most ten seconds. */
    private void until(BooleanSupplier condition) {
        // A hundred tries of 100 ms make the ten-second cap; the condition is checked before each
        // wait, so one that already holds costs no wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.waitFor(100);
        }
        // Checked again after the loop so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** An alert the server stores for alice now, as a dosimeter's push does. */
    private AccountState.Alert freshAlert(String dosage) {
        JsonObject body = new JsonObject();
        body.addProperty("Title", "High dose rate");
        body.addProperty("Message", "Alice Walker's dosimeter measured a high dose rate.");
        body.addProperty("Dosage", dosage);
        body.addProperty("Location", "45.5200,-122.6800");
        body.addProperty("LocationName", "Pioneer Square");
        // Stamped with the current time, so it is the newest alert and lands in the first row.
        return server.state().pushAlert(server.state().findUser("2001"), body, System.currentTimeMillis());
    }

    private List<AccountState.Alert> serverAlerts() {
        return server.state().alertsPage("2001", 1);
    }

    /** Opens the Alerts tab and waits for its sync's progress dialog to go. */
    private void openAlerts() {
        phone.click("panelTab3");
        // One window left means only the activity remains and the progress dialog has closed.
        until(() -> phone.windows().size() == 1);
    }

    private RecyclerView list() {
        return (RecyclerView) phone.find("recyclerView");
    }

    private String text(View root, String idName) {
        // Ids are looked up by name at run time, so rows take the same string names as phone.find;
        // an unknown name yields id 0, no view is found and the call throws.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean badgeShown() {
        // The badge panel is absent from the view tree when nothing is counted.
        return phone.find("llBadgePanel") != null;
    }

    @Test
    public void alertsFromTheServerAreCountedListedAndDeleted() {
        // Pushed before login so the first sync finds it new and raises both the badge and the
        // notification.
        freshAlert("1500");
        login();

        // The new alert rings and is counted on the Alerts tab.
        assertTrue(badgeShown());
        assertEquals("1", ((TextView) phone.find("tvBadgeCounter")).getText().toString());
        assertEquals("High dose rate", shadowOf(shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE)).getNotification(AlertsSyncManager.NOTIFICATION_ID))
                .getContentTitle().toString());

        openAlerts();
        // The two alerts the account already holds plus the fresh one.
        assertEquals(3, list().getAdapter().getItemCount());
        View first = list().getChildAt(0);
        assertEquals("Alice Walker", text(first, "tvFullName"));
        assertEquals("Pioneer Square", text(first, "tvLocation"));
        // The dosage pushed as 1500 is expected shown as 150.000, a tenth of it with three
        // decimals.
        assertEquals("150.000", text(first, "tvCumulativeDoseValue"));
        // Seen alerts are no longer counted.
        assertFalse(badgeShown());

        // Swipe the newest row open and delete it.
        phone.swipe(first.findViewById(R.id.foregroundView), -600);
        // A 600-pixel swipe to the left must leave the foreground shifted left, uncovering the
        // delete action.
        assertTrue(first.findViewById(R.id.foregroundView).getTranslationX() < 0);
        phone.click("llDelete");
        assertNotNull(phone.find("Remove alert 1 from this list?"));
        phone.click("Yes");
        // A second for the delete request and the list refresh before counts are read.
        phone.waitFor(1000);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(2, serverAlerts().size());
        // With the fresh alert gone, the first row is an older alert of the account.
        assertEquals("Portland", text(list().getChildAt(0), "tvLocation"));

        // Clear deletes them all, here and on the server.
        phone.click("title3IconRight");
        // Confirms the clear dialog.
        phone.click("Yes");
        phone.waitFor(1000);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, serverAlerts().size());
    }

    @Test
    public void anAlertShowsWhereItHappened() {
        login();
        openAlerts();
        View first = list().getChildAt(0);
        String date = text(first, "tvDate");
        // Tapping a row's content opens that alert's detail view.
        first.findViewById(R.id.rlContentPanel).performClick();
        phone.waitFor(1000);

        assertEquals("Alice Walker", ((TextView) phone.find("tvTitle")).getText().toString());
        // The detail's time must match the date text of the row it came from.
        assertEquals(date, ((TextView) phone.find("tvTime")).getText().toString());
        assertEquals("64.000 mrem/hr", ((TextView) phone.find("tvReading")).getText().toString());
        Fragment shown = ((TabbedDrarirelActivity) phone.top()).getSupportFragmentManager()
                .findFragmentByTag(AlertLocationFragment.TAG);
        SupportMapFragment mapFragment = (SupportMapFragment) shown.getChildFragmentManager()
                .findFragmentByTag(AlertLocationFragment.TAG + "Map");
        // A one-element array, because the lambda can only assign through an effectively final
        // reference.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Lets the map callback run before the result is checked.
        phone.waitFor(100);
        assertNotNull(map[0]);
        LatLng target = map[0].getCameraPosition().target;
        // The camera must sit on the stored alert's position, 45.5231 and -122.6765, within a
        // millionth of a degree.
        assertEquals(45.5231, target.latitude, 1e-6);
        assertEquals(-122.6765, target.longitude, 1e-6);

        phone.back();
        // Going back closes the detail and leaves the list with its two alerts.
        assertTrue(phone.find("tvTitle") == null);
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void alertsBeyondTheFirstPageAreFetched() {
        for (int i = 0; i < 10; i++) {
            // Ten new alerts plus the two existing ones give the 12 expected, so pages past the
            // first must be fetched.
            freshAlert("100");
        }
        login();
        openAlerts();
        assertEquals(12, list().getAdapter().getItemCount());
    }

    @Test
    public void withoutTheServerNoAlertIsDeleted() {
        login();
        openAlerts();
        // Stopped only after the list has loaded, so just the delete requests fail.
        server.stop();

        phone.swipe(list().getChildAt(0).findViewById(R.id.foregroundView), -600);
        phone.click("llDelete");
        phone.click("Yes");
        phone.waitFor(1000);
        // The failure shows an Error dialog, which back then dismisses.
        assertNotNull(phone.find("Error"));
        phone.back();
        // Nothing was deleted, so both rows remain.
        assertEquals(2, list().getAdapter().getItemCount());

        phone.click("title3IconRight");
        phone.click("Yes");
        phone.waitFor(1000);
        assertNotNull(phone.find("Error"));
        phone.back();
        assertEquals(2, list().getAdapter().getItemCount());
    }
}
