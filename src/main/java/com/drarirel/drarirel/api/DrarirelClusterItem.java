/*
 * Wraps a reading as a map cluster item whose position comes from its string coordinates and whose
 * ordering follows the dosage field chosen by tab.
 */
package com.drarirel.drarirel.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class DrarirelClusterItem implements ClusterItem, Comparable<DrarirelClusterItem>
{
    /**
     * 0 selects DoseDifferential for ordering; any other value selects DoseRate.
     */
    private int tab;
    private DrarirelReading drarirelReading;

    public DrarirelClusterItem(DrarirelReading drarirelReading, int tab)
    {
        this.tab = tab;
        this.drarirelReading = drarirelReading;
    }

    @Override
    public LatLng getPosition()
    {
        // A missing reading gives no position.
        if (drarirelReading == null)
        {
            return null;
        }

        double latitude = parseCoordinateValue(drarirelReading.Latitude);
        double longitude = parseCoordinateValue(drarirelReading.Longitude);

        return new LatLng(latitude, longitude);
    }

    public DrarirelReading getDrarirelReading()
    {
        return drarirelReading;
    }

    @Override
    public int compareTo(DrarirelClusterItem entry)
    {
        String thisValue = null,
                compValue = null;

        if (tab == 0)
        {
            thisValue = drarirelReading.DoseDifferential;
            compValue = entry.getDrarirelReading().DoseDifferential;
        }
        else
        {
            thisValue = drarirelReading.DoseRate;
            compValue = entry.getDrarirelReading().DoseRate;
        }

        // Both values must be whole numbers, because Long.parseLong throws on null or on text like
        // "1.5".
        long thisNum = Long.parseLong(thisValue);
        long compNum = Long.parseLong(compValue);

        if (thisNum < compNum)
        {
            return -1;
        }
        else if (thisNum > compNum)
        {
            return 1;
        }

        return 0;
    }

    /**
     * Null or unparsable text gives 0, so a reading with bad coordinates is placed at latitude or
     * longitude 0 instead of failing.
     */
    private double parseCoordinateValue(String value)
    {
        if (value != null)
        {
            try
            {
                return Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                // Fall back to 0 for unparsable coordinates
            }
        }

        return 0;
    }
}
