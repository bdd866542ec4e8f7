/*
 * Fills a spinner with the full names of the logged-in account's contacts, read from DrarirelDb.
 * The adapter starts empty. updateData clears it, then passes a chain of null checks (AppData
 * instance, context, database, login response, contact list) and adds one name per contact. It
 * stops at the first null and leaves the list empty. Both the closed spinner view and each
 * drop-down row get the app font after ArrayAdapter has bound the text.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.DrarirelApiUtils;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;

public class UserFilterSpinnerAdapter extends ArrayAdapter<CharSequence> {
    private static final String TAG = "UserFilterSpinnerAdapter";

    private DrarirelLogger dLogger;

    public UserFilterSpinnerAdapter(Context context) {
        // ArrayAdapter binds each item into R.id.textView of this layout; the backing list is a
        // mutable ArrayList so that clear and add work.
        super(context, R.layout.spinner_item_textview_layout, R.id.textView, new ArrayList<CharSequence>());

        this.dLogger = DrarirelLogger.getInstance(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super does the recycling and text binding; only the font is added here, on every call,
        // recycled views included.
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView)view.findViewById(R.id.textView);
        FontUtils.setTypeface(getContext(), new TextView[] { textView }, null, null);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        FontUtils.setTypeface(getContext(), new TextView[]{textView}, null, null);

        return view;
    }

    protected void writeLog(String tag, String value) {
        if (dLogger != null) {
            dLogger.write(tag, value);
        }
    }

    public void updateData() {
        writeLog(TAG, "updateData");

        clear();

        // appData is only checked for null and is not read further.
        AppData appData = AppData.getInstance();
        if (appData != null) {
            Context context = getContext();
            if (context != null) {
                DrarirelDb drarirelDb = DrarirelDb.getInstance(context);
                if (drarirelDb != null) {
                    LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
                    if (loginResponse != null) {
                        List<API2User> data = drarirelDb.getContacts(loginResponse.Account);
                        if (data != null) {
                            for (API2User user : data) {
                                String fullname = DrarirelApiUtils.getFullname(context, user);
                                writeLog(TAG, "add=" + fullname);
                                // Names are added in the order the database returns contacts, and
                                // a repeated full name becomes a separate entry.
                                add(fullname);
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path, so an early stop leaves the spinner showing the cleared list.
        notifyDataSetChanged();
    }
}
