/*
 * Robolectric tests of the register and forgot-password links on the login form, run against an
 * account server started on the default port before each test and stopped after it. Each test
 * launches the phone, taps a link and checks that the web dialog loaded the address picked from a
 * per-endpoint string array. It then submits the page's form through the phone helper and checks
 * whether the dialog is still shown. A dialog closes only when its flow succeeds or the user
 * dismisses it.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register and forgot password from the login form: the web dialogs open on their page and close on the login page. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        phone = new Phone();
        phone.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails with a readable message when no dialog is open, rather than a null pointer inside the
     * shadow. Otherwise it returns the URL of the most recent load the Robolectric shadow
     * recorded.
     */
    private String shownUrl() {
        assertNotNull("no web page shown", phone.webView());
        return shadowOf(phone.webView()).getLastLoadedUrl();
    }

    /**
     * Returns the array entry at the app's current endpoint index, so the expected address follows
     * whichever endpoint is set. For example, with index 1 it gives the second URL in the array.
     */
    private String url(int array) {
        return phone.top().getResources().getStringArray(array)[AppData.getInstance().getEndpointIndex()];
    }

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        phone.click("btnRegister");
        assertEquals(url(R.array.register_urls), shownUrl());

        // Form fields are passed as alternating name and value arguments.
        phone.submitForm("account", "Dockside", "first_name", "Dana", "last_name", "Reed",
                "email", "dana@dockside.example", "password", "dana-pass4", "confirm", "dana-pass4");
        assertNull("the dialog closes on the login page", phone.webView());

        // The account just created on the server is accepted at once, and the login lands on the
        // main phone screen.
        phone.logIn("dana@dockside.example", "dana-pass4");
        assertTrue(phone.top() instanceof PhoneMainActivity);
    }

    @Test
    public void forgotPasswordSendsTheLinkAndCloses() throws Exception {
        phone.click("btnForgotPassword");
        assertEquals(url(R.array.forgot_password_urls), shownUrl());

        phone.submitForm("email", "bob@northside.example");
        assertNull("the dialog closes on the login page", phone.webView());
        // After the dialog closes, the login form's activity is back on top.
        assertTrue(phone.top() instanceof SplashScreen);
    }

    @Test
    public void dialogsStayOpenUntilTheFlowEnds() throws Exception {
        phone.click("btnRegister");
        // The two password fields differ on purpose, so the server answers with an error page and
        // the returned page text is checked.
        String answer = phone.submitForm("account", "Dockside", "first_name", "Dana", "last_name", "Reed",
                "email", "dana@dockside.example", "password", "dana-pass4", "confirm", "other-pass");
        assertTrue(answer.contains("The passwords differ"));
        assertNotNull(phone.webView());
        // Only the exact login URL closes it.
        shadowOf(phone.webView()).getWebViewClient().onLoadResource(phone.webView(), url(R.array.login_urls) + "?next=1");
        assertNotNull(phone.webView());
        // Tapping the bottom panel dismisses the dialog even though the flow has not ended.
        phone.click("bottomPanel");
        assertNull(phone.webView());

        phone.click("btnForgotPassword");
        answer = phone.submitForm("email", "nobody@northside.example");
        assertTrue(answer.contains("No account uses"));
        assertNotNull(phone.webView());
        // The back key is the other way to dismiss an open dialog.
        phone.back();
        assertNull(phone.webView());
    }
}
