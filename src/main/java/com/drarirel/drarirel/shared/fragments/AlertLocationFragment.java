/*
 * Shows one alert: the user's name, the alert time and the formatted reading as text, plus a map
 * with a coloured dot at the alert's location. The host supplies the alert, user and callback
 * through setters before showing the fragment. The alert and user are saved to and restored from
 * the instance-state bundle, but the callback is not, so it must be set again after the fragment
 * is recreated. onCreateView attaches a child map fragment. onResume fills in the texts and, once
 * the map is ready, places the marker and zooms to it. onStop notifies the callback.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.IAlertLocationFragmentCallback;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AlertLocationFragment extends TaskedFragment {
	public static final String TAG = AlertLocationFragment.class.getSimpleName();

	/**
	 * The keys carry the class tag as a prefix so that they stay distinct within the shared state
	 * bundle.
	 */
	private static final String PARCEL_KEY_ALERT_DATA = TAG + ".PARCEL_KEY_ALERT_DATA";
	private static final String PARCEL_KEY_USER_DATA = TAG + ".PARCEL_KEY_USER_DATA";

	/**
	 * Tag under which the child map fragment is placed inside mapWrapper.
	 */
	private static final String FRAGMENT_TAG_MAP = TAG + "Map";

	private AlertData alertData;
	private API2User user;
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvReading;

	private SupportMapFragment supportMap;

	private IAlertLocationFragmentCallback callback;

	public void setAlertData(AlertData alertData) {
		this.alertData = alertData;
	}

	public void setUser(API2User user) {
		this.user = user;
	}

	public void setCallback(IAlertLocationFragmentCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			writeLog(TAG, "onCreate has savedInstanceState");

			// After recreation, these restored values are the only source of the alert and user,
			// because the setters are not called again by the system.
			alertData = savedInstanceState.getParcelable(PARCEL_KEY_ALERT_DATA);
			user = savedInstanceState.getParcelable(PARCEL_KEY_USER_DATA);

		}
		else {
			writeLog(TAG, "onCreate has no savedInstanceState");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_alert_location, null);

		tvTitle = (TextView) fragmentView.findViewById(R.id.tvTitle);
		tvTime = (TextView) fragmentView.findViewById(R.id.tvTime);
		tvReading = (TextView) fragmentView.findViewById(R.id.tvReading);

		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.compassEnabled(false);
		mapOptions.zoomControlsEnabled(false);

		supportMap = SupportMapFragment.newInstance(mapOptions);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Using replace means a fresh map fragment takes the place of any fragment already in
		// mapWrapper each time the view is created.
		ft.replace(R.id.mapWrapper, supportMap, FRAGMENT_TAG_MAP);
		ft.commit();

		fragmentView.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity a = getActivity();
				if (a != null) {
					a.onBackPressed();
				}
			}
		});

		final TextView tvTimeHint = (TextView) fragmentView.findViewById(R.id.tvTimeHint);
		final TextView tvReadingHint = (TextView) fragmentView.findViewById(R.id.tvReadingHint);

		FontUtils.setTypeface(getContext(), new TextView[] {tvTitle, tvTime, tvReading, tvTimeHint, tvReadingHint}, null, null);

		return fragmentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		writeLog(TAG, "onSaveInstanceState");

		outState.putParcelable(PARCEL_KEY_ALERT_DATA, alertData);
		outState.putParcelable(PARCEL_KEY_USER_DATA, user);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so the texts always reflect the current alert and user
		// fields.
		renderData();

		if (supportMap != null) {
			supportMap.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {

					// Unlike renderData, this step dereferences alertData and its location without
					// a check, so both must be present by the time the map is ready.
					LatLng cameraLatLng = new LatLng(alertData.getLocation().getLatitude(), alertData.getLocation().getLongitude());

					MarkerOptions markerOptions = new MarkerOptions();
					// Anchoring at (0.5, 0.5) centres the dot image on the position rather than
					// placing its bottom edge there.
					markerOptions.draggable(false).anchor(0.5f, 0.5f);
					markerOptions.position(cameraLatLng);

					/*
					* Dot colour by value:
					* below 10 green, from 10 to below 100 orange, 100 and above red
					* */

					double CCD = alertData.getCcd() / 10.0;

					// The value from getCcd is divided by 10 before the thresholds are applied.
					// For example, 99 gives 9.9 (green), 150 gives 15.0 (orange), and 1000 gives
					// 100.0 (red).
					if (CCD < 10.0) {
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_green));
					}
					else if (CCD >= 10.0 && CCD < 100.0) {
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_orange));
					}
					else {
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_red));
					}

					googleMap.addMarker(markerOptions);

					// The camera animates to the same point at zoom 17 over 500 ms, with no
					// completion callback.
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
							.target(new LatLng(alertData.getLocation().getLatitude(), alertData.getLocation().getLongitude()))
							.zoom(17.0f)
							.build()),
							500, null);
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (callback != null) {
			// This runs on every stop, including when the app is sent to the background, not only
			// when the fragment is removed.
			callback.onCloseAlertLocationFragment();
		}
	}


	private void renderData() {
		// The name falls back to the default_name text. First and last names are used only when
		// both are non-null and together non-empty; if only one is empty, the result keeps a
		// trailing or leading space.
		String userName = AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A");
		if (user != null) {
			if ((user.FirstName != null && user.LastName != null) && (user.FirstName.length() + user.LastName.length()) > 0) {
				userName = user.FirstName + " " + user.LastName;
			}
			// The email part before the first "@" is used only when the name still equals the
			// literal "N/A" (ignoring case). If default_name resolves to other text, this branch
			// never applies.
			if (user.Email != null && user.Email.indexOf("@") >= 0 && userName.equalsIgnoreCase("N/A")) {
				userName = user.Email.substring(0, user.Email.indexOf("@"));
			}
		}
		tvTitle.setText(userName);

		String alertTime = AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A");
		String alertReading = AppUtils.getStringFromResource(getContext(), R.string.default_name, "N/A");
		// Without alert data, both the time and the reading show the default text.
		if (alertData != null) {
			// The date is shown in a 12-hour format with AM/PM, such as "Mar 5, 2020 09:07 PM".
			alertTime = DateUtils.millisToString(alertData.getDate(), "MMM d, yyyy hh:mm a");
			alertReading = DosageUtil.getFormattedAlertDosage(getContext(), alertData.getCcd());
		}
		tvTime.setText(alertTime);
		tvReading.setText(alertReading);
	}
}
