/*
 * Supplies list rows of cached time zones, each row showing one TimezoneData's Name. The list is
 * loaded from DrarirelDb in the constructor and reloaded by setFilter, so getCount, getItem and
 * getView all read the same timeZones list until the next filter change. Rows are recycled through
 * a ViewHolder kept as the view's tag.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.TimezoneData;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.utils.FontUtils;

import java.util.List;

public class TimezoneSettingsFragmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts null, so the constructor's first load passes a null filter to the database query.
     */
    private String filter;
    private List<TimezoneData> timeZones;

    public TimezoneSettingsFragmentAdapter(Context context){
        this.context = context;
        initData();
    }

    @Override
    public int getCount() {
        return timeZones.size();
    }

    @Override
    public Object getItem(int position) {
        return timeZones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_timezone_settings, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(viewHolder);

            // The font is applied only when a row is first inflated, because a recycled row keeps
            // the font already set on its TextView.
            FontUtils.setTypeface(context, new TextView[] { viewHolder.tvTitle }, null, null);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TimezoneData item = (TimezoneData)getItem(position);

        viewHolder.tvTitle.setText(item.Name);

        return convertView;
    }

    private void initData() {
        timeZones = DrarirelDb.getInstance(context).getCachedTimezoneDataWithFilter(filter);
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // The list must be reloaded before notifyDataSetChanged, or the list view would redraw
        // from the old list.
        initData();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView tvTitle;
    }
}
