/*
 * Shows the password reset page for the current endpoint in a frameless dialog with the app theme
 * and JavaScript enabled. onCreate picks the matching login address from login_urls, using the
 * same endpoint index that onResume uses to pick the page from forgot_password_urls. A
 * WebViewClient logs every load and dismisses the dialog once a loaded resource address equals
 * that login address. It also blocks link navigation by returning true. display() adds the dialog
 * to the activity's support fragment manager under the FragmentTag value, not under TAG.
 */
package com.drarirel.drarirel.shared.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;

public class WebForgotPasswordDialog extends DrarirelBaseDialogFragment {

	/**
	 * Used only for log entries; the fragment is registered under
	 * FragmentTag.ForgotPasswordDialog.
	 */
	private static final String TAG = WebForgotPasswordDialog.class.getSimpleName();

	/**
	 * Set in onCreate, before the view and its WebViewClient exist, and read on every resource
	 * load.
	 */
	private String loginUrl;
	private WebView webView;

	public static void display(FragmentActivity activity) {
		if (activity == null) return;
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm == null) return;
		String tag = FragmentTag.ForgotPasswordDialog.getValue();
		if (fm.findFragmentByTag(tag) != null) return;
		FragmentTransaction ft = fm.beginTransaction();
		WebForgotPasswordDialog dialogFragment = new WebForgotPasswordDialog();
		// show() with a transaction adds the dialog and commits that transaction itself.
		dialogFragment.show(ft, tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.AppTheme;
		setStyle(style, theme);

		AppData appData = AppData.getInstance();
		String[] loginUrls = getResources().getStringArray(R.array.login_urls);
		// Both URL arrays are indexed by the endpoint index, so they need the same order and at
		// least index + 1 entries; a shorter array throws ArrayIndexOutOfBoundsException.
		loginUrl = loginUrls[appData.getEndpointIndex()];
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_web_forgot_password, null);

		// force the window background to transparency
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
		window.setBackgroundDrawable(drawable);

		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onLoadResource(WebView view, String url) {
				writeLog(TAG, "onLoadResource=" + url);
				// close the dialog once the login page is reached
				if (url.equalsIgnoreCase(loginUrl)) {
					dismiss();
				} else {
					super.onLoadResource(view, url);
				}
			}
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				writeLog(TAG, "shouldOverrideUrlLoading=" + url);
				// Returning true stops the WebView from following the clicked URL; only the log
				// entry happens.
				return true;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppData appData = AppData.getInstance();
		String[] forgotPasswordUrls = getResources().getStringArray(R.array.forgot_password_urls);
		// Loaded again on every resume, so the flow restarts from the reset page after a return
		// from the background.
		webView.loadUrl(forgotPasswordUrls[appData.getEndpointIndex()]);
	}
}
