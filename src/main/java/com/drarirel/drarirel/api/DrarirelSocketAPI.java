/*
 * Retrofit service that posts NowScreenData as a JSON body to the root path and reads the reply as
 * a String.
 */
package com.drarirel.drarirel.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DrarirelSocketAPI
{
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/")
    Call<String> postNowData(@Body NowScreenData nowScreenData);
}
