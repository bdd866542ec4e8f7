/*
 * Feeds a RecyclerView with alert rows read from the local database for the logged-in user, each
 * showing dose, duration, device, location, date and the sender's display name. initData loads the
 * alerts and a contact table keyed by ID, and updateData reruns it and redraws every row. Binding
 * a row stores its position as a string tag on the share, delete and content views, and the
 * ViewHolder's listeners parse that tag back for the controller. Binding an unread alert also
 * marks it read in the database and tells the controller.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.customui.BothSideCoordinatorLayout;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.IAlertsFragmentAdapterController;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DimenUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.xenione.libs.swipemaker.SwipeLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AlertsFragment2Adapter extends RecyclerView.Adapter<AlertsFragment2Adapter.ViewHolder> {
    private static final String TAG = "AlertsFragment2Adapter";

    private IAlertsFragmentAdapterController controller;
    private Context context;
    /**
     * Contacts of the logged-in account keyed by their ID, rebuilt by every initData call.
     */
    private Hashtable<String, API2User> userMap;
    /**
     * Starts as an empty list so getItemCount works with no user logged in, then is replaced by
     * the list the database returns.
     */
    private List<AlertData> alerts;

    public AlertsFragment2Adapter(Context context, IAlertsFragmentAdapterController controller) {
        this.controller = controller;
        this.context = context;
        alerts = new ArrayList<>();

        initData(context);
    }

    private void initData(Context context) {
        DrarirelDb drarirelDb = DrarirelDb.getInstance(context);
        LoginResponse login = UserDataUtils.getLoginResponse(context);
        List<API2User> contacts;

        userMap = new Hashtable<>();

        // Clearing first means a missing login leaves the adapter with no rows and an empty
        // contact table instead of the previous user's data.
        alerts.clear();

        if (login == null) return;

        contacts = drarirelDb.getContacts(login.Account);
        for (API2User contact : contacts) {
            // Hashtable rejects null keys and values, so a contact with a null ID throws
            // NullPointerException here, and a repeated ID keeps the last contact.
            userMap.put(contact.ID, contact);
        }

        alerts = drarirelDb.getAlerts(login.ID, 0L, null);
    }

    /**
     * Messages are dropped when no logger instance is available.
     */
    private void writeLog(String tag, String message) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null) {
            logger.write(tag, message);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected BothSideCoordinatorLayout bscLayout;
        protected SwipeLayout foregroundView;
        protected ImageView ivUserPhoto;
        protected TextView tvDurationValue;
        protected TextView tvCumulativeDoseValue;
        protected TextView tvCumulativeDoseUnit;
        protected TextView tvFullName;
        protected TextView tvDate;
        protected TextView tvLocation;
        protected TextView tvDeviceName;
        protected View rlContentPanel;
        protected View llLoadingPanel;
        protected View llShare;
        protected View llDelete;

        public ViewHolder(View view) {
            super(view);

            bscLayout = (BothSideCoordinatorLayout) view.findViewById(R.id.bscLayout);
            foregroundView = (SwipeLayout) view.findViewById(R.id.foregroundView);
            ivUserPhoto = (ImageView) view.findViewById(R.id.ivUserPhoto);
            tvDurationValue = (TextView) view.findViewById(R.id.tvDurationValue);
            tvCumulativeDoseValue = (TextView) view.findViewById(R.id.tvCumulativeDoseValue);
            tvCumulativeDoseUnit = (TextView) view.findViewById(R.id.tvCumulativeDoseUnit);
            tvFullName = (TextView) view.findViewById(R.id.tvFullName);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
            rlContentPanel = view.findViewById(R.id.rlContentPanel);
            llLoadingPanel = view.findViewById(R.id.llLoadingPanel);
            TextView tvShareLabel = (TextView) view.findViewById(R.id.tvShareLabel);
            TextView tvDeleteLabel = (TextView) view.findViewById(R.id.tvDeleteLabel);

            // All nine labels, including the two swipe-menu labels not kept as fields, go in the
            // first array, and the other two arrays are empty.
            FontUtils.setTypeface(
                    context,
                    new TextView[]{
                            tvDurationValue, tvCumulativeDoseValue, tvCumulativeDoseUnit,
                            tvFullName, tvDate, tvLocation, tvDeviceName, tvShareLabel, tvDeleteLabel
                    },
                    new TextView[]{}, new TextView[]{}
            );

            llShare = view.findViewById(R.id.llShare);
            llShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the adapter position written as a string in onBindViewHolder; it
                    // is null only before the first bind, when the click is ignored. Storing a
                    // non-String tag would make the cast throw.
                    Object objTag = view.getTag();
                    if (objTag == null) return;

                    int position = Integer.parseInt((String) objTag);
                    if (controller != null) {
                        controller.onClickShare(position);
                    }
                }
            });

            llDelete = view.findViewById(R.id.llDelete);
            llDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object objTag = view.getTag();
                    if (objTag == null) return;

                    int position = Integer.parseInt((String) objTag);
                    if (controller != null) {
                        controller.onClickDelete(position);
                    }
                }
            });

            // Tapping the row body opens details for the bound position, using the same string-tag
            // scheme as the share and delete buttons.
            rlContentPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object objTag = view.getTag();
                    if (objTag == null) return;

                    int position = Integer.parseInt((String) objTag);
                    if (controller != null) {
                        controller.onClickShowDetails(position);
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_alerts_2, parent, false);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Every row gets a fixed height of 120 dp converted to pixels and rounded, replacing
        // whatever height the layout file declares.
        int paramValue = Math.round(DimenUtils.dp2px(context, 120f));
        params.height = paramValue;
        view.setLayoutParams(params);

        ViewHolder viewHolder = new ViewHolder(view);
        // The controller also receives each row's menu state changes, so it has to be of the
        // listener type BothSideCoordinatorLayout accepts.
        viewHolder.bscLayout.setMenuStateListener(controller);
        
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AlertData data = alerts.get(position);
        Context context = holder.rlContentPanel.getContext();

        // A recycled holder may still carry a horizontal offset from an earlier swipe, so the
        // foreground is moved back before reuse.
        holder.foregroundView.setTranslationX(0f);
        holder.bscLayout.setPosition(position);

        // Visibility of the content and loading panels is reset on every bind so a reused holder
        // never keeps an earlier state.
        holder.rlContentPanel.setVisibility(View.VISIBLE);
        holder.rlContentPanel.setTag(Integer.toString(position));
        holder.llLoadingPanel.setVisibility(View.GONE);
        holder.llShare.setTag(Integer.toString(position));
        holder.llDelete.setTag(Integer.toString(position));

        holder.tvCumulativeDoseUnit.setText(DosageUtil.getDoseUnitPerHourShort(context));

        // An unread alert is marked read in the database the first time its row is bound, which
        // includes merely scrolling it into view. This bind still draws it bold in the unread
        // color.
        if (!data.is_read()) {
            DrarirelDb drarirelDb = DrarirelDb.getInstance(context);
            drarirelDb.tagAlertAsRead(data);

            if (controller != null) {
                controller.onUpdateReadState();
            }

            holder.tvCumulativeDoseUnit.setTextColor(ContextCompat.getColor(context, R.color.color_font_common));
            holder.tvCumulativeDoseUnit.setTypeface(holder.tvCumulativeDoseUnit.getTypeface(), Typeface.BOLD);

            holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.color_font_common));
            holder.tvDate.setTypeface(holder.tvDate.getTypeface(), Typeface.BOLD);

            holder.tvFullName.setTextColor(ContextCompat.getColor(context, R.color.color_font_common));
            holder.tvFullName.setTypeface(holder.tvFullName.getTypeface(), Typeface.BOLD);

            holder.tvLocation.setTextColor(ContextCompat.getColor(context, R.color.color_font_common));
            holder.tvLocation.setTypeface(holder.tvLocation.getTypeface(), Typeface.BOLD);
        } else {
            // Both branches set all four labels so a recycled holder does not keep the other
            // state's color or weight.
            holder.tvCumulativeDoseUnit.setTextColor(ContextCompat.getColor(context, R.color.color_font_common_read));
            holder.tvCumulativeDoseUnit.setTypeface(holder.tvCumulativeDoseUnit.getTypeface(), Typeface.NORMAL);

            holder.tvDate.setTextColor(ContextCompat.getColor(context, R.color.color_font_common_read));
            holder.tvDate.setTypeface(holder.tvDate.getTypeface(), Typeface.NORMAL);

            holder.tvFullName.setTextColor(ContextCompat.getColor(context, R.color.color_font_common_read));
            holder.tvFullName.setTypeface(holder.tvFullName.getTypeface(), Typeface.NORMAL);

            holder.tvLocation.setTextColor(ContextCompat.getColor(context, R.color.color_font_common_read));
            holder.tvLocation.setTypeface(holder.tvLocation.getTypeface(), Typeface.NORMAL);
        }

        holder.tvDeviceName.setText(data.getDosimeterID());

        // The unit is set separately above, so only the number is written here, and its color
        // follows the dose value.
        holder.tvCumulativeDoseValue.setText(DosageUtil.getFormattedAlertDosageNoUnit(context, data.getCcd()));
        holder.tvCumulativeDoseValue.setTextColor(DosageUtil.getColorForValue(context, data.getCcd()));

        holder.tvDurationValue.setText(DosageUtil.convertDuration(context, data.getDuration(),
                false));

        // The name falls back in order: first and last name, then the part of the email before its
        // first '@', then the literal N/A, which a user missing from userMap keeps. Only a null
        // part or a combined length of zero rejects the full name, so one empty part still yields,
        // e.g., "Ann " with a trailing space.
        String fullName = "N/A";
        API2User user = getUser(data.getUser().ID);
        if (user != null) {
            if (!(user.FirstName == null || user.LastName == null ||
                    user.FirstName.length() + user.LastName.length() <= 0)) {
                fullName = user.FirstName + " " + user.LastName;
            }

            if (user.Email != null) {
                // use user name if First Name and Last Name is empty.
                if (fullName.equalsIgnoreCase("N/A") && user.Email.indexOf("@") >= 0) {
                    fullName = user.Email.substring(0, user.Email.indexOf("@"));
                }
            }
        }
        holder.tvFullName.setText(fullName);

        // The pattern gives a 12-hour clock with a two-digit hour and an AM/PM marker.
        holder.tvDate.setText(DateUtils.millisToString(data.getDate(), "MMM d, yyyy hh:mm a"));

        holder.tvLocation.setText(data.getLocation().getLocationName());
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    /**
     * An unknown ID returns null, while a null ID makes Hashtable.get throw NullPointerException.
     */
    public API2User getUser(String userId) {
        return userMap.get(userId);
    }

    /**
     * Positions handed to the controller before this call may refer to different alerts
     * afterwards.
     */
    public void updateData() {
        writeLog(TAG, "updateData");

        initData(context);
        notifyDataSetChanged();
    }

    /**
     * Positions from the controller callbacks index this same list, so they stay valid only until
     * the next updateData.
     */
    public AlertData getAlertData(int position) {
        return alerts.get(position);
    }
}
