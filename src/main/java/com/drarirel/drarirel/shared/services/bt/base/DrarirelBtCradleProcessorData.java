package com.drarirel.drarirel.shared.services.bt.base;

import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.services.bt.oad.DrarirelBtOadProgress;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtProcessorOadData;

/**
 * Identity, connection state and firmware update progress of one cradle. Unlike the dosimeter
 * data it carries no radiological values.
 */
public class DrarirelBtCradleProcessorData implements IDrarirelBtProcessorOadData {

    private String address;
    private String firmwareRevision = DrarirelBtProcessorDataDefault.STRING.getValue();
    private String serialNumber = DrarirelBtProcessorDataDefault.STRING.getValue();
    private String manufacturerName = DrarirelBtProcessorDataDefault.STRING.getValue();
    private String deviceName = DrarirelBtProcessorDataDefault.STRING.getValue();

    private DrarirelBtOadProgress progress = new DrarirelBtOadProgress();
    private String message = "";
    /**
     * Boxed, starting as IN_RANGE.
     */
    private Integer connectionState = DrarirelBtConnectionState.IN_RANGE.getValue();

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String value) {
        address = value;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String value) {
        deviceName = value;
    }

    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public void setFirmwareRevision(String value) {
        firmwareRevision = value;
    }

    @Override
    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public void setManufacturerName(String value) {
        manufacturerName = value;
    }

    @Override
    public Integer getConnectionState() {
        return connectionState;
    }

    @Override
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public DrarirelBtOadProgress getProgress() {
        return progress;
    }

    @Override
    public void setProgress(DrarirelBtOadProgress progress) {
        this.progress = progress;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }
}
