/*
 * Builds the localized menu shown on the More screen and binds one title to each recycled row.
 * initTitles picks a six-entry list, or a seven-entry one that adds a debug item before log out
 * when the shared preference for debug options is on. The constructor and every
 * notifyDataSetChanged call initTitles, so a changed preference shows on the next refresh.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;

public class MoreFragmentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The order of this array is the display order: turning on the debug entry moves log out from
     * index 5 to index 6.
     */
    private String[] titles;

    public MoreFragmentAdapter(Context context) {
        this.context = context;
        initTitles();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates list_item_more and caches its title view in the tag; recycled rows
        // reuse it, and only the text changes per position.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_more, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);

            FontUtils.setTypeface(context, new TextView[]{holder.tvTitle}, null, null);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String title = (String) getItem(position);
        holder.tvTitle.setText(title);

        return convertView;
    }

    private void initTitles() {
        Resources res = context.getResources();
        AppData.getInstance();
        titles = new String[] {res.getString(R.string.label_more_fragment_settings),
                res.getString(R.string.label_more_fragment_faqs),
                res.getString(R.string.label_more_fragment_help),
                res.getString(R.string.label_more_fragment_learn_drarirel),
                res.getString(R.string.label_more_fragment_about),
                res.getString(R.string.label_more_fragment_log_out)};
        // When debug options are on, the whole array is replaced instead of having an entry
        // inserted.
        if (SharedPrefUtils.showDebugOptions(context)) {
            titles = new String[] {res.getString(R.string.label_more_fragment_settings),
                    res.getString(R.string.label_more_fragment_faqs),
                    res.getString(R.string.label_more_fragment_help),
                    res.getString(R.string.label_more_fragment_learn_drarirel),
                    res.getString(R.string.label_more_fragment_about),
                    res.getString(R.string.label_more_fragment_debug),
                    res.getString(R.string.label_more_fragment_log_out)};
        }

    }

    @Override
    public void notifyDataSetChanged() {
        // Titles are rebuilt before the base notification so that getCount matches the new array
        // when the list redraws.
        initTitles();
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView tvTitle;
    }
}
