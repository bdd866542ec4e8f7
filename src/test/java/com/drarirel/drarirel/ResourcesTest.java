/*
 * Opens the app's screens against the local account server and checks each of them. After a login,
 * one test checks the five tab labels and that each tab shows its own view. The other opens every
 * screen, fragment, dialog and activity once and gathers each failure into one list. The helpers
 * share that list: show() and close() record dialogs that throw or never get a window, and rows()
 * counts visible list rows for the row checks. The single assertion at the end reports every
 * failure together. Dialogs reachable before the login are opened on the first activity, and the
 * rest are opened on the main activity after it.
 */
package com.drarirel.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.host.AccountServer;
import com.drarirel.drarirel.host.Phone;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.fragments.AboutFragment;
import com.drarirel.drarirel.shared.fragments.AlertLocationFragment;
import com.drarirel.drarirel.shared.fragments.CradleListFragment;
import com.drarirel.drarirel.shared.fragments.CumulativeDoseFragment;
import com.drarirel.drarirel.shared.fragments.DebugOptionsFragment;
import com.drarirel.drarirel.shared.fragments.DeviceDetailsFragment;
import com.drarirel.drarirel.shared.fragments.DevicePairingFragment;
import com.drarirel.drarirel.shared.fragments.DosageLocationFragment;
import com.drarirel.drarirel.shared.fragments.DosageReviewDetailsFragment;
import com.drarirel.drarirel.shared.fragments.DosageReviewFragment;
import com.drarirel.drarirel.shared.fragments.ForgotPasswordDialog;
import com.drarirel.drarirel.shared.fragments.IndeterminateProgDialog;
import com.drarirel.drarirel.shared.fragments.TimezoneSettingsFragment;
import com.drarirel.drarirel.shared.fragments.UpdateCradleFwDialog;
import com.drarirel.drarirel.shared.fragments.UpdateFwDialog;
import com.drarirel.drarirel.shared.fragments.UserSettingsFragment;
import com.drarirel.drarirel.shared.fragments.WebExperiencesDialog;
import com.drarirel.drarirel.shared.fragments.WebFaqDialog;
import com.drarirel.drarirel.shared.fragments.WebForgotPasswordDialog;
import com.drarirel.drarirel.shared.fragments.WebGeneralDialog;
import com.drarirel.drarirel.shared.fragments.WebRegisterDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private AccountServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // The server runs on the default port for each test and is stopped in tearDown, so the
        // next test can bind it again.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
        Phone.newProcess();
        phone = new Phone();
        phone.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        // Logs in with the account the server holds; the main activity is on top afterwards.
        phone.logIn("alice@northside.example", "alice-pass1");
        // The location question over the tabs, when it is asked.
        if (phone.find("button2") != null) phone.click("button2");
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void theMainActivityOpensWithItsFiveTabs() {
        login();
        assertTrue(phone.top() instanceof PhoneMainActivity);
        assertEquals("Now", text("tvTab1Label"));
        assertEquals("Reports", text("tvTab2Label"));
        assertEquals("Alerts", text("tvTab3Label"));
        assertEquals("Devices", text("tvTab4Label"));
        assertEquals("More", text("tvTab5Label"));
        // The view expected on each tab, in tab order; after each tab's panel is clicked, its view
        // must be found.
        String[] shown = {"tvCurrentLocation", "tvDoseTab1", "title3Label", "title4Label", "title5Label"};
        for (int i = 0; i < 5; i++) {
            phone.click("panelTab" + (i + 1));
            assertNotNull(shown[i], phone.find(shown[i]));
        }
    }

    /** The list rows shown under a view: list and recycler items. */
    private static int rows(View view) {
        // A hidden view adds no rows, so only rows on the shown tab are counted.
        if (!view.isShown()) return 0;
        // A list or recycler counts its children, which are the rows laid out, not the adapter's
        // item count; lists nested inside a row are not searched.
        if (view instanceof AdapterView || view instanceof RecyclerView) return ((ViewGroup) view).getChildCount();
        int rows = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows += rows(((ViewGroup) view).getChildAt(i));
        }
        return rows;
    }

    /**
     * Each screen, fragment, dialog and list row is opened once through the class that inflates its
     * layout; a layout that does not inflate throws. The reading page and reading locations
     * fragments (with the map marker) are left out: nothing in the app opens them.
     */
    @Test
    public void everyLayoutInflatesInTheClassThatUsesIt() {
        List<String> failed = new ArrayList<>();
        // This is the activity shown before the login; its dialogs are tested here.
        FragmentActivity splash = (FragmentActivity) phone.top();
        // show() handles a dialog built here; the Web dialogs open through their own display(),
        // and close() then checks them.
        show(failed, splash, new ForgotPasswordDialog());
        WebForgotPasswordDialog.display(splash);
        close(failed, splash.getSupportFragmentManager());
        WebRegisterDialog.display(splash);
        close(failed, splash.getSupportFragmentManager());

        // The tabs with their rows: the reports user filter, alerts, devices and the more menu.
        login();
        FragmentActivity main = (FragmentActivity) phone.top();
        // Tab 1 is opened but not counted; tabs 2 to 5 must each show at least one row after a
        // short wait for their data.
        for (int i = 1; i <= 5; i++) {
            phone.click("panelTab" + i);
            phone.waitFor(300);
            if (i > 1 && rows(main.getWindow().getDecorView()) == 0) failed.add("rows of tab " + i);
        }
        // The More tab, clicked last, is the fragment in the content container; its web dialogs
        // live in its child fragment manager, which close() searches.
        Fragment more = main.getSupportFragmentManager().findFragmentById(R.id.content);
        WebFaqDialog.display(more);
        close(failed, more.getChildFragmentManager());
        WebGeneralDialog.display(more);
        close(failed, more.getChildFragmentManager());
        WebExperiencesDialog.display(more);
        close(failed, more.getChildFragmentManager());

        // The alert and the dosimeter that a click on their rows hands on.
        DrarirelDb db = DrarirelDb.getInstance(main);
        // These fragments get the first alert and contact and the first dosimeter from the
        // database, as a row click would hand them on, so the login's sync must have stored them.
        AlertLocationFragment alertLocation = new AlertLocationFragment();
        alertLocation.setAlertData(db.getAlerts("2001", 0, null).get(0));
        alertLocation.setUser(db.getContacts("1001").get(0));
        DeviceDetailsFragment deviceDetails = new DeviceDetailsFragment();
        deviceDetails.setDosimeterData(db.getDosimetersForAccount("1001").get(0));
        Fragment[] fragments = {new AboutFragment(), new UserSettingsFragment(), new TimezoneSettingsFragment(),
                new DebugOptionsFragment(), new DosageReviewFragment(), new DosageReviewDetailsFragment(),
                new CradleListFragment(), new DevicePairingFragment(), deviceDetails, alertLocation,
                new DosageLocationFragment(), new CumulativeDoseFragment()};
        // For these fragments, a view with no rows also counts as a failure.
        List<Class<?>> withRows = Arrays.asList(TimezoneSettingsFragment.class, CradleListFragment.class,
                DevicePairingFragment.class, DeviceDetailsFragment.class);
        TabbedDrarirelActivity tabs = (TabbedDrarirelActivity) main;
        for (Fragment f : fragments) {
            String name = f.getClass().getSimpleName();
            try {
                // Each fragment is swapped in with a back-stack entry, so back() returns to the
                // main screen before the next; an inflation error is caught and recorded.
                tabs.switchToFragment(f, name, true);
                phone.settle();
                if (f.getView() == null || (withRows.contains(f.getClass()) && rows(f.getView()) == 0)) failed.add(name);
            } catch (RuntimeException e) {
                failed.add(name + " " + e);
            }
            phone.back();
        }
        show(failed, main, new IndeterminateProgDialog());
        show(failed, main, new UpdateFwDialog());
        show(failed, main, new UpdateCradleFwDialog());

        // Each activity must be on top after its intent is started; if it is, back() closes it
        // before the next one.
        for (Class<?> cls : new Class<?>[]{DebugOptionsActivity.class, ServiceCfgActivity.class, TroubleshootBtActivity.class}) {
            try {
                main.startActivity(new Intent(main, cls));
                phone.settle();
                if (!cls.isInstance(phone.top())) failed.add(cls.getSimpleName());
                else phone.back();
            } catch (RuntimeException e) {
                failed.add(cls.getSimpleName() + " " + e);
            }
        }
        // Comparing with an empty list makes a failure print every recorded name at once.
        assertEquals(new ArrayList<String>(), failed);
    }

    /** Closes the dialog that display() opened; it must have been shown. */
    private void close(List<String> failed, FragmentManager fm) {
        // Settling first lets display() commit, so the dialog is among the fragments.
        phone.settle();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                // A dialog fragment without a dialog never built its window; it is recorded but
                // still dismissed.
                if (((DialogFragment) f).getDialog() == null) failed.add(f.getClass().getSimpleName());
                ((DialogFragment) f).dismiss();
            }
        }
        phone.settle();
    }

    private void show(List<String> failed, FragmentActivity activity, DialogFragment dialog) {
        try {
            // The simple class name serves as the tag.
            dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
            // A layout that does not inflate throws here. The firmware dialogs close themselves at
            // once when no update is queued.
            activity.getSupportFragmentManager().executePendingTransactions();
            phone.settle();
            // Dismissed only while still added, since a dialog that closed itself is already gone.
            if (dialog.isAdded()) dialog.dismiss();
            phone.settle();
        } catch (RuntimeException e) {
            failed.add(dialog.getClass().getSimpleName() + " " + e);
        }
    }
}
