/*
 * Shows one stashed hourly dose record as a JSON-style text and lets the user send or delete it.
 * The host passes in the record and its index in the stash through setData and setIndex before the
 * fragment is shown. Send starts a PushHourlyDoseTask, and a reply whose success field is "true"
 * removes the record from the stash. Delete removes the record and goes back. The index is set to
 * -1 once the record is gone, so a later send or delete does nothing.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2PushHourlyDoseResponse;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.shared.fragments.asynctasks.PushHourlyDoseTask;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DosageReviewDetailsFragment extends TaskedFragment {
    public static final String TAG = DosageReviewDetailsFragment.class.getSimpleName();

    private TextView tvDosageDetails;

    /**
     * index is the record's position in the stash read by SharedPrefUtils. It is 0 until setIndex
     * is called, and -1 after a successful send.
     */
    private HourlyRecordRequestBody data;
    private int index;

    public DosageReviewDetailsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dosage_review_details, null);

        tvDosageDetails = (TextView) v.findViewById(R.id.tvDosageDetails);

        Button btnSendData = (Button) v.findViewById(R.id.btnSendData);
        btnSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendData();
            }
        });

        Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record is removed before going back, so the list screen reloads without it
                // when it starts again.
                deleteRecord();
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    public void setData(HourlyRecordRequestBody data) {
        this.data = data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rendering happens in onStart, after onCreateView has set tvDosageDetails.
        renderData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void renderData() {
        if (data != null) {
            tvDosageDetails.setText(convertHourlyRecordData(data));
        }
    }

    private String convertHourlyRecordData(HourlyRecordRequestBody data) {
        String result = "";

        if (data != null) {
            StringBuilder stringBuilder = new StringBuilder("");

            // The keys array runs parallel to the values array, and each key pairs with the value
            // at the same position, so both must be changed together.
            String[] keys = { "Drarirel", "Cradle", "User", "Account", "DosimeterId", "Dose", "DoseRate", "DoseRateHour",
                    "DoseReset", "DoseRateMax", "DoseDifferential", "SequenceId", "Latitude", "Longitude",
                    "DateTime", "HourlyDose", "MaxDoseRate", "BatteryVoltage", "AlertTime", "Hash",
                    "DoseRateFromFIFO", "UUID", "ReadPeriod" };

            // Numeric fields are turned into strings only when present. A null field stays null,
            // and the loop then leaves it out.
            String[] values = { data.Drarirel, data.Cradle, data.User, data.Account, data.DosimeterId,
                    ((data.Dose != null) ? Double.toString(data.Dose) : null),
                    ((data.DoseRate != null) ? Double.toString(data.DoseRate) : null),
                    ((data.DoseRateHour != null) ? Double.toString(data.DoseRateHour) : null),
                    ((data.DoseReset != null) ? Integer.toString(data.DoseReset) : null),
                    ((data.DoseRateMax != null) ? Double.toString(data.DoseRateMax) : null),
                    data.DoseDifferential,
                    ((data.SequenceId != null) ? Double.toString(data.SequenceId) : null),
                    ((data.Latitude != null) ? Double.toString(data.Latitude) : null),
                    ((data.Longitude != null) ? Double.toString(data.Longitude) : null),
                    data.DateTime, data.HourlyDose,
                    ((data.MaxDoseRate != null) ? Double.toString(data.MaxDoseRate) : null),
                    ((data.BatteryVoltage != null) ? Double.toString(data.BatteryVoltage) : null),
                    ((data.AlertTime != null) ? Double.toString(data.AlertTime) : null),
                    data.Hash,
                    ((data.DoseRateFromFIFO != null) ? Double.toString(data.DoseRateFromFIFO) : null),
                    data.UUID,
                    ((data.ReadPeriod != null) ? Double.toString(data.ReadPeriod) : null)
            };

            // Only non-null values are written, with a comma before each pair except the first.
            // For example, a record with just User "a" and Dose 1.5 gives
            // {"User":"a","Dose":"1.5"}.
            for (int i = 0; i < keys.length; i++) {
                if (values[i] != null) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",");
                    }

                    stringBuilder.append("\"" + keys[i] + "\":\"" + values[i] + "\"");
                }
            }

            // A record with every field null gives "{}", and a null record gives an empty string.
            result = "{" + stringBuilder.toString() + "}";
        }

        return result;
    }

    private void sendData() {
        if (!isAdded()) {
            return;
        }

        // An index of -1 marks a record that was already sent and deleted, so nothing is pushed
        // again.
        if (index > -1) {
            showProgDialog(getString(R.string.label_sending_hourly_records));

            PushHourlyDoseTask task = new PushHourlyDoseTask(getContext(), data, callback);
            task.execute();
        }
    }

    private Callback<API2PushHourlyDoseResponse> callback = new Callback<API2PushHourlyDoseResponse>() {
        @Override
        public void onResponse(Call<API2PushHourlyDoseResponse> call, Response<API2PushHourlyDoseResponse> response) {
            hideProgDialog();

            API2PushHourlyDoseResponse data = response.body();
            String success = "false";
            // A missing body or success field counts as "false".
            if ((data != null) && (data.success != null)) {
                success = data.success;
            }
            writeLog(TAG, "pushHourlyDoseCb success=" + success);

            // The comparison ignores case, so "TRUE" also counts as success.
            boolean result = success.equalsIgnoreCase("true");

            showToast("Success=" + success);

            if (result) {
                // Setting index to -1 after the delete stops a second tap on Delete from removing
                // whichever record has shifted into this position.
                deleteRecord();
                index = -1;
            }
        }

        @Override
        public void onFailure(Call<API2PushHourlyDoseResponse> call, Throwable t) {
            hideProgDialog();

            if (t != null) {
                showToast(t);
            } else {
                showToast("Sending failed");
            }
        }
    };

    private void deleteRecord() {
        if (!isAdded()) {
            return;
        }

        if (index > -1) {
            List<HourlyRecordRequestBody> list = SharedPrefUtils.getHourlyDosagesStash(getContext());
            // The record is removed by position, not by value, so this index must still match its
            // place in the stash saved now.
            list.remove(index);
            SharedPrefUtils.saveHourlyDosageStash(getContext(), list);
        }
    }
}
