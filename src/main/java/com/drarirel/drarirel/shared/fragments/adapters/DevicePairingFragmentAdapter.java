/*
 * Lists dosimeters that can be paired. Row 0 is a fixed default panel. The other rows are
 * dosimeters in the Bluetooth manager's serial map that are not already paired to the logged-in
 * account and were seen no earlier than the last scan. refreshData rebuilds that list from the
 * live map and the cached paired serials; it runs from the constructor and before every
 * notifyDataSetChanged. getView renders the serial and firmware of each device row. formattedName
 * is worked out once, from the login response, in the constructor.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DevicePairingFragmentAdapter extends DrarirelBaseAdapter {

    private static final String TAG = DevicePairingFragmentAdapter.class.getSimpleName();
    /**
     * Rebuilt as a new list by each refreshData; it is left empty when there is no login or
     * account, and otherwise starts with one blank-serial entry.
     */
    private List<DeviceInfoData> items;
    private IDrarirelBtActivity activity;
    private String formattedName;

    public DevicePairingFragmentAdapter(Context context, IDrarirelBtActivity activity) {
        super(context);
        this.activity = activity;

        // Name fallback: first and last name when both are non-null and at least one is non-empty
        // ("Ann" and "" give "Ann " with a trailing space), else the part of the email before the
        // first "@", else "N/A".
        formattedName = "N/A";
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse != null) {
            if (loginResponse.FirstName != null &&
                    loginResponse.LastName != null &&
                    loginResponse.FirstName.length() + loginResponse.LastName.length() > 0) {
                formattedName = loginResponse.FirstName + " " + loginResponse.LastName;
            }
            if (loginResponse.Email != null && formattedName.equalsIgnoreCase("N/A")) {
                formattedName = loginResponse.Email;
                if (formattedName.indexOf("@") >= 0) {
                    formattedName = formattedName.substring(0, formattedName.indexOf("@"));
                }
            }
        }
        // context and activity are set before this call because refreshData reads both.
        refreshData();
    }

    private void refreshData() {
        // A fresh list replaces the old one, so devices missing from the latest data drop out; the
        // early return leaves the list empty and getCount returns 0.
        items = new ArrayList<>();
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null
                || loginResponse.Account == null) {
            return;
        }
        String account = loginResponse.Account;
        ConcurrentHashMap<String, DeviceInfoData> foundDosimeters = new ConcurrentHashMap<>();
        IDrarirelBtManager dManager = null;
        if (activity != null) {
            dManager = activity.getDrarirelBtMainService();
            if (dManager != null) {
                foundDosimeters = dManager.getDosimeterSerialMap();
            }
        }
        // This blank entry backs the default panel that getView draws at position 0.
        DeviceInfoData defaultData = new DeviceInfoData();
        defaultData.setSerialNumber("");
        items.add(defaultData);
        DrarirelDb cache = DrarirelDb.getInstance(context);
        List<String> ownedSerials = cache.getPairedDosimeterSerialsForAccount(account);
        // Cached serials are trimmed in place so that contains() below compares them with the map
        // keys without surrounding spaces.
        for (int dx = 0; dx < ownedSerials.size(); dx++) {
            String serial = ownedSerials.get(dx).trim();
            ownedSerials.set(dx, serial);
            writeLog(TAG, "serial=" + serial + ", index=" + dx);
        }
        // Only devices dated at or after the last scan are kept: with lastScan 1000, a device
        // dated 1000 or 1200 is listed and one dated 900 is not.
        long lastScan = dManager != null ? dManager.getLastBtScan() : 0L;
        Iterator<String> idItr = foundDosimeters.keySet().iterator();
        while (idItr.hasNext()) {
            String serial = idItr.next();
            if (!ownedSerials.contains(serial)) {
                DeviceInfoData data = foundDosimeters.get(serial);
                if (lastScan <= data.getDate()) {
                    items.add(data);
                }
            }
        }
        // Order follows DeviceInfoData's natural ordering; getView draws the default panel at
        // position 0 whichever entry sorts there.
        Collections.sort(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_devices_2, null);
            holder = new ViewHolder();
            holder.rlContentPanel = convertView.findViewById(R.id.rlContentPanel);
            holder.rlDefaultPanel = convertView.findViewById(R.id.rlDefaultPanel);
            holder.ivDosimeterIcon = (ImageView) convertView.findViewById(R.id.ivDosimeterIcon);
            holder.tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
            holder.tvFirmware = (TextView) convertView.findViewById(R.id.tvFirmware);
            holder.tvSerial = (TextView) convertView.findViewById(R.id.tvSerial);
            holder.tvConnection = (TextView) convertView.findViewById(R.id.tvConnection);
            convertView.setTag(holder);

            FontUtils.setTypeface(context, new TextView[]{holder.tvOwner,
                    holder.tvFirmware,
                    holder.tvSerial,
                    holder.tvConnection}, null, null);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position == 0) {
            holder.rlContentPanel.setVisibility(View.GONE);
            holder.rlDefaultPanel.setVisibility(View.VISIBLE);
        } else {
            holder.rlContentPanel.setVisibility(View.VISIBLE);
            holder.rlDefaultPanel.setVisibility(View.GONE);
            holder.tvOwner.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));

            DeviceInfoData data = (DeviceInfoData) getItem(position);
            // The label starts as "checking" and changes to "in range" when isDeviceConnected is
            // true, and that method returns true for any device.
            holder.tvConnection.setText(R.string.label_device_checking);
            if (isDeviceConnected(data)) {
                holder.tvConnection.setText(R.string.label_device_in_range);
            }

            holder.tvOwner.setText("");
            holder.tvOwner.setVisibility(View.GONE);
            String serial;
            // The serial is shown in the tvOwner view under the serial-number label, and tvSerial
            // is only cleared; null, blank or the processor default string hide the line.
            if ((serial = data.getSerialNumber()) != null) {
                serial =
                        serial
                                .trim();
                if (serial.length() > 0 && !serial.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {
                    holder.tvOwner.setVisibility(View.VISIBLE);
                    holder.tvOwner.setText(context.getString(R.string.label_serial_number) + " " + serial);
                }
            }
            holder.tvFirmware.setText("");
            holder.tvFirmware.setVisibility(View.GONE);
            String firmware;
            if ((firmware = data.getFirmwareRevision()) != null) {
                firmware =
                        firmware
                                .trim();
                if (firmware.length() > 0 && !firmware.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {
                    holder.tvFirmware.setVisibility(View.VISIBLE);
                    holder.tvFirmware.setText(context.getString(R.string.label_firmware_number) + " " + firmware);
                }
            }
            holder.tvSerial.setText("");
            // The logged serial and firmware are the trimmed values, or null when the device
            // reported none.
            writeLog(TAG, "address=" + data.getAddress() + ", serial=" + serial + ", firmware=" + firmware);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt before the base notification so that the redraw sees the current
        // scan and pairing state.
        refreshData();
        super.notifyDataSetChanged();
    }

    private boolean isDeviceConnected(DeviceInfoData data) {
        return true;
    }

    private static class ViewHolder {
        View rlContentPanel;
        View rlDefaultPanel;
        ImageView ivDosimeterIcon;
        TextView tvOwner;
        TextView tvFirmware;
        TextView tvSerial;
        TextView tvConnection;
    }
}
