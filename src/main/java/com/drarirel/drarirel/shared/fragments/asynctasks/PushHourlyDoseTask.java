/*
 * Uploads one hourly dose record to the API by one of two routes, chosen by a shared-preference
 * flag. With the flag off, the request body is posted as is. With it on, GetUserInfoTask first
 * fetches the user's ApiKey. Its callback then flattens the record into a JSON string, signs it as
 * the subject of an HS256 JWT keyed by the ApiKey, and posts the token. Both routes report to the
 * constructor's callback, which gets onFailure(null, null) for each failure found before the token
 * is posted.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2GetUserInfoResponse;
import com.drarirel.drarirel.api.API2PushHourlyDoseResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushHourlyDoseTask extends BaseAsyncTask {
    private static final String TAG = "PushHourlyDoseTask";

    /**
     * This logger is separate from BaseAsyncTask's private one; the overriding writeLog below uses
     * it.
     */
    private DrarirelLogger dLogger;

    private Context context;

    private HourlyRecordRequestBody rbody;
    private Callback<API2PushHourlyDoseResponse> callback;

    public PushHourlyDoseTask(Context context, HourlyRecordRequestBody rbody, Callback<API2PushHourlyDoseResponse> callback) {
        super(context);
        this.dLogger = DrarirelLogger.getInstance(context);
        this.context = context;
        this.rbody = rbody;
        this.callback = callback;
    }

    @Override
    public void writeLog(String tag, String value) {
        if (dLogger != null) {
            dLogger.write(tag, value);
        }
    }

    private boolean shouldUseJwt() {
        return SharedPrefUtils.jwtEndpointOn(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DosageUtil.printHourlyRecordData(context, rbody);

        // The flag is read on each run, so a preference change applies to the next task.
        if (!shouldUseJwt()) {
            pushHourlyDose();
        } else {
            getApiKey();
        }

        return null;
    }

    /**
     * Builds the JSON by hand: each key pairs with the value at the same index in vals, so the two
     * arrays must keep the same length and order. Null values are skipped, and every value is
     * written as a quoted string, numbers included. For example, DosimeterId A1, Dose 0.5 and
     * SequenceId 7, with all else null, give {"DosimeterId":"A1","Dose":"0.5","SequenceId":"7.0"}.
     * An all-null record gives {}.
     */
    private String convertHourlyRecordData(HourlyRecordRequestBody rbody) {
        if (rbody != null) {
            StringBuilder sb = new StringBuilder("");

            String[] keys = new String[] {
                    "Drarirel",
                    "Cradle",
                    "User",
                    "Account",
                    "DosimeterId",
                    "Dose",
                    "DoseRate",
                    "DoseRateHour",
                    "DoseReset",
                    "DoseRateMax",
                    "DoseDifferential",
                    "SequenceId",
                    "Latitude",
                    "Longitude",
                    "DateTime",
                    "HourlyDose",
                    "MaxDoseRate",
                    "BatteryVoltage",
                    "AlertTime",
                    "Hash",
                    "DoseRateFromFIFO",
                    "UUID",
                    "ReadPeriod"
            };
            String[] vals = new String[] {
                    rbody.Drarirel,
                    rbody.Cradle,
                    rbody.User,
                    rbody.Account,
                    rbody.DosimeterId,
                    rbody.Dose != null ? Double.toString(rbody.Dose.doubleValue()) : null,
                    rbody.DoseRate != null ? Double.toString(rbody.DoseRate.doubleValue()) : null,
                    rbody.DoseRateHour != null ? Double.toString(rbody.DoseRateHour.doubleValue()) : null,
                    rbody.DoseReset != null ? Integer.toString(rbody.DoseReset.intValue()) : null,
                    rbody.DoseRateMax != null ? Double.toString(rbody.DoseRateMax.doubleValue()) : null,
                    rbody.DoseDifferential,
                    rbody.SequenceId != null ? Double.toString(rbody.SequenceId.doubleValue()) : null,
                    rbody.Latitude != null ? Double.toString(rbody.Latitude.doubleValue()) : null,
                    rbody.Longitude != null ? Double.toString(rbody.Longitude.doubleValue()) : null,
                    rbody.DateTime,
                    rbody.HourlyDose,
                    rbody.MaxDoseRate != null ? Double.toString(rbody.MaxDoseRate.doubleValue()) : null,
                    rbody.BatteryVoltage != null ? Double.toString(rbody.BatteryVoltage.doubleValue()) : null,
                    rbody.AlertTime != null ? Double.toString(rbody.AlertTime.doubleValue()) : null,
                    rbody.Hash,
                    rbody.DoseRateFromFIFO != null ? Double.toString(rbody.DoseRateFromFIFO.doubleValue()) : null,
                    rbody.UUID,
                    rbody.ReadPeriod != null ? Double.toString(rbody.ReadPeriod.doubleValue()) : null
            };

            for (int i = 0; i < keys.length; i++) {
                String val = vals[i];
                if (val != null) {
                    // The comma goes before every field except the first one written, so skipped
                    // nulls leave no stray commas.
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("\"" + keys[i]+ "\"" + ":" + "\"" + val + "\"");
                }
            }

            return "{" + sb.toString() + "}";
        }

        // Only a null record gives this empty string; pushHourlyDoseJwt checks the length and
        // reports failure.
        return "";
    }

    // Use JWT Api
    private void getApiKey() {
        // The JWT upload carries on in getUserInfoCb once the user-info request completes, not
        // here.
        new GetUserInfoTask(context, getUserInfoCb).execute();
    }

    private void pushHourlyDose() {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        api2.pushHourlyDose(rbody)
                .enqueue(callback);
    }

    private void pushHourlyDoseJwt(String apiKey) {
        DrarirelAPI2 api2 = DrarirelApiWrapper.getInstance(context).getApi2();

        writeLog(TAG, "apiKey length=" + apiKey.length());

        // getUserInfoCb has already ruled out a null key; an empty key fails at once.
        if (apiKey.length() > 0) {
            String body = convertHourlyRecordData(rbody);

            writeLog(TAG, "body=" + body);

            if (body.length() > 0) {
                // The JSON string becomes the token's subject claim, signed with the ApiKey.
                String jwtBody = Jwts.builder()
                        .setSubject(body)
                        .signWith(SignatureAlgorithm.HS256, apiKey)
                        .compact();

                writeLog(TAG, "jwtBody=" + jwtBody);

                // The token is parsed straight back with the same key only to log its subject; the
                // request below still posts jwtBody itself.
                Claims claims = Jwts.parser().setSigningKey(apiKey).parseClaimsJws(jwtBody).getBody();
                String subject = claims.getSubject();
                writeLog(TAG, "decoded=" + subject);

                api2.pushHourlyDoseJwt(jwtBody)
                        .enqueue(callback);
            } else {
                // onFailure is called directly, not through Retrofit, with both arguments null.
                callback.onFailure(null, null);
            }
        } else {
            callback.onFailure(null, null);
        }
    }

    /**
     * A missing ApiKey, a null response body or a failed request calls onFailure(null, null).
     */
    private Callback<API2GetUserInfoResponse> getUserInfoCb = new Callback<API2GetUserInfoResponse>() {
        @Override
        public void onResponse(Call<API2GetUserInfoResponse> call, Response<API2GetUserInfoResponse> response) {
            // Retrofit gives a null body for an unsuccessful HTTP response, so that case also ends
            // as a failure.
            API2GetUserInfoResponse body = response.body();
            if (body != null) {
                // Any non-null key, even an empty one, is handed on; pushHourlyDoseJwt rejects an
                // empty key.
                if (body.ApiKey != null) {
                    pushHourlyDoseJwt(body.ApiKey);
                } else {
                    callback.onFailure(null, null);
                }
            } else {
                callback.onFailure(null, null);
            }
        }

        @Override
        public void onFailure(Call<API2GetUserInfoResponse> call, Throwable t) {
            // The original throwable is dropped, so the caller only sees null arguments.
            callback.onFailure(null, null);
        }
    };
}
