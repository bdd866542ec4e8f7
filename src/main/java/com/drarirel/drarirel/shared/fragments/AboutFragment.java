/*
 * Builds the static about screen. It shows a version label followed by a fixed version number,
 * lists the update notes from a string array as dash-prefixed lines, and wires a back row that
 * hands control to the host activity's back handling.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.FontUtils;

public class AboutFragment extends TaskedFragment {
	public static final String TAG = AboutFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_about, null);

		final TextView tvVersion = (TextView) fragmentView.findViewById(R.id.tvVersion);
		// The label comes from a resource, with "APP VERSION" passed as the default argument; the
		// version suffix is a literal and is not read from the installed package.
		tvVersion.setText(AppUtils.getStringFromResource(getContext(), R.string.label_caps_app_version, "APP VERSION") + " 1.75.29");

		TextView tvUpdateInfo = (TextView) fragmentView.findViewById(R.id.tvUpdateInfo);

		StringBuilder sbText = new StringBuilder("");
		Resources res = getResources();
		for (String text : res.getStringArray(R.array.update_info_texts)) {
			// A newline goes in only between entries, so there is no trailing newline. For
			// example, ["a", "b"] becomes "- a\n- b", and an empty array leaves the text empty.
			if (sbText.length() > 0) {
				sbText.append("\n");
			}
			sbText.append("- " + text);
		}
		tvUpdateInfo.setText(sbText.toString());

		fragmentView.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that arrive after the fragment is detached do nothing.
				if (!isAdded()) {
					return;
				}
				FragmentActivity a = getActivity();
				if (a != null) {
					a.onBackPressed();
				}
			}
		});

		final TextView tvAboutFragmentTitle = (TextView) fragmentView.findViewById(R.id.tvAboutFragmentTitle);

		FontUtils.setTypeface(getContext(), new TextView[] {tvAboutFragmentTitle, tvVersion, tvUpdateInfo}, null, null);

		return fragmentView;
	}
}
