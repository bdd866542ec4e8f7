/*
 * Fetches the current user's info from the API with no arguments. The response, including the
 * ApiKey that PushHourlyDoseTask reads, is delivered later to the supplied callback.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2GetUserInfoResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;

import retrofit2.Callback;

public class GetUserInfoTask extends BaseAsyncTask {
    private Context context;

    private Callback<API2GetUserInfoResponse> callback;

    public GetUserInfoTask(Context context, Callback<API2GetUserInfoResponse> callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        api2.getUserInfo()
            .enqueue(callback);

        return null;
    }
}
