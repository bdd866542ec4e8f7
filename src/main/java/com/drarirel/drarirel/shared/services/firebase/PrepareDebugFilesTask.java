package com.drarirel.drarirel.shared.services.firebase;

import android.content.Context;
import android.os.AsyncTask;

import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the zip of the debug logs plus the settings file in the background, the same set the
 * logger shares by mail, and hands its path to the callback. The path comes from
 * DrarirelLogger.compressDebugLogs, so it is "" without the storage permission.
 */
public class PrepareDebugFilesTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private IPrepareDebugFilesTaskCallback callback;

    public PrepareDebugFilesTask(Context context, IPrepareDebugFilesTaskCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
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
        DrarirelLogger dLogger = DrarirelLogger.getInstance(context);
        // Old archives and settings files go first, so the settings file is written afresh and
        // only the new archive is left in the log directory.
        dLogger.clearZipFiles();
        dLogger.clearCfgFiles();
        List<String> files = new ArrayList<>();
        files.addAll(dLogger.getDebugLogFiles());
        String configFile = dLogger.createConfigFile();
        if (configFile.length() > 0) {
            files.add(configFile);
        }
        return dLogger.compressDebugLogs(files);
    }

    @Override
    protected void onPostExecute(String archivePath) {
        if (callback != null) {
            callback.onEndCompression(archivePath);
        }
    }
}
