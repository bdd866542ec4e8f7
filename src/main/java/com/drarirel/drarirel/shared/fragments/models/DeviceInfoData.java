/*
 * Describes one Bluetooth device: address, names, firmware revision, serial number, connection
 * state and a time stamp. Objects come from the default constructor, a copy of another object, a
 * Bluetooth scan result or a parcel; the default and scan-result constructors stamp the current
 * GMT time from AppData, while the copy and parcel constructors keep the source's date. The
 * firmware and serial setters normalise blank or "null"-containing input to defaults, and sorting
 * uses the serial number.
 */
package com.drarirel.drarirel.shared.fragments.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.shared.services.bt.base.IDrarirelBtProcessorBaseData;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;

public class DeviceInfoData implements Comparable<DeviceInfoData>, Parcelable {
  
  public static final String DEFAULT_SERIAL_NUMBER = "";
  public static final String DEFAULT_FW_VERSION    = "N/A";

  private String  address;
  private String  manufacturerName;
  private String  deviceName;
  private String  firmwareRevision;
  /**
   * Starts as the empty default so compareTo works on objects whose serial number was never set.
   */
  private String  serialNumber = DEFAULT_SERIAL_NUMBER;
  /**
   * Starts as the NOT_IN_RANGE code so writeToParcel has a state to unbox on a new object.
   */
  private Integer connectionState = DrarirelBtConnectionState.NOT_IN_RANGE.getValue();
  private long    date;
  
  public DeviceInfoData() {
    super();
    this.date = AppData.getInstance().getCurrentGmtTime();
  }

  /**
   * Reads the fields in the order writeToParcel writes them: address, firmware, serial,
   * manufacturer, name, state, date.
   */
  private DeviceInfoData(final Parcel parcel) {
    this.address = parcel.readString();
    this.firmwareRevision = parcel.readString();
    this.serialNumber = parcel.readString();
    this.manufacturerName = parcel.readString();
    this.deviceName = parcel.readString();
    this.connectionState = parcel.readInt();
    this.date = parcel.readLong();
  }

  /**
   * Copies each non-null field into a separate String or Integer; a null argument leaves the field
   * defaults, so serial is "", state is NOT_IN_RANGE and date stays 0, since this constructor
   * never reads the clock.
   */
  public DeviceInfoData(final DeviceInfoData deviceInfoData) {
    super();
    if (deviceInfoData!=null) {
      if(deviceInfoData.getAddress()!=null) {
        this.address = new String(deviceInfoData.getAddress());
      }
      if(deviceInfoData.getFirmwareRevision()!=null) {
        this.firmwareRevision = new String(deviceInfoData.getFirmwareRevision());
      }
      if(deviceInfoData.serialNumber!=null) {
        this.serialNumber = new String(deviceInfoData.getSerialNumber());
      }
      if(deviceInfoData.getManufacturerName()!=null) {
        this.manufacturerName = new String(deviceInfoData.getManufacturerName());
      }
      if(deviceInfoData.getDeviceName()!=null) {
        this.deviceName = new String(deviceInfoData.getDeviceName());
      }
      if(deviceInfoData.getConnectionState()!=null){
        this.connectionState = new Integer(deviceInfoData.getConnectionState().intValue());
      }
      this.date             = deviceInfoData.getDate();
    }
  }

  /**
   * The scan result must be non-null; a null serial or firmware becomes "" or "N/A", but a null
   * connection state is kept as null.
   */
  public DeviceInfoData(final IDrarirelBtProcessorBaseData scanResultData) {
    super();
    this.address          = scanResultData.getAddress();
    this.firmwareRevision = scanResultData.getFirmwareRevision();
    this.serialNumber     = scanResultData.getSerialNumber();
    this.manufacturerName = scanResultData.getManufacturerName();
    this.deviceName       = scanResultData.getDeviceName();
    this.connectionState  = scanResultData.getConnectionState();
    this.date             = AppData.getInstance().getCurrentGmtTime();
    if ( this.serialNumber == null) {
      this.serialNumber = DEFAULT_SERIAL_NUMBER;
    }
    if(this.firmwareRevision==null){
      this.firmwareRevision = DEFAULT_FW_VERSION;
    }
  }

  public String getAddress() {
    return address;
  }
  public void setAddress(String address) {
    this.address = address;
  }
  public long getDate() {
    return date;
  }
  public void setDate(long date) {
    this.date = date;
  }
  public String getDeviceName() {
    return deviceName;
  }
  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }
  public String getFirmwareRevision() {
    return firmwareRevision;
  }

  /**
   * Starts from "N/A" and keeps the trimmed input only when it is non-empty and contains no "null"
   * anywhere; for example "  1.2.3 " gives "1.2.3", while "", "null" and "1.0null" all give "N/A".
   */
  public void setFirmwareRevision (final String firmwareRevisionString) {
    this.firmwareRevision = DeviceInfoData.DEFAULT_FW_VERSION;
    if (firmwareRevisionString!=null) {
      String revisionString = firmwareRevisionString.trim();
      if(revisionString.length()>0 && revisionString.indexOf("null")<0){
        this.firmwareRevision = revisionString;
      }
    }
  }

  public String getManufacturerName() {
    return manufacturerName;
  }
  public void setManufacturerName(String manufacturerName) {
    this.manufacturerName = manufacturerName;
  }
  public String getSerialNumber() {
    return serialNumber;
  }

  /**
   * Works like setFirmwareRevision but falls back to the empty serial; for example " SN42 " gives
   * "SN42" and "null" gives "".
   */
  public void setSerialNumber(final String serialNumberString) {
    this.serialNumber = DeviceInfoData.DEFAULT_SERIAL_NUMBER;
    if (serialNumberString!=null) {
      String number = serialNumberString.trim();
      if(number.length()>0 && number.indexOf("null")<0){
        this.serialNumber = number;
      }
    }
  }


  public Integer getConnectionState() {
    return connectionState;
  }

  public void setConnectionState(Integer connectionState) {
    this.connectionState = connectionState;
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeString(address);
    parcel.writeString(firmwareRevision);
    parcel.writeString(serialNumber);
    parcel.writeString(manufacturerName);
    parcel.writeString(deviceName);
    // writeInt unboxes connectionState, so a null state makes this throw a NullPointerException.
    parcel.writeInt(connectionState);
    parcel.writeLong(date);
  }

  public static final Parcelable.Creator<DeviceInfoData> CREATOR = new Parcelable.Creator<DeviceInfoData>() {

    @Override
    public DeviceInfoData createFromParcel(Parcel in) {
      return new DeviceInfoData(in);
    }

    @Override
    public DeviceInfoData[] newArray(int size) {
      return new DeviceInfoData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Sorts by serial number string; the empty default sorts before any real serial, and a null
   * serial on this object throws.
   */
  @Override
  public int compareTo(DeviceInfoData another) {
    return this.serialNumber.compareTo(another.getSerialNumber());
  }

}
