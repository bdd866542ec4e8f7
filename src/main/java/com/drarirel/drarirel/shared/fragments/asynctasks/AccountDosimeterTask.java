/*
 * Requests the logged-in account's dosimeters from the API on an AsyncTask background thread.
 * doInBackground only starts the Retrofit call with enqueue and returns at once, so results reach
 * the supplied callback later. Without a saved login response, it calls the callback's onFailure
 * itself instead.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.List;

import retrofit2.Callback;

public class AccountDosimeterTask extends BaseAsyncTask {
    private Context context;

    private Callback<List<API2AccountDosimeterItem>> callback;

    public AccountDosimeterTask(Context context, Callback<List<API2AccountDosimeterItem>> callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context.getApplicationContext()).getApi2();

        LoginResponse loginData = UserDataUtils.getLoginResponse(context);
        if (loginData != null) {
            api2.dosimeterByAccount(loginData.Account).enqueue(callback);
        } else {
            if (callback != null) {
                // Both arguments are null, so a callback must not dereference call or throwable in
                // this case.
                callback.onFailure(null, null);
            }
        }

        return null;
    }
}
