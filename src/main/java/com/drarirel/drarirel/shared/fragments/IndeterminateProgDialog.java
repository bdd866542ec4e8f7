/*
 * A blocking progress dialog that shows a message over a transparent background and cannot be
 * cancelled by the user. The message is held in a field, so updateMessage can be called before the
 * view exists, as ProgDialogFragment does before show; onCreateView then applies it, and later
 * calls write straight to the TextView.
 */
package com.drarirel.drarirel.shared.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.utils.FontUtils;

public class IndeterminateProgDialog extends DialogFragment {

    private TextView messageField;
    private String message = "";

    public IndeterminateProgDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle( DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ind_prog_dialog, null);
        messageField = (TextView)view.findViewById(R.id.message);
        messageField.setText(message);
        FontUtils.setTypeface(getContext(), new TextView[]{messageField}, null, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Cancelable is also set on the Dialog itself, so back presses and outside taps leave it
        // open until dismiss is called.
        getDialog().setCancelable(false);
        return view;
    }

    public void updateMessage(String message) {
        this.message = message;
        // While detached, only the stored text changes; onCreateView applies it when the view is
        // next built.
        if (!isAdded()) return;
        if (messageField != null) {
            messageField.setText(message);
        }
    }

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not attached does nothing rather than calling into the
        // fragment manager.
        if (!isAdded()) return;
        super.dismiss();
    }



}
