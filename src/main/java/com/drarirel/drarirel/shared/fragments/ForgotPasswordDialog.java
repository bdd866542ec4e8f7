/*
 * Inflates a frameless dialog with a username field over a transparent window and wires two tap
 * targets, the Next button and the bottom panel, both of which only dismiss the dialog.
 */
package com.drarirel.drarirel.shared.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarirel.drarirel.R;

public class ForgotPasswordDialog extends DialogFragment {

    private EditText username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built; STYLE_NO_FRAME with a
        // no-title theme leaves all visible chrome to the inflated layout.
        setStyle( DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_forgot_password, null);
        // Clears the window background so only the layout shows; this relies on the fragment being
        // shown as a dialog, since getDialog() is otherwise null.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        username = (EditText)view.findViewById(R.id.username);


        ((TextView)view.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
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

}
