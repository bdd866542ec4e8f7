/*
 * Feeds a list view with hourly dose records read from shared preferences. The record list starts
 * empty and is replaced by refreshData. getView builds each row from the platform's two-line
 * layout, keeps its two text views in a ViewHolder on the row's tag, and fills them from the
 * record at that position.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per stashed hourly record, in stash order, so a row position is also the record's stash
 * index. Each row shows the record time, then its dosimeter, dose and dose rate.
 */
public class DosageReviewFragmentAdapter extends DrarirelBaseAdapter {

    private static final String TAG = DosageReviewFragmentAdapter.class.getSimpleName();

    /**
     * Starts empty, so getCount returns 0 until refreshData runs. Each refresh replaces the whole
     * list rather than changing it.
     */
    private List<HourlyRecordRequestBody> records = new ArrayList<>();

    public DosageReviewFragmentAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a refresh changes the stash order
        // or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Only a new row is inflated and given its typeface. A recycled row keeps its font and
        // reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);

            viewHolder = new ViewHolder();
            viewHolder.tvTime = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.tvDetails = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(viewHolder);

            FontUtils.setTypeface(this.context, new TextView[] {
                    viewHolder.tvTime,
                    viewHolder.tvDetails
            }, null, null);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HourlyRecordRequestBody record = records.get(position);

        // A record with no time shows "N/A" instead of an empty line.
        viewHolder.tvTime.setText(record.DateTime != null ? record.DateTime : "N/A");
        viewHolder.tvDetails.setText("DosimeterId=" + record.DosimeterId
                + ", Dose=" + record.Dose
                + ", DoseRate=" + record.DoseRate);

        return convertView;
    }

    /**
     * Reloads the stash. The caller notifies the list afterwards.
     */
    public void refreshData() {
        List<HourlyRecordRequestBody> stash = SharedPrefUtils.getHourlyDosagesStash(context);
        // A null stash becomes an empty list, so getCount and getView always have a list to read.
        records = stash != null ? stash : new ArrayList<HourlyRecordRequestBody>();

        writeLog(TAG, "refreshData count=" + records.size());
    }

    private static class ViewHolder {
        TextView tvTime;
        TextView tvDetails;
    }
}
