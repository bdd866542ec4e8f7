/*
 * Retrofit declaration of three form-encoded POST endpoints: nearby readings by position, readings
 * by country for a date, and an app log upload. Each returns an unexecuted Call.
 */
package com.drarirel.drarirel.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DrarirelAPI {

    @FormUrlEncoded
    @POST("/test/getreadings.php")
    Call<GetReadingsResponse> getNearbyReadings(
            @Field("latitude")String latitude,
            @Field("longitude")String longtitude);

    @FormUrlEncoded
    @POST("/test/getreadingsbycountry.php")
    Call<GetReadingsByCountryResponse> getReadingsByCountry(
            @Field("date")String date);

    @FormUrlEncoded
    @POST("/test/drarirel_save_app_log.php")
    Call<SaveDrarirelAppLogResponse> saveDrarirelAppLog(
            @Field("user") String user,
            @Field("app_version") String appVersion,
            @Field("device_model") String deviceModel,
            @Field("android_version") String androidVersion,
            @Field("tag") String tag,
            @Field("message") String message);
}
