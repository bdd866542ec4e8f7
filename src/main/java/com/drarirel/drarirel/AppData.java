/*
 * Holds the app's shared runtime state in one process-wide instance that getInstance() creates on
 * first use: login and cookies, graph caches, location, the connected dosimeter, scan and location
 * timings, firmware image sets and debug switches. The private no-arg constructor sets the
 * defaults. writeToParcel and the Parcel constructor move a fixed subset of fields through a
 * Parcel, in the same order, into a separate object. copy() then pulls most of that subset back
 * into the singleton by reference. Fields outside the parcel, such as btManager, the firmware
 * definitions and the report fields, exist only in memory on the instance that holds them.
 */
package com.drarirel.drarirel;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.DosageGraphFilterMode;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.UserLocation;
import com.drarirel.drarirel.shared.fragments.models.WearersFragmentData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Object container for shared application data
 *
 */
public class AppData implements Parcelable {

    /**
     * Builds a detached AppData from a Parcel, not the singleton. BaseDrarirelActivity merges such a
     * copy into the singleton with copy().
     */
    public static final Parcelable.Creator<AppData> CREATOR = new Parcelable.Creator<AppData>() {
        // Delegates to the private Parcel constructor, which skips both getInstance() and the
        // existing-instance check.
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }
        // Returns an array of nulls of the requested length, as the Parcelable contract requires.
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };
    // BT manager
    private IDrarirelBtManager btManager;
    // Dosimeter reading intervals
    private int[] readIntervals = new int[]{4, 20, 30};
    // Foreground indicator used by gps loction
    private boolean isForeground;
    // GMT time
    private Long currentGmtTime;
    // Last login response contains info of user
    private LoginResponse loginResponse;
    // Cookies for api calls
    private List<String> cookies;
    // Filter used for showing reading graphs by day, week, or month
    private DosageGraphFilterMode graphFilterMode;
    // contact index for creating new app
    private int contactIndex;
    /**
     * Carried through the parcel and copy(). No default is set, so it stays null until it is
     * assigned or restored.
     */
    private String themeKey;
    // Used ot hold state of information on screen orientation change
    private WearersFragmentData wearersFragmentData;
    // Cache data for graphs rendering
    private List<ApiDateRange> days;
    /**
     * Like days, weeks and months start null on the singleton and stay null until a setter or
     * copy() fills them.
     */
    private List<ApiDateRange> weeks;
    private List<ApiDateRange> months;
    /**
     * Created empty in the constructor so BaseDrarirelActivity can read its location name at once.
     * copy() replaces the whole object with the restored one.
     */
    private UserLocation currenLocation;
    /**
     * Starts as a LocalDosimeterData built from an empty string. copy() swaps in the restored
     * instance instead of updating this one.
     */
    private LocalDosimeterData connectedDosimeter;

    private String preferredDeviceKey;
    private boolean simulateNow;
    private boolean simulateAlert;
    /**
     * The three report fields (period, dosage tab and date range) are neither written to the
     * parcel nor taken by copy(), so they keep their in-memory values across a restore.
     */
    private int reportsPeriod;
    private int reportsDosageTab;
    private ApiDateRange reportsDateRange;
    private boolean showConsole;
    private boolean remoteLogging;
    /**
     * Defaults to 5 in the constructor and is carried through both the parcel and copy().
     */
    private int maxDevice;
    private boolean saveLogs;
    /**
     * The defaults are 120 and 30 here. The scan timings below default to 5 and 3 for unpaired
     * devices and 1 and 60 for paired ones. All are stored as given, with no unit conversion.
     */
    private int locationActive;
    private int locationPause;
    private int scanUnpairedActive;
    private int scanUnpairedPaused;
    private int scanPairedActive;
    private int scanPairedPaused;
    private boolean showDebugOptions;

    // List of OAD firmware images
    private ConcurrentSkipListSet<String> oadSet;
    // List of cradle OAD firmware images
    private ConcurrentSkipListSet<String> cradleOadSet;
    // Firmware definition
    private FwDefinition fwDefinition;
    // Cradle firmware definition
    private FwDefinition cradleFwDefinition;
    // Download latest firmware or use local bin file only
    private boolean latestFwOnly;

    // Alert sync in seconds
    private int alertSyncInterval;
    // Drarirel algo
    private boolean fastAlgo;

    /**
     * Defaults to 0. BaseDrarirelActivity overwrites it from shared preferences in every onCreate,
     * after any restore.
     */
    private int endpointIndex;

    /**
     * Written to and read from the parcel, but copy() does not take it, so the singleton keeps its
     * own value after a restore.
     */
    private int dosimeterReadInterval;

    /**
     * Defaults to true. Neither this nor bgServiceInterval is in the parcel; BaseDrarirelActivity
     * reloads both from shared preferences.
     */
    private boolean bgServicePriorityHigh;
    private long bgServiceInterval;

    /**
     * Parcelled and copied, then overwritten in BaseDrarirelActivity.onCreate with the result of
     * SharedPrefUtils.jwtEndpointOn.
     */
    private boolean useJwtEndpoint;

    // Single instance
    private static volatile AppData instance;

    /**
     * Uses double-checked locking. The first, unsynchronised check avoids the lock once the
     * instance exists. The second check inside the lock stops two threads that both saw null from
     * each building one. The volatile field makes the fully built object visible to other threads.
     */
    public static AppData getInstance() {
        if (instance == null) {
            synchronized(AppData.class) {
                if (instance == null) {
                    instance = new AppData();
                }
            }
        }
        return instance;
    }
    /**
     * Builds the singleton's defaults. The instance check makes any construction after the
     * singleton exists throw a RuntimeException.
     */
    private AppData() {
        // Prevent reflection
        if (instance != null) {
            throw new RuntimeException("Already has instance of this class");
        }
        isForeground = false;
        // getTimeInMillis is counted from the epoch, so the GMT zone does not change the number.
        // The value is taken once here and changes only through setCurrentGmtTime.
        currentGmtTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        currenLocation = new UserLocation();
        connectedDosimeter = new LocalDosimeterData("");
        cookies = new ArrayList<String>();
        reportsPeriod = 0;
        reportsDosageTab = 0;
        // Report dates use a UTC-based range by default.
        reportsDateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"));

        maxDevice = 5;
        locationActive = 120;
        locationPause = 30;
        scanUnpairedActive = 5;
        scanUnpairedPaused = 3;
        scanPairedActive = 1;
        scanPairedPaused = 60;
        showConsole = false;
        showDebugOptions = false;
        // Both firmware image sets start empty. As concurrent sorted sets, they iterate in natural
        // string order and tolerate updates from several threads.
        oadSet = new ConcurrentSkipListSet<String>();
        cradleOadSet = new ConcurrentSkipListSet<String>();
        latestFwOnly = true;
        // 60 * 60 = 3600 seconds, one hour.
        alertSyncInterval = 60 * 60;
        endpointIndex = 0;
        dosimeterReadInterval = 0;
        bgServicePriorityHigh = true;
        // 4 * 60 * 1000 = 240000 ms (4 minutes). The long suffix keeps the arithmetic in long.
        // BaseDrarirelActivity uses the same default when the preference is absent.
        bgServiceInterval = 4 * 60 * 1000l;
        useJwtEndpoint = false;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * tags, so inserting or reordering a field on one side without the other misreads every later
     * value. Fields not read here stay at Java defaults (null, 0 or false): btManager, the
     * firmware sets and definitions, the report fields, the background-service settings, the
     * foreground flag and the current time.
     */
    private AppData(Parcel in) {
        loginResponse = in.readParcelable(LoginResponse.class.getClassLoader());
        cookies = in.readArrayList(String.class.getClassLoader());
        graphFilterMode = in.readParcelable(DosageGraphFilterMode.class.getClassLoader());
        contactIndex = in.readInt();
        themeKey = in.readString();
        wearersFragmentData = in.readParcelable(WearersFragmentData.class.getClassLoader());
        days = in.readArrayList(ApiDateRange.class.getClassLoader());
        weeks = in.readArrayList(ApiDateRange.class.getClassLoader());
        months = in.readArrayList(ApiDateRange.class.getClassLoader());
        currenLocation = in.readParcelable(UserLocation.class.getClassLoader());
        connectedDosimeter = in.readParcelable(LocalDosimeterData.class.getClassLoader());
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        simulateNow = in.readByte() != 0x00;
        preferredDeviceKey = in.readString();
        simulateAlert = in.readByte() != 0x00;
        remoteLogging = in.readByte() != 0x00;
        showConsole = in.readByte() != 0x00;
        maxDevice = in.readInt();
        saveLogs = in.readByte() != 0x00;
        locationActive = in.readInt();
        locationPause = in.readInt();
        scanUnpairedActive = in.readInt();
        scanUnpairedPaused = in.readInt();
        scanPairedActive = in.readInt();
        scanPairedPaused = in.readInt();
        showDebugOptions = in.readByte() != 0x00;
        latestFwOnly = in.readByte() != 0x00;
        alertSyncInterval = in.readInt();
        fastAlgo = in.readByte() != 0x00;
        endpointIndex = in.readInt();
        dosimeterReadInterval = in.readInt();
        // createIntArray reads the length-prefixed array that writeIntArray wrote. A null array
        // round-trips as null.
        readIntervals = in.createIntArray();
        useJwtEndpoint = in.readByte() != 0x00;
    }

    /**
     * Resolves to the singleton through getInstance() instead of returning this instance.
     */
    protected AppData readResolve() {
        return getInstance();
    }

    /**
     * Merges a detached instance, such as the one BaseDrarirelActivity restores from a Bundle,
     * into this one by assigning references. Lists and objects such as cookies, days and
     * connectedDosimeter are therefore shared with the source, not duplicated.
     * dosimeterReadInterval, readIntervals and every field outside the parcel are left untouched.
     */
    public void copy(AppData appData) {
        loginResponse = appData.getLoginResponse();
        cookies = appData.getCookies();
        graphFilterMode = appData.getGraphFilterMode();
        contactIndex = appData.getContactIndex();
        themeKey = appData.getThemeKey();
        wearersFragmentData = appData.getWearersFragmentData();
        days = appData.getDays();
        weeks = appData.getWeeks();
        months = appData.getMonths();
        currenLocation = appData.getCurrenLocation();
        connectedDosimeter = appData.getConnectedDosimeter();
        simulateNow = appData.isSimulateNow();
        preferredDeviceKey = appData.getPreferredDeviceKey();
        simulateAlert = appData.isSimulateAlert();
        showConsole = appData.isShowConsole();
        remoteLogging = appData.isRemoteLogging();
        maxDevice = appData.getMaxDevice();
        saveLogs = appData.isSaveLogs();
        locationActive = appData.getLocationActive();
        locationPause = appData.getLocationPause();
        scanUnpairedActive = appData.getScanUnpairedActive();
        scanUnpairedPaused = appData.getScanUnpairedPaused();
        scanPairedActive = appData.getScanPairedActive();
        scanPairedPaused = appData.getScanPairedPaused();
        showDebugOptions = appData.isShowDebugOptions();
        // A parcel-built source never sets the firmware sets, so they are null there. These checks
        // keep this object's existing sets instead of replacing them with null.
        if (appData.getOadSet() != null) {
            oadSet = appData.getOadSet();
        }
        if (appData.getCradleOadSet() != null) {
            cradleOadSet = appData.getCradleOadSet();
        }
        latestFwOnly = appData.isLatestFwOnly();
        alertSyncInterval = appData.getAlertSyncInterval();
        fastAlgo = appData.isFastAlgo();
        endpointIndex = appData.getEndpointIndex();
        useJwtEndpoint = appData.isUseJwtEndpoint();
    }

    /**
     * Not parcelled or copied, so it exists only on the instance it was set on.
     */
    public IDrarirelBtManager getBtManager() {
        return btManager;
    }

    public void setBtManager(IDrarirelBtManager btManager) {
        this.btManager = btManager;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    /**
     * Boxed value. It is null on an instance built from a Parcel.
     */
    public Long getCurrentGmtTime() {
        return currentGmtTime;
    }

    public void setCurrentGmtTime(Long currentGmtTime) {
        this.currentGmtTime = currentGmtTime;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
    }

    public DosageGraphFilterMode getGraphFilterMode() {
        return graphFilterMode;
    }

    public void setGraphFilterMode(DosageGraphFilterMode graphFilterMode) {
        this.graphFilterMode = graphFilterMode;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are seen by every holder of
     * the reference.
     */
    public List<String> getCookies() {
        return cookies;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public int getContactIndex() {
        return contactIndex;
    }

    public void setContactIndex(int contactIndex) {
        this.contactIndex = contactIndex;
    }
    public String getThemeKey() {
        return themeKey;
    }
    public void setThemeKey(String themeKey) {
        this.themeKey = themeKey;
    }
    public WearersFragmentData getWearersFragmentData() {
        return wearersFragmentData;
    }
    public void setWearersFragmentData(WearersFragmentData wearersFragmentData) {
        this.wearersFragmentData = wearersFragmentData;
    }
    public List<ApiDateRange> getDays() {
        return days;
    }
    public void setDays(List<ApiDateRange> days) {
        this.days = days;
    }
    public List<ApiDateRange> getWeeks() {
        return weeks;
    }
    public void setWeeks(List<ApiDateRange> weeks) {
        this.weeks = weeks;
    }
    public List<ApiDateRange> getMonths() {
        return months;
    }
    public void setMonths(List<ApiDateRange> months) {
        this.months = months;
    }
    public UserLocation getCurrenLocation() {
        return currenLocation;
    }
    public void setCurrenLocation(UserLocation currenLocation) {
        this.currenLocation = currenLocation;
    }
    public LocalDosimeterData getConnectedDosimeter() {
        return connectedDosimeter;
    }
    public void setConnectedDosimeter(LocalDosimeterData connectedDosimeter) {
        this.connectedDosimeter = connectedDosimeter;
    }
    public boolean isSimulateNow() {
        return simulateNow;
    }
    public void setSimulateNow(boolean simulateNow) {
        this.simulateNow = simulateNow;
    }
    public String getPreferredDeviceKey() {
        return preferredDeviceKey;
    }
    public void setPreferredDeviceKey(String preferredDeviceKey) {
        this.preferredDeviceKey = preferredDeviceKey;
    }
    public boolean isSimulateAlert() {
        return simulateAlert;
    }
    public void setSimulateAlert(boolean simulateAlert) {
        this.simulateAlert = simulateAlert;
    }
    public int getReportsPeriod() {
        return reportsPeriod;
    }
    public void setReportsPeriod(int reportsPeriod) {
        this.reportsPeriod = reportsPeriod;
    }
    public int getReportsDosageTab() {
        return reportsDosageTab;
    }
    public void setReportsDosageTab(int reportsDosageTab) {
        this.reportsDosageTab = reportsDosageTab;
    }
    public ApiDateRange getReportsDateRange() {
        return reportsDateRange;
    }
    public void setReportsDateRange(ApiDateRange reportsDateRange) {
        this.reportsDateRange = reportsDateRange;
    }
    public boolean isShowConsole() {
        return showConsole;
    }
    public void setShowConsole(boolean showConsole) {
        this.showConsole = showConsole;
    }
    public boolean isRemoteLogging() {
        return remoteLogging;
    }
    public void setRemoteLogging(boolean remoteLogging) {
        this.remoteLogging = remoteLogging;
    }
    public int getMaxDevice() {
        return maxDevice;
    }
    public void setMaxDevice(int maxDevice) {
        this.maxDevice = maxDevice;
    }
    public boolean isSaveLogs() {
        return saveLogs;
    }
    public void setSaveLogs(boolean saveLogs) {
        this.saveLogs = saveLogs;
    }
    public int getLocationActive() {
        return locationActive;
    }
    public void setLocationActive(int locationActive) {
        this.locationActive = locationActive;
    }
    public int getLocationPause() {
        return locationPause;
    }
    public void setLocationPause(int locationPause) {
        this.locationPause = locationPause;
    }
    public int getScanUnpairedActive() {
        return scanUnpairedActive;
    }
    public void setScanUnpairedActive(int scanUnpairedActive) {
        this.scanUnpairedActive = scanUnpairedActive;
    }
    public int getScanUnpairedPaused() {
        return scanUnpairedPaused;
    }
    public void setScanUnpairedPaused(int scanUnpairedPaused) {
        this.scanUnpairedPaused = scanUnpairedPaused;
    }
    public int getScanPairedActive() {
        return scanPairedActive;
    }
    public void setScanPairedActive(int scanPairedActive) {
        this.scanPairedActive = scanPairedActive;
    }
    public int getScanPairedPaused() {
        return scanPairedPaused;
    }
    public void setScanPairedPaused(int scanPairedPaused) {
        this.scanPairedPaused = scanPairedPaused;
    }
    public boolean isShowDebugOptions() {
        return showDebugOptions;
    }
    public void setShowDebugOptions(boolean showDebugOptions) {
        this.showDebugOptions = showDebugOptions;
    }
    /**
     * Returns the live set; adding or removing entries changes this object's set directly.
     */
    public ConcurrentSkipListSet<String> getOadSet() {
        return oadSet;
    }
    public void setOadSet(ConcurrentSkipListSet<String> oadSet) {
        this.oadSet = oadSet;
    }
    public ConcurrentSkipListSet<String> getCradleOadSet() {
        return cradleOadSet;
    }
    public void setCradleOadSet(ConcurrentSkipListSet<String> cradleOadSet) {
        this.cradleOadSet = cradleOadSet;
    }
    public FwDefinition getFwDefinition() {
        return fwDefinition;
    }
    public void setFwDefinition(FwDefinition fwDefinition) {
        this.fwDefinition = fwDefinition;
    }
    public FwDefinition getCradleFwDefinition() { return cradleFwDefinition; }
    public void setCradleFwDefinition(FwDefinition fwDefinition) {
        this.cradleFwDefinition = fwDefinition;
    }
    public boolean isLatestFwOnly() {
        return latestFwOnly;
    }
    public void setLatestFwOnly(boolean latestFwOnly) {
        this.latestFwOnly = latestFwOnly;
    }
    public int getAlertSyncInterval() {
        return alertSyncInterval;
    }
    public void setAlertSyncInterval(int alertSyncInterval) {
        this.alertSyncInterval = alertSyncInterval;
    }
    public boolean isFastAlgo() {
        return fastAlgo;
    }
    public void setFastAlgo(boolean fastAlgo) {
        this.fastAlgo = fastAlgo;
    }
    public int getEndpointIndex() {
        return endpointIndex;
    }
    public void setEndpointIndex(int endpointIndex) {
        this.endpointIndex = endpointIndex;
    }
    public int getDosimeterReadInterval() {
        return dosimeterReadInterval;
    }
    public void setDosimeterReadInterval(int dosimeterReadInterval) {
        this.dosimeterReadInterval = dosimeterReadInterval;
    }
    /**
     * Defaults to {4, 20, 30}. BaseDrarirelActivity replaces it with the dosimeter_sync_intervals
     * resource array in every onCreate.
     */
    public int[] getReadIntervals() {
        return readIntervals;
    }
    public void setReadIntervals(int[] readIntervals) {
        this.readIntervals = readIntervals;
    }
    public boolean isBgServicePriorityHigh() {
        return bgServicePriorityHigh;
    }
    public void setBgServicePriorityHigh(boolean bgServicePriorityHigh) {
        this.bgServicePriorityHigh = bgServicePriorityHigh;
    }
    public long getBgServiceInterval() {
        return bgServiceInterval;
    }
    public void setBgServiceInterval(long bgServiceInterval) {
        this.bgServiceInterval = bgServiceInterval;
    }

    public boolean isUseJwtEndpoint() {
        return useJwtEndpoint;
    }

    public void setUseJwtEndpoint(boolean useJwtEndpoint) {
        this.useJwtEndpoint = useJwtEndpoint;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(loginResponse, 0);
        dest.writeList(cookies);
        dest.writeParcelable(graphFilterMode, 0);
        dest.writeInt(contactIndex);
        dest.writeString(themeKey);
        dest.writeParcelable(wearersFragmentData, 0);
        dest.writeList(days);
        dest.writeList(weeks);
        dest.writeList(months);
        dest.writeParcelable(currenLocation, 0);
        dest.writeParcelable(connectedDosimeter, 0);
        // true is written as 0x01 and false as 0x00.
        dest.writeByte((byte) (simulateNow ? 0x01 : 0x00));
        dest.writeString(preferredDeviceKey);
        dest.writeByte((byte) (simulateAlert ? 0x01 : 0x00));
        dest.writeByte((byte) (remoteLogging ? 0x01 : 0x00));
        dest.writeByte((byte) (showConsole ? 0x01 : 0x00));
        dest.writeInt(maxDevice);
        dest.writeByte((byte) (saveLogs ? 0x01 : 0x00));
        dest.writeInt(locationActive);
        dest.writeInt(locationPause);
        dest.writeInt(scanUnpairedActive);
        dest.writeInt(scanUnpairedPaused);
        dest.writeInt(scanPairedActive);
        dest.writeInt(scanPairedPaused);
        dest.writeByte((byte) (showDebugOptions ? 0x01 : 0x00));
        dest.writeByte((byte) (latestFwOnly ? 0x01 : 0x00));
        dest.writeInt(alertSyncInterval);
        dest.writeByte((byte) (fastAlgo ? 0x01 : 0x00));
        dest.writeInt(endpointIndex);
        dest.writeInt(dosimeterReadInterval);
        dest.writeIntArray(readIntervals);
        dest.writeByte((byte) (useJwtEndpoint ? 0x01 : 0x00));
    }
}
