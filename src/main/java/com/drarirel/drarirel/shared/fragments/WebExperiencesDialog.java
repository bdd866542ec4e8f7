/*
 * Shows the experiences web page in a frameless, untitled dialog with a transparent window and
 * JavaScript enabled. display() adds it to a fragment's child fragment manager under TAG, and only
 * when none with that tag is already there. The address comes from a string resource with a
 * built-in fallback, and is loaded again on each resume. A tap on the bottom panel dismisses the
 * dialog.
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
 * Implements the Experiences Dialog, which displays a web page.
 */
public class WebExperiencesDialog extends DrarirelBaseDialogFragment {

	public static final String TAG = WebExperiencesDialog.class.getSimpleName();

	private WebView webView;

	/**
	 * Display the web page.
	 */
	public static void display(Fragment fragment) {
		if (fragment == null) return;
		// The child manager ties the dialog to the given fragment's lifecycle rather than the
		// activity's.
		FragmentManager fm = fragment.getChildFragmentManager();
		if (fm == null) return;
		// Skips the call while one is already added, so repeated taps do not stack dialogs.
		if (fm.findFragmentByTag(TAG) != null) return;
		WebExperiencesDialog dialog = new WebExperiencesDialog();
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
		// The dialog exists by now because show() creates it before the view is built; a
		// transparent window leaves only the layout's own backgrounds visible.
		Window window = dialog.getWindow();
		Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
		window.setBackgroundDrawable(drawable);

		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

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
		// Loading in onResume restarts the page from its address each time the dialog comes back
		// to the foreground.
		webView.loadUrl(AppUtils.getStringFromResource(getContext(),
				R.string.url_experiences, "https://www.vendor.example/experiences/"));
	}
}
