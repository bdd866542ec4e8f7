package com.drarirel.drarirel.api;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the Retrofit proxy for NowDosageApi, built once per wrapper instance.
 */
public class NowDosageApiWrapper {

    // === Private Fields ===

    private NowDosageApi api;

    // === Public Constructors ===

    public NowDosageApiWrapper(Context context) {
        // Only the scalars converter is registered, so responses come back as plain strings.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://socket.dosimeter-service.example")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        api = retrofit.create(NowDosageApi.class);
    }
}
