/*
 * Runs the launch screen: it asks for location access, then either moves on at once when
 * UserDataUtils reports a saved login or waits for the user to sign in through the form. A sign-in
 * posts the typed username and password with Retrofit, and the callback turns the HTTP result into
 * a status message or a saved login. A saved login is written to three places: encrypted shared
 * preferences, AppData and the DrarirelDb user row. startNext then picks the config, tablet or
 * phone screen and finishes this activity.
 */
package com.drarirel.drarirel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.LoginRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.LoginResponseCode;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.phone.PhoneMainActivity;
import com.drarirel.drarirel.shared.fragments.WebForgotPasswordDialog;
import com.drarirel.drarirel.shared.fragments.WebRegisterDialog;
import com.drarirel.drarirel.shared.utils.CryptoConf;
import com.drarirel.drarirel.shared.utils.Cryptographic;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.drarirel.drarirel.tablet.TabletMainActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: asks for the location permission, then goes straight to the main tabs with a saved
 * login, or shows the login form. A good login is saved encrypted, as UserDataUtils reads it back.
 */
public class SplashScreen extends BaseDrarirelActivity {
    /**
     * When an intent sets this extra to true, onCreate skips the permission request; a missing
     * extra counts as false.
     */
    public static final String INTENT_EXTRA_SKIP_BG_PERMISSION_CHECK =
            "com.drarirel.drarirel.SplashScreen.INTENT_EXTRA_SKIP_BG_PERMISSION_CHECK";

    /**
     * Root view of the layout; its measured size is passed to the next screen.
     */
    private View root;
    private EditText username;
    private EditText password;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        root = findViewById(R.id.splashRoot);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        tvMessage = (TextView) findViewById(R.id.tvLoginMessage);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebRegisterDialog.display(SplashScreen.this);
            }
        });
        findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebForgotPasswordDialog.display(SplashScreen.this);
            }
        });

        // The permission request is made before the login check, so it is still shown when a saved
        // login sends the user straight on.
        if (!getIntent().getBooleanExtra(INTENT_EXTRA_SKIP_BG_PERMISSION_CHECK, false)) {
            requestLocationPermission();
        }
        // A saved login skips the form; startNext finishes this activity, so the buttons wired
        // above are never used in that case.
        if (UserDataUtils.isLoggedIn(this)) {
            startNext();
        }
    }

    /**
     * Asks for one permission per call. Background location is requested only after fine location
     * is already granted and only on Android 10 (Q) or later, where it is a separate permission;
     * otherwise nothing is asked.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    DrarirelPermission.LOCATION.getValue());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    DrarirelPermission.BACKGROUND_LOCATION.getValue());
        }
    }

    private void login() {
        // The username is trimmed but the password is not, so spaces inside or around a password
        // are sent as typed.
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();
        // Either field empty stops here with a message, and no request is sent.
        if (user.isEmpty() || pass.isEmpty()) {
            tvMessage.setText(R.string.login_error_empty_fields);
            return;
        }
        tvMessage.setText(R.string.login_signing_in);
        // The request runs asynchronously; the callback runs later on the main thread, which is
        // why it may set the message text directly.
        DrarirelApiWrapper.getInstance(this).getApi2().login(new LoginRequestBody(user, pass))
                .enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();
                // A login counts only when the status is 2xx, the body parsed and it carries a
                // user ID; a 200 without an ID falls to the generic error.
                if (response.isSuccessful() && loginResponse != null && loginResponse.ID != null) {
                    saveLogin(user, pass, loginResponse);
                    startNext();
                } else if (response.code() == LoginResponseCode.INVALID_USERNAME_OR_PASSWORD.getValue()) {
                    // A 401 status means the credentials were rejected; any other failing status
                    // gets the generic message.
                    tvMessage.setText(R.string.login_error_invalid_credentials);
                } else {
                    tvMessage.setText(R.string.login_error_failed);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Called when no HTTP response arrived at all, or when the body could not be
                // converted.
                tvMessage.setText(R.string.login_error_no_connection);
            }
        });
    }

    private void saveLogin(String user, String pass, LoginResponse loginResponse) {
        // The same IV and key encrypt both the username and the password.
        String iv = CryptoConf.IV.getValue();
        String key = CryptoConf.PSK.getValue();
        // apply writes the preferences in the background, so the encrypted values may not yet be
        // on disk when startNext runs.
        getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE).edit()
                .putString(SharedPrefKey.USERNAME.getValue(), Cryptographic.encrypt(user, key, iv))
                .putString(SharedPrefKey.PASSWORD.getValue(), Cryptographic.encrypt(pass, key, iv))
                .apply();
        // AppData is set before the database row is written, so the in-memory login is ready for
        // the next screen.
        AppData.getInstance().setLoginResponse(loginResponse);
        DrarirelDb.getInstance(this).saveUserData(user, loginResponse);
    }

    private void startNext() {
        Intent i;
        // A pending service configuration takes priority over the tablet or phone choice.
        if (SharedPrefUtils.isCfgUpdateNeeded(this)) {
            i = new Intent(this, ServiceCfgActivity.class);
        } else if (getResources().getBoolean(R.bool.is_tablet)) {
            i = new Intent(this, TabletMainActivity.class);
        } else {
            i = new Intent(this, PhoneMainActivity.class);
        }
        // Measured sizes are 0 if the root has not been laid out yet.
        i.putExtra(BaseDrarirelActivity.EXTRA_WIDTH, root.getMeasuredWidth());
        i.putExtra(BaseDrarirelActivity.EXTRA_HEIGHT, root.getMeasuredHeight());
        // finish removes this screen from the back stack, so Back from the main screen does not
        // return to the login form.
        startActivity(i);
        finish();
    }
}
