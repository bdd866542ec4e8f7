/*
 * Lets the user pick a new timezone from a list filtered by typed text, then saves it on the
 * server and refreshes local data. Tapping a row calls updateTimezone, which starts an
 * UpdateUserTask; on success its callback passes the chosen timezone to getUserInfoCb and starts a
 * GetUserInfoTask. That second callback hides the progress dialog and writes the returned names
 * and timezone into the local contact and login data. It then resets the reports period and date
 * range to the current day in the user's timezone. Both callbacks drop results while the fragment
 * is paused, and onResume hides any progress dialog left open.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2GetUserInfoResponse;
import com.drarirel.drarirel.api.API2UpdateUserResponse;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.TimezoneData;
import com.drarirel.drarirel.api.UpdateUserRequestBody;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.adapters.TimezoneSettingsFragmentAdapter;
import com.drarirel.drarirel.shared.fragments.asynctasks.GetUserInfoTask;
import com.drarirel.drarirel.shared.fragments.asynctasks.UpdateUserTask;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.ReportsUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimezoneSettingsFragment extends TaskedFragment {
	public static final String TAG = TimezoneSettingsFragment.class.getSimpleName();

	//--- Callbacks ---//
	private UpdateUserCallback updateUserResponseCb = new UpdateUserCallback();
	/**
	 * Holds the chosen timezone so the follow-up user-info request knows which name to show. On
	 * success the progress dialog stays open until GetUserInfoCallback finishes.
	 */
	private class UpdateUserCallback implements Callback<API2UpdateUserResponse> {
		private TimezoneData timezoneData;

		public void setTimezoneData(TimezoneData timezoneData) {
			this.timezoneData = timezoneData;
		}


		@Override
		public void onResponse(Call<API2UpdateUserResponse> call, Response<API2UpdateUserResponse> response) {
			// A response that arrives while paused is discarded and the dialog is left open;
			// onResume closes it later.
			if (isPaused) return;

			API2UpdateUserResponse userResponse = response.body();
			// Success means the success field equals "1", compared ignoring case; a null body or
			// any other value just closes the dialog.
			if (userResponse != null && userResponse.success.equalsIgnoreCase("1")) {
				// Must be set before the task starts, because GetUserInfoCallback reads
				// timezoneData when its response arrives.
				getUserInfoCb.setTimezoneData(timezoneData);

				currentTask = new GetUserInfoTask(getContext(), getUserInfoCb);
				currentTask.execute();
			}
			else {
				hideProgDialog();
			}
		}

		@Override
		public void onFailure(Call<API2UpdateUserResponse> call, Throwable t) {
			if (isPaused) return;

			hideProgDialog();
		}
	}


	private GetUserInfoCallback getUserInfoCb = new GetUserInfoCallback();
	private class GetUserInfoCallback implements Callback<API2GetUserInfoResponse> {
		private TimezoneData timezoneData;

		public void setTimezoneData(TimezoneData timezoneData) {
			this.timezoneData = timezoneData;
		}


		@Override
		public void onResponse(Call<API2GetUserInfoResponse> call, Response<API2GetUserInfoResponse> response) {
			if (isPaused) return;

			hideProgDialog();

			etFilter.setText("");
			// Clearing the text fires etFilterTextWatcher, which resets the adapter filter to "".
			// The hint then shows the newly chosen name, even when the body below is null.
			etFilter.setHint(timezoneData.Name);

			LoginResponse loginData = UserDataUtils.getLoginResponse(getContext());
			API2GetUserInfoResponse userInfo = response.body();
			if (userInfo != null) {
				API2User user = new API2User();
				// Only ID comes from the stored login data; names and timezone come from the
				// server's reply.
				user.ID = loginData.ID;
				user.FirstName = userInfo.FirstName;
				user.LastName = userInfo.LastName;
				user.Timezone = userInfo.Timezone;

				DrarirelDb db = DrarirelDb.getInstance(getContext());
				db.updateContact(user);
				// The user's cached readings are dropped once the contact carries the new
				// timezone.
				db.clearReadingsCache(user.ID);
				// Update account
				loginData.FirstName = user.FirstName;
				loginData.LastName = user.LastName;
				loginData.Timezone = user.Timezone;
			}

			// Runs whether or not the body was present. The reference date is the current GMT time
			// shifted into the user's timezone, and the same value starts the date range.
			appData.setReportsPeriod(0);
			long dayDateUserTime = DateUtils.adjustTimeMillisInUserTimeZone(
					getContext(),
					appData.getCurrentGmtTime());
			ReportsUtils.setReferenceDateForAllPeriods(getContext(), dayDateUserTime);

			// Date range is kept in UTC
			appData.setReportsDateRange(new ApiDateRange(
					TimeZone.getTimeZone("UTC"),
					dayDateUserTime,
					0));
		}

		@Override
		public void onFailure(Call<API2GetUserInfoResponse> call, Throwable t) {
			if (isPaused) return;

			hideProgDialog();
		}
	}


	//--- Controls ---//
	private EditText etFilter;
	/**
	 * Created in onCreate, so it outlives view recreation and keeps its filter state.
	 */
	private TimezoneSettingsFragmentAdapter adapter;
	private AppData appData;


	//--- Activity methods ---//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appData = AppData.getInstance();

		adapter = new TimezoneSettingsFragmentAdapter(getContext());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timezone_settings, null);

		etFilter = (EditText) view.findViewById(R.id.etFilter);
		etFilter.addTextChangedListener(etFilterTextWatcher);

		DrarirelDb db = DrarirelDb.getInstance(getContext());
		LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());
		if (loginResponse != null) {
			// The hint shows the current timezone's cached name; with no login data or no cached
			// entry, the layout's own hint stays.
			TimezoneData data = db.getCachedTimezoneData(loginResponse.Timezone);
			if (data != null) {
				etFilter.setHint(data.Name);
			}
		}

		ListView lv = (ListView) view.findViewById(R.id.listView);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Rows are TimezoneData objects supplied by the adapter, so the position maps
				// straight to the item to save.
				TimezoneData timezone = (TimezoneData) adapter.getItem(position);
				updateTimezone(timezone);

			}
		});
		lv.setAdapter(adapter);


		View llBack = view.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.pressBack(TimezoneSettingsFragment.this);
			}
		});


		TextView tvTimeZoneSettingsTitle = (TextView) view.findViewById(R.id.tvTimeZoneSettingsTitle);
		FontUtils.setTypeface(getContext(), new TextView[]{
				tvTimeZoneSettingsTitle,
				etFilter
		}, null, null);

		return view;

	}


	@Override
	public void onResume() {
		super.onResume();

		FragmentActivity parentActivity = getActivity();
		// The cast assumes the host is always a TabbedDrarirelActivity.
		if (parentActivity != null) ((TabbedDrarirelActivity)parentActivity).toggleTabs(false);

		// Closes any progress dialog left showing when a callback was dropped during the pause.
		hideProgDialog(0L);
	}


	//--- Helpers ---//
	private void updateTimezone(TimezoneData timezoneData) {
		// A null row is ignored, so no request or dialog is started.
		if (timezoneData == null) return;

		// Call the server
		LoginResponse loginResponse = UserDataUtils.getLoginResponse(getContext());

		UpdateUserRequestBody updateData = new UpdateUserRequestBody();
		// Names are resent unchanged from the login data; only the timezone changes. It is sent as
		// the decimal string of the id, so id 42 becomes "42".
		updateData.FirstName = loginResponse.FirstName;
		updateData.LastName = loginResponse.LastName;
		updateData.Timezone = Long.toString(timezoneData.Id);

		showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.loading_updating_timezone, "Updating timezone..."));
		updateUserResponseCb.setTimezoneData(timezoneData);
		// Replaces currentTask, which the update callback in turn replaces with the user-info
		// task.
		currentTask = new UpdateUserTask(getContext(), updateData, updateUserResponseCb);
		currentTask.execute();
	}


	private TextWatcher etFilterTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit refilters with the field's full text.
			adapter.setFilter(s.toString());
		}
	};
}
