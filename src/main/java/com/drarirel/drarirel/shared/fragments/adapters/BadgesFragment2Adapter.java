/*
 * Drives a two-group expandable list. Group 0 lists the account's dosimeters with numeric ids,
 * followed by a row for pairing a new device. Group 1 always holds a single row that prompts the
 * user to see nearby cradles. refreshData rebuilds the dosimeter list, the contact map and the
 * cradle list from the local database and from the Bluetooth manager the activity exposes; it runs
 * in the constructor and before every notifyDataSetChanged. Each dosimeter row looks up its live
 * connection state by serial number and resolves its owner's name through the contact map.
 */
package com.drarirel.drarirel.shared.fragments.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtActivity;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtManager;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtManagerBroadcast;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.PeripheralUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BadgesFragment2Adapter extends DrarirelBaseExpandableAdapter {

	private static final String TAG = BadgesFragment2Adapter.class.getSimpleName();	
	private List<AccountDosimeterData> dosimeters;
	/**
	 * Filled in refreshData with cached cradles for which the Bluetooth manager currently holds a
	 * processor; it stays empty when there is no manager.
	 */
	private List<DeviceInfoData> cradles;
	/**
	 * Contacts of the logged-in account keyed by their ID, used to turn a dosimeter's UserId into
	 * a display name.
	 */
	private Hashtable<String, API2User> userMap;
	private IDrarirelBtActivity activity;
	/**
	 * Trimmed id of the user's dosimeter that matches the preferred device's serial, or empty when
	 * none matches.
	 */
	private String preferredDosimeterAddress;
		
	public BadgesFragment2Adapter(Context context, IDrarirelBtActivity act) {
		super(context);
		
		this.activity = act;
		// Loads the lists before the list view first asks for group or child counts.
		refreshData();
	}

	@Override
	public int getChildrenCount(int position) {
		// One row per dosimeter plus a trailing pair-device row; for example, 3 dosimeters give 4
		// rows, with indices 0 to 2 for dosimeters and 3 for the pair row.
		if(position == 0)
			return dosimeters.size() + 1;
		else
			return 1;
	}

	@Override
	public Object getChild(int parentPosition, int position) {
		if(parentPosition == 0) {
			// Meant for indices below dosimeters.size(); getChildView draws the trailing pair row
			// without calling this.
			return dosimeters.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder viewHolder;
		// Only fresh views are inflated and have their subviews looked up; recycled views get
		// their holder back from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_item_badges_group2, null);

			viewHolder = new GroupViewHolder();						
			viewHolder.rlGroupName = convertView.findViewById(R.id.rlGroupName);
			viewHolder.tvGroupLabel = (TextView) convertView.findViewById(R.id.tvGroupLabel);
			
			FontUtils.setTypeface(this.context, new TextView [] { 
				viewHolder.tvGroupLabel
			}, null, null);
			
			convertView.setTag(viewHolder);


		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		ExpandableListView elv = (ExpandableListView)parent;
		// Each group is expanded every time its header is drawn, so both groups stay open.
		elv.expandGroup(position);
				
		if(position == 0) {
			viewHolder.tvGroupLabel.setText(R.string.label_dosimeters);
		}
		else {
			viewHolder.tvGroupLabel.setText(R.string.label_cradles);
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int parentPosition, int position, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_item_badges_child2, null);

			viewHolder = new ChildViewHolder();						
			viewHolder.rlDosimeterContentPanel = convertView.findViewById(R.id.rlDosimeterContentPanel);
			viewHolder.rlPairDevicePanel = convertView.findViewById(R.id.rlPairDevicePanel);			
			viewHolder.tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
			viewHolder.tvFirmware = (TextView) convertView.findViewById(R.id.tvFirmware);
			viewHolder.tvSerial = (TextView) convertView.findViewById(R.id.tvSerial);
			viewHolder.tvConnection = (TextView) convertView.findViewById(R.id.tvConnection);
			viewHolder.tvPairLabel = (TextView) convertView.findViewById(R.id.tvPairLabel);
			
			convertView.setTag(viewHolder);

			FontUtils.setTypeface(this.context, new TextView [] { 
				viewHolder.tvOwner,
				viewHolder.tvFirmware,
				viewHolder.tvSerial,
				viewHolder.tvConnection,
				viewHolder.tvPairLabel
			}, null, null);


		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		if(parentPosition == 0) {
			// The last index, which equals dosimeters.size(), is the pair-device row rather than a
			// dosimeter.
			if(position == getChildrenCount(0) - 1) {
				viewHolder.rlDosimeterContentPanel.setVisibility(View.GONE);
				viewHolder.rlPairDevicePanel.setVisibility(View.VISIBLE);
				viewHolder.tvPairLabel.setText(R.string.label_pair_new_device);
			}
			else {

				viewHolder.rlDosimeterContentPanel.setVisibility(View.VISIBLE);
				viewHolder.rlPairDevicePanel.setVisibility(View.GONE);
								
				// Colours and the connection text are reset first because a recycled view may
				// still carry the active styling of another row.
				viewHolder.tvOwner.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));
				viewHolder.tvFirmware.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_default));
				viewHolder.tvConnection.setText("");
				
				String notFoundString = "N/A";
				// Name used when no contact resolves; "N/A" if the resource lookup fails.
				String defaultName = AppUtils.getStringFromResource(context, R.string.default_name, notFoundString);
				AccountDosimeterData dosimeterData = (AccountDosimeterData)getChild(parentPosition, position);
									
				// Defaults to NOT_IN_RANGE, which leaves the connection label blank unless a found
				// dosimeter matches this id.
				Integer dosimeterStatus = DrarirelBtConnectionState.NOT_IN_RANGE.getValue();	
				if(dosimeterData != null) {
					String id = dosimeterData.DosimeterId.trim();
					dosimeterStatus = getDeviceStatus(id);
					
					// READING counts as connected for display; IN_RANGE gets its own label; every
					// other state leaves the label empty.
					if(dosimeterStatus.equals(DrarirelBtConnectionState.CONNECTED.getValue()) || dosimeterStatus.equals(DrarirelBtConnectionState.READING.getValue())) {			
						viewHolder.tvOwner.setTextColor(ContextCompat.getColor(context, R.color.color_font_devices_active));
						viewHolder.tvConnection.setText(R.string.label_connected);						
					}
					else if(dosimeterStatus.equals(DrarirelBtConnectionState.IN_RANGE.getValue())) {
						viewHolder.tvConnection.setText(R.string.label_device_in_range);
					}	
					
					// Both the contact map and the dosimeter's UserId are needed; an unknown user
					// keeps the default name.
					if(userMap != null && dosimeterData.UserId != null) {
						API2User user = userMap.get(dosimeterData.UserId);
						if(user != null) {
							String name = defaultName;
							if(user.FirstName != null && user.FirstName.length() > 0) {
								name = user.FirstName;
							}
							// Fall back to the e-mail's local part when no first name is set
							if(user.Email != null && user.Email.indexOf("@") >= 0 && name.equalsIgnoreCase(defaultName)) {
								name = user.Email.substring(0, user.Email.indexOf("@"));
							}
							defaultName = name;
						}
					}					
				}

				// For example, the name "sam" becomes "sam's " followed by the label_dosimeter
				// string.
				defaultName += "'s";	
				defaultName += " " + context.getString(R.string.label_dosimeter);
				
				viewHolder.tvOwner.setText(defaultName);
				viewHolder.tvFirmware.setText("");
				viewHolder.tvFirmware.setVisibility(View.GONE);
								
				// FwVersion may have been replaced in refreshData by the firmware revision
				// reported live over Bluetooth.
				String fw = dosimeterData.FwVersion;
				if(fw != null) {
					fw = fw.trim();					
					// Firmware is shown only when it is non-empty after trimming and differs,
					// ignoring case, from the processor's default placeholder string.
					if(fw.length() > 0 && !fw.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {
						viewHolder.tvFirmware.setVisibility(View.VISIBLE);
						viewHolder.tvFirmware.setText(context.getString(R.string.label_firmware_version) + " " + fw);
					}
				}
				
				viewHolder.tvSerial.setText("");
				viewHolder.tvSerial.setVisibility(View.GONE);
				
				// The serial is the dosimeter id itself and follows the same display rule as the
				// firmware.
				String serial = dosimeterData.DosimeterId;
				if(serial != null) {
					serial = serial.trim();					
					if(serial.length() > 0 && !serial.equalsIgnoreCase(DrarirelBtProcessorDataDefault.STRING.getValue())) {		
						viewHolder.tvSerial.setVisibility(View.VISIBLE);
						viewHolder.tvSerial.setText(context.getString(R.string.label_serial_no) + " " + serial);
					}
				}
				
				writeLog(TAG, "position=" + position + ", fw=" + fw + ", serial=" + serial + ", status=" + dosimeterStatus);
			}			
		}
		else {
			{
				// The cradles group lists no individual cradles here, only the prompt row.
				viewHolder.rlDosimeterContentPanel.setVisibility(View.GONE);
				viewHolder.rlPairDevicePanel.setVisibility(View.VISIBLE);
				viewHolder.tvPairLabel.setText(R.string.label_cradles_see_nearby);
			}
			
		}

		
		return convertView;
	}

	/**
	 * Uses the address as the key into the manager's found-dosimeter map; returns "" when there is
	 * no activity, no manager or no entry.
	 */
	private String getSerialForAddress(String address) {

		Map<String, DeviceInfoData> map = new HashMap<String, DeviceInfoData>();

		if(activity != null) {
			IDrarirelBtManager mgr = null;
			mgr = activity.getDrarirelBtMainService();

			if(mgr != null) {
				map = mgr.getFoundDosimeters();
			}

			DeviceInfoData data = map.get(address);
			if(data != null)
				return data.getSerialNumber();
		}

		return "";
	}	
	
	/**
	 * Scans the found dosimeters linearly and takes the state of the first one whose trimmed
	 * serial equals the given id, ignoring case; if two entries share a serial, the map's
	 * iteration order decides which wins.
	 */
	private Integer getDeviceStatus(String serial) {		
		Integer status = DrarirelBtConnectionState.NOT_IN_RANGE.getValue();
		
		if(activity != null) {

			Map<String, DeviceInfoData> map = new HashMap<String, DeviceInfoData>();
			IDrarirelBtManager mgr = null;
			mgr = activity.getDrarirelBtMainService();

			if(mgr != null)
				map = mgr.getFoundDosimeters();

			Set<String> keys = map.keySet();
			for(String key:keys) {
				DeviceInfoData data = map.get(key);						
				if(data != null && data.getSerialNumber().trim().equalsIgnoreCase(serial)) {
					status = data.getConnectionState();
					break;
				}
			}
		}
		
		return status;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Fixed at two groups: dosimeters, then cradles.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Every group and child id is 0, so ids cannot be stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Replaces every list and map with new instances, so nothing from the previous load survives.
	 */
	public void refreshData() {
		if(context == null)
			return;
				
		String preferredDevice = SharedPrefUtils.getPreferredDevice(context);
		// The preferred address resolves to a serial only while that device is among the found
		// dosimeters; otherwise the serial is "" and no dosimeter matches.
		String preferredSerial = getSerialForAddress(preferredDevice);
		preferredSerial = preferredSerial.trim();
		writeLog(TAG, "preferred device serial=" + preferredSerial + ", preferredDevice=" + preferredDevice);

		DrarirelDb db = DrarirelDb.getInstance(context);
		
		preferredDosimeterAddress = "";
		userMap = new Hashtable<String, API2User>();
		dosimeters = new ArrayList<AccountDosimeterData>();
		cradles = new ArrayList<DeviceInfoData>();

		LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
		if(loginResponse != null) {
			List<AccountDosimeterData> uDosimeters = db.getDosimetersForUser(loginResponse.ID);
			
			IDrarirelBtManager btManagerService = null;
			
			if(activity != null) {
				btManagerService = activity.getDrarirelBtMainService();				
			}
				
			// Stops at the first of the user's dosimeters whose trimmed id equals the preferred
			// serial, ignoring case.
			for (AccountDosimeterData dosimeterData : uDosimeters) {

				if(dosimeterData.DosimeterId == null)
					continue;
				
				String id = dosimeterData.DosimeterId.trim();
				writeLog(TAG, "dosimeterId=" + id + ", " + id.length() + ", serial=" + preferredSerial);
				
				if(id.equalsIgnoreCase(preferredSerial)) {
					preferredDosimeterAddress = id;
					break;
				}
			}
			writeLog(TAG, "preferredDosimeterAddress=" + preferredDosimeterAddress);
			
			// A later contact with the same ID overwrites an earlier one, and Hashtable throws on
			// a null ID or user.
			List<API2User> users = db.getContacts(loginResponse.Account);										
			for (API2User user : users) {
				userMap.put(user.ID, user);
			}	
			
			// Starts as an empty map, so firmware lookups simply miss when there is no manager.
			ConcurrentHashMap<String, DeviceInfoData> dosimeterSerialMap = new ConcurrentHashMap<String, DeviceInfoData>();
			if(btManagerService != null) {
				dosimeterSerialMap = btManagerService.getDosimeterSerialMap();
			}
			
			List<AccountDosimeterData> dList = db.getDosimetersForAccount(loginResponse.Account);
			for (AccountDosimeterData dosimeterData : dList) {
				
				if(dosimeterData.DosimeterId == null)
					continue;
				
				String id = dosimeterData.DosimeterId.trim();
				writeLog(TAG, "AccountDosimeterData dosimeterData DosimeterId=" + id);
								
				// Ids that are not numeric are left out; for listed ones, a live firmware revision
				// overwrites the stored FwVersion on the object read from the database.
				if(PeripheralUtils.isNumeric(id)) {
					
					DeviceInfoData data =  dosimeterSerialMap.get(id);
					if(data != null)
						dosimeterData.FwVersion = data.getFirmwareRevision();
					
					dosimeters.add(dosimeterData);					
				}
			}			
			// Ordering follows AccountDosimeterData's own compareTo.
			Collections.sort(dosimeters);
			
			if(btManagerService != null) {
				// Only cradles the manager currently has a processor for are kept.
				List<DeviceInfoData> cradleInfoList = db.getAllCachedCradleInfo();
				for (DeviceInfoData deviceInfoData : cradleInfoList) {						
					if(btManagerService.getProcessorForCradleWithAddress(deviceInfoData.getAddress()) != null) {
						cradles.add(deviceInfoData);
					}
				}
			}
		}
		
		// Also fires when no login response exists, because the list then stays empty.
		if(dosimeters.size() == 0) {
			DrarirelBtManagerBroadcast action = DrarirelBtManagerBroadcast.ACCOUNT_DOSIMETERS_EMPTY;
			Intent intent = new Intent(action.getValue());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}	
		
	}

	@Override
	public void notifyDataSetChanged() {
		// The data is reloaded before the base notification, so redrawn rows read the new lists.
		refreshData();
		super.notifyDataSetChanged();
	}
	
	// -------------------------------
	// Child View Holder
	// -------------------------------

	private static class ChildViewHolder {
		View rlDosimeterContentPanel;
		View rlPairDevicePanel;
		TextView tvOwner;
		TextView tvFirmware;
		TextView tvSerial;
		TextView tvConnection;
		TextView tvPairLabel;
	}
	
	// -------------------------------
	// Group View Holder
	// -------------------------------

	private static class GroupViewHolder {
		View rlGroupName;
		TextView tvGroupLabel;
	}	
}
