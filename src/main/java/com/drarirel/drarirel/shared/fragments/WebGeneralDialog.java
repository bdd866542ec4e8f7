/*
 * Shows the general support web page in a frameless, untitled dialog with a transparent window and
 * JavaScript enabled. display() attaches it to a fragment's child fragment manager under TAG, and
 * only if no dialog with that tag is already there. The address comes from a string resource with
 * a fallback and is loaded on every resume. A tap on the bottom panel dismisses the dialog.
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
 * Implements the General Dialog, which displays a web page.
 */
public class WebGeneralDialog extends DrarirelBaseDialogFragment {

	public static final String TAG = WebGeneralDialog.class.getSimpleName();

	private WebView webView;

	/**
	 * Display the web page.
	 */
	public static void display(Fragment fragment) {
		if (fragment == null) return;
		FragmentManager fm = fragment.getChildFragmentManager();
		if (fm == null) return;
		// An existing dialog under TAG makes this a no-op, so rapid taps open just one.
		if (fm.findFragmentByTag(TAG) != null) return;
		WebGeneralDialog dialog = new WebGeneralDialog();
		dialog.show(fm, TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame plus a no-title theme lets the layout fill the dialog without system
		// decoration.
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = android.R.style.Theme_NoTitleBar;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_webview, null);

		// force the window background to transparency
		Dialog dialog = getDialog();
		// getDialog() is non-null here because show() builds the dialog before the view; its
		// window background is made transparent.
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
		// Loading on resume rather than on view creation reloads the page each time the dialog
		// comes back.
		webView.loadUrl(AppUtils.getStringFromResource(getContext(), R.string.url_general, "https://www.vendor.example/support/general/"));
	}
}
