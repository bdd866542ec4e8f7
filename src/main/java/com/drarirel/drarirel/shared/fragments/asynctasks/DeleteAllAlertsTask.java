/*
 * Asks the API to delete all alerts of the logged-in user, using the ID from the saved login
 * response. The call is only enqueued inside doInBackground, so its outcome reaches the callback
 * given to the constructor after the task itself has finished.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2DeleteAllAlertsResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import retrofit2.Callback;

public class DeleteAllAlertsTask extends BaseAsyncTask {
    private Context context;

    private Callback<API2DeleteAllAlertsResponse> deleteAllAlertsCb;

    public DeleteAllAlertsTask(Context context, Callback<API2DeleteAllAlertsResponse> deleteAllAlertsCb) {
        super(context);
        this.context = context;
        this.deleteAllAlertsCb = deleteAllAlertsCb;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context.getApplicationContext()).getApi2();
        api2.deleteAlerts(UserDataUtils.getLoginResponse(context).ID)
            .enqueue(deleteAllAlertsCb);
        return null;
    }
}
