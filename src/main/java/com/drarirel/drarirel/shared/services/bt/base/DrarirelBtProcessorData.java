/*
 * Holds what is known about one Bluetooth processor: identity strings, raw parameter and
 * radiological byte blocks, OAD progress and message, and connection state. setFirmwareRevision
 * keeps the revision text and also derives numeric major, minor and revision parts from it for
 * comparison. Instances sort by serial number through compareTo.
 */
package com.drarirel.drarirel.shared.services.bt.base;

import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtConnectionState;
import com.drarirel.drarirel.shared.services.bt.base.constants.DrarirelBtProcessorDataDefault;
import com.drarirel.drarirel.shared.services.bt.oad.DrarirelBtOadProgress;
import com.drarirel.drarirel.shared.services.bt.oad.IDrarirelBtProcessorOadData;

/**
 * Ordering comes only from the serial number, so two processors with equal serials compare as
 * equal even if their addresses differ.
 */
public class DrarirelBtProcessorData implements IDrarirelBtProcessorOadData, Comparable<DrarirelBtProcessorData> {

    private String address;

    /*
        The major, minor and revision are parsed from the firmware
        revision string for later comparison.
     */
    private String firmwareRevision = DrarirelBtProcessorDataDefault.STRING.getValue();
    private int fwMaj;
    private int fwMin;
    private int fwRev;

    private String serialNumber = DrarirelBtProcessorDataDefault.STRING.getValue();
    private String manufacturerName = DrarirelBtProcessorDataDefault.STRING.getValue();
    private String deviceName = DrarirelBtProcessorDataDefault.STRING.getValue();
    /**
     * The byte arrays are stored and returned by reference with no copy, so changes a caller makes
     * to a returned array show up in this object.
     */
    private byte[] commParams;
    private byte[] radiological1;
    private byte[] radiological2;
    private byte[] radiologicalCumulative;

    private DrarirelBtOadProgress progress = new DrarirelBtOadProgress();
    private String message = "";
    /**
     * A new instance starts as IN_RANGE until setConnectionState changes it.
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
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public void setFirmwareRevision(String value) {

        // The value is stored before parsing, so a null is kept and then split throws
        // NullPointerException.
        firmwareRevision = value;

        // Reset first so numbers from an earlier revision do not remain when the new string does
        // not have exactly three parts. For example, 1.4 sets all three to 0.
        fwMaj = 0;
        fwMin = 0;
        fwRev =0;

        String[] fwParts = firmwareRevision.split("\\.");
        if (fwParts.length == 3) {
            fwMaj = convertToInt(fwParts[0].trim());
            fwMin = convertToInt(fwParts[1].trim());

            // A suffix after a dash is dropped. For example, 1.4.12-beta splits into 1, 4 and
            // 12-beta, giving major 1, minor 4 and revision 12. A third part made only of dashes
            // splits to an empty array, which leaves revision at 0.
            if (fwParts[2].indexOf("-") > -1) {
                String[] subParts = fwParts[2].split("-");
                if (subParts.length > 0)
                    fwRev = convertToInt(subParts[0].trim());
            } else
                fwRev = convertToInt(fwParts[2].trim());

        }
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
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public Integer getConnectionState() {
        return connectionState;
    }

    @Override
    public void setDeviceName(String value) {
        deviceName = value;
    }

    public byte[] getCommParams() { return commParams; }
    public void setCommParams(byte[] value) { commParams = value; }

    public byte[] getRadiological1() { return radiological1; }
    public void setRadiological1(byte[] radiological1) { this.radiological1 = radiological1; }

    public byte[] getRadiological2() {  return radiological2;  }
    public void setRadiological2(byte[] radiological2) { this.radiological2 = radiological2; }

    public byte[] getRadiologicalCumulative() {  return radiologicalCumulative;  }
    public void setRadiologicalCumulative(byte[] radiologicalCumulative) { this.radiologicalCumulative = radiologicalCumulative; }

    public int getFwMaj() {
        return fwMaj;
    }

    public int getFwMin() {
        return fwMin;
    }

    public int getFwRev() {
        return fwRev;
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

    /**
     * The comparison is lexicographic on the string, so serial 10 sorts before serial 9.
     */
    @Override
    public int compareTo(DrarirelBtProcessorData drarirel) {
        return serialNumber.compareTo(drarirel.getSerialNumber());
    }

    /**
     * Returns 0 for null or unparsable text such as abc or an empty string, printing the stack
     * trace instead of passing the exception on.
     */
    private int convertToInt(String string) {
        int result = 0;

        if (string != null) {
            try {
                result = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
