/*
 * Reads the signed-in user's state from private shared preferences, where username and password
 * are stored encrypted, and from the local database. getLoginResponse checks the AppData cache
 * first, then decrypts the stored username, loads that user's saved data and caches the result.
 * getPreferredDeviceKey and alreadyPairedToDeviceWithSerial build on that result. isLoggedIn and
 * hasUserLogged only test whether encrypted entries exist, while getLoginCredentials decrypts both
 * entries with the same key and IV.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.LoginCred;

import java.util.List;

public final class UserDataUtils {

    /***
     * This method will retrieve the LoginResponse either locally from the cache or from the database. If
     * it is not found in either place that means the user either logged out or didn't
     * log in properly
     */
    public final static LoginResponse getLoginResponse(Context context) {
        // Callers get null both here and when no user is stored, so the two cases look the same.
        if (context == null) {
            return null;
        }

        LoginResponse loginResponse = null;

        // let's see if we have the login data cached in the AppData class
        final AppData appData = AppData.getInstance();
        if ( appData != null ) {
            loginResponse = appData.getLoginResponse();
        }

        // We do not have it cached
        if ( loginResponse == null ) {
            final SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
            final String SECURE_USERNAME_KEY = SharedPrefKey.USERNAME.getValue();
            final String encryptedUsername = sharedPref.getString(SECURE_USERNAME_KEY, null);
            // With no stored username nothing is looked up or cached, and null is returned.
            if ( encryptedUsername != null ) {
                final String IV        = CryptoConf.IV.getValue();
                final String sKey      = CryptoConf.PSK.getValue();
                // Uses the same PSK and IV as getLoginCredentials, so values stored under these
                // keys must be encrypted with that key.
                final String userName  = Cryptographic.decrypt(encryptedUsername, sKey, IV);
                final DrarirelDb db      = DrarirelDb.getInstance(context);
                if ( db != null ) {
                    // If the database instance is null, loginResponse stays null.
                    loginResponse = db.getSavedUserData(userName);
                }

                // cache it once we have it
                if ( appData != null ) {
                    // This also caches null when the lookup found nothing, so the next call checks
                    // preferences and the database again.
                    appData.setLoginResponse(loginResponse);
                }
            }
        }

        return loginResponse;
    }

    public static boolean isLoggedIn(Context context) {
        boolean loggedIn = false;
        if ( context == null ) {
            return loggedIn;
        }

        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        final String SECURE_USERNAME_KEY   = SharedPrefKey.USERNAME.getValue();
        final String SECURE_PASSWORD_KEY   = SharedPrefKey.PASSWORD.getValue();
        final String encryptedUsername = sharedPref.getString(SECURE_USERNAME_KEY, null);
        final String encryptedPassword = sharedPref.getString(SECURE_PASSWORD_KEY, null);
        // Both entries must be present, but neither is decrypted, so any stored pair counts as
        // logged in.
        loggedIn = encryptedUsername != null && encryptedPassword != null;

        return loggedIn;
    }

    public final static LoginCred getLoginCredentials(Context context) {
        if ( context == null ) {
            return null;
        }

        LoginCred loginCred = null;

        final SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);

        final String IV                    = CryptoConf.IV.getValue();
        final String PSK                   = CryptoConf.PSK.getValue();
        final String SECURE_USERNAME_KEY   = SharedPrefKey.USERNAME.getValue();
        final String SECURE_PASSWORD_KEY   = SharedPrefKey.PASSWORD.getValue();

        final String encryptedUsername = sharedPref.getString(SECURE_USERNAME_KEY, null);
        final String encryptedPassword = sharedPref.getString(SECURE_PASSWORD_KEY, null);
        // Credentials come back only when both entries exist; if just one is stored, the result is
        // null.
        if ( encryptedUsername != null && encryptedPassword != null ) {
            final String username = Cryptographic.decrypt(encryptedUsername, PSK, IV);
            final String password = Cryptographic.decrypt(encryptedPassword, PSK, IV);

            loginCred = new LoginCred();
            loginCred.setUsername(username);
            loginCred.setPassword(password);
        }

        return loginCred;
    }

    public final static String getPreferredDeviceKey(Context context) {
        String key = "";

        final LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if ( loginResponse != null ) {
            // The key is scoped to each user, so for ID 42 it is the preference prefix followed by
            // "_42"; with no login the empty string is returned.
            key = SharedPrefKey.PREFERRED_DEVICE.getValue() + "_" + loginResponse.ID;
        }

        return key;
    }

    public final static int[] getReadIntervals(Context context) {
        // There is no null check here, so context must be non-null.
        return context.getResources().getIntArray(R.array.dosimeter_sync_intervals);
    }

    public static boolean hasUserLogged(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);


        // Only the username entry is tested, so this can be true while isLoggedIn is false if the
        // password entry is missing.
        String userName = sharedPref.getString(SharedPrefKey.USERNAME.getValue(), null);

        return userName != null;
    }

    public final static boolean alreadyPairedToDeviceWithSerial(Context context, final String serial) {
        // A null serial is never paired; a null context also gives false, because getLoginResponse
        // then returns null.
        if ( serial == null ) {
            return false;
        }

        boolean isPaired = false;

        final LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if ( loginResponse != null ) {
            final DrarirelDb db = DrarirelDb.getInstance(context);
            final List<AccountDosimeterData> savedDosimeters = db.getDosimetersForUser(loginResponse.ID);
            if ( savedDosimeters != null ) {
                for (final AccountDosimeterData data : savedDosimeters) {
                    // Serials compare case-insensitively, so "ab12" matches a stored "AB12";
                    // entries with a null id are skipped, and the loop stops at the first match.
                    if ( data.DosimeterId != null && data.DosimeterId.equalsIgnoreCase(serial) ) {
                        isPaired = true;
                        break;
                    }
                }
            }
        }

        return isPaired;
    }

}
