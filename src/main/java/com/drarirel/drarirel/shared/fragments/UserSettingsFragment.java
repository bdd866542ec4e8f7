/*
 * Builds the user settings screen: a read-only email, editable first and last name, the time zone,
 * a dosage unit choice and a dose reset button. Save sends the names and the cached time zone
 * through UpdateUserTask. If that reply carries a success flag of "1", the code runs
 * GetUserInfoTask. Its result is written to the local database and the cached login response, the
 * reports period, reference dates and date range are reset to now, and the host refreshes its user
 * filters. Both tasks share currentTask and one progress dialog, which stays up until the second
 * call ends or either call fails.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2GetUserInfoResponse;
import com.drarirel.drarirel.api.API2PushHourlyDoseResponse;
import com.drarirel.drarirel.api.API2UpdateUserResponse;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.TimezoneData;
import com.drarirel.drarirel.api.UpdateUserRequestBody;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.asynctasks.GetUserInfoTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.UpdateUserTask;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DialogUtil;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.IDialogItem;
import com.drarirel.drarirel.shared.utils.ISingleSelectionDialogListener;
import com.drarirel.drarirel.shared.utils.ReportsUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings screen for the logged-in user: name, time zone, dosage unit and dose reset. It casts
 * the host to TabbedDrarirelActivity, hides its tabs while resumed and shows them again on stop.
 */
public class UserSettingsFragment extends TaskedFragment {

	public static final String TAG = UserSettingsFragment.class.getSimpleName();

	/**
	 * Set in onCreate, so it exists before any click or callback uses it for the current GMT time
	 * and the reports state.
	 */
	private AppData appData;

	private EditText etFirstName;
	private EditText etLastName;
	private TextView tvTimeZone;
	/**
	 * Shows the chosen dosage unit; like its label, a tap on it opens the unit picker.
	 */
	private TextView tDosageUnitValue;
	private RelativeLayout rlDosageUnitPanel;
	private RelativeLayout rlResetDosePanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData = AppData.getInstance();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_user_settings, null);

		// get login response
		LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());

		// get "email" edit text and disable user input
		EditText etEmail = (EditText) view.findViewById(R.id.etEmail);
		// With no key listener the email can still be shown and selected but not typed into; it is
		// never sent in the update body.
		etEmail.setKeyListener(null);

		// get editable fields
		etFirstName = (EditText) view.findViewById(R.id.etFirstName);
		etLastName = (EditText) view.findViewById(R.id.etLastName);

		// display existing user attributes
		if (loginResponse != null) {
			etEmail.setText(loginResponse.Email);
			etFirstName.setText(loginResponse.FirstName);
			etLastName.setText(loginResponse.LastName);
		}

		// get reference to "time zone" text view
		tvTimeZone = (TextView) view.findViewById(R.id.tvTimeZone);

		// hookup "dosage unit" selection event
		rlDosageUnitPanel = (RelativeLayout) view.findViewById(R.id.rlDosageUnitPanel);
		TextView tDosageUnitLabel = (TextView) view.findViewById(R.id.tDosageUnitLabel);
		// Label and value share one handler, so a tap on either opens the same dialog.
		tDosageUnitLabel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showDosageUnitSelection();
			}
		});
		tDosageUnitValue = (TextView) view.findViewById(R.id.tDosageUnitValue);
		tDosageUnitValue.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showDosageUnitSelection();
			}
		});

		// get reference to "time zone" layout and hookup
		// invoking fragment to select timezone
		view.findViewById(R.id.rlTimeZone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores clicks that arrive after the fragment is detached, when there is no host
				// to switch fragments in.
				if(!isAdded()) return;
				FragmentActivity activity = getActivity();
				if(activity != null) {
					TabbedDrarirelActivity tabbedDrarirelActivity = (TabbedDrarirelActivity) activity;
					// Guards against stacking a second time zone screen on a double tap; coming
					// back here runs onResume, which reads the time zone again for display.
					if (!tabbedDrarirelActivity.isFragmentShown(TimezoneSettingsFragment.TAG)) {
						tabbedDrarirelActivity.switchToFragment(new TimezoneSettingsFragment(), TimezoneSettingsFragment.TAG, true);
					}
				}
			}
		});

		// get reference to "back" layout and hookup it's press event
		view.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.pressBack(UserSettingsFragment.this);
			}
		});

		// get reference to "save" layout and hookup it's press event
		view.findViewById(R.id.llSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeLog(TAG, "Save");
				// Starts the update-then-refresh chain; the progress dialog is shown before the
				// first request.
				updateUserInfo();
			}
		});

		// hookup "reset dosage" button
		rlResetDosePanel = (RelativeLayout) view.findViewById(R.id.rlResetDosePanel);
		Button btnResetDose = (Button) view.findViewById(R.id.btnResetDose);
		btnResetDose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				resetDosage();
			}
		});

		// apply font
		TextView tvUserSettingsTitle = (TextView) view.findViewById(R.id.tvUserSettingsTitle);
		TextView tvEmail = (TextView) view.findViewById(R.id.tvEmail);
		TextView tvFirstName = (TextView) view.findViewById(R.id.tvFirstName);
		TextView tvLastName = (TextView) view.findViewById(R.id.tvLastName);
		FontUtils.setTypeface(getContext(), new TextView[]{ tvUserSettingsTitle, tvEmail, etEmail, tvFirstName, etFirstName, tvLastName, etLastName,
				tvTimeZone, tDosageUnitValue, tDosageUnitLabel, btnResetDose }, null, null);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// hide the tabs
		FragmentActivity activity = getActivity();
		if(activity != null) {
			TabbedDrarirelActivity tabbedDrarirelActivity = (TabbedDrarirelActivity) activity;
			// Runs on every resume, including the return from the time zone screen, and is undone
			// in onStop.
			tabbedDrarirelActivity.toggleTabs(false);
		}

		// display time zone
		hideProgDialog(0);
		// Rendering here rather than in onCreateView picks up values changed on other screens or
		// in preferences each time the screen comes back.
		renderTimeZone();
		renderDosageUnit();
		renderDosageUnitPanel();
		renderResetDosePanel();
	}

	@Override
	public void onStop() {
		super.onStop();
		FragmentActivity activity = getActivity();
		if(activity != null) {
			TabbedDrarirelActivity tabbedDrarirelActivity = (TabbedDrarirelActivity) activity;
			tabbedDrarirelActivity.toggleTabs(true);
		}
	}

	/**
	 * Displays the user's time zone.
	 */
	private void renderTimeZone() {
		DrarirelDb db = DrarirelDb.getInstance(getContext());
		// Shows the default text first; it is replaced only when both a login response and a
		// cached entry for its Timezone exist.
		tvTimeZone.setText(AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A"));
		LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
		if(loginResponse != null) {
			TimezoneData data = db.getCachedTimezoneData(loginResponse.Timezone);
			if(data != null) {
				tvTimeZone.setText(data.Name);
			}
		}
	}

	private Callback<API2UpdateUserResponse> updateUserCb = new Callback<API2UpdateUserResponse>() {
		@Override public void onResponse(Call<API2UpdateUserResponse> call, Response<API2UpdateUserResponse> response) {
			// Callbacks that land while paused do nothing, so the chain stops there and the cached
			// user data is not refreshed.
			if(isPaused) return;
			API2UpdateUserResponse body = response.body();
			// The chain continues only on a non-null body whose flag equals "1", ignoring case.
			// The dialog stays up for the follow-up call; any other reply just hides it, with no
			// message.
			if(body != null && body.success.equalsIgnoreCase("1")) {
				getUserInfo();
				return;
			}
			hideProgDialog();
		}
		@Override public void onFailure(Call<API2UpdateUserResponse> call, Throwable t) {
			if(isPaused) return;
			hideProgDialog();
		}
	};

	/**
	 * Update the current user's profile from the specified attributes.
	 */
	private void updateUserInfo() {

		// prepare update user request body
		UpdateUserRequestBody body = new UpdateUserRequestBody();
		// Names are sent exactly as typed, untrimmed and unchecked; Timezone is left unset when
		// there is no login response.
		body.FirstName = etFirstName.getText().toString();
		body.LastName = etLastName.getText().toString();
		LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
		if(loginResponse != null) {
			body.Timezone = loginResponse.Timezone;
		}

		// invoke task
		showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_updating_user, "Updating user data..."));
		// currentTask is later replaced by the GetUserInfoTask, so the field always holds
		// whichever of the two tasks started last.
		currentTask = new UpdateUserTask(getContext(), body, updateUserCb);
		currentTask.execute();
	}

	private Callback<API2GetUserInfoResponse> getUserInfoCb = new Callback<API2GetUserInfoResponse>() {
		@Override public void onResponse(Call<API2GetUserInfoResponse> call, Response<API2GetUserInfoResponse> response) {
			if (isPaused) return;
			// Hidden before the null check, so a reply with no body still closes the dialog.
			hideProgDialog();

			//
			// updated details
			//

			// construct updated user
			API2GetUserInfoResponse data = response.body();
			if (data == null) return;

			// update user in database
			API2User user = new API2User();
			// Only the ID, the names and the time zone are copied from the reply into the record
			// passed to the database.
			user.ID = data.ID;
			user.FirstName = data.FirstName;
			user.LastName = data.LastName;
			user.Timezone = data.Timezone;
			DrarirelDb drarirelDb = DrarirelDb.getInstance(getContext());
			drarirelDb.updateContact(user);

			// update login response
			LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
			if (loginResponse != null) {
				// These fields are set on the object returned above; this method makes no separate
				// call to store it.
				loginResponse.FirstName = user.FirstName;
				loginResponse.LastName = user.LastName;
				loginResponse.Timezone = user.Timezone;
			}

			//
			// reset reports period and reference date to the current time
			//
			appData.setReportsPeriod(0);
			long currentGmtTime = appData.getCurrentGmtTime();
			long currentTime = DateUtils.adjustTimeMillisInUserTimeZone(getContext(), currentGmtTime);
			ReportsUtils.setReferenceDateForAllPeriods(getContext(), currentTime);
			appData.setReportsDateRange(new ApiDateRange(TimeZone.getTimeZone("UTC"), currentTime, 0));

			//
			// reset filters
			//
			FragmentActivity activity = getActivity();
			if(activity != null) {
				TabbedDrarirelActivity tabbedDrarirelActivity = (TabbedDrarirelActivity) activity;
				// The host rebuilds its user filters from the data just stored.
				tabbedDrarirelActivity.updateUserFilters();
			}
		}
		@Override public void onFailure(Call<API2GetUserInfoResponse> call, Throwable t) {
			if (isPaused) return;
			hideProgDialog();
		}
	};

	/**
	 * Gets the current user info and cache it.
	 */
	private void getUserInfo() {
		// Called only after a successful update, with the progress dialog still shown.
		currentTask = new GetUserInfoTask(getContext(), getUserInfoCb);
		currentTask.execute();
	}

	/**
	 * Display the stored value of personal Dosage Unit
	 */
	private void renderDosageUnit() {

		tDosageUnitValue.setText(DosageUtil.getDoseUnit(getContext()));
	}

	/**
	 * Hide or show the Dosage Unit panel
	 */
	private void renderDosageUnitPanel() {

		// GONE also removes the panel's space from the layout, not just its content.
		if (SharedPrefUtils.showDosageUnitToggle(getContext())) {
			rlDosageUnitPanel.setVisibility(View.VISIBLE);
		} else {
			rlDosageUnitPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Show dialog for preferred Dosage Unit
	 */
	private void showDosageUnitSelection() {

		Context context = getContext();
		String[] dosageUnits = context.getResources().getStringArray(R.array.dose_units);
		List<IDialogItem> items = new ArrayList<>();
		// Each entry of dose_units becomes a dialog item in array order. setTitle is not part of
		// IDialogItem, but it can be called straight on the creation expression, and it returns
		// the item.
		for (String doseUnit : dosageUnits) {
			IDialogItem item = new IDialogItem() {
				private String title;
				@Override public String getDialogItemTitle() { return title; }
				public IDialogItem setTitle(final String title) { this.title = title; return this; }
			}.setTitle(doseUnit);
			items.add(item);
		}
		// The preference is an index into dose_units. It preselects the current entry, and on
		// submit the chosen position is stored; picking the second entry stores 1. The value text
		// is redrawn from the new index.
		DialogUtil.showSingleSelectionDialog(context,
				AppUtils.getStringFromResource(context, R.string.dialog_title_select_dosage_unit, "Select Dosage Unit"),
				AppUtils.getStringFromResource(context, R.string.button_ok, "OK"),
				items, SharedPrefUtils.getDosageUnit(context), new ISingleSelectionDialogListener() {
					@Override public void onSubmit(final List<IDialogItem> items, final int selectedIndex) {
						SharedPrefUtils.setDosageUnit(getContext(), selectedIndex);
						renderDosageUnit();
					}
				});
	}

	/**
	 * Hide or show the Reset Dose panel
	 */
	private void renderResetDosePanel() {

		if (SharedPrefUtils.showResetDoseToggle(getContext())) {
			rlResetDosePanel.setVisibility(View.VISIBLE);
		} else {
			rlResetDosePanel.setVisibility(View.GONE);
		}
	}

	private Callback<API2PushHourlyDoseResponse> pushHourlyDoseCb = new Callback<API2PushHourlyDoseResponse>() {
		@Override public void onResponse(Call<API2PushHourlyDoseResponse> call, Response<API2PushHourlyDoseResponse> response) {
			// This checks isAdded rather than isPaused, so the dialog is still hidden while paused
			// as long as the fragment is attached. Success and failure both only log and hide the
			// dialog, and the reply body is not read.
			if (!isAdded()) return;
			writeLog(TAG, "pushHourlyDoseCb success");
			hideProgDialog();
		}
		@Override public void onFailure(Call<API2PushHourlyDoseResponse> call, Throwable t) {
			if (!isAdded()) return;
			writeLog(TAG, "pushHourlyDoseCb failure");
			hideProgDialog();
		}
	};

	/**
	 * Reset a dosage by sending an API call with a Reset of '1'
	 */
	private void resetDosage() {

		//
		// get the preferred dosimeter
		//

		Context context = getContext();
		String dosimeterId = SharedPrefUtils.getPreferredDosimeterSerial(context);
		writeLog(TAG, "resetDosage DosimeterId=" + dosimeterId);
		// With an empty serial nothing happens: no request, no dialog and no message.
		if (dosimeterId.length() > 0) {

			//
			// if endpoint is available, then reset dosage
			//

			int endpointIndex = SharedPrefUtils.getEndpointIndex(context);
			// Only endpoint index 1 sends the reset; every other index shows a toast instead.
			if (endpointIndex == 1) {
				//
				// build & send 'reset' hourly record request object
				//
				showProgDialog(getString(R.string.label_resetting_dosage));
				// The reset record has Reset "1" and zero for all three dose values; User and
				// Account are filled only when a login response exists.
				HourlyRecordRequestBody body = new HourlyRecordRequestBody();
				body.Reset = "1";
				body.DosimeterId = dosimeterId;
				body.Dose = 0.0;
				body.DoseRateMax = 0.0;
				body.DoseRateHour = 0.0;
				LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
				if(loginResponse != null) {
					body.User = loginResponse.ID;
					body.Account = loginResponse.Account;
				}
				// Current GMT time formatted in UTC with no zone suffix in the pattern.
				body.DateTime = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), appData.getCurrentGmtTime(), "yyyy-MM-dd'T'HH:mm:ss");
				// Queued straight on the Retrofit API rather than through currentTask, so the
				// request is not held in that field.
				DrarirelApiWrapper.getInstance(getContext()).getApi2().pushHourlyDose(body).enqueue(pushHourlyDoseCb);
			} else {

				//
				// if the endpoint is not available, alert the user
				//
				showToast(getString(R.string.dialog_message_endpoint_unavailable));
			}
		}
	}
}
