/*
 * Checks logging off from the More tab against a local AccountServer. login launches the app,
 * signs in and waits for the first sync. logOff scrolls the More menu to its last row, taps Log
 * Out and confirms. The tests check what logging off clears: the session on the server, the stored
 * login, and the screen the app returns to. One test checks that logging in again stores the same
 * password as a new value. Another checks that, with the server down, logging off leaves
 * everything as it was.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.fragments.DebugOptionsFragment;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log off from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class LogOffTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        phone.launch();
        // Signs in against the server that setUp started.
        phone.logIn("alice@northside.example", "alice-pass1");
        // The app's first sync after the login.
        phone.waitFor(1500);
        // A successful login lands on PhoneMainActivity.
        assertTrue(phone.top() instanceof PhoneMainActivity);
    }

    private void logOff() {
        phone.click("More");
        // Scrolled to the end, as a person does when the row is below the screen.
        ListView menu = (ListView) phone.find("listView");
        // Selects the last index, so the Log Out row is laid out and can be clicked.
        menu.setSelection(menu.getCount() - 1);
        phone.settle();
        phone.click("Log Out");
        assertNotNull(phone.find("Do you want to log off your account?"));
        phone.click("Yes");
        // Gives the log-off request and the screen change simulated time to finish.
        phone.waitFor(1500);
    }

    @Test
    public void logOffEndsTheSessionAndShowsTheLoginForm() {
        login();
        // Sessions open after this login, compared with the count after logging off.
        int open = server.state().sessionCount();

        logOff();
        assertTrue(phone.top() instanceof SplashScreen);
        // The splash screen is opened with the extra that skips the background permission check.
        assertTrue(phone.top().getIntent().getBooleanExtra(SplashScreen.INTENT_EXTRA_SKIP_BG_PERMISSION_CHECK, false));
        assertFalse(UserDataUtils.isLoggedIn(phone.top()));
        // Logging off ends exactly one server session.
        assertEquals(open - 1, server.state().sessionCount());
        assertNotNull(phone.find("btnLogin"));
    }

    @Test
    public void theSamePasswordIsSavedAsNewTextAtTheNextLogin() {
        login();
        // The stored form of the password before logging off.
        String saved = SharedPrefUtils.getPassword(phone.top());
        logOff();

        phone.logIn("alice@northside.example", "alice-pass1");
        assertTrue(phone.top() instanceof PhoneMainActivity);
        assertEquals("alice-pass1", UserDataUtils.getLoginCredentials(phone.top()).getPassword());
        // The same password is stored again, and the stored form differs from the one saved at the
        // first login.
        assertNotEquals(saved, SharedPrefUtils.getPassword(phone.top()));
    }

    @Test
    public void logOffRowFollowsTheDebugRowAndNeedsTheServer() {
        // Turned on before login, so the More menu has a Debug Options row.
        SharedPrefUtils.setShowDebugOptions(RuntimeEnvironment.getApplication(), true);
        login();
        phone.click("More");
        phone.click("Debug Options");
        // The Debug Options screen shows as a fragment found by its tag.
        assertNotNull(((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(DebugOptionsFragment.TAG));
        phone.back();

        // With the server stopped, the log-off confirmation cannot reach it.
        server.stop();
        logOff();
        assertTrue(phone.top() instanceof PhoneMainActivity);
        assertNotNull(phone.find(phone.top().getString(R.string.dialog_message_server_unreachable)));
        // The failed log-off keeps the user on the main screen, shows the unreachable dialog and
        // keeps the stored login.
        assertTrue(UserDataUtils.isLoggedIn(phone.top()));
    }
}
