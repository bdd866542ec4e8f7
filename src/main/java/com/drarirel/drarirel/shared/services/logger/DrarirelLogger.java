/*
 * Writes tagged log lines to logcat, to a rolling debug text file in an app-named folder on
 * external storage, or to both. It also bundles those files with a generated settings file into a
 * zip for sharing. Building the singleton starts a background task that deletes debug and zip
 * files untouched for 1.5 days, then resumes the file named in shared preferences or creates a new
 * one. File writes are dropped until that task sets initialized. Once the current file reaches 768
 * KB, a cleanup task starts a new file. sendDebugLogs runs PrepareFilesTask, which clears old zip
 * and cfg files, writes a fresh cfg, zips everything and opens a share chooser.
 */
package com.drarirel.drarirel.shared.services.logger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.drarirel.drarirel.BaseDrarirelActivity;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.services.ServiceSettingsUtil;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FileUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DrarirelLogger {
    private static final String TAG = DrarirelLogger.class.getSimpleName();

    /**
     * Chunk size used when copying files into a zip and for the buffered input streams.
     */
    private static int BUFFER = 1024;
    /**
     * Absolute path of the log folder, or null while storage permission is missing; callers re-run
     * initLogDirectory whenever it is null.
     */
    private String logDirectory = null;
    private static final String FILE_PREFIX_DEBUG = "debug_";
    private static final String FILE_PREFIX_CONFIG = "settings_";
    private static final String FILE_SUFFIX = ".txt";
    private static final String FILE_SUFFIX_CONFIG = ".cfg";
    private static final String FILE_SUFFIX_ARCHIVE = ".zip";
    /**
     * Bare file name, not a path, of the current debug file. It is persisted in shared preferences
     * so later runs keep appending to the same file.
     */
    private String fileDebug = null;
    /**
     * appendDebugFile compares the current file's length against this; at or above it, the next
     * write starts a new file.
     */
    private static int MAX_BYTES = 768 * 1024; // 768 KB max log file size
    /**
     * Longer tags are cut to their last 35 characters; the tab alignment in appendFile relies on
     * this bound.
     */
    private static int MAX_TAG_LENGTH = 35;
    /**
     * volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile DrarirelLogger instance;
    /**
     * Version string with dots turned into underscores, embedded in debug, cfg and zip file names.
     */
    private String app_version;
    private Context context;
    /**
     * Becomes true once fileDebug is known; appendFile and deleteFile do nothing before that.
     */
    private boolean initialized;
    /**
     * True while a CleanupLogsTask runs. It stops each oversized write from starting another
     * rollover, so lines written meanwhile still go to the old file.
     */
    private boolean cleaning;

    /**
     * Double-checked locking. A null context with no instance yet returns null, and the context
     * passed after the first creation is ignored.
     */
    public static DrarirelLogger getInstance(Context c) {
        if (instance == null && c != null) {
            synchronized(DrarirelLogger.class) {
                if (instance == null) {
                    instance = new DrarirelLogger(c);
                }
            }
        }
        return instance;
    }

    private DrarirelLogger(Context c) {
        context = c;
        // replace periods in the version with underscores
        app_version = AppUtils.getVersionString(context).replaceAll("\\.", "_");

        // kick off cleanup & create/find current debug log file
        new CleanupAndInitDebugFile().execute();
    }

    public final boolean hasStoragePermission() {
        if (context == null) {
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // <5.0 don't need dangerous permissions so can always assume we have access
            return true;
        } else {
            // if we don't have the storage permission, we can't save/send logs
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // if we don't have the storage permission we can't init the log directory!
    private void initLogDirectory() {
        if (hasStoragePermission()) {
            // initialize the path in which we store log files (external storage / app name)
            File logDir = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // The path is stored even if mkdirs failed; later file creation then fails and is only
            // printed.
            logDirectory = logDir.getAbsolutePath();
        } else {
            // reset to null so that initLogDirectory will run again next time around
            logDirectory = null;
        }
    }

    // check shared prefs for name of current debug file, and if not found, create a new one & save name in shared prefs
    private void initDebugFile() {
        if (context == null) {
            return;
        }

        // The preferences file name comes from a string resource with a hardcoded fallback.
        // createNewDebugFile repeats the same lookup, so both read and write the same preferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
        fileDebug = sharedPreferences.getString(SharedPrefKey.CURRENT_DEBUG_LOG_FILE.getValue(), null);

        if (fileDebug == null) { // no file found (first run?) create a new one
            createNewDebugFile();
        } else {
            // The stored name is used without checking that the file still exists; appendFile
            // creates it on the next write.
            initialized = true;
        }
    }

    private void createNewDebugFile() {
        // Produces e.g. debug_1_2_3_<yyyy_MM_dd_HHmm_ss>.txt. The seconds in the stamp give two
        // rollovers within the same minute distinct names.
        fileDebug = FILE_PREFIX_DEBUG + app_version + "_" + DateUtils.millisToString(System.currentTimeMillis(), "yyyy_MM_dd_HHmm_ss") + FILE_SUFFIX;

        if (hasStoragePermission()) {
            File newDebugFile = new File(logDirectory, fileDebug);

            if (!newDebugFile.exists()) {
                try {
                    newDebugFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getStringFromResource(context, R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPrefKey.CURRENT_DEBUG_LOG_FILE.getValue(), fileDebug);
        // commit is synchronous, so the new name is saved before initialized is set and a restart
        // resumes this file.
        editor.commit();

        // Set even without storage permission; each later write still checks the permission
        // itself.
        initialized = true;
    }

    /**
     * Returns the absolute path of a newly written settings file. It returns "" when permission or
     * context is missing, when a cfg for this app version already exists, or on an IO failure.
     * PrepareFilesTask clears cfg files first so a fresh one is written on each send.
     */
    public String createConfigFile() {
        if (hasStoragePermission()) {
            if (context == null) {
                return "";
            }
            File fileConfig = new File(logDirectory, FILE_PREFIX_CONFIG + app_version + FILE_SUFFIX_CONFIG);
            if (fileConfig.exists()) {
                return "";
            } else {
                try {
                    fileConfig.createNewFile();
                    FileWriter fw = new FileWriter(fileConfig, true);
                    String appVersion;
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        appVersion = "N/A";
                    }
                    String firebaseInstanceId;
                    try {
                        firebaseInstanceId = FirebaseInstanceId.getInstance().getToken();
                    } catch (IncompatibleClassChangeError e) {
                        e.printStackTrace();
                        firebaseInstanceId = "N/A";
                    }
                    // Builds a comma-separated list such as "a.properties, b.properties", falling
                    // back to "N/A" when the list is null or empty.
                    StringBuilder cfgFiles = new StringBuilder("");
                    List<String> configFiles = ServiceSettingsUtil.getPropertyFilesForDevice(context);
                    if (configFiles != null) {
                        for (String fileName : configFiles) {
                            if (cfgFiles.length() > 0) {
                                cfgFiles.append(", ");
                            }
                            cfgFiles.append(fileName);
                        }
                    }
                    if (cfgFiles.length() == 0) {
                        cfgFiles.append("N/A");
                    }

                    fw.write("Drarirel " + appVersion + "\n\n");
                    fw.write("TOKEN=" + firebaseInstanceId + "\n");
                    fw.write("DEVICE_NAME=" + DeviceInfoUtil.getDeviceName() + "\n");
                    fw.write("SDK=" + Integer.toString(Build.VERSION.SDK_INT) + "\n");
                    fw.write("CFG_FILES=" + cfgFiles.toString() + "\n\n");

                    fw.write("SERVICE_BASED_BT_MANAGER=" + SharedPrefUtils.isServiceBasedBtManager(context) + "\n");
                    fw.write("BG_SERVICE_PRIORITY_HIGH=" + SharedPrefUtils.isBgServiceHighPriority(context) + "\n");
                    fw.write("FOREGROUND_SERVICES=" + SharedPrefUtils.getServicesForeground(context) + "\n");
                    fw.write("PERSISTENT_SERVICES=" + SharedPrefUtils.isPersistentServices(context) + "\n");
                    fw.write("IGNORE_SCAN_FAILURE=" + DrarirelBtProcTracker.shouldIgnoreScanFailure(context) + "\n");
                    fw.write("IGNORE_CONNECTION_FAILURE=" + DrarirelBtProcTracker.shouldIgnoreConnectionFailure(context) + "\n");
                    fw.write("IGNORE_DEVICE_IDLE=" + DrarirelBtProcTracker.shouldIgnoreDeviceIdle(context) + "\n");
                    fw.write("BG_SERVICE_INTERVAL=" + DosageUtil.convertDuration(context, SharedPrefUtils.getBgServiceInterval(context), true) + "\n");
                    fw.write("BT_SCANNING_ALWAYS_HIGH=" + SharedPrefUtils.isBtScanningAlwaysHigh(context) + "\n");
                    long dosReadIntervalMillis = SharedPrefUtils.getDosimeterReadIntervalValue(context);
                    // Records both the stored index and the interval it maps to as a readable
                    // duration.
                    fw.write("DOSIMETER_READ_INTERVAL_INDEX=" + SharedPrefUtils.getDosimeterReadInterval(context) + " ("+ DosageUtil.convertDuration(context, dosReadIntervalMillis, true) + ")\n");
                    fw.write("BT_CONNECTION_FORCE_HIGH_PRIORITY=" + DrarirelBtProcTracker.isHighPriorityConnection(context) + "\n");

                    fw.write("LISTEN_TO_NOTIFICATIONS=" + SharedPrefUtils.shouldListenToNotifications(context) + "\n");
                    fw.write("LOCATION_ACCURACY_DIFF_LIMIT=" + SharedPrefUtils.getLocationAccuracyDiffLimit(context) + "\n");
                    fw.write("LOCATION_ACTIVE=" + SharedPrefUtils.getLocationActive(context) + "\n");
                    fw.write("LOCATION_PAUSE=" + SharedPrefUtils.getLocationPause(context) + "\n");
                    fw.write("ENABLE_NOTIFICATION_DOSIMETER_DC=" + SharedPrefUtils.shouldEnableDosimeterDcNotification(context) + "\n");
                    fw.write("ENABLE_NOTIFICATION_NO_HOURLY_RECORD=" + SharedPrefUtils.shouldEnableNoHourlyRecordNotification(context) + "\n");
                    fw.write("USER_SESSION_LONG_WAIT=" + SharedPrefUtils.getUserSessionWaitLong(context) + "\n");

                    fw.write("SOCKET_ENDPOINT=" + SharedPrefUtils.getSocketEndpoint(context) + "\n");
                    // the secret itself is not written; only whether one is set
                    fw.write("SOCKET_DEFAULT_SECRET=" + (SharedPrefUtils.getSocketDefaultSecret(context) != null ? "***" : "null") + "\n");
                    fw.write("SOCKET_REFRESH_API_KEY=" + SharedPrefUtils.socketShouldRefreshApiKey(context) + "\n");
                    fw.write("SOCKET_RECONNECT=" + SharedPrefUtils.socketShouldReconnect(context) + "\n");
                    fw.write("SOCKET_RECONNECT_LIMIT=" + SharedPrefUtils.getSocketReconnectLimit(context) + "\n");
                    fw.write("SHOW_RESET_DOSE_TOGGLE=" + SharedPrefUtils.showResetDoseToggle(context) + "\n");
                    fw.write("ENDPOINT_INDEX=" + SharedPrefUtils.getEndpointIndex(context) + "\n");
                    fw.write("TIME_SYNC_INTERVAL=" + SharedPrefUtils.getTimeSyncInterval(context) + "\n");
                    fw.write("SOCKET_DOSAGE_INTERVAL_BG=" + DrarirelBtProcTracker.getBgDosageInterval(context) + "\n");
                    fw.write("SOCKET_DOSAGE_INTERVAL_FG=" + DrarirelBtProcTracker.getFgDosageInterval(context) + "\n");
                    fw.write("DOSAGE_INTERVAL_ADJUST_RATE=" + DrarirelBtProcTracker.getDosageIntervalAdjustRate(context) + "\n");

                    fw.write("SWITCH_NOW_SCREEN_PROTOCOLS=" + DrarirelBtProcTracker.shouldSwitchNowScreenProtocols(context) + "\n");
                    fw.write("REALTIME_DATA=" + SharedPrefUtils.useRealtimeData(context) + "\n");

                    fw.flush();
                    fw.close();
                    return fileConfig.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    private String getFormattedTag(String tag) {
        // Keeps the tail of the tag: a 40-character tag loses its first 5 characters.
        return (tag.length() > MAX_TAG_LENGTH) ? tag.substring(tag.length() - MAX_TAG_LENGTH) : tag;
    }

    /**
     * Opens, appends one line and closes the file on every call. It returns silently when not
     * initialized or without permission; IO errors are printed and the line is lost.
     */
    private void appendFile(String filename, String tag, String message) {
        if (!initialized) { return; }

        if (hasStoragePermission()) {
            if (logDirectory == null) {
                initLogDirectory();
            }

            File file = new File(logDirectory, filename);

            try {
                if(!file.exists()) {
                    file.createNewFile();
                }

                String dateTime = DateUtils.millisToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
                FileWriter f = new FileWriter(file, true);
                message = message.trim();
                tag = getFormattedTag(tag);
                // Each full 7 characters of tag removes one tab of padding, so messages line up.
                // Because tags are at most 35 long, difference is 0..5 and both substrings stay in
                // range.
                int difference = tag.length() / 7;
                String indent = "\t\t\t\t\t".substring(0, 5 - difference);
                // Continuation lines of a multi-line message get 7 - difference tabs. For a
                // 14-character tag, difference is 2: 3 tabs after the tag, and each newline is
                // followed by 5 tabs.
                String newlineIndent = "\n\t\t\t\t\t\t\t".substring(0, 8 - difference);
                f.write(dateTime + "\t\t" + tag + indent + message.replaceAll("\n", newlineIndent) + "\n");
                f.flush();
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes a line to the current debug file, rolling over when it is full. The log directory is
     * resolved first, and the call returns if it or the file name is still unknown.
     */
    private void appendDebugFile(String tag, String message) {
        if (logDirectory == null) {
            initLogDirectory();
        }

        if (logDirectory == null || fileDebug == null) {
            return;
        }

        if (!initialized) { return; }

        File file = new File(logDirectory, fileDebug);
        // length() is 0 for a missing file, so a missing file never triggers a rollover.
        if (!cleaning && file.length() >= MAX_BYTES) {
            // The triggering line is handed to the task and written into the new file after
            // cleanup, not into the full one.
            new CleanupAndCreateNewDebug(tag, message).execute();
        } else {
            appendFile(fileDebug, tag, message);
        }
    }

    /**
     * Two independent preference switches decide between logcat and file output. The tag is
     * truncated here for logcat; appendFile truncates again with no further effect.
     */
    public void write(String tag, String message) {
        tag = getFormattedTag(tag);
        if (SharedPrefUtils.isShowConsole(context)) {
            Log.d(tag, message);
        }
        if (SharedPrefUtils.isSaveLogs(context)) {
            appendDebugFile(tag, message);
        }
    }

    /**
     * Takes a full path rather than a name relative to the log folder.
     */
    private void deleteFile(String fileName) {
        if (!initialized) { return; }

        if (!hasStoragePermission()) {
            return;
        }

        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns full paths of files starting with "debug_" and ending in ".txt", or an empty list
     * without permission. Zips share the prefix but are excluded by the suffix.
     */
    public List<String> getDebugLogFiles() {
        List<String> files = new ArrayList<>();

        if (!hasStoragePermission()) {
            return files;
        }

        if (logDirectory == null) {
            initLogDirectory();
        }

        File dir = new File(logDirectory);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileList = dir.list();
            if (fileList != null) {
                for (String filename : fileList) {
                    File file = new File(dir, filename);
                    if (file.isFile() && filename.startsWith(FILE_PREFIX_DEBUG) && filename.endsWith(FILE_SUFFIX)) {
                        files.add(dir.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Returns full paths of every ".zip" file in the log folder.
     */
    public List<String> getAttachmentFiles() {
        List<String> files = new ArrayList<>();

        if (!hasStoragePermission()) {
            return files;
        }

        if (logDirectory == null) {
            initLogDirectory();
        }

        final File dir = new File(logDirectory);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileList = dir.list();
            if (fileList != null) {
                for (String filename : fileList) {
                    File file = new File(dir, filename);
                    if (file.isFile() && filename.endsWith(FILE_SUFFIX_ARCHIVE)) {
                        files.add(dir.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Deletes every debug text file, then starts a new one so later writes go to a fresh name
     * rather than recreating a deleted one.
     */
    public final void clearDebugLogs() {
        if (!hasStoragePermission()) {
            return;
        }

        List<String> files = getDebugLogFiles();
        for (String file : files) {
            deleteFile(file);
        }

        createNewDebugFile();
    }

    /**
     * Deletes every ".zip" in the log folder.
     */
    public void clearZipFiles() {
        if (!hasStoragePermission()) {
            return;
        }

        if (logDirectory == null) {
            initLogDirectory();
        }

        final File dir = new File(logDirectory);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileList = dir.list();
            for (String filename : fileList) {
                File file = new File(dir, filename);
                if (file.isFile() && filename.endsWith(FILE_SUFFIX_ARCHIVE)) {
                    deleteFile(dir.getAbsolutePath() + "/" + filename);
                }
            }
        }
    }

    /**
     * Deletes every ".cfg" in the log folder, so the next createConfigFile call writes a new one.
     */
    public void clearCfgFiles() {
        if (!hasStoragePermission()) {
            return;
        }

        if (logDirectory == null) {
            initLogDirectory();
        }

        final File dir = new File(logDirectory);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileList = dir.list();
            for (String filename : fileList) {
                File file = new File(dir, filename);
                if (file.isFile() && filename.endsWith(FILE_SUFFIX_CONFIG)) {
                    deleteFile(dir.getAbsolutePath() + "/" + filename);
                }
            }
        }
    }

    /**
     * Writes each listed file into one zip, naming each entry after the text following the last
     * '/' of its path. Any exception is printed and stops the archive, and the caller still
     * returns the zip path.
     */
    private void archiveFiles(List<String> fileList, String zipName) {
        try {
            BufferedInputStream stream = null;
            FileOutputStream fos = new FileOutputStream(zipName);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            byte data[] = new byte[BUFFER];

            for (int i = 0; i < fileList.size(); i++) {
                FileInputStream fi = new FileInputStream(fileList.get(i));
                stream = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(fileList.get(i).substring(fileList.get(i).lastIndexOf("/") + 1));
                zos.putNextEntry(entry);

                int count;
                while ((count = stream.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }

                stream.close();
                fi.close();
            }

            zos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String compressDebugLogs(List<String> fileList) {
        if (!hasStoragePermission()) {
            return "";
        }

        if (logDirectory == null) {
            initLogDirectory();
        }

        File dir = new File(logDirectory);
        // Produces e.g. debug_1_2_3_<yyyy_MM_dd_HHmm>.zip; its .zip suffix keeps it out of
        // getDebugLogFiles.
        String zipName = FILE_PREFIX_DEBUG + app_version + "_" + DateUtils.millisToString(System.currentTimeMillis(), "yyyy_MM_dd_HHmm") + FILE_SUFFIX_ARCHIVE;
        final String zipFileName = dir.getAbsolutePath() + "/" + zipName;
        archiveFiles(fileList, zipFileName);

        // Returned even if archiving failed; "" is returned only without permission.
        return zipFileName;
    }

    /**
     * Zips the logs in the background and then offers them through a share chooser started from
     * the given activity.
     */
    public final void sendDebugLogs(BaseDrarirelActivity activity, IDrarirelLoggerCallback callback) {
        new PrepareFilesTask(activity, callback).execute();
    }

    /**
     * The callback is told when zipping starts and ends, from onPreExecute and onPostExecute; the
     * heavy work runs in doInBackground.
     */
    public class PrepareFilesTask extends AsyncTask<Void, Void, String> {
        private BaseDrarirelActivity activity;
        private IDrarirelLoggerCallback callback;

        public PrepareFilesTask(BaseDrarirelActivity a, IDrarirelLoggerCallback c) {
            super();
            this.activity = a;
            this.callback = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStartCompression();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Clearing cfg files first is needed because createConfigFile returns "" when one
            // already exists for this version; clearing zips removes earlier archives.
            clearZipFiles();
            clearCfgFiles();
            List<String> files = new ArrayList<>();
            files.addAll(getDebugLogFiles());
            String configFile = createConfigFile();
            if (configFile.length() > 0) {
                files.add(configFile);
            }
            return compressDebugLogs(files);
        }

        @Override
        protected void onPostExecute(final String zipFile) {
            if (callback != null) {
                callback.onEndCompression();
            }

            // open the share chooser after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> attachment = new ArrayList<>();
                    // The zip path is turned into a URI for the share intent; the chooser sends
                    // one attachment.
                    attachment.add(FileUtils.getUriFromFile(context, new File(zipFile)));
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // Recipients, subject and body text all come from app resources.
                    intent.putExtra(Intent.EXTRA_EMAIL, context.getResources().getStringArray(R.array.suppor_emails));
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_debug_logs));
                    intent.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.label_send_log_message));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachment);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, context.getString(R.string.label_send_debug_logs)));
                }
            }, 500);
        }
    }

    /**
     * Deletes debug text and zip files whose last modification is 1.5 days or older; cfg files are
     * not touched. The cleaning flag is set in onPreExecute and cleared in onPostExecute.
     */
    private class CleanupLogsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cleaning = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs unconditionally so a permission granted since the last check gives logDirectory
            // a value before the file lists are read.
            initLogDirectory();

            if (hasStoragePermission()) {
                // clean log files older than ~36 hours
                long now = System.currentTimeMillis();
                List<String> files = getDebugLogFiles();
                files.addAll(getAttachmentFiles());
                for (String fileName : files) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        long diff = now - file.lastModified();
                        if (diff >= 129600000L) { // 1.5 days = 129,600,000 msec
                            file.delete();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            cleaning = false;
        }
    }

    /**
     * Runs at construction. Cleanup comes first, so a stored file older than 1.5 days may be
     * deleted and is then recreated by appendFile on the next write.
     */
    private class CleanupAndInitDebugFile extends CleanupLogsTask {
        @Override
        protected Void doInBackground(Void... voids) {
            super.doInBackground(voids);
            initDebugFile();
            return null;
        }
    }

    /**
     * Rollover task: after cleanup it starts a new debug file and writes the line that triggered
     * the rollover into it.
     */
    private class CleanupAndCreateNewDebug extends CleanupLogsTask {
        private String tag;
        private String message;
        public CleanupAndCreateNewDebug(String t, String msg) {
            super();
            this.tag = t;
            this.message = msg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            super.doInBackground(voids);
            createNewDebugFile();
            appendFile(fileDebug, tag, message);
            return null;
        }
    }
}
