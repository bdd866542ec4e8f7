/*
 * Retrofit service for reverse geocoding: it sends latitude-longitude text and an API key as query
 * parameters and parses the reply into GeocodeResponse.
 */
package com.drarirel.drarirel.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GoogleAPI
{
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/maps/api/geocode/json")
    Call<GeocodeResponse> reverseGeocode(@Query("latlng") String latlng,
                                         @Query("key") String apiKey);
}
