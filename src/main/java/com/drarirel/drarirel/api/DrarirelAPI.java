package com.drarirel.drarirel.api;

import retrofit2.Callback;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DrarirelAPI {

    @FormUrlEncoded
    @POST("/test/getreadings.php")
    void getNearbyReadings(
            @Field("latitude")String latitude,
            @Field("longitude")String longtitude,
            Callback<GetReadingsResponse> callback);

    @FormUrlEncoded
    @POST("/test/getreadingsbycountry.php")
    void getReadingsByCountry(
            @Field("date")String date,
            Callback<GetReadingsByCountryResponse> callback);

    @FormUrlEncoded
    @POST("/test/drarirel_save_app_log.php")
    void saveDrarirelAppLog(
            @Field("user") String user,
            @Field("app_version") String appVersion,
            @Field("device_model") String deviceModel,
            @Field("android_version") String androidVersion,
            @Field("tag") String tag,
            @Field("message") String message,
            Callback<SaveDrarirelAppLogResponse> callback);
}
