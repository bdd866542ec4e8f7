/*
 * Retrofit interface for the JSON service: login and logout, users, timezones, dosimeter pairing,
 * mobile updates, notifications, hourly dose uploads, version checks, current time, and readings
 * over epoch ranges or by day, week and month. Every method sends a Content-Type: application/json
 * header, even GETs that have no body. Each returns a Call that does nothing until it is executed
 * or enqueued, and a Call can run only once, so clone it to retry. Paths start with a slash, so
 * Retrofit resolves them from the base URL's host root and drops any path on the base URL.
 */
package com.drarirel.drarirel.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DrarirelAPI2 {

    /**
     * The LoginRequestBody is serialized by the converter factory set on the Retrofit builder;
     * this interface does not choose one.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/login")
    Call<LoginResponse> login(@Body LoginRequestBody requestBody);

    // Api use - Logout
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/logout")
    Call<API2LogoutResponse> logout(@Body API2LogoutRequestBody requestBody);

    /**
     * The trailing slash is kept, because Retrofit uses the path exactly as written.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/users/")
    Call<GetAllUsersResponse> getAllUsers();

    /**
     * Takes no arguments; the last path segment, asd, is fixed and sent as written.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/users/timezonelist/asd")
    Call<API2GetTimezoneResponse> getTimezoneList();

    // Api use - Add new dosimeter
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/dosimeter/add")
    Call<PairDosimeterResponse> pairDosimeter(@Body PairDosimeterRequestBody requestBody);

    // Api use - De-pair dosimeter
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/dosimeter/{DosimeterId}/delete")
    Call<API2UnpairDosimeterResponse> unpairDosimeter(@Path("DosimeterId")String dosimeterId);

    // Api use - Update mobile info
    @Headers({
            "Content-Type: application/json"
    })
    @PUT("/mobile/update/{DeviceId}")
    Call<API2UpdateMobileResponse> updateMobile(@Path("DeviceId")String deviceId, @Body API2UpdateMobileRequestBody requestBody);

    // Api use - Update User Info
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/users/update")
    Call<API2UpdateUserResponse> updateUser(@Body UpdateUserRequestBody requestBody);

    // Api use - Get User Info
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/users/me")
    Call<API2GetUserInfoResponse> getUserInfo();

    // Api use - Get Alerts
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/notifications/user/{User}")
    Call<List<APIGetAlertsResponseItem>> getAlerts(@Path("User") String userId, @Query("page") String page);

    // Api use - Delete Alerts
    @Headers({
            "Content-Type: application/json"
    })
    @DELETE("/notifications/user/{User}")
    Call<API2DeleteAllAlertsResponse> deleteAlerts(@Path("User") String userId);

    // Api use - Delete Alert
    @Headers({
            "Content-Type: application/json"
    })
    @DELETE("/notifications/{AlertId}")
    Call<API2DeleteAlertResponse> deleteAlert(@Path("AlertId") String alertId);

    // Api use - Push Alert
    @Headers({
            "Content-Type: application/json"
    })
    @PUT("/notifications/push/{User}")
    Call<API2PushAlertResponse> pushAlert(@Path("User")String userId, @Body APIPushAlertRequestBody requestBody);

    /**
     * Takes a typed request body; the JWT variant below shares the same response type.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/dosimeter/readings")
    Call<API2PushHourlyDoseResponse> pushHourlyDose(@Body HourlyRecordRequestBody requestBody);

    /**
     * The body is a String, so how it is written depends on the registered converter: a scalars
     * converter sends it raw, while a JSON converter would quote it as a JSON string.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/dosimeter/jwt_readings")
    Call<API2PushHourlyDoseResponse> pushHourlyDoseJwt(@Body String requestBody);

    /**
     * The response is a JSON array, so the type is a List of items rather than a wrapper object.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/versions/android/latest")
    Call<List<GetLatestVersionItem>> getLatestVersion();

    /**
     * The epoch bounds are Strings placed into the path as given, so callers convert numbers to
     * text themselves.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/all/{Account}/{startepoch}/{endepoch}")
    Call<ReadingsResponse> readings(@Path("Account") String accountId,
                                    @Path("startepoch") String startEpoch, @Path("endepoch") String endEpoch);

    /**
     * Same range shape as readings but keyed by user instead of account; all four range endpoints
     * return ReadingsResponse.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/user/{User}/{startepoch}/{endepoch}")
    Call<ReadingsResponse> readingsForUser(@Path("User") String userId,
                                           @Path("startepoch") String startEpoch, @Path("endepoch") String endEpoch);

    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/account/{Account}/{startepoch}/{endepoch}")
    Call<ReadingsResponse> readingsForAccount(@Path("Account") String accountId,
                                           @Path("startepoch") String startEpoch, @Path("endepoch") String endEpoch);

    /**
     * Shares ReadingsResponse with the plain range calls, so callers cannot tell a max result from
     * its type alone.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/usermax/{User}/{startepoch}/{endepoch}")
    Call<ReadingsResponse> maxReadingsForUser(@Path("User") String userId,
                                              @Path("startepoch") String startEpoch, @Path("endepoch") String endEpoch);

    // Api use - Get list of dosimeter linked to an account
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/dosimeter/byaccount/{User}")
    Call<List<API2AccountDosimeterItem>> dosimeterByAccount(@Path("User") String userId);

    @Headers({
            "Content-Type: application/json"
    })
    @GET("/users/currenttime")
    Call<API2GetCurrentTimeResponse> getCurrentTime();

    /**
     * Takes one startdate path value instead of a range; the day, week and month variants differ
     * only in that fixed path segment.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/users/{User}/day/{startdate}")
    Call<ReadingsResponse> readingsDailyForUser(@Path("User") String userId,
                                                @Path("startdate") String startDate);

    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/users/{User}/week/{startdate}")
    Call<ReadingsResponse> readingsWeeklyForUser(@Path("User") String userId,
                                                @Path("startdate") String startDate);

    @Headers({
            "Content-Type: application/json"
    })
    @GET("/readings/users/{User}/month/{startdate}")
    Call<ReadingsResponse> readingsMonthlyForUser(@Path("User") String userId,
                                                 @Path("startdate") String startDate);
}
