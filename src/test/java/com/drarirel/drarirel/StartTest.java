/*
 * Checks the login form against the local account server. A good login stores the credentials and
 * the server's login response, opens the main tabs, and lets a later start skip the form. Empty
 * fields, a wrong password and an unreachable server each leave the splash screen up with their
 * own message.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.fragments.models.LoginCred;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // badLoginsStayOnTheForm stops this server partway through to cut the connection.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String message() {
        return ((TextView) phone.find("tvLoginMessage")).getText().toString();
    }

    @Test
    public void goodLoginIsSavedAndOpensTheTabs() {
        assertTrue(phone.top() instanceof SplashScreen);
        phone.logIn("alice@northside.example", "alice-pass1");

        assertTrue(phone.top() instanceof PhoneMainActivity);
        LoginCred saved = UserDataUtils.getLoginCredentials(phone.top());
        assertEquals("alice@northside.example", saved.getUsername());
        assertEquals("alice-pass1", saved.getPassword());
        // The stored login response carries the ID the server returns for this account, 2001.
        assertEquals("2001", UserDataUtils.getLoginResponse(phone.top()).ID);

        // The next start goes straight on with the saved login.
        phone.top().finish();
        phone.settle();
        phone.launch();
        assertTrue(phone.top() instanceof PhoneMainActivity);
    }

    @Test
    public void badLoginsStayOnTheForm() {
        // Clicking login with both fields empty shows the empty-fields message.
        phone.click("btnLogin");
        assertEquals(phone.top().getString(R.string.login_error_empty_fields), message());

        phone.logIn("alice@northside.example", "wrong");
        assertTrue(phone.top() instanceof SplashScreen);
        assertEquals(phone.top().getString(R.string.login_error_invalid_credentials), message());
        // A rejected login leaves no saved session.
        assertFalse(UserDataUtils.isLoggedIn(phone.top()));

        // With the server stopped, the request cannot connect, and that gets a message different
        // from a rejection.
        server.stop();
        phone.logIn("alice@northside.example", "alice-pass1");
        assertEquals(phone.top().getString(R.string.login_error_no_connection), message());
    }
}
