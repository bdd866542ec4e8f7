/*
 * Shows a full-screen, frameless dialog whose WebView loads a registration page and closes itself
 * once the page requests the login address. display() adds it at most once per activity by looking
 * up its fragment tag. onCreate picks the login URL and onResume loads the registration URL, both
 * from resource arrays indexed by the same AppData endpoint index. The WebView client checks every
 * resource load against the login URL, and tapping the bottom panel also dismisses the dialog.
 */
package com.drarirel.drarirel.shared.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;

public class WebRegisterDialog extends DrarirelBaseDialogFragment {
    private static final String TAG = "WebRegisterDialog";

    private WebView webView;
    private String loginUrl;

    public static void display(FragmentActivity activity) {
        if (activity == null) return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) return;

        Fragment fragmentView = fragmentManager.findFragmentByTag(FragmentTag.RegisterDialog.getValue());
        // A fragment already registered under this tag means the dialog is showing or being added,
        // so no second copy is created.
        if (fragmentView != null) return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        WebRegisterDialog contactsDialogFragment = new WebRegisterDialog();
        contactsDialogFragment.show(fragmentTransaction, FragmentTag.RegisterDialog.getValue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);

        AppData appData = AppData.getInstance();
        String[] urls = getResources().getStringArray(R.array.login_urls);

        // login_urls and register_urls must be parallel arrays longer than the endpoint index,
        // otherwise this lookup throws ArrayIndexOutOfBoundsException.
        loginUrl = urls[appData.getEndpointIndex()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_web_register, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                writeLog(TAG, "onLoadResource=" + url);

                // Only an exact, case-insensitive match of the whole URL closes the dialog, so the
                // same page with an added query string or trailing slash does not.
                if (url.equalsIgnoreCase(loginUrl)) {
                    dismiss();
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                writeLog(TAG, "shouldOverrideUrlLoading=" + url);
                // Returning false lets the WebView load navigations the page starts; they are also logged.
                return false;
            }
        });

        view.findViewById(R.id.bottomPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppData appData = AppData.getInstance();
        String[] urls = getResources().getStringArray(R.array.register_urls);

        // Loading here rather than in onCreateView restarts the registration page each time the
        // dialog resumes, discarding anything entered before.
        webView.loadUrl(urls[appData.getEndpointIndex()]);
    }
}
