/*
 * Sends the given update body for one device to the API, with deviceId passed alongside the body.
 * doInBackground only enqueues the Retrofit call and returns null. The response or failure reaches
 * the supplied callback later, so the task finishing says nothing about the request's outcome.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2UpdateMobileRequestBody;
import com.drarirel.drarirel.api.API2UpdateMobileResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;

import retrofit2.Callback;

public class UpdateMobileTask extends BaseAsyncTask {
    private Context context;

    private String deviceId;
    private API2UpdateMobileRequestBody body;
    private Callback<API2UpdateMobileResponse> callback;

    public UpdateMobileTask(Context context, String deviceId, API2UpdateMobileRequestBody body, Callback<API2UpdateMobileResponse> callback) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        api2.updateMobile(deviceId, body)
            .enqueue(callback);

        return null;
    }
}
