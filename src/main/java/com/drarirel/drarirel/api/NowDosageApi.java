/*
 * Retrofit endpoint that posts a SendDoseData as JSON to the base URL and returns a String.
 */
package com.drarirel.drarirel.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface NowDosageApi {
    @Headers("Content-Type: application/json")
    @POST(".")
    Call<String> sendDose(@Body SendDoseData data);
}
