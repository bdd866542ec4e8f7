package com.drarirel.drarirel.api;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the Retrofit proxy for NowDosageApi, built once per wrapper instance.
 */
public class NowDosageApiWrapper {

    // === Private Fields ===

    private NowDosageApi api;

    // === Public Constructors ===

    public NowDosageApiWrapper(Context context) {
        // The scalars converter comes first, so responses come back as plain strings; Gson writes
        // the dose body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://socket.dosimeter-service.example")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(NowDosageApi.class);
    }
}
