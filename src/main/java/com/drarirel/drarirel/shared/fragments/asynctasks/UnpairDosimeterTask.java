/*
 * Unpairs a dosimeter through the API by its DosimeterId. As in pairing, a non-null address first
 * triggers DrarirelBtProcTracker.getLastDosimeterData, whose return value is ignored. Only then is
 * the unpair request enqueued, and its result reaches the callback asynchronously after
 * doInBackground returns.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2UnpairDosimeterResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;

import retrofit2.Callback;

public class UnpairDosimeterTask extends BaseAsyncTask {

    private Context context;

    private String DosimeterId;
    private String address;
    private Callback<API2UnpairDosimeterResponse> callback;

    public UnpairDosimeterTask(Context context, String DosimeterId, String address, Callback<API2UnpairDosimeterResponse> callback) {
        super(context);

        this.context = context;
        this.DosimeterId = DosimeterId;
        this.address = address;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (address != null) {
            DrarirelBtProcTracker.getLastDosimeterData(context, address);
        }

        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        api2.unpairDosimeter(DosimeterId)
                .enqueue(callback);

        return null;
    }
}
