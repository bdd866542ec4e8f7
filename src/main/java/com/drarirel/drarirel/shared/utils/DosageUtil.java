/*
 * Turns raw dosimeter values into display strings, plot colors, unit labels, alert thresholds and
 * now-screen payloads. Most conversions read a per-unit factor or label from a string-array
 * resource, at the index SharedPrefUtils.getDosageUnit returns. That is why dose_rate_conversions,
 * cumulative_dose_conversions, dose_units, cumulative_dose_units and the two rate-format arrays
 * must stay the same length and order. The now-screen builders read the connected dosimeter from
 * AppData and chain getFormattedNowDosage, DateUtils and getDoseUnit. Log output is dropped when
 * no DrarirelLogger instance is available.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.NowScreenData;
import com.drarirel.drarirel.shared.fragments.models.LocalDosimeterData;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.math.BigDecimal;

/**
 * Contains static functions relating to Dosage
 */
public class DosageUtil {
    /**
     * This pattern is passed to DateUtils.millisToStrInUserTimezone. It gives an abbreviated
     * month, a 12-hour clock and an AM/PM marker.
     */
    public static final String getNowScreenDateFormat(){
        return "MMM dd, yyyy h:mm a";
    }

    private static final void writeLog(Context context, String message) {
        DrarirelLogger logger = DrarirelLogger.getInstance(context);
        if (logger != null)
            logger.write(TAG, message);
    }

    /**
     * Multiplier used by both adjustRawValue overloads. For example, a raw value of 400 gives 1.0.
     */
    private static final double DOSE_RATIO = 0.0025;
    /**
     * These are the two boundaries for plot colors and also the only two selectable alert levels.
     * A value below MIN is low, a value from MIN up to but not including MED is medium, and
     * anything at or above MED is high.
     */
    public final static double DOSAGE_VALUE_MIN = 10f;
    public final static double DOSAGE_VALUE_MED = 100f;


    public static final int getColorForValue(Context context, double doseValue) {
        int resId = 0;
        // The value is divided by 10 and rounded to three decimals before the comparison. A
        // doseValue of 250 gives 25.0, which is medium. A doseValue of 1000 gives 100.0, which is
        // high.
        double adjustedDose = adjustDosage((float)doseValue);

        if (adjustedDose < DOSAGE_VALUE_MIN) {
            resId = R.color.dose_plot_low;
        } else if (adjustedDose >= DOSAGE_VALUE_MIN && adjustedDose < DOSAGE_VALUE_MED) {
            resId = R.color.dose_plot_medium;
        } else {
            resId = R.color.dose_plot_high;
        }

        return ContextCompat.getColor(context, resId);
    }

    /**
     * Builds text such as "1 hour 2 minutes" from the hour, minute and second parts, using the
     * localized labels. Zero parts are skipped, and the singular label is used only for a count of
     * exactly 1. Hours wrap at 24, so 25 hours shows as 1 hour.
     */
    public static final String convertDuration(Context context, long milliseconds, boolean showShortVersion) {
        Resources res = context.getResources();
        String[] labels = new String[3];
        labels[0] = res.getString(R.string.label_unit_hour);
        labels[1] = res.getString(R.string.label_unit_minute);
        labels[2] = res.getString(R.string.label_unit_second);

        String[] pluralLabels = new String[3];
        pluralLabels[0] = res.getString(R.string.label_unit_hours);
        pluralLabels[1] = res.getString(R.string.label_unit_minutes);
        pluralLabels[2] = res.getString(R.string.label_unit_seconds);

        // To calculate hours within the day
        long hours = milliseconds / (1000 * 60 * 60) % 24;
        // To calculate minutes
        long minutes = milliseconds / (1000 * 60) % 60;
        // To calculate seconds
        long seconds = (int) (milliseconds / 1000) % 60;

        int[] time = new int[3];
        time[0] = (int) hours;
        time[1] = (int) minutes;
        time[2] = (int) seconds;

        StringBuilder sb = new StringBuilder("");
        // For 3,725,000 ms (1 h 2 m 5 s), the short version gives all three parts. The long
        // version breaks before the seconds because something was already written, giving "1 hour
        // 2 minutes". Seconds appear in the long version only when hours and minutes are both
        // zero.
        for (int i = 0; i < time.length; ++i) {
            if (time[i] > 0) {
                if (sb.length() > 0) {
                    if (showShortVersion) {
                        sb.append(" ");
                    } else if (i < 2) {
                        sb.append(" ");
                    } else {
                        break;
                    }
                }
                sb.append(Integer.toString(time[i]));
                sb.append(" ");
                if (time[i] > 1) {
                    sb.append(pluralLabels[i]);
                } else {
                    sb.append(labels[i]);
                }
            }
        }

        // When every part is zero the result is a bare "0" with no unit.
        if (sb.toString().length() == 0) {
            sb.append(Integer.toString(0));
        }

        return sb.toString();
    }

    /**
     * The value is divided by 10, rounded to four places, then to three places, and printed with
     * three decimals. For example, 12.3456 becomes 1.23456, then 1.2346, then 1.235, printed as
     * "1.235". String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String getFormattedDosage(double rawValue){

        double doseRate = rawValue;
        double totalDose = round4(doseRate / 10.0);
        double d = Math.round(totalDose * 1000.0);

        String formattedDosage = String.format("%.3f", round4((float) (d / 1000.0)));
        return formattedDosage;
    }

    /**
     * Only strings containing a '.' are trimmed. Trailing zeros go first, then a dangling dot, so
     * "2.500" becomes "2.5", "3.000" becomes "3" and "100" stays unchanged.
     */
    private static String removeTrailingZero(String value) {
        String ret = value;
        if (value.indexOf(".") >= 0) {
            ret = ret.replaceAll("0*$", "").replaceAll("\\.$","");
        }
        return ret;
    }

    public static double round4(double x) {
        // Rounds half up through Math.round. For example, 1.23456 becomes 12345.6, then 12346,
        // then 1.2346.
        return Math.round(x * 10000.0) / 10000.0;
    }

    public static float round(float x, int dec) {
        // Going through Float.toString rounds the float's shortest decimal form, not its binary
        // expansion. So 2.345f at 2 places becomes 2.35 under HALF_UP.
        BigDecimal bd = new BigDecimal(Float.toString(x));
        bd = bd.setScale(dec, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    public static double adjustRawValue(int rawValue) {
        return DOSE_RATIO * rawValue;
    }

    public static float adjustDosage(float x) {
        // The value is divided by 10 and rounded twice, first to 4 places and then to 3. For
        // example, 12.3456 becomes 1.2346 and then 1.235.
        return round(round((float) (x / 10.0), 4), 3);
    }

    public static String formatDosage(Context context, float doseValue) {
        // Applies only the unit factor, without the division by 10 used by the now-screen and
        // alert formatters.
        double adjustedDose = getDosageConversion(context, doseValue);
        return String.format("%.3f", adjustedDose);
    }

    public static final String getFormattedDosage(Context context, float doseRate) {
        return formatDosage(context, doseRate) + " " + getDoseUnitPerHourShort(context);
    }

    /**
     * The value is converted, divided by 10 and rounded to thousandths. A cdr of 15 with a factor
     * of 1 gives "1.500".
     */
    public static final String getFormattedNowDosage(Context context, double cdrValue){
        double adjustedDose = getDosageConversion(context, cdrValue) / 10f;
        double d = Math.round(adjustedDose * 1000f);
        
        double totalDose = d / 1000f;
        return String.format("%.3f", totalDose);
    }

    public static String getFormattedAlertDosageNoUnit(Context context, double rawValue) {
        double adjustedDose = getDosageConversion(context, rawValue) / 10f;
        // The number of decimals comes from the resource format string, which receives the
        // converted value divided by 10.
        String formattedString = context.getResources().getString(R.string.format_alert_location_dosage_no_unit);
        formattedString = String.format(formattedString, adjustedDose);
        return formattedString;
    }

    public static String getFormattedAlertDosage(Context context, double rawValue) {
        double adjustedDose = getDosageConversion(context, rawValue) / 10f;

        Resources res = context.getResources();
        String unit = DosageUtil.getDoseUnitPerHourShort(context);
        String formattedString = res.getString(R.string.format_alert_location_dosage_no_unit);
        formattedString = String.format(formattedString, adjustedDose);
        formattedString += " " + unit;
        return formattedString;
    }

    /**
     * The preference index must be valid for dose_rate_conversions. Its entry is parsed with
     * Double.parseDouble, so a non-numeric entry throws NumberFormatException. With a factor of 2,
     * a doseValue of 0.5 gives 1.0.
     */
    public static double getDosageConversion(Context context, double doseValue) {
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String[] conversions = res.getStringArray(R.array.dose_rate_conversions);

        double conversionVal = Double.parseDouble(conversions[unitIndex]);
        return doseValue * conversionVal;
    }

    public static double getCumulativeDosageConversion(Context context, double doseValue) {
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String[] conversions = res.getStringArray(R.array.cumulative_dose_conversions);

        double conversionVal = Double.parseDouble(conversions[unitIndex]);
        return doseValue * conversionVal;
    }

    public static String getFormattedCumulativeDosage(Context context, double doseValue){
        // The value is rounded to hundredths but printed with three decimals, so the last digit is
        // always 0. For example, a converted 12.345 becomes 1.2345, then 1.23, printed as "1.230".
        double adjustedDose = getCumulativeDosageConversion(context, doseValue) / 10f;
        double d = Math.round(adjustedDose * 100f);
        double totalDose = d / 100f;
        return String.format("%.3f", totalDose);
    }

    public static String getDoseUnit(Context context) {
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String[] units = res.getStringArray(R.array.dose_units);

        return units[unitIndex];
    }

    public static String getDoseUnitPerHour(Context context) {
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String units = res.getStringArray(R.array.dose_units)[unitIndex];
        // The entry at the same index is used as a format string, with the unit name as its
        // argument. getDoseUnitPerHourShort does the same with the short-format array.
        String unitsFormat = res.getStringArray(R.array.dose_rate_formats)[unitIndex];

        String unitPerHour = String.format(unitsFormat, units);
        return unitPerHour;
    }

    public static String getDoseUnitPerHourShort(Context context){
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String units = res.getStringArray(R.array.dose_units)[unitIndex];
        String unitsFormat = res.getStringArray(R.array.dose_rate_formats_short)[unitIndex];

        String unitPerHour = String.format(unitsFormat, units);
        return unitPerHour;
    }

    public static String getCumulativeDoseUnit(Context context) {
        Resources res = context.getResources();
        int unitIndex = SharedPrefUtils.getDosageUnit(context);
        String[] units = res.getStringArray(R.array.cumulative_dose_units);

        return units[unitIndex];
    }

    /**
     * names and values are matched by position, so a new field must be added to both arrays at the
     * same index. Null values are left out. DateTime is always present and shows the body's
     * DateTime beside the local rendering of timestamp. A null body logs nothing.
     */
    public static void printHourlyRecordData(Context context, HourlyRecordRequestBody body) {
        if (body != null) {
            String dateTime = String.format("%s (Local %s)", body.DateTime, DateUtils.millisToString(body.timestamp, "yyyy-MM-dd'T'HH:mm:ss"));

            StringBuilder sb = new StringBuilder("");
            String[] names = {
                    "Drarirel",
                    "Cradle",
                    "User",
                    "Account",
                    "DosimeterId",
                    "Dose",
                    "DoseRate",
                    "DoseRateHour",
                    "DoseReset",
                    "DoseRateMax",
                    "DoseDifferential",
                    "SequenceId",
                    "Latitude",
                    "Longitude",
                    "DateTime",
                    "HourlyDose",
                    "MaxDoseRate",
                    "BatteryVoltage",
                    "AlertTime",
                    "Hash",
                    "DoseRateFromFIFO",
                    "UUID",
                    "ReadPeriod"
            };

            String[] values = new String[]{
                    body.Drarirel,
                    body.Cradle,
                    body.User,
                    body.Account,
                    body.DosimeterId,
                    body.Dose != null ? Double.toString(body.Dose) : null,
                    body.DoseRate != null ? Double.toString(body.DoseRate) : null,
                    body.DoseRateHour != null ? Double.toString(body.DoseRateHour) : null,
                    body.DoseReset != null ? Integer.toString(body.DoseReset) : null,
                    body.DoseRateMax != null ? Double.toString(body.DoseRateMax) : null,
                    body.DoseDifferential,
                    body.SequenceId != null ? Double.toString(body.SequenceId) : null,
                    body.Latitude != null ? Double.toString(body.Latitude) : null,
                    body.Longitude != null ? Double.toString(body.Longitude) : null,
                    dateTime,
                    body.HourlyDose,
                    body.MaxDoseRate != null ? Double.toString(body.MaxDoseRate) : null,
                    body.BatteryVoltage != null ? Double.toString(body.BatteryVoltage) : null,
                    body.AlertTime != null ? Double.toString(body.AlertTime) : null,
                    body.Hash,
                    body.DoseRateFromFIFO != null ? Double.toString(body.DoseRateFromFIFO) : null,
                    body.UUID,
                    body.ReadPeriod != null ? Double.toString(body.ReadPeriod) : null
            };
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != null) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(names[i] + " : " + values[i]);
                }
            }

            writeLog(context, "hourlyDose = { " + sb.toString() + " }");
        }
    }

    public static double adjustRawValue(double rawValue) {
        return DOSE_RATIO * rawValue;
    }

    /**
     * A stored index of 0 selects MIN and 1 selects MED. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final double getSimulatedAlertLevel(Context context){
        int index = SharedPrefUtils.getSimulatedAlertLevel(context);
        double[] levels = new double[] { DOSAGE_VALUE_MIN, DOSAGE_VALUE_MED };
        return levels[index];
    }

    public static final double getAlertWarningThreshhold(Context context) {
        int index = SharedPrefUtils.getDosageAlertLevelIndex(context);
        double[] levels = new double[] { DOSAGE_VALUE_MIN, DOSAGE_VALUE_MED };
        return levels[index];
    }

    /**
     * alertLevel must be a valid index into alert_warning_thresholds.
     */
    public static final String getAlertLevelString(Context context, int alertLevel){
        String[] levels = context.getResources().getStringArray(R.array.alert_warning_thresholds);
        return levels[alertLevel];
    }

    /**
     * Returns comma-joined "key":"value" pairs without enclosing braces. It returns an empty
     * string when AppData, the connected dosimeter or the context is missing. A null value is
     * written as the text null. userId is "0" when no login response is stored.
     */
    public static final String getJwtNowScreenData(Context context) {
        StringBuilder sb = new StringBuilder("");
        String doseRate = null;
        String date = null;
        String unit = null;
        String userId = null;

        AppData appData = AppData.getInstance();
        if (appData != null) {
            LocalDosimeterData dosimeterData = appData.getConnectedDosimeter();
            if (dosimeterData != null && context != null) {
                doseRate = DosageUtil.getFormattedNowDosage(context, dosimeterData.getCdr());
                String lastSyncDate = DosageUtil.getNowScreenDateFormat();
                date = DateUtils.millisToStrInUserTimezone(
                        context,
                        dosimeterData.getCcdTime(),
                        lastSyncDate);
                unit = DosageUtil.getDoseUnit(context);
                LoginResponse user = UserDataUtils.getLoginResponse(context);
                userId = user != null ? user.ID : "0";

                String[] names = {"DoseRate", "Date", "UnitOfMeasurement", "User"};
                String[] values = {doseRate, date, unit, userId};
                for (int i = 0; i < values.length; ++i) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("\"" + names[i] + "\":\"" + values[i] + "\"");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Always returns a NowScreenData. Its fields stay at their defaults unless the context,
     * AppData and a connected dosimeter are all present. The key/value string is built only for
     * the log line.
     */
    public static final NowScreenData getSocketNowScreenData(Context context) {
        NowScreenData data = new NowScreenData();
        StringBuilder sb = new StringBuilder("");
        String doseRate = null;
        String date = null;
        String unit = null;
        String userId = null;

        if (context != null) {
            AppData appData = AppData.getInstance();
            if (appData != null) {
                LocalDosimeterData dosimeterData = appData.getConnectedDosimeter();
                if (dosimeterData != null) {
                    doseRate = DosageUtil.getFormattedNowDosage(context, dosimeterData.getCdr());
                    String lastSyncDate = DosageUtil.getNowScreenDateFormat();
                    date = DateUtils.millisToStrInUserTimezone(
                            context,
                            dosimeterData.getCcdTime(),
                            lastSyncDate);
                    unit = DosageUtil.getDoseUnit(context);
                    LoginResponse user = UserDataUtils.getLoginResponse(context);
                    userId = user != null ? user.ID : "0";

                    data.DoseRate = doseRate;
                    data.Date = date;
                    data.UnitOfMeasurement = unit;
                    data.User = userId;

                    String[] names = {"DoseRate", "Date", "UnitOfMeasurement", "User"};
                    String[] values = {doseRate, date, unit, userId};
                    for (int i = 0; i < values.length; ++i) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append("\"" + names[i] + "\":\"" + values[i] + "\"");
                    }
                }
            }
        }

        writeLog(context, "getSocketNowScreenData={ " + sb.toString() + " }");
        return data;
    }

    private static final String TAG = "DosageUtil";
}
