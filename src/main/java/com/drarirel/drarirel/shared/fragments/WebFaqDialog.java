/*
 * Shows the FAQ web page in a frameless, untitled dialog with a transparent window and JavaScript
 * enabled. display() attaches it to a fragment's child fragment manager under TAG, and does
 * nothing if one with that tag is already present. The address is read from a string resource with
 * a fallback and loaded again on every resume. A tap on the bottom panel dismisses the dialog.
 */
package com.drarirel.drarirel.shared.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.utils.AppUtils;

/**
 * Implements the FAQ Dialog, which displays a web page.
 */
public class WebFaqDialog extends DrarirelBaseDialogFragment {

	public static final String TAG = WebFaqDialog.class.getSimpleName();

	private WebView webView;

	/**
	 * Display the web page.
	 */
	public static void display(Fragment fragment) {
		if (fragment == null) return;
		FragmentManager fm = fragment.getChildFragmentManager();
		if (fm == null) return;
		// Returning early here keeps a second tap from adding a duplicate dialog.
		if (fm.findFragmentByTag(TAG) != null) return;
		WebFaqDialog dialog = new WebFaqDialog();
		dialog.show(fm, TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = android.R.style.Theme_NoTitleBar;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_webview, null);

		// force the window background to transparency
		Dialog dialog = getDialog();
		// show() has created the dialog before onCreateView runs, so its window can be made
		// transparent here.
		Window window = dialog.getWindow();
		Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
		window.setBackgroundDrawable(drawable);

		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		// Besides the system back action, this panel is the way to close the dialog.
		view.findViewById(R.id.bottomPanel).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the page reloads from its start after the dialog returns.
		webView.loadUrl(AppUtils.getStringFromResource(getContext(), R.string.url_faq, "https://www.vendor.example/support/faq/"));
	}
}
