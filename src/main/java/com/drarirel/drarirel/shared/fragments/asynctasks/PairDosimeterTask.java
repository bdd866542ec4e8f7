/*
 * Pairs a dosimeter through the API by sending the given request body. When address is non-null,
 * it first calls DrarirelBtProcTracker.getLastDosimeterData for that address on the background
 * thread, before the request is enqueued; that call's return value is not used. The pairing result
 * reaches the callback asynchronously.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.PairDosimeterRequestBody;
import com.drarirel.drarirel.api.PairDosimeterResponse;
import com.drarirel.drarirel.shared.services.bt.base.DrarirelBtProcTracker;

import retrofit2.Callback;

public class PairDosimeterTask extends BaseAsyncTask {

    private Context context;

    private String address;
    private PairDosimeterRequestBody body;
    private Callback<PairDosimeterResponse> callback;

    public PairDosimeterTask(Context context,  String address, PairDosimeterRequestBody body, Callback<PairDosimeterResponse> callback) {
        super(context);

        this.context = context;
        this.address = address;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A null address skips this step, and the pairing request is still sent.
        if (address != null) {
            DrarirelBtProcTracker.getLastDosimeterData(context, address);
        }

        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        api2.pairDosimeter(body)
                .enqueue(callback);

        return null;
    }
}
