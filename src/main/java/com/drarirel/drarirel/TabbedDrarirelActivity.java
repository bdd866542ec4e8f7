/*
 * Base activity for a five-tab main screen. onCreate wires each tab panel to renderTab, which
 * swaps the icon, title and label of the old and new tab. It then calls activateTab, which uses
 * openFragment to put a new fragment for that tab into the R.id.content container. Secondary
 * screens, such as device pairing, go through switchToFragment into R.id.contentDetails on the
 * back stack. The current tab index in `tab` is shared state read by the click handlers, the user
 * filter and the dose tint. onResume registers the alert and scan-failure receivers, marks the app
 * as foreground, starts background services and runs the permission and config checks, and onPause
 * undoes the registrations and the foreground flag.
 */
package com.drarirel.drarirel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.customui.ThemeSettings;
import com.drarirel.drarirel.shared.fragments.AlertsFragment2;
import com.drarirel.drarirel.shared.fragments.BadgesFragment2;
import com.drarirel.drarirel.shared.fragments.DevicePairingFragment;
import com.drarirel.drarirel.shared.fragments.FragmentTag;
import com.drarirel.drarirel.shared.fragments.MoreFragment;
import com.drarirel.drarirel.shared.fragments.NowFragment;
import com.drarirel.drarirel.shared.fragments.TabbedReportsFragment;
import com.drarirel.drarirel.shared.fragments.TaskedFragment;
import com.drarirel.drarirel.shared.fragments.adapters.UserFilterSpinnerAdapter;
import com.drarirel.drarirel.shared.fragments.broadcasts.MoreFragmentBroadcast;
import com.drarirel.drarirel.shared.fragments.controllers.IUserFilteredView;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.AlertsManagerBroadcast;
import com.drarirel.drarirel.shared.services.DrarirelBgServicesStarter;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorBroadcast;
import com.drarirel.drarirel.shared.services.simulators.NowDataSimulator;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.IInputDialogListener;
import com.drarirel.drarirel.shared.utils.MD5;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UIThemeUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;
import java.util.TimeZone;

/**
 * Declared abstract, so a concrete subclass is what gets launched. The IDrarirelBtActivity
 * contract is met by getDrarirelBtMainService near the end of the class.
 */
public abstract class TabbedDrarirelActivity extends BaseDrarirelActivity
    implements IDrarirelBtActivity
{
    private static final String TAG = TabbedDrarirelActivity.class.getSimpleName();
    
    /**
     * Feeds userFilterSpinner. updateUserFilters refreshes its data and reapplies the stored
     * contact index.
     */
    protected UserFilterSpinnerAdapter userFilterSpinnerAdapter;
    
    protected RelativeLayout mainBackground;
    protected View rlNowBgPanel;
    protected View tabPanel;
    protected ImageView iconTab1;
    protected ImageView iconTab2;
    protected ImageView iconTab3;
    protected ImageView iconTab4;
    protected ImageView iconTab5;

    protected TextView tvTab1Label;
    protected TextView tvTab2Label;
    protected TextView tvTab3Label;
    protected TextView tvTab4Label;
    protected TextView tvTab5Label;
    
    protected Spinner userFilterSpinner;

    // Tabs arrays
    protected ImageView[] tabs;
    protected TextView[] tabLabels;
    protected View tab1Title;
    protected View tab2Title;
    protected View tab3Title;
    protected View tab4Title;
    protected View tab5Title;    
    protected View[] tabTitles;
    
    /**
     * Indexed by tab number 0 to 4, in the same order as the tabs, tabLabels and tabTitles arrays.
     * renderTab uses one index into all of them, so reordering one array without the others would
     * show the wrong icon for a tab.
     */
    protected int[] tab_icons_active = {
        R.drawable.tab_icon_active_now,  R.drawable.tab_icon_active_reports,
        R.drawable.tab_icon_active_alert, R.drawable.tab_icon_active_devices,
        R.drawable.tab_icon_active_more};
    protected int[] tab_icons_inactive = {
        R.drawable.tab_icon_inactive_now,  R.drawable.tab_icon_inactive_reports,
        R.drawable.tab_icon_inactive_alert, R.drawable.tab_icon_inactive_devices,
        R.drawable.tab_icon_inactive_more};

    /**
     * Index of the active tab, or -1 before the first renderTab call. renderTab treats -1 as
     * "nothing to deactivate". Other handlers compare it to 0 (Now), 1 (Reports) and 2 (Alerts).
     */
    protected int tab = -1;

    protected LinearLayout llBadgePanel;
    protected TextView tvBadgeCounter;
    
    protected ImageView title4IconRight;
    
    /**
     * Obtained in onCreate. It is started in onResume and stopped in onPause, but only when the
     * simulate-now preference is set.
     */
    protected NowDataSimulator nowDataSimulator;
    
    public static final int REQUEST_CODE_SCHEDULE_ALARM = 1099;
    
    // ========================================================================================
    // Broadcasts
    // ========================================================================================

    private BroadcastReceiver brNowDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only while the Now tab is active, by activateTab(0), and removed when
            // another tab opens or in onDestroy. Each UPDATE_DATA broadcast recomputes the dose
            // tint of rlNowBgPanel.
            renderNowBgPanel();
        }
    };    

    /**
     * Broadcast listener to process alerts data change
     */
    private BroadcastReceiver alertsDataListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for NEW_ALERT in onResume and removed in onPause. While it is registered,
            // each new alert recounts the badge.
            renderAlertCounter();
        }
    };
    
    /**
     * Broadcast listener for adapter scan failure; opens the Bluetooth troubleshooting screen.
     */
    private BroadcastReceiver adapterScanFailingBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume and unregistered in onPause, so the troubleshooting screen is
            // only launched from a scan-failure broadcast while this activity is resumed.
            Intent troubleshootIntent = new Intent(TabbedDrarirelActivity.this, 
                TroubleshootBtActivity.class);
            startActivity(troubleshootIntent);
        }
    }; 
    
    // ========================================================================================
    // Activity LifeCycle
    // ========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                        
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.titled_activity_main);                
        
        mainBackground = (RelativeLayout) findViewById(R.id.mainBackground);
        rlNowBgPanel = findViewById(R.id.rlNowBgPanel);
        tabPanel = findViewById(R.id.tabPanel);
        // refreshTheme writes to mainBackground, so it must run after that view is looked up.
        refreshTheme();
        
        iconTab1 = (ImageView) findViewById(R.id.iconTab1);
        findViewById(R.id.panelTab1).setOnClickListener(
            new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    // The click is taken on the whole panel, not only the icon. renderTab ignores
                    // a click on the tab that is already active.
                    renderTab(0);
                }
            });

        iconTab2 = (ImageView) findViewById(R.id.iconTab2);
        findViewById(R.id.panelTab2).setOnClickListener(
            new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    renderTab(1);
                }
            });

        iconTab3 = (ImageView) findViewById(R.id.iconTab3);
        findViewById(R.id.panelTab3).setOnClickListener(
            new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    renderTab(2);
                }
            });

        iconTab4 = (ImageView) findViewById(R.id.iconTab4);
        findViewById(R.id.panelTab4).setOnClickListener(
            new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    renderTab(3);
                }
            });
        
        // Note that tab5 is MORE tab.
        iconTab5 = (ImageView) findViewById(R.id.iconTab5);
        findViewById(R.id.panelTab5).setOnClickListener(
            new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                    renderTab(4);
                }
            });

        tvTab1Label = (TextView) findViewById(R.id.tvTab1Label);
        tvTab2Label = (TextView) findViewById(R.id.tvTab2Label);
        tvTab3Label = (TextView) findViewById(R.id.tvTab3Label);
        tvTab4Label = (TextView) findViewById(R.id.tvTab4Label);
        tvTab5Label = (TextView) findViewById(R.id.tvTab5Label);

        // The array order fixes the tab index. Position 0 is Now and position 4 is More, matching
        // the tab_icons arrays and the indices passed to renderTab.
        tabs = new ImageView[] {iconTab1, iconTab2, iconTab3, iconTab4, iconTab5};
        tabLabels = new TextView[] 
            {tvTab1Label, tvTab2Label, tvTab3Label, tvTab4Label, tvTab5Label};
        
        tab1Title = findViewById(R.id.tab1Title);
        // All five titles start hidden. renderTab makes only the active tab's title visible.
        tab1Title.setVisibility(View.INVISIBLE);

        tab2Title = findViewById(R.id.tab2Title);
        tab2Title.setVisibility(View.INVISIBLE);
        
        tab3Title = findViewById(R.id.tab3Title);
        tab3Title.setVisibility(View.INVISIBLE);
        
        tab4Title = findViewById(R.id.tab4Title);
        tab4Title.setVisibility(View.INVISIBLE);
        
        tab5Title = findViewById(R.id.tab5Title);
        tab5Title.setVisibility(View.INVISIBLE);
        
        tabTitles = new View[] 
            {tab1Title, tab2Title, tab3Title, tab4Title, tab5Title};
        
        llBadgePanel = (LinearLayout)findViewById(R.id.llBadgePanel);

        tvBadgeCounter = (TextView)findViewById(R.id.tvBadgeCounter);
        
        findViewById(R.id.title1IconRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        findViewById(R.id.title2IconLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writeLog(TAG, "pressed title2IconLeft");
            }
        });
        
        findViewById(R.id.title2IconRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writeLog(TAG, "pressed title2IconRight");
            }
        });

        findViewById(R.id.title5IconRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        findViewById(R.id.title3IconRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writeLog(TAG, "delete all alerts");
                // Deletion only happens on the Alerts tab. The fragment is found by the same tag
                // that openFragment used. The null check covers the case where the fragment has
                // not been added yet.
                if (tab == 2) {
                    AlertsFragment2 alertsFragment = (AlertsFragment2) fm
                        .findFragmentByTag(FragmentTag.AlertsFragment.getValue());
                    if (alertsFragment != null) {
                        alertsFragment.deleteAllAlerts();
                    }
                }
            }
        });
        
        title4IconRight = (ImageView) findViewById(R.id.title4IconRight);
        title4IconRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // showDeviceSelection does its own paused and foreground checks, so a tap while
                // backgrounded does nothing.
                showDeviceSelection();
            }
        });
        
        tab5Title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                writeLog(TAG, "tab5Title onLongClick");
                // Returning false leaves the long click unconsumed. The password prompt is shown
                // only when debug options are currently off.
                promptDebugPassword();
                return false;
            }
        });
        
        userFilterSpinner = (Spinner) findViewById(R.id.userFilterSpinner);
        userFilterSpinnerAdapter = new UserFilterSpinnerAdapter(this);
        userFilterSpinner.setAdapter(userFilterSpinnerAdapter);
        // Fills the adapter and selects the stored contact index before the selection listener is
        // attached.
        updateUserFilters(); 
        
        userFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                writeLog("userFilterSpinner",
                    "onItemSelected=" + pos);
                // The spinner position is passed on as a user index. Only the Reports tab reacts
                // to it; see onUserFilterChanged.
                onUserFilterChanged(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        TextView tvTab1Title = (TextView)findViewById(R.id.tvTab1Title); 
        TextView title3Label = (TextView)findViewById(R.id.title3Label);
        TextView title4Label = (TextView)findViewById(R.id.title4Label);
        TextView title5Label = (TextView)findViewById(R.id.title5Label);
        
        // Applies the app font to the tab labels, the badge counter and the visible title labels
        // in a single call.
        FontUtils.setTypeface(this, 
            new TextView[] {tvTab1Label, tvTab2Label, tvTab3Label, tvBadgeCounter, tvTab4Label, tvTab5Label,
                tvTab1Title, title3Label, title4Label, title5Label}, null, null);
        
        // First activation. Because `tab` is still -1, nothing is deactivated: the Now fragment
        // opens, its dose receiver is registered and the alert badge is counted.
        renderTab(0);

        // Created after the first renderTab. onResume and onPause rely on it being non-null.
        nowDataSimulator = NowDataSimulator.getInstance(this);
    }    

    @Override
    protected void onStart()
    {
        super.onStart();            
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The same preference check in onPause stops the simulator, so start and stop stay paired
        // as long as the preference does not change while resumed.
        if (SharedPrefUtils.isSimulateNow(getApplicationContext())) {
            nowDataSimulator.start();
        }

        // Version code and name are only logged. A NameNotFoundException is logged and onResume
        // continues with both values left null.
        String version = null, code = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            code = "" + pInfo.versionCode;
            version = pInfo.versionName;
            String msg = "Version Info\ncode" + code + ", name=" + version;
            writeLog(TAG, msg);
        } catch (PackageManager.NameNotFoundException nne) {
            nne.printStackTrace();
            dLogger.write(TAG, nne.getMessage());
        }
        
        // Local timezone.
        long time = System.currentTimeMillis();
        // The same millisecond value is formatted in local time and then in UTC. The two log lines
        // can be compared to check the device clock offset.
        String s1 = DateUtils.millisToString(time, "yyyy/MM/dd HH:mm:ss");
        writeLog(TAG, "Local Time=" + s1);
        
        // GMT timezone.
        TimeZone gmtTimeZone = TimeZone.getTimeZone("UTC");
        String s2 = DateUtils.millisToStringInTimezone(gmtTimeZone, time, 
            "yyyy/MM/dd HH:mm:ss");
        writeLog(TAG, "GMT Time from Local=" + s2);

        // User timezone.
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(getApplicationContext());
        // The login response can be null, for example before any login, so "N/A" is logged instead
        // of a timezone.
        if (loginResponse != null) {
            writeLog(TAG, "User TimeZone=" + loginResponse.Timezone);
        } else {
            writeLog(TAG, "User TimeZone=N/A");
        }
        
        // Collect metrics.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        String s = "metrics";
        s += "\ndensity=" + dm.density;
        s += "\nwidthPixels=" + dm.widthPixels;
        s += "\nheightPixels=" + dm.heightPixels;
        s += "\nxdpi="  + dm.xdpi;
        s += "\nydpi="  + dm.ydpi;
        s += "\nwidth_now_screen_test=" + getResources().getDimension(R.dimen.width_now_screen_test);
        writeLog(TAG, s);
        
        // Both receivers registered here are unregistered in onPause. This keeps each register
        // call paired with one unregister across repeated resume and pause cycles.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(AlertsManagerBroadcast.NEW_ALERT.getValue());
        bm.registerReceiver(alertsDataListener, filter);
        
        filter = new IntentFilter(
            DrarirelBtManagerBroadcast.ADAPTER_SCAN_FAILING.getValue());
        bm.registerReceiver(adapterScanFailingBr, filter);
        
        // Foreground state is kept in both appData and shared preferences. switchToFragment and
        // showDeviceSelection read the appData flag and return early when it is false.
        appData.setForeground(true);
        SharedPrefUtils.setIsForeground(getApplicationContext(), true);
        // The background services starter is sent a start intent on every resume, not only the
        // first.
        startServices();
        
        // The alert receiver was unregistered while paused, so the badge is recounted here to
        // catch alerts that arrived in the meantime.
        renderAlertCounter();
        renderTitleVisibility();
        checkLoggingPermissions();
        checkLocationPermissions();
        // Runs last because it may start the config activity and finish this one.
        checkForCfgUpdates();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (SharedPrefUtils.isSimulateNow(getApplicationContext())) {
            // Stops the simulator started in onResume when the preference is still set.
            nowDataSimulator.stop();
        }
        
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(alertsDataListener);
        bm.unregisterReceiver(adapterScanFailingBr);
        
        appData.setForeground(false);
        SharedPrefUtils.setIsForeground(getApplicationContext(), false);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Drops the cached wearers data each time the activity stops, so it is rebuilt after a
        // restart.
        resetTabData();
        
        writeLog(TAG, "onStop");
    }

    @Override
    protected void onDestroy()
    {
        // Not removed in onPause because it stays registered for as long as the Now tab is active.
        // Unregistering a receiver that is not registered is a no-op in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brNowDataChange);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        int stack = fm.getBackStackEntryCount();
        writeLog(TabbedDrarirelActivity.class.getSimpleName(), "onBackPressed stack=" + stack);
        
        if (stack > 0) {
            super.onBackPressed();
            return;
        }

        // If stack <= 0, then must be on the root fragment.
        
        super.onBackPressed(); 
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {       
        writeLog(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading the first entry.
        if (requestCode == DrarirelPermission.EXTERNAL_STORAGE.getValue()) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                writeLog(TAG, "Storage permission granted");
            } else {
                // On denial, the user is asked whether to try again. "Yes" re-requests storage
                // access, and a further denial reaches this branch again.
                DialogUtil.showConfirmationDialog(this,
                    AppUtils.getStringFromResource(getApplicationContext(), R.string.dialog_title_warning, 
                        "Warning"),
                    getString(R.string.dialog_message_logging_will_not_work), 
                    getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener()
                {
                    @Override
                    public void onOkPress()
                    {
                        requestStoragePermission();
                    }
    
                    @Override
                    public void onCancelPress()
                    {
                    }
                });
            }
        } else if (requestCode == DrarirelPermission.LOCATION.getValue()) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant clears the never-ask flag so location can be requested later.
                SharedPrefUtils.setNeverAskLocation(this, false);
            } else {
                // After a denial, the flag is set only when Android will no longer show a
                // rationale. That typically means the user chose not to be asked again.
                SharedPrefUtils.setNeverAskLocation(this, !ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    "android.permission.ACCESS_FINE_LOCATION"));
            }
        } else {
            // Request codes other than storage and location are handled by the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    public void logOff()
    {
        // Do nothing.
    }
    
    // ========================================================================================
    // Permissions 
    // ========================================================================================
    
    private void checkLoggingPermissions()
    {
        // The boolean result is ignored. The call is made only for its side effect of requesting
        // storage access when it is missing.
        if (appData.isSaveLogs()) {
            hasStoragePermission();
        }
    }    
    
    private void checkLocationPermissions()
    {
        // Clears the never-ask flag when location is already granted or a rationale can still be
        // shown. This method never sets the flag to true; only a denial handled in
        // onRequestPermissionsResult can do that.
        if (DeviceInfoUtil.areRequiredLocationPermissionsGranted(this)
            || ActivityCompat.shouldShowRequestPermissionRationale(this, 
                "android.permission.ACCESS_FINE_LOCATION")) {
            SharedPrefUtils.setNeverAskLocation(this, false);
        }
    }
    
    private final void requestStoragePermission()
    {
        // Read and write are requested together under the EXTERNAL_STORAGE code. The answer
        // arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"},
            DrarirelPermission.EXTERNAL_STORAGE.getValue());
    }
    
    public final boolean hasStoragePermission()
    {
        // Below Lollipop this returns true without checking. At or above it, only the write
        // permission is checked, and a missing grant triggers a request and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return false;
            }
        }        
        return true;
    }
    
    // ========================================================================================
    // Methods
    // ========================================================================================
    
    public void switchToFragment(Fragment f, String tag, boolean dontReplaceIfDiff)
    {
        // Nothing is committed while paused or not in the foreground. A commit after
        // onSaveInstanceState throws IllegalStateException.
        if (paused) {
            return;
        }
        if (!appData.isForeground()) {
            return;
        }

        // If the requested fragment is already replaced, do nothing.
        Fragment dest = fm.findFragmentByTag(tag);
        if (dest != null) {
            return;
        }
        
        FragmentTransaction ft = fm.beginTransaction();
        // When true, the transaction is added to the back stack under the tag, so Back pops it and
        // restores the previous details content.
        if (dontReplaceIfDiff) {
            ft.addToBackStack(tag);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // There is a container inside tab page where we want to replace these fragments.
        ft.replace(R.id.contentDetails, f, tag);
        // commit is asynchronous. The new fragment is not findable by tag until the transaction
        // runs.
        ft.commit();
    }
    
    public void toggleTabs(boolean visible)
    {
        if (visible) {
            tabPanel.setVisibility(View.VISIBLE);
        } else {
            tabPanel.setVisibility(View.INVISIBLE);
        }
    }

    protected void openFragment(FragmentTag fragmentTag, boolean dontReplaceIfDiff)
    {
        // Every call creates a new fragment instance and replaces whatever is in R.id.content.
        // Revisiting a tab therefore starts with a fresh fragment rather than the old one.
        FragmentTransaction ft = fm.beginTransaction();

        TaskedFragment fragment = null;
        
        switch (fragmentTag)
        {
        case NowFragment:
            fragment = new NowFragment();
            break;
        case ReportsFragment:
            fragment = new TabbedReportsFragment();
            break;
        case AlertsFragment:
            fragment = new AlertsFragment2();
            break;
        case BadgesFragment: 
            fragment = new BadgesFragment2();
            break;
        case MoreFragment:
            fragment =  new MoreFragment();
            break;
        }

        if (dontReplaceIfDiff) {
            // Tab switches pass false, so tab fragments never go on the back stack.
            ft.addToBackStack(fragmentTag.getValue());
        }
        
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        
        // There is a container outside the tab pages where we want to replace these fragments.
        ft.replace(R.id.content, fragment, fragmentTag.getValue());
        ft.commit();
    }

    protected void activateTab(int newTab)
    {
        // Every branch that leaves the Now tab unregisters brNowDataChange. Unregistering when it
        // is not registered does nothing.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TabbedDrarirelActivity.this);
        
        switch (newTab) {
        case 0:
            openFragment(FragmentTag.NowFragment, false);
            
            // Register to modify background shading on dose changes.
            IntentFilter filter = new IntentFilter(DrarirelBtProcessorBroadcast.UPDATE_DATA.getValue());
            // renderTab returns early when the same tab is chosen again, so this registration is
            // not repeated for a second tap on Now.
            bm.registerReceiver(brNowDataChange, filter);

            break;
            
        case 1:
            // The reports period is reset to 0 each time the Reports tab opens, before its
            // fragment is created.
            appData.setReportsPeriod(0);
            openFragment(FragmentTag.ReportsFragment, false);

            // Just in case user was coming from Now.
            bm.unregisterReceiver(brNowDataChange);
            break;
            
        case 2:
            openFragment(FragmentTag.AlertsFragment, false);
            
            // Just in case user was coming from Now.
            bm.unregisterReceiver(brNowDataChange);
            break;
            
        case 3:
            openFragment(FragmentTag.BadgesFragment, false);
            
            // Just in case user was coming from Now.
            bm.unregisterReceiver(brNowDataChange);
            break;
                        
            // Note that tab5 is MORE tab.
        case 4:
            openFragment(FragmentTag.MoreFragment, false);
            
            // Just in case user was coming from Now.
            bm.unregisterReceiver(brNowDataChange);
            break;
        }
        
        // Runs after the switch. It clears the tint for every tab except Now and computes it
        // immediately for Now.
        renderNowBgPanel();
    }
    
    protected void onUserFilterChanged(int pos)
    {       
        // Only the Reports tab (index 1) uses the filter. Its fragment is found by tag and cast to
        // IUserFilteredView; a null result, before the fragment is added, is skipped.
        if (tab == 1) {
            IUserFilteredView view = (IUserFilteredView) fm.findFragmentByTag(
                FragmentTag.ReportsFragment.getValue());
            if (view != null) {
                view.changeUser(pos);
            }
        }
    }
    
    private void resetTabData()
    {
        // Called from onStop. It clears the wearers data held in appData.
        appData.setWearersFragmentData(null);
    }

    /**
     * Hides the right icon of the fourth tab's title.
     */
    public void renderTitleVisibility()
    {
        // The icon is hidden unconditionally, no matter which tab or state is current.
        title4IconRight.setVisibility(View.INVISIBLE);
    }
    
    public void showDeviceSelection()
    {
        if (paused) {
            return;
        }
        if (!appData.isForeground()) {
            return;
        }
        
        // Opened in the details container with the back stack flag set. A second call while it is
        // shown does nothing, because switchToFragment finds its tag.
        Fragment f = new DevicePairingFragment();
        switchToFragment(f, DevicePairingFragment.TAG, true);
    }
    
    private void startServices()
    {
        // Starts DrarirelBgServicesStarter as a service. It is called from each onResume.
        Intent data = new Intent(this, DrarirelBgServicesStarter.class);
        startService(data);        
    }
    
    public void clearSavedCredentials()
    {
        // Credentials are cleared before SplashScreen starts. The extra asks it to skip its
        // background permission check. finish removes this activity so Back cannot return to it.
        AppUtils.clearUserCredentials(getApplicationContext());
        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtra("com.drarirel.drarirel.SplashScreen.INTENT_EXTRA_SKIP_BG_PERMISSION_CHECK", true);
        startActivity(intent);
        finish();
    }
    
    /**
     * Switching from 0 to 2, for example: icon 0 gets its inactive drawable, title 0 is hidden and
     * label 0 turns the inactive color. Then index 2 gets its active drawable, visible title and
     * active color. activateTab(2) opens Alerts and unregisters the Now receiver, and the badge is
     * recounted. newTab must be in 0..4 or the array lookups throw.
     */
    public void renderTab(int newTab)
    {
        // Tab opened is already open.
        if (newTab == tab) {
            return;
        }
                
        // Deactivate current tab, if any.
        if (tab > -1) {
            tabs[tab].setImageResource(tab_icons_inactive[tab]);
            tabTitles[tab].setVisibility(View.INVISIBLE);
            tabLabels[tab].setTextColor(
                ContextCompat.getColor(this, R.color.font_tab_label_inactive));
        }
        
        // Activate new tab.
        tab = newTab;
        tabs[tab].setImageResource(tab_icons_active[tab]);
        tabTitles[tab].setVisibility(View.VISIBLE);
        tabLabels[tab].setTextColor(
            ContextCompat.getColor(this, R.color.font_tab_label_active));
        
        activateTab(newTab);

        renderAlertCounter();
    }
    
    public void refreshTheme()
    {
        getSharedPreferences(
            AppUtils.getStringFromResource(getApplicationContext(), R.string.shared_pref_key, 
                "1e6eff0e477b5d039acab89aa1de8893"),
            Context.MODE_PRIVATE);
        
        // Only the theme at position 4 is used, and only when the list has more than four entries.
        // Otherwise the background keeps its layout value. That theme applies either its picture
        // resource or a black background color.
        List<ThemeSettings> themes = UIThemeUtils.getAllThemes(this);
        if (themes != null && themes.size() > 4) {
            ThemeSettings theme = themes.get(4);
            if (theme.isPicture()) {
                int id = theme.getResourceId();
                mainBackground.setBackgroundResource(id);
            } else {
                mainBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_color_black));
            }
        }
    }
    
    public void updateUserFilters()
    {
        userFilterSpinnerAdapter.updateData();
        // The selection is only set when the adapter has items. The stored contact index is
        // assumed to be in range for the refreshed data.
        if (userFilterSpinnerAdapter.getCount() > 0) {
            userFilterSpinner.setSelection(appData.getContactIndex());
        }        
    }
    
    private void renderNowBgPanel()
    {
        // Only show on NOW tab.
        if (tab != 0) {
            // A color value of 0 is fully transparent, which removes the tint.
            rlNowBgPanel.setBackgroundColor(0);
            return;
        }
        
        IDrarirelBtManager drarirelBtManager = getDrarirelBtMainService();
        // A null manager does not clear the tint; the dosimeter check below still runs. Only a
        // manager that reports itself turned off clears it.
        if (drarirelBtManager != null && !drarirelBtManager.isTurnedOn()) {                     
            rlNowBgPanel.setBackgroundColor(0);
            return;
        }
        
        LocalDosimeterData connectedDosimeter = appData.getConnectedDosimeter();
        if (connectedDosimeter.isConnected()) {
            // The adjusted dose picks one of three bands: below DOSAGE_VALUE_MIN is low, from MIN
            // up to but not including DOSAGE_VALUE_MED is medium, and MED or above is high. With
            // MIN of 1 and MED of 5, for example, an adjusted value of 3 gives the medium color
            // and exactly 5 gives high.
            double dosage = DosageUtil.adjustDosage((float) connectedDosimeter.getCdr());
            if (dosage < DosageUtil.DOSAGE_VALUE_MIN) {
                rlNowBgPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.dose_plot_low_transparent));
            } else if (dosage >= DosageUtil.DOSAGE_VALUE_MIN && 
                dosage < DosageUtil.DOSAGE_VALUE_MED) {
                rlNowBgPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.dose_plot_medium_transparent));
            } else {
                rlNowBgPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.dose_plot_high_transparent));
            }
        } else {
            // A disconnected dosimeter shows no tint.
            rlNowBgPanel.setBackgroundColor(0);
        }
    }
    
    private void checkForCfgUpdates()
    {
        // Signals that file containing configuration CFG values needs parsed and stored.
        if (SharedPrefUtils.isCfgUpdateNeeded(getApplicationContext())) {
            // When a config update is flagged, the config activity replaces this one. The rest of
            // onResume has already run by this point.
            Intent cfgIntent = new Intent(this, ServiceCfgActivity.class);                    
            startActivity(cfgIntent);
            finish();
        }
    }

    public void renderAlertCounter()
    {
        int alertCount = 0;
        
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(getApplicationContext());
        if (loginResponse != null) {
            // New alerts are counted for the logged-in user's ID. With no login response the count
            // stays 0.
            alertCount = db.countNewAlerts(loginResponse.ID);
        } 
        
        writeLog(TAG, "renderAlertCounter  alertCount=" + alertCount);
        
        tvBadgeCounter.setText(Integer.toString(alertCount));
        
        // A count of 0 removes the badge from layout with GONE. Any other count shows it with the
        // number set above.
        if (alertCount == 0) {
            llBadgePanel.setVisibility(View.GONE);
        } else {
            llBadgePanel.setVisibility(View.VISIBLE);
        }
    }
    
    public NowDataSimulator getNowDataSimulator()
    {
        return nowDataSimulator;
    }
    
    public boolean isFragmentShown(String tag)
    {
        // True when any fragment with this tag is currently known to the fragment manager, in
        // either container.
        Fragment f = fm.findFragmentByTag(tag);
        return f != null;
    }
    
    // ========================================================================================
    // BT Manager
    // ========================================================================================
    
    @Override
    public IDrarirelBtManager getDrarirelBtMainService()
    {   
        // The local variable shadows the inherited appData field and reads the singleton directly.
        // Callers such as renderNowBgPanel check the result for null.
        AppData appData = AppData.getInstance();
        return appData.getBtManager();
    }
    
    // ========================================================================================
    // Toggle Debug Options
    // ========================================================================================
    
    private void toggleDebugOptions()
    {
        // The new value is the inverse of the persisted preference, not of the appData field. It
        // is written to both, then a local broadcast announces the change.
        appData.setShowDebugOptions(!SharedPrefUtils.showDebugOptions(getApplicationContext()));
        SharedPrefUtils.setShowDebugOptions(getApplicationContext(), 
            appData.isShowDebugOptions());
        
        Intent intent = new Intent(MoreFragmentBroadcast.DEBUG_VIEW_SETTING_CHANGED.getValue());
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.sendBroadcast(intent);
    }
    
    private void promptDebugPassword()
    {
        // A password is required only to turn debug options on. When they are already on, a long
        // press turns them off directly.
        if (!SharedPrefUtils.showDebugOptions(getApplicationContext())) {
            DialogUtil.displayPasswordInputDialog(this, 
                getString(R.string.dialog_message_check_debug_password),
                getString(R.string.button_ok), getString(R.string.button_cancel), 
                new IInputDialogListener()
            {
                @Override
                public void onSubmit(String text)
                {
                    // Hash of master password.
                    String hash = "8b698e6d4f03bff565c088f7c137d0e7";
                    // The input is hashed with MD5 and compared to the stored hash. A match
                    // toggles debug options; anything else shows an error dialog whose dismiss
                    // does nothing further.
                    String passwordHash = MD5.generateHash(text);
                    
                    writeLog(TAG, "debug password submitted");

                    if (passwordHash.compareTo(hash) == 0) {
                        toggleDebugOptions();
                    } else {
                        DialogUtil.displayAlert(TabbedDrarirelActivity.this, 
                            getString(R.string.title_error), 
                            getString(R.string.error_message_wrong_password_debug),
                            getString(R.string.button_ok), 
                            new DialogInterface.OnDismissListener()
                        {
                            public void onDismiss(DialogInterface dialog)
                            {
                            }
                        });
                    }
                }
            });
        } else {
            toggleDebugOptions();
        }
    } 
}
