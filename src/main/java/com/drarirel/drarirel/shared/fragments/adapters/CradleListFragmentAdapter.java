/*
 * Backs a flat list whose first row is a fixed default panel and whose remaining rows show the
 * cradles the Bluetooth manager reports as in range or connected. refreshData pulls the found
 * cradles from the activity's manager, keeps those in either of these two states and sorts them.
 * It runs in the constructor and before every notifyDataSetChanged. List positions are offset by
 * one relative to the cradle list because of the leading panel.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.utils.FontUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CradleListFragmentAdapter extends DrarirelBaseAdapter {

	private static final String TAG = CradleListFragmentAdapter.class.getSimpleName();	
	/**
	 * Rebuilt by refreshData; list position p shows cradles.get(p - 1).
	 */
	private List<DeviceInfoData> cradles;
	private IDrarirelBtActivity activity;

	public CradleListFragmentAdapter(Context context, IDrarirelBtActivity act) {
		super(context);
		
		this.activity = act;
		this.context = context;
		
		refreshData();
	}

	@Override
	public int getCount() {		
		// The extra row is the default panel; for example, 2 cradles give 3 rows.
		return cradles.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 1 maps to cradles.get(0); position 0 is the default panel, which getView draws
		// without calling this.
		return cradles.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Only fresh views are inflated and looked up; recycled views reuse the holder stored in
		// their tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_item_cradle_list, null);

			viewHolder = new ViewHolder();
			
			viewHolder.rlDefaultPanel = convertView.findViewById(R.id.rlDefaultPanel);
			viewHolder.rlDosimeterContentPanel = convertView.findViewById(R.id.rlDosimeterContentPanel);
			
			viewHolder.tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
			viewHolder.tvFirmware = (TextView) convertView.findViewById(R.id.tvFirmware);
			viewHolder.tvConnection = (TextView) convertView.findViewById(R.id.tvConnection);
			viewHolder.tvSerial = (TextView) convertView.findViewById(R.id.tvSerial);
			
			convertView.setTag(viewHolder);

			FontUtils.setTypeface(this.context, new TextView [] { 
				viewHolder.tvOwner,
				viewHolder.tvFirmware,
				viewHolder.tvConnection,
				viewHolder.tvSerial
			}, null, null);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Row 0 always shows the default panel and no cradle data.
		if(position == 0) {
			viewHolder.rlDefaultPanel.setVisibility(View.VISIBLE);
			viewHolder.rlDosimeterContentPanel.setVisibility(View.GONE);
		}
		else {

			viewHolder.rlDefaultPanel.setVisibility(View.GONE);
			viewHolder.rlDosimeterContentPanel.setVisibility(View.VISIBLE);
			
			DeviceInfoData deviceInfoData = (DeviceInfoData)getItem(position);
			
			viewHolder.tvOwner.setText(context.getString(R.string.label_cradle));
			// The firmware colour and visibility are reset because a recycled view may hold
			// another row's state.
			viewHolder.tvFirmware.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));
			viewHolder.tvConnection.setText(R.string.label_cradles_click_to_update);

			viewHolder.tvFirmware.setText("");
			viewHolder.tvFirmware.setVisibility(View.GONE);
							
			// Unlike the serial, the firmware string is not trimmed before the empty and
			// placeholder checks.
			String fw = deviceInfoData.getFirmwareRevision();

			if(fw != null) {
				if(fw.length() > 0 && !fw.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {
					viewHolder.tvFirmware.setVisibility(View.VISIBLE);
					viewHolder.tvFirmware.setText(context.getString(R.string.label_firmware_version) + " " + fw);
				}
			}
			
			viewHolder.tvSerial.setText("");
			viewHolder.tvSerial.setVisibility(View.GONE);
			
			String serial = deviceInfoData.getSerialNumber();
			if(serial != null) {
				serial = serial.trim();					
				// The serial is shown only when it is non-empty after trimming and differs,
				// ignoring case, from the processor's default placeholder string.
				if(serial.length() > 0 && !serial.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {		
					viewHolder.tvSerial.setVisibility(View.VISIBLE);
					viewHolder.tvSerial.setText(context.getString(R.string.label_serial_no) + " " + serial);
				}
			}
			
			writeLog(TAG, "position=" + position + ", address=" + deviceInfoData.getAddress() + ", serial=" + serial + ", firmware=" + fw);		
		}
		
		return convertView;
		
	}

	@Override
	public void notifyDataSetChanged() {		
		refreshData();
		super.notifyDataSetChanged();
	}
	
	public void refreshData() {
		// Clears the previous list before a new one replaces it.
		if(cradles != null) {
			cradles.clear();
		}
		
		// Stays empty without an activity or manager, which leaves only the default row.
		ConcurrentHashMap<String, DeviceInfoData> map = new ConcurrentHashMap<String, DeviceInfoData>();

		if(activity != null) {
			IDrarirelBtManager mgr = null;
			mgr = activity.getDrarirelBtMainService();

			if(mgr != null)
				map = mgr.getFoundCradles();
		}
					
		Set<String> keys = map.keySet();		
		cradles = new ArrayList<DeviceInfoData>();
		
		for(String key:keys) {
			DeviceInfoData data = map.get(key);
			
			writeLog(TAG, "refreshData address=" + data.getAddress() + ", state=" + data.getConnectionState() + ", serial=" + data.getSerialNumber() + ", fw=" + data.getFirmwareRevision());
			
			// Only IN_RANGE and CONNECTED cradles are listed; any other state, such as READING, is
			// skipped.
			if(data.getConnectionState().compareTo(DrarirelBtConnectionState.IN_RANGE.getValue()) == 0 ||
			   data.getConnectionState().compareTo(DrarirelBtConnectionState.CONNECTED.getValue()) == 0) {					
				writeLog(TAG, "refreshData add address=" + data.getAddress()  + ", serial=" + data.getSerialNumber());
				cradles.add(data);										
			}				
		}
		
		// Ordering follows DeviceInfoData's own compareTo, so row order does not depend on the
		// map's iteration order.
		Collections.sort(cradles);
	}

	private static class ViewHolder {
		View rlDefaultPanel;
		View rlDosimeterContentPanel;
		TextView tvOwner;
		TextView tvFirmware;
		TextView tvSerial;
		TextView tvConnection;
	}
}
