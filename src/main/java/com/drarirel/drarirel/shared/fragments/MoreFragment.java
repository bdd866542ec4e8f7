/*
 * A menu screen whose list entries open user settings, help web dialogs, an about page, debug
 * options or a log-off flow. Log-off runs as a chain: a confirmation dialog, then a progress
 * dialog and an asynchronous logout call carrying the device ID and push token. The callback hides
 * the progress dialog and then either clears saved credentials or shows an error. A local
 * broadcast receiver, registered only while resumed, redraws the list when the debug-options
 * setting changes, and the fragment acts as DebugOptionsFragment's controller, restarting the app
 * when sync settings change.
 */
package com.drarirel.drarirel.shared.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.BaseDrarirelActivity;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.SplashScreen;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2LogoutRequestBody;
import com.drarirel.drarirel.api.API2LogoutResponse;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.shared.fragments.adapters.MoreFragmentAdapter;
import com.drarirel.drarirel.shared.fragments.broadcasts.MoreFragmentBroadcast;
import com.drarirel.drarirel.shared.fragments.controllers.IDebugOptionsFragmentController;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.IConfirmDialogListener;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoreFragment extends TaskedFragment implements IDebugOptionsFragmentController {

    private static final String TAG = MoreFragment.class.getSimpleName();

    private AppData appData;
    private MoreFragmentAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // The adapter is created once per fragment instance, so it outlives view recreation, and
        // the receiver can refresh it at any time.
        adapter = new MoreFragmentAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_2, null);
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedMenu(position);
            }

        });
        return view;
    }

    /**
     * Maps a list position to an action; the cases are fixed indexes into the adapter's rows, so
     * reordering the rows means changing these cases. Nothing happens once the fragment has no
     * activity.
     */
    private void selectedMenu(int menuIndex) {
        FragmentActivity activity = getActivity();
        TabbedDrarirelActivity tabbedActivity;
        if (activity != null) {
            switch( menuIndex) {
                case 0:
                    // The cast assumes the host is a TabbedDrarirelActivity; any other host throws
                    // ClassCastException here. The isFragmentShown check stops repeated taps from
                    // stacking another copy of the same screen.
                    tabbedActivity = (TabbedDrarirelActivity)activity;
                    if (!tabbedActivity.isFragmentShown(UserSettingsFragment.TAG)) {
                        tabbedActivity.switchToFragment(new UserSettingsFragment(), UserSettingsFragment.TAG, true);
                    }
                    break;
                case 1:
                    WebFaqDialog.display( this);
                    break;
                case 2:
                    WebGeneralDialog.display( this);
                    break;
                case 3:
                    WebExperiencesDialog.display( this);
                    break;
                case 4:
                    tabbedActivity = (TabbedDrarirelActivity)activity;
                    if (!tabbedActivity.isFragmentShown(AboutFragment.TAG)) {
                        tabbedActivity.switchToFragment(new AboutFragment(), AboutFragment.TAG, true);
                    }
                    break;
                // Position 5 opens debug options only while that preference is on; with it off,
                // position 5 behaves like position 6 and opens the log-off prompt.
                case 5:
                    if (SharedPrefUtils.showDebugOptions(getContext())) {
                        tabbedActivity = (TabbedDrarirelActivity)activity;
                        if (!tabbedActivity.isFragmentShown(DebugOptionsFragment.TAG)) {
                            DebugOptionsFragment fragment = new DebugOptionsFragment();
                            // The debug screen reports sync-setting changes back through this
                            // controller, and they arrive in onSyncSetingsChanged.
                            fragment.setController(this);
                            tabbedActivity.switchToFragment(fragment, DebugOptionsFragment.TAG, true);
                        }
                    } else {
                        showLogOffPrompt();
                    }
                    break;
                case 6:
                    showLogOffPrompt();
                    break;
                default:
                    break;

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the toasts and list refreshes happen only
        // while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(debugViewSettingsBr,
                new IntentFilter(MoreFragmentBroadcast.DEBUG_VIEW_SETTING_CHANGED.getValue()));

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(debugViewSettingsBr);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver cannot fire after this point, because onPause, which runs before onDestroy,
        // has already unregistered it.
        debugViewSettingsBr = null;
        adapter = null;
    }

    /**
     * The network call starts only when Yes is pressed; No does nothing.
     */
    private void showLogOffPrompt() {
        DialogUtil.showConfirmationDialog(getContext(),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_title_logoff, "Log Off"),
                AppUtils.getStringFromResource(getContext(), R.string.dialog_message_logoff, "Do you want to log off your account?"),
                AppUtils.getStringFromResource(getContext(), R.string.button_yes, "Yes"),
                AppUtils.getStringFromResource(getContext(), R.string.button_no, "No"), new IConfirmDialogListener() {
                    @Override
                    public void onOkPress() {
                        // The confirmation dialog can outlive the fragment, so a Yes pressed after
                        // detachment is ignored instead of touching a missing context.
                        if (!isAdded()) return;
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // The progress dialog is shown before the request is enqueued; both
                            // callback paths call hideProgDialog to remove it.
                            showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_logging_off, "Logging off..."));
                            DrarirelAPI2 api2 = ((BaseDrarirelActivity)activity).getApi2();

                            // The push token can be null if Firebase has not issued one yet; it is
                            // sent as is, along with the device ID.
                            String deviceToken = FirebaseInstanceId.getInstance().getToken();
                            String deviceId = DeviceInfoUtil.getDeviceId(getContext());
                            API2LogoutRequestBody body = new API2LogoutRequestBody();
                            body.DeviceID = deviceId;
                            body.DeviceToken = deviceToken;
                            Call<API2LogoutResponse> call = api2.logout( body);
                            // Retrofit's enqueue runs the request off the main thread and, on
                            // Android, delivers logoutResponseCb on the main thread.
                            call.enqueue(logoutResponseCb);
                        }
                    }

                    @Override
                    public void onCancelPress() {

                    }
                });
    }

    /**
     * Reads the preference afresh on each broadcast instead of reading intent extras, toasts the
     * new state, then redraws the list so rows that depend on the setting update.
     */
    private BroadcastReceiver debugViewSettingsBr = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            boolean showDebugOptions = SharedPrefUtils.showDebugOptions(getContext());
            if (showDebugOptions) {
                showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_debug_options_enabled, "Debug options enabled!"));
            } else {
                showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_debug_options_disabled, "Debug options disabled!"));
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Called through the controller interface; the alert only offers OK, and dismissing it
     * restarts the app.
     */
    @Override
    public void onSyncSetingsChanged() {
        DialogUtil.displayAlert(getContext(),
        AppUtils.getStringFromResource(getContext(), R.string.dialog_title_warning, "Warning"),
        AppUtils.getStringFromResource(getContext(), R.string.dialog_message_sync_services_settings_change, "Service settings have changed, application needs to restart"),
        AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resets the stored socket reconnect counter to 0 before the process ends, so the
                // restarted app starts counting from zero.
                SharedPrefUtils.setSocketReconCounter( getContext(), 0);
                Intent mStartActivity = new Intent(getContext(), SplashScreen.class);
                int mPendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code
                // and creates a new one rather than reusing the old one.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
                // The alarm launches the splash screen 100 ms from now, after System.exit has
                // ended this process; RTC does not wake a sleeping device, so in that case the
                // launch waits until the device wakes.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            }
        });
    }

    /**
     * Runs on the main thread and calls getContext and getActivity, so it relies on the fragment
     * still being attached when the reply arrives.
     */
    private Callback<API2LogoutResponse> logoutResponseCb = new Callback<API2LogoutResponse>() {
        @Override
        public void onResponse(Call<API2LogoutResponse> call, Response<API2LogoutResponse> response) {
            // Runs for every HTTP reply, including error status codes. Retrofit gives a null body
            // for non-2xx replies, so those show the generic error after the dialog is hidden.
            writeLog(TAG, "API2LogoutResponse " + (response.isSuccessful() ? "success" : "error " + response.code()));
            hideProgDialog();
            API2LogoutResponse resp = response.body();
            if (resp == null) {
                DialogUtil.displayAlert(
                        getContext(),
                        AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                        AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."),
                        AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"));
                return;
            }
            // Success arrives as a string, and "true" in any letter case counts; for example
            // "TRUE" clears credentials, while "false" or null falls through to the error alert.
            if (resp.success != null && resp.success.equalsIgnoreCase("true")) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((TabbedDrarirelActivity) activity).clearSavedCredentials();
                }
                return;
            } else {
                String errorMsg = AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later...");
                // A non-empty server message replaces the generic text; a null or empty message
                // keeps the default.
                if (resp.message != null && resp.message.length() > 0) {
                    errorMsg = resp.message;
                }
                DialogUtil.displayAlert(
                        getContext(),
                        AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                        errorMsg,
                        AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"));
            }
        }

        @Override
        public void onFailure(Call<API2LogoutResponse> call, Throwable t) {
            writeLog(TAG, "API2LogoutResponse failure");
            hideProgDialog();

            DialogUtil.displayAlert(
                    getContext(),
                    AppUtils.getStringFromResource(getContext(), R.string.title_error, "Error"),
                    AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."),
                    AppUtils.getStringFromResource(getContext(), R.string.button_ok, "OK"));
        }
    };

}
