/*
 * Asks the API to delete one alert, identified by the alert_id of the given AlertData.
 * doInBackground only enqueues the Retrofit call and returns, so the outcome reaches the supplied
 * callback after the task itself has finished.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2DeleteAlertResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.shared.fragments.models.AlertData;

import retrofit2.Callback;

public class DeleteAlertTask extends BaseAsyncTask {
    private Context context;

    private AlertData alertData;
    private Callback<API2DeleteAlertResponse> callback;

    public DeleteAlertTask(Context context, AlertData alertData, Callback<API2DeleteAlertResponse> callback) {
        super(context);
        this.context = context;
        this.alertData = alertData;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context.getApplicationContext()).getApi2();
        // The long id is sent as its decimal text; for example, 42 is sent as "42".
        api2.deleteAlert(Long.toString(alertData.getAlert_id()))
            .enqueue(callback);
        return null;
    }
}
