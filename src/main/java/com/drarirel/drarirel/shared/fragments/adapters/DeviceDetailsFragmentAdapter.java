/*
 * Lists the detail and action rows for one account dosimeter. Row 0 is a summary with the owner's
 * name, Bluetooth connection state, firmware and serial. Row 1 offers to set the dosimeter as
 * default, and then come an optional firmware-update row and an unpair row. initData runs from the
 * constructor and from every notifyDataSetChanged. It maps the preferred device address from
 * shared preferences to a serial through the Bluetooth manager, matches that serial against the
 * user's cached dosimeters, refreshes the firmware from live scan data and finds the owning
 * contact. getCount reads that state to choose 3 or 4 rows, and getView calls getCount to decide
 * what row 2 shows.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.FwVersion;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.services.bt.oad.FwDefinition;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DeviceInfoUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceDetailsFragmentAdapter extends DrarirelBaseAdapter {

    private static final String TAG = DeviceDetailsFragmentAdapter.class.getSimpleName();
    /**
     * Contact whose ID equals dosimeterData.UserId, set by initData; it stays null when no contact
     * matches, and getView then falls back to the default name.
     */
    private API2User user;
    /**
     * Trimmed serial of the preferred device as stored for the user, or "" when no cached
     * dosimeter matched; it stays null only if initData ran without a context.
     */
    private String preferredDosimeterId;
    /**
     * initData overwrites this object's FwVersion in place with the live firmware revision, so
     * getCount and getView both see the refreshed value.
     */
    private AccountDosimeterData dosimeterData;
    private IDrarirelBtActivity activity;
    private AppData appData;

    public DeviceDetailsFragmentAdapter(Context context,
                                        AccountDosimeterData dosimeterData,
                                        IDrarirelBtActivity activity) {
        super(context);
        // activity and dosimeterData must be assigned before initData, which reads both; appData
        // must also be ready before any getCount call.
        this.activity = activity;
        this.dosimeterData = dosimeterData;
        appData = AppData.getInstance();
        initData();
    }

    @Override
    public int getCount() {
        if (dosimeterData == null || preferredDosimeterId == null) {
            // pre-initialized
            return 3;
        } else {
            String ownedSerial = "";
            // A null DosimeterId is compared as an empty string, and the serial is trimmed so
            // stray spaces do not break the case-insensitive match.
            if (dosimeterData.DosimeterId != null) {
                ownedSerial = dosimeterData.DosimeterId;
            }
            ownedSerial = ownedSerial.trim();

            if (preferredDosimeterId.equalsIgnoreCase(ownedSerial)) {
                // In latest-firmware-only mode the update row appears only when a firmware
                // definition is loaded and compareFwVersion(latest, device) is positive; a null
                // definition or a result of 0 or less gives 3 rows.
                if (appData.isLatestFwOnly()) {
                    FwDefinition definition = appData.getFwDefinition();
                    if (definition == null) {
                        return 3;
                    } else {
                        FwVersion latestFwVersion = new FwVersion(definition.getFwVersion());
                        FwVersion deviceFwVersion = new FwVersion(dosimeterData.FwVersion);
                        if (DeviceInfoUtil.compareFwVersion(latestFwVersion, deviceFwVersion) <= 0) {
                            return 3;
                        }
                    }
                }
                // default dosimeter gets an extra firmware update row
                return 4;
            } else {
                // dosimeter is not default
                return 3;
            }

        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates list_item_badges and caches its views in the tag; recycled rows reuse
        // them, so every branch below resets all three panels and any text or colour it changes.
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_badges, null);
            holder = new ViewHolder();
            holder.rlContentPanel = convertView.findViewById(R.id.rlContentPanel);
            holder.rlDefaultPanel = convertView.findViewById(R.id.rlDefaultPanel);
            holder.rlPairDevicePanel = convertView.findViewById(R.id.rlPairDevicePanel);
            holder.tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
            holder.tvFirmware = (TextView) convertView.findViewById(R.id.tvFirmware);
            holder.tvSerial = (TextView) convertView.findViewById(R.id.tvSerial);
            holder.tvConnection = (TextView) convertView.findViewById(R.id.tvConnection);
            holder.tvPairLabel = (TextView) convertView.findViewById(R.id.tvPairLabel);

            FontUtils.setTypeface(context, new TextView[]{holder.tvOwner,
                    holder.tvFirmware,
                    holder.tvSerial,
                    holder.tvConnection,
                    holder.tvPairLabel}, null, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The row count decides row 2: with 4 rows it is the update row and the unpair row moves
        // to position 3, handled by the default branch.
        int count = getCount();
        switch (position) {
            case 0: {
                // display device label, connection state
                holder.rlContentPanel.setVisibility(View.VISIBLE);
                holder.rlPairDevicePanel.setVisibility(View.GONE);
                holder.rlDefaultPanel.setVisibility(View.GONE);

                // The state comes from the manager's live serial map; serials absent from it read
                // as NOT_IN_RANGE.
                Integer connectionState = getDeviceConnectionState();
                // The colour is reset first because a recycled row may still carry the active
                // colour; only CONNECTED or READING switches it back to active.
                holder.tvOwner.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));

                if (connectionState.equals(DrarirelBtConnectionState.CONNECTED.getValue())
                        || connectionState.equals(DrarirelBtConnectionState.READING.getValue())) {
                    holder.tvConnection.setText(R.string.label_connected);
                    holder.tvOwner.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_active));
                } else if (connectionState.equals(DrarirelBtConnectionState.IN_RANGE.getValue())) {
                    holder.tvConnection.setText(R.string.label_device_in_range);
                } else {
                    holder.tvConnection.setText(R.string.label_device_not_in_range);
                }

                // Name fallback: the contact's first name, else the part of the email before the
                // first "@", else the "default_name" resource text (or "N/A" if that is
                // unavailable).
                String defaultName = AppUtils.getStringFromResource(context, R.string.default_name, "N/A");
                String name = defaultName;
                if (user != null) {
                    if (user.FirstName != null && user.FirstName.length() > 0) {
                        name = user.FirstName;
                    }
                    // The email fallback also applies when the first name equals the default text,
                    // ignoring case.
                    if (user.Email != null && name.equalsIgnoreCase(defaultName)) {
                        name = user.Email;
                        if (name.indexOf("@") >= 0) {
                            name = name.substring(0, name.indexOf("@"));
                        }
                    }
                }

                // The possessive check is case-sensitive: "Chris" becomes "Chris'" and "Ann"
                // becomes "Ann's", but "CHRIS" becomes "CHRIS's".
                if (!(name.endsWith("s") || name.endsWith("z"))) {
                    name += "'s";
                } else {
                    name += "'";
                }
                name += " " + context.getString(R.string.label_dosimeter);

                holder.tvOwner.setText(name);

                // The firmware line stays hidden unless the trimmed value is non-empty and
                // differs, ignoring case, from DrarirelBtProcessorDataDefault.STRING.
                holder.tvFirmware.setText("");
                holder.tvFirmware.setVisibility(View.GONE);
                String firmware;
                if ((firmware = dosimeterData.FwVersion) != null) {
                    firmware =
                            firmware
                                    .trim();
                    if (firmware.length() > 0
                            && !firmware.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {
                        holder.tvFirmware.setVisibility(View.VISIBLE);
                        holder.tvFirmware.setText(context.getString(R.string.label_firmware_version)
                                + " " + firmware);
                    }
                }
                // The serial line follows the same rule as firmware: it is hidden for null, blank
                // or the processor default string.
                holder.tvSerial.setText("");
                holder.tvSerial.setVisibility(View.GONE);
                String serial;
                if ((serial = dosimeterData.DosimeterId) != null) {
                    serial =
                            serial.trim();
                    if (serial.length() > 0
                            && !serial.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())
                            ) {
                        holder.tvSerial.setVisibility(View.VISIBLE);
                        holder.tvSerial.setText(context.getString(R.string.label_serial_no) + " " + serial);
                    }
                }
                break;
            }
            case 1: {
                // display set as default
                holder.rlContentPanel.setVisibility(View.GONE);
                holder.rlPairDevicePanel.setVisibility(View.VISIBLE);
                holder.rlDefaultPanel.setVisibility(View.GONE);

                holder.tvPairLabel.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));
                holder.tvPairLabel.setText(R.string.label_set_as_default);
                // The label switches to "already default" when this dosimeter's trimmed serial
                // equals preferredDosimeterId, ignoring case.
                String ownedSerial = dosimeterData.DosimeterId == null ? "" : dosimeterData.DosimeterId.trim();
                if (preferredDosimeterId.equalsIgnoreCase(ownedSerial)) {
                    holder.tvPairLabel.setText(R.string.label_already_default);
                }
                break;
            }
            case 2: {
                if (count == 4) {
                    // display update device
                    holder.rlContentPanel.setVisibility(View.GONE);
                    holder.rlPairDevicePanel.setVisibility(View.VISIBLE);
                    holder.rlDefaultPanel.setVisibility(View.GONE);

                    holder.tvPairLabel.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));
                    holder.tvPairLabel.setText(R.string.label_update_firmware);
                } else {
                    // display unpair device
                    holder.rlContentPanel.setVisibility(View.GONE);
                    holder.rlPairDevicePanel.setVisibility(View.VISIBLE);
                    holder.rlDefaultPanel.setVisibility(View.GONE);

                    // The unpair action is drawn in the dose_plot_high colour, which sets it apart
                    // from the default-coloured actions.
                    holder.tvPairLabel.setTextColor(ContextCompat.getColor(context, R.color.dose_plot_high));
                    holder.tvPairLabel.setText(R.string.label_unpair_device);
                }
                break;
            }
            // Reached only at position 3 when getCount returned 4; it renders the unpair row.
            default: {
                // display unpair device
                holder.rlContentPanel.setVisibility(View.GONE);
                holder.rlPairDevicePanel.setVisibility(View.VISIBLE);
                holder.rlDefaultPanel.setVisibility(View.GONE);

                holder.tvPairLabel.setTextColor(ContextCompat.getColor(context, R.color.dose_plot_high));
                holder.tvPairLabel.setText(R.string.label_unpair_device);
                break;
            }
        }
        return convertView;
    }

    /**
     * Returns "" when no cached dosimeter matched the preferred address, and null if initData had
     * no context.
     */
    public String getPreferredDosimeterId() {
        return preferredDosimeterId;
    }

    private Integer getDeviceConnectionState() {
        // An empty map stands in when there is no activity or Bluetooth service, so the lookup
        // below simply misses.
        Map<String, DeviceInfoData> serialMap = new HashMap<>();
        if (activity != null) {
            IDrarirelBtManager dManager = activity.getDrarirelBtMainService();
            if (dManager != null) {
                serialMap = dManager.getDosimeterSerialMap();
            }
        }
        if (dosimeterData != null && dosimeterData.DosimeterId != null) {
            // The serial map is looked up by trimmed DosimeterId, so a lookup with untrimmed
            // spaces would miss.
            DeviceInfoData deviceInfoData = serialMap.get(dosimeterData.DosimeterId.trim());
            if (deviceInfoData != null) {
                return deviceInfoData.getConnectionState();
            }
        }
        return DrarirelBtConnectionState.NOT_IN_RANGE.getValue();
    }

    private String getSerialForAddress(String address) {
        // It uses the found-dosimeters map, which is looked up by device address rather than
        // serial; it returns "" when the address is absent or no service exists.
        Map<String, DeviceInfoData> serialMap = new HashMap<>();
        if (activity != null) {
            IDrarirelBtManager dManager = activity.getDrarirelBtMainService();
            if (dManager != null) {
                serialMap = dManager.getFoundDosimeters();
            }
        }
        DeviceInfoData data = serialMap.get(address);
        if (data != null) {
            return data.getSerialNumber();
        }
        return "";
    }

    private void initData() {
        if (context != null) {
            String address = SharedPrefUtils.getPreferredDevice(context);
            String serial = getSerialForAddress(address);
            // The value is reset on each call so a preference that no longer matches does not
            // leave a stale id behind.
            preferredDosimeterId = "";

            DrarirelDb cache = DrarirelDb.getInstance(context);
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse != null) {
                List<AccountDosimeterData> dosimeters = cache.getDosimetersForUser(loginResponse.ID);
                // Each cached dosimeter's trimmed serial is compared, ignoring case, with the
                // serial of the preferred address; if several match, the last one wins.
                for (AccountDosimeterData dosimeter : dosimeters) {
                    if (dosimeter != null) {
                        String ownedSerial = dosimeter.DosimeterId;
                        ownedSerial = ownedSerial.trim();
                        if (ownedSerial.equalsIgnoreCase(serial)) {
                            preferredDosimeterId = ownedSerial;
                        }
                    }
                }

                if (dosimeterData != null) {
                    ConcurrentHashMap<String, DeviceInfoData> foundDosimeters = new ConcurrentHashMap<>();
                    if (activity != null) {
                        IDrarirelBtManager dManager = activity.getDrarirelBtMainService();
                        if (dManager != null) {
                            foundDosimeters = dManager.getDosimeterSerialMap();
                        }
                    }
                    // The dosimeter's firmware is replaced only when its serial is in the live
                    // map, so getCount compares the firmware the device reports against the latest
                    // definition.
                    DeviceInfoData data = dosimeterData.DosimeterId == null
                            ? null : foundDosimeters.get(dosimeterData.DosimeterId.trim());
                    if (data != null) {
                        dosimeterData.FwVersion = data.getFirmwareRevision();
                    }

                    List<API2User> contacts = cache.getContacts(loginResponse.Account);
                    // The contacts of the logged-in account are scanned for the dosimeter's
                    // UserId, ignoring case; the last match wins.
                    for (API2User u : contacts) {
                        if (dosimeterData.UserId.equalsIgnoreCase(u.ID)) {
                            user = u;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // State is rebuilt before the base notification so that getCount and getView reflect
        // current preferences and scan results when the list redraws.
        initData();
        super.notifyDataSetChanged();
    }

    /**
     * Holds the views of one inflated row so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        View rlContentPanel;
        View rlDefaultPanel;
        View rlPairDevicePanel;
        TextView tvOwner;
        TextView tvFirmware;
        TextView tvSerial;
        TextView tvConnection;
        TextView tvPairLabel;
    }
}
