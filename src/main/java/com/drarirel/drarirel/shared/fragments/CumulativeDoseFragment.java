/*
 * Shows one contact's cumulative dose as a line chart for a day, week or month, with tabs to pick
 * the period and arrows to step through ranges. The period and date range live in the shared
 * AppData singleton. Each fetch asks the API for the range, stores the sorted readings and totals
 * in DrarirelDb, then rebuilds the chart from the database through RenderReadingsTask. Selecting a
 * point fills in the dose, read time and place name below the chart. The place name comes from a
 * cached geo lookup or, when none is cached, from a reverse-geocode request whose result is saved
 * before being shown.
 */
package com.drarirel.drarirel.shared.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.BaseDrarirelActivity;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.DosageEntry;
import com.drarirel.drarirel.api.DrarirelAPI2;
import com.drarirel.drarirel.api.DrarirelReading;
import com.drarirel.drarirel.api.GeocodeResponse;
import com.drarirel.drarirel.api.GoogleAPI;
import com.drarirel.drarirel.api.GoogleAPIUtils;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.ReadingsResponse;
import com.drarirel.drarirel.db.DrarirelDb;
import com.drarirel.drarirel.shared.customui.DrarirelLineDataSet;
import com.drarirel.drarirel.shared.fragments.callbacks.ReportsReadingsCallback;
import com.drarirel.drarirel.shared.fragments.controllers.ITabbedReportsChild;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.DosageUtil;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.ReportsUtils;
import com.drarirel.drarirel.shared.utils.ResponseUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.UserDataUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CumulativeDoseFragment extends TaskedFragment implements ITabbedReportsChild, OnChartValueSelectedListener {
    public static final String TAG = "CumulativeDoseFragment";

    /**
     * Bundle keys carry the class's simple name as a prefix, so they cannot clash with keys that
     * the superclass or another fragment puts into the same saved state.
     */
    private static final String
            PARCEL_KEY_XVALS = CumulativeDoseFragment.class.getSimpleName() + ".PARCEL_KEY_XVALS",
            PARCEL_KEY_CUMULATIVEVALS = CumulativeDoseFragment.class.getSimpleName() + ".PARCEL_KEY_CUMULATIVEVALS",
            PARCEL_KEY_READING_INDEX = CumulativeDoseFragment.class.getSimpleName() + ".PARCEL_KEY_READING_INDEX",
            PARCEL_KEY_REVERSE_GEO_COUNTER = CumulativeDoseFragment.class.getSimpleName() + ".PARCEL_KEY_REVERSE_GEO_COUNTER",
            PARCEL_KEY_FETCH = CumulativeDoseFragment.class.getSimpleName() + ".PARCEL_KEY_FETCH";

    private AppData appData;
    private RelativeLayout rlReportsPeriodTab1, rlReportsPeriodTab2, rlReportsPeriodTab3;
    private TextView tvReportsPeriodTab1, tvReportsPeriodTab2, tvReportsPeriodTab3, tvDate,
            tvLocation, tvDoseRate, tvTimeRead, tvTimeReadLabel, tvPeriodHint;
    private LinearLayout angleLeft, angleRight;
    /**
     * One x label per reading that has a ReadTime, holding its ReadDate or else its ReadTime; the
     * text is parsed later as epoch seconds.
     */
    private ArrayList<String> xVals;
    /**
     * Chart entries only for readings that carry a cumulative dose, so this list can be shorter
     * than xVals; each entry's actual index points back to its position in xVals.
     */
    private ArrayList<DosageEntry> cumulativeDoseVals;
    /**
     * readingIndex is an xVals position for the selected reading, not a position in
     * cumulativeDoseVals; reverseGeoCounter picks which maps key the next lookup uses and is kept
     * in saved state so the alternation carries on after recreation.
     */
    private int reverseGeoCounter, readingIndex;
    private LineChart chart;
    private LineData lineData;
    /**
     * Set from outside through shouldFetch and read in onResume to decide whether to call the
     * server when the fragment comes back.
     */
    private boolean fetch;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One reusable callback per period; each request stores its initialLoad flag on the shared
     * instance, so a newer request of the same period replaces the flag of an earlier one.
     */
    private WeeklyReadingsCallback weeklyReadingsCb = new WeeklyReadingsCallback();
    private MonthlyReadingsCallback monthlyReadingsCb = new MonthlyReadingsCallback();
    private DailyReadingsCallback dailyReadingsCb = new DailyReadingsCallback();

    /**
     * Indexed by reporting period (0 day, 1 week, 2 month), matching the left, middle and right
     * tab layouts in renderTabs.
     */
    private int[] bg_tab_active = {
            R.drawable.tab_left_858585_active,
            R.drawable.tab_mid_858585_active,
            R.drawable.tab_right_858585_active
    };

    private int[] bg_tab_default = {
            R.drawable.tab_left_858585_default,
            R.drawable.tab_mid_858585_default,
            R.drawable.tab_right_858585_default
    };

    /**
     * A single runnable reused for every location update, so it runs with whatever coordinates
     * were set on it last.
     */
    private LocationNameRenderer locNameRenderer = new LocationNameRenderer();

    /**
     * Restores selection, lookup counter, fetch flag and chart lists from saved state, and
     * rebuilds lineData right away when there is saved data, so the chart can be filled without
     * first reading the database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();

        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
            readingIndex = savedInstanceState.getInt(PARCEL_KEY_READING_INDEX);
            reverseGeoCounter = savedInstanceState.getInt(PARCEL_KEY_REVERSE_GEO_COUNTER);
            fetch = savedInstanceState.getBoolean(PARCEL_KEY_FETCH);

            xVals = savedInstanceState.getStringArrayList(PARCEL_KEY_XVALS);
            cumulativeDoseVals = savedInstanceState.getParcelableArrayList(PARCEL_KEY_CUMULATIVEVALS);
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }

        // getStringArrayList and getParcelableArrayList give null when the key is absent, and on a
        // first creation nothing is read at all; empty lists keep later size checks and loops
        // safe.
        if (xVals == null) {
            xVals = new ArrayList<>();
        }

        if (cumulativeDoseVals == null) {
            cumulativeDoseVals = new ArrayList<>();
        }

        if (xVals.size() > 0 || cumulativeDoseVals.size() > 0) {
           generateLineData();
        }
    }

    /**
     * Binds the views, sets placeholder texts, wires tab, arrow, location and pull-to-refresh
     * handlers, configures the chart, then draws the tabs, date label, arrows and the cached
     * readings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root parameters are not applied against
        // the container.
        View v = inflater.inflate(R.layout.fragment_cumulative_dose, null);

        tvDate = (TextView) v.findViewById(R.id.tvDate);
        tvDate.setText("");

        tvLocation = (TextView) v.findViewById(R.id.tvLocation);
        tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_location, "-----, --"));

        tvPeriodHint = (TextView) v.findViewById(R.id.tvPeriodHint);

        // reading details
        tvTimeRead = (TextView) v.findViewById(R.id.tvTimeRead);
        tvTimeRead.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_time, "--:-- --"));

        tvTimeReadLabel = (TextView) v.findViewById(R.id.tvTimeReadLabel);

        tvDoseRate = (TextView) v.findViewById(R.id.tvDoseRate);
        tvDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        // tabs
        rlReportsPeriodTab1 = (RelativeLayout) v.findViewById(R.id.rlReportsPeriodTab1);
        // Each tab handler returns early when its period is already active, so tapping the active
        // tab does not start a fetch. Otherwise the order matters: the tabs must reflect the new
        // period before onPeriodChanged builds the matching range, and the date label and arrows
        // read that new range.
        rlReportsPeriodTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData.getReportsPeriod() == 0)
                    return;

                appData.setReportsPeriod(0);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });

        tvReportsPeriodTab1 = (TextView) v.findViewById(R.id.tvReportsPeriodTab1);

        rlReportsPeriodTab2 = (RelativeLayout) v.findViewById(R.id.rlReportsPeriodTab2);
        rlReportsPeriodTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData.getReportsPeriod() == 1)
                    return;

                appData.setReportsPeriod(1);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });

        tvReportsPeriodTab2 = (TextView) v.findViewById(R.id.tvReportsPeriodTab2);

        rlReportsPeriodTab3 = (RelativeLayout) v.findViewById(R.id.rlReportsPeriodTab3);
        rlReportsPeriodTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData.getReportsPeriod() == 2)
                    return;

                appData.setReportsPeriod(2);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });

        tvReportsPeriodTab3 = (TextView) v.findViewById(R.id.tvReportsPeriodTab3);

        // date range navigation

         angleLeft = (LinearLayout) v.findViewById(R.id.angleLeft);
         // Steps back one period. Day and any unknown period go through the default branch and
         // shift start and end by one day, week shifts both by seven days, and month replaces the
         // whole range with the one addMonth returns, because months differ in length.
         angleLeft.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 writeLog(TAG, "prev date range");

                 long start = appData.getReportsDateRange().getStart();
                 long end = appData.getReportsDateRange().getEnd();

                 switch (appData.getReportsPeriod()) {
                     default:
                         appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), start, -1));
                         appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), end, -1));
                         break;
                     case 1:
                         appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), start, -7));
                         appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), end, -7));
                         break;
                     case 2:
                         ApiDateRange monthRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), start, -1);
                         appData.setReportsDateRange(monthRange);
                         break;
                 }

                 renderActiveDateRange();
                 renderArrows();
                 getReportsData(true);
             }
         });

        angleRight = (LinearLayout) v.findViewById(R.id.angleRight);
        // Mirror of the left arrow, one period forward; renderArrows then hides this arrow again
        // once the next step would go beyond the latest allowed range.
        angleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeLog(TAG, "next date range");

                long start = appData.getReportsDateRange().getStart();
                long end = appData.getReportsDateRange().getEnd();

                switch (appData.getReportsPeriod()) {
                    default:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), start, 1));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), end, 1));
                        break;
                    case 1:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), start, 7));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), end, 7));
                        break;
                    case 2:
                        ApiDateRange monthRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), start, 1);
                        appData.setReportsDateRange(monthRange);
                        break;
                }

                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });

        // show location
        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity parentActivity = getActivity();
                // The cast assumes the host is a TabbedDrarirelActivity; the guard below keeps a
                // second map fragment from being stacked when one is already shown.
                TabbedDrarirelActivity activity = (TabbedDrarirelActivity) parentActivity;

                if (activity.isFragmentShown(DosageLocationFragment.TAG))
                    return;

                // Reads lineData, which is set either in onCreate from saved state or by
                // RenderReadingsTask, so a tap before either has run finds no readings to count.
                if (getReadingCount() <= 0) {
                    showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_no_readings, "No readings to display"));
                    return;
                }

                List<LineDataSet> sets = lineData.getDataSets();
                DrarirelLineDataSet dls = (DrarirelLineDataSet)sets.get(0);

                for (int i = 0; i < dls.getEntryCount(); i++) {
                    DosageEntry entry = (DosageEntry) dls.getYVals().get(i);

                    if (entry.getActualIndex() == readingIndex) {
                        String latitude = entry.getLatitude();
                        String longitude = entry.getLongitude();

                        if (latitude == null || longitude == null || latitude.length() == 0 || longitude.length() == 0) {
                            continue;
                        }

                        double lat = Double.parseDouble(latitude);
                        double lng = Double.parseDouble(longitude);

                        if ((lat == 0) || (lng == 0)) {
                            continue;
                        }

                        // The raw x label is handed on as the read time, without the
                        // seconds-to-milliseconds scaling that renderReadingDetails applies to the
                        // same value.
                        long readDate = Long.parseLong(lineData.getXVals().get(readingIndex));
                        float dosage = entry.getVal();

                        DosageLocationFragment df = new DosageLocationFragment();
                        df.setLatitude(latitude);
                        df.setLongitude(longitude);
                        // The map gets both the converted numeric dose and a display string made
                        // of the formatted dose plus the user's cumulative unit; dateOnly is true
                        // for week and month, where a time of day is not shown.
                        df.setDosage((float)DosageUtil.getCumulativeDosageConversion(getContext(), dosage));
                        df.setFormattedDosage(DosageUtil.getFormattedCumulativeDosage(getContext(), dosage) +
                                " " + DosageUtil.getCumulativeDoseUnit(getContext()));
                        df.setReadTime(readDate);
                        df.setDateOnly(appData.getReportsPeriod() != 0);

                        if (parentActivity != null) {
                            ((TabbedDrarirelActivity)parentActivity).switchToFragment(df, DosageLocationFragment.TAG, true);
                        }

                        return;
                    }
                }

                showToast(AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));
            }
        });

        // pull to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        // The spinner is cleared at once because GetReadingsTask shows its own progress dialog
        // while the request runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                getReportsData(true);
            }
        });

        // chart
        chart = (LineChart) v.findViewById(R.id.chart);
        // Empty description and no-data texts keep the chart blank while data loads; pinch and
        // scale gestures are turned off so touches only select points.
        chart.setDescription("");
        chart.setNoDataTextDescription("");
        chart.setNoDataText("");
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        chart.setHighlightEnabled(true);
        chart.setOnChartValueSelectedListener(this);

        YAxis leftAxis = chart.getAxisLeft();
        // Forces exactly four evenly spaced left-axis steps; the labels are hidden below, so these
        // steps only place the horizontal grid lines.
        leftAxis.setLabelCount(4, true);

        // X axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.grid_y_reports));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Y axis
        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setDrawLabels(false);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setDrawGridLines(true);
        leftYAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.grid_y_reports));

        // right Y axis
        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setEnabled(false);

        renderTabs();
        renderActiveDateRange();
        renderArrows();
        // Draws whatever is already stored for the current contact and range with initialLoad
        // true, so the latest reading is selected before any fetch returns.
        renderReadings(true);

        TextView tvDoseRateUnit = (TextView) v.findViewById(R.id.tvDoseRateUnit);
        tvDoseRateUnit.setText(DosageUtil.getCumulativeDoseUnit(getContext()));
        TextView tvDoseRateHint = (TextView) v.findViewById(R.id.tvDoseRateHint);
        // This local shadows the field of the same name and finds the same view, so the typeface
        // call styles the field's view.
        TextView tvTimeRead = (TextView) v.findViewById(R.id.tvTimeRead);

        FontUtils.setTypeface(getContext(),
                new TextView[] {
                        tvReportsPeriodTab1,
                        tvReportsPeriodTab2,
                        tvReportsPeriodTab3,
                        tvDate,
                        tvLocation,
                        tvDoseRate,
                        tvDoseRateUnit,
                        tvDoseRateHint,
                        tvTimeRead,
                        tvTimeReadLabel,
                        tvPeriodHint
                },
                null,
                null
        );

        return v;
    }

    /**
     * The chart lists are saved with the indices, letting onCreate rebuild lineData without
     * waiting for the database after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        writeLog(TAG, "onSaveInstanceState");
        outState.putInt(PARCEL_KEY_READING_INDEX, readingIndex);
        outState.putInt(PARCEL_KEY_REVERSE_GEO_COUNTER, reverseGeoCounter);
        outState.putBoolean(PARCEL_KEY_FETCH, fetch);

        outState.putStringArrayList(PARCEL_KEY_XVALS, xVals);
        outState.putParcelableArrayList(PARCEL_KEY_CUMULATIVEVALS, cumulativeDoseVals);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fetch) {
            getReportsData(true);
        }
    }

    /**
     * Marks the tab whose index equals the current period with its active background, white text
     * and period hint, and resets the others; with a period outside 0 to 2 every tab is drawn as
     * default and the hint keeps its old text.
     */
    private void renderTabs() {
        if (!isAdded())
            return;

        RelativeLayout[] rls = {
                rlReportsPeriodTab1, rlReportsPeriodTab2, rlReportsPeriodTab3
        };

        TextView[] tvs = {
                tvReportsPeriodTab1, tvReportsPeriodTab2, tvReportsPeriodTab3
        };

        String[] hints = {
                AppUtils.getStringFromResource(getContext(), R.string.label_cumulative_dose_period_hint_hour, "CUMULATIVE DOSE INCREMENTED EACH HOUR"),
                AppUtils.getStringFromResource(getContext(), R.string.label_cumulative_dose_period_hint_day, "CUMULATIVE DOSE INCREMENTED EACH DAY"),
                AppUtils.getStringFromResource(getContext(), R.string.label_cumulative_dose_period_hint_day, "CUMULATIVE DOSE INCREMENTED EACH DAY")
        };

        for (int i = 0; i < 3; i++) {
            if (i == appData.getReportsPeriod()) {
                rls[i].setBackgroundResource(bg_tab_active[i]);
                tvs[i].setTextColor(Color.parseColor("#ffffff"));
                tvPeriodHint.setText(hints[i]);
            } else {
                rls[i].setBackgroundResource(bg_tab_default[i]);
                tvs[i].setTextColor(Color.parseColor("#858585"));
            }
        }
    }

    /**
     * Builds the range for the newly chosen period. It starts from the date stored for that period
     * for the logged-in user, falls back to the current range start, and passes the period code
     * (0, 1 or 2) to ApiDateRange in UTC. It must run after setReportsPeriod, since it switches on
     * the new period.
     */
    private void onPeriodChanged() {
        writeLog(TAG, "onPeriodChanged");

        ApiDateRange dateRange;
        long selectedTime = appData.getReportsDateRange().getStart();

        switch (appData.getReportsPeriod()) {
            default:// day
                selectedTime = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_DAY.getValue(), selectedTime);
                dateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), selectedTime, 0);
                break;
            case 1:// week
                selectedTime = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_WEEK.getValue(), selectedTime);
                dateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), selectedTime, 1);
                break;
            case 2:// month
                selectedTime = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_MONTH.getValue(), selectedTime);
                dateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), selectedTime, 2);
                break;
        }

        String msg = "onPeriodChanged " +
                DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), dateRange.getStart(), "yyyy/MM/dd HH:mm:ss") +
                ", " +
                DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), dateRange.getEnd(), "yyyy/MM/dd HH:mm:ss");
        writeLog(TAG, msg);

        appData.setReportsDateRange(dateRange);
    }

    /**
     * Only logs the range and starts GetReadingsTask; initialLoad travels through the task and
     * callback to RenderReadingsTask, which decides from it whether to preselect the latest
     * reading.
     */
    private void getReportsData(boolean initialLoad) {
        ApiDateRange dateRange = appData.getReportsDateRange();
        long startRange = dateRange.getStart();
        long endRange = dateRange.getEnd();

        writeLog(TAG, "getReportsData startRange=" + (startRange / 1000) + ", endRange=" + (endRange / 1000));

        // debug stuff
        writeLog(TAG, "getReportsData startGMT=" +
                DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "yyyy/MM/dd HH:mm:ss") +
                ", endGMT=" +
                DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), endRange, "yyyy/MM/dd HH:mm:ss"));

        GetReadingsTask task = new GetReadingsTask(initialLoad);
        task.execute();
    }

    /**
     * Labels the range in UTC: the full weekday and date for a day, start and end of the range for
     * a week, and month plus year for a month.
     */
    private void renderActiveDateRange() {
        if (!isAdded())
            return;

        long startRange = appData.getReportsDateRange().getStart();
        long endRange = appData.getReportsDateRange().getEnd();

        switch (appData.getReportsPeriod()) {
            default:// day
                tvDate.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "EEE, MMMM dd yyyy"));
                break;
            case 1:// week
                tvDate.setText(
                        DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "MMM dd") +
                                " - " +
                                DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), endRange, "MMM dd yyyy")
                );
                break;
            case 2:// month
                tvDate.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "MMMM yyyy"));
                break;
        }
    }

    /**
     * Decides whether stepping forward is allowed. maxDate is the current GMT time adjusted to the
     * user's time zone. The range of that period around maxDate is shifted one period ahead, and
     * the right arrow hides when the next start would reach or pass its start. Example for days:
     * with today as day N the limit starts on day N+1, so viewing day N gives a next start of N+1
     * and the arrow hides, while viewing day N-1 gives N and it stays.
     */
    private void renderArrows() {
        if (!isAdded())
            return;

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        Context context = parentActivity.getApplicationContext();
        if (context == null)
            return;

        long startRange = this.appData.getReportsDateRange().getStart();
        long endRange = this.appData.getReportsDateRange().getEnd();
        long maxDate = DateUtils.adjustTimeMillisInUserTimeZone(context, appData.getCurrentGmtTime());
        long nextStart = 0;
        long nextEnd = 0;

        ApiDateRange dateRange; // max range

        switch (this.appData.getReportsPeriod()) {
            default:// day
                dateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), maxDate, 0);
                dateRange.setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), dateRange.getStart(), 1));
                dateRange.setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), dateRange.getEnd(), 1));

                nextStart = DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 1);
                nextEnd = DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 1);

                break;
            case 1:// week
                dateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), maxDate, 1);
                dateRange.setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), dateRange.getStart(), 7));
                dateRange.setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), dateRange.getEnd(), 7));

                nextStart = DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 7);
                nextEnd = DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 7);
                break;
            case 2:// month
                ApiDateRange todayDateRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), maxDate, 2);

                // For months the limit is the month after the current one, taken from addMonth on
                // the current month's start instead of by adding days.
                dateRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), todayDateRange.getStart(), 1);
                ApiDateRange nextDateRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), startRange, 1);

                nextStart = nextDateRange.getStart();
                nextEnd = nextDateRange.getEnd();

                break;
        }

        String debugNextStartDate = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), nextStart, "MMM dd yyyy HH:mm:ss");
        String debugMaxStartDate = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), dateRange.getStart(), "MMM dd yyyy HH:mm:ss");

        writeLog(TAG, "next start date=" + debugNextStartDate + ", max start date=" + debugMaxStartDate);

        // is next beyond max range?
        if (nextStart >= dateRange.getStart()) {
            angleRight.setVisibility(View.INVISIBLE);
        } else {
            angleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Largest entry count across the data sets; generateLineData builds a single set, so this
     * equals the number of readings with a cumulative dose. It needs lineData to be set before it
     * is called.
     */
    private int getReadingCount() {
        int count = 0;

        for (LineDataSet lds : lineData.getDataSets()) {
            count = Math.max(count, lds.getEntryCount());
        }

        return count;
    }

    /**
     * Resets the detail texts to placeholders, then fills them from the entry whose actual index
     * equals readingIndex, when one exists. It also records the shown date as the reference date
     * for all periods and resolves the place name from the database, or starts a reverse-geocode
     * lookup when nothing is cached.
     */
    private void renderReadingDetails() {
        if (!isAdded())
            return;

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        Context context = parentActivity.getApplicationContext();
        if (context == null)
            return;

        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null)
            return;

        List<LineDataSet> dataSets = lineData.getDataSets();

        int readingCount = getReadingCount();

        String readingId = null;
        String latitude = null, longitude = null;
        Resources res = getResources();

        // defaults
        tvDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));
        tvTimeRead.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_time, "--:-- --"));
        tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_location, "-----, --"));
        tvTimeReadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.font_size_alert_details_labels));

        // The day view shows a short time, so it keeps the label text size; week and month show a
        // longer date and use the medium size.
        if (appData.getReportsPeriod() == 0) {
            tvTimeRead.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.font_size_alert_details_labels));
        } else {
            tvTimeRead.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.font_size_alert_details_labels_med));
        }

        if (readingCount > 0) {
            DrarirelLineDataSet dls = (DrarirelLineDataSet)dataSets.get(0);
            // A linear search is needed because entries only exist for readings with a dose, so
            // readingIndex, an xVals position, cannot be used as a list index here.
            for (int i = 0; i < dls.getEntryCount(); i++) {
                DosageEntry entry = (DosageEntry) dls.getYVals().get(i);

                if (entry.getActualIndex() == readingIndex) {
                    float f = entry.getVal();
                    readingId = entry.getReadingId();
                    latitude = entry.getLatitude();
                    longitude = entry.getLongitude();

                    tvDoseRate.setText(DosageUtil.getFormattedCumulativeDosage(context, f));
                    tvDoseRate.setTextColor(ContextCompat.getColor(context, R.color.dose_plot_low));
                    break;
                }
            }

            // The x label holds epoch seconds; multiplying by 1000 gives milliseconds for the
            // formatter and the reference date. This runs even when no entry matched, because
            // readingIndex is always a position in xVals.
            long readDate = Long.parseLong(lineData.getXVals().get(readingIndex)) * 1000L;
            ReportsUtils.setReferenceDateForAllPeriods(context, readDate);

            if (appData.getReportsPeriod() == 0) {
                tvTimeRead.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), readDate, "hh:mm a"));
                tvTimeReadLabel.setText(AppUtils.getStringFromResource(getContext(), R.string.label_time_read, "Time Read"));
            } else {
                tvTimeRead.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), readDate, "MMM d, yyyy"));
                tvTimeReadLabel.setText(AppUtils.getStringFromResource(getContext(), R.string.label_date_read, "Date Read"));
            }

            // A location is only shown for a matched entry. The text defaults to not available and
            // changes only when coordinates exist and either a cached name is found or a lookup is
            // started.
            if (readingId != null) {
                tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));

                if (latitude != null && longitude != null && latitude.length() > 0 && longitude.length() > 0) {
                    DrarirelDb drarirelDb = DrarirelDb.getInstance(context);
                    // Looks for a cached place name near these coordinates using the limit 10 and
                    // a null fallback, so null means nothing is cached and the network lookup is
                    // needed.
                    String nearestLocation = drarirelDb.getNearestLocation(latitude, longitude, 10, null);

                    writeLog(TAG, "nearestLocation=" + nearestLocation);

                    if (nearestLocation == null) {
                        // get from google
                        GetReadingLocationTask task = new GetReadingLocationTask(readingId, latitude, longitude);
                        task.execute();
                    } else {
                        tvLocation.setText(nearestLocation);
                    }
                }
            }
        } else {
            // With no readings, the reference date is the start of the shown range instead of a
            // reading's time.
            ReportsUtils.setReferenceDateForAllPeriods(context, appData.getReportsDateRange().getStart());
        }
    }

    /**
     * Called from the geocode callbacks; it returns when paused or detached, and otherwise sets
     * the coordinates on the shared runnable and posts it to the UI thread, which reads the
     * freshly saved name from the database.
     */
    private void renderUpdatedReadingLocation(String latitude, String longitude) {
        if (isPaused)
            return;

        if (!isAdded())
            return;

        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        Context context = parentActivity.getApplicationContext();
        if (context == null)
            return;

        locNameRenderer.setLocation(latitude, longitude);
        parentActivity.runOnUiThread(locNameRenderer);
    }

    /**
     * Rebuilds xVals and cumulativeDoseVals from the stored readings of the selected contact and
     * the current range, using the daily, weekly or monthly table that matches the period. It is
     * called from RenderReadingsTask's background step, so it only does database work and touches
     * no views.
     */
    private void loadLineValsFromDb() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        Context context = parentActivity.getApplicationContext();
        if (context == null)
            return;

        DrarirelDb db = DrarirelDb.getInstance(context);
        LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
        if (loginResponse == null)
            return;

        List<API2User> users = db.getContacts(loginResponse.Account);
        int contactIndex = appData.getContactIndex();
        // The contact index from AppData picks the user from the account's contact list, so it
        // must be within that list's size.
        API2User user = users.get(contactIndex);
        String userId = user.ID;

        List<DrarirelReading> filteredList = null;

        switch (appData.getReportsPeriod()) {
            default:// day
                filteredList = db.getDailyReadingsForUser(userId, appData.getReportsDateRange());
                break;
            case 1:// week
                filteredList = db.getWeeklyReadingsForUser(userId, appData.getReportsDateRange());
                break;
            case 2:// month
                filteredList = db.getMonthlyReadingsForUser(userId, appData.getReportsDateRange());
                break;
        }

        writeLog(TAG, "renderReadings count=" + filteredList.size());

        xVals = new ArrayList<>();
        cumulativeDoseVals = new ArrayList<>();

        // Example: readings A (ReadTime set, dose "1.5"), B (ReadTime null) and C (ReadTime set,
        // empty dose) give xVals of A and C and one entry for A with actual index 0; B is skipped
        // and C keeps its x slot without a point.
        for (DrarirelReading reading : filteredList) {
            String xValue = reading.ReadTime;

            if (xValue == null)
                continue;

            if (reading.CumulativeDose != null && reading.CumulativeDose.length() > 0) {
                float f = Float.parseFloat(reading.CumulativeDose);
                // The entry's x index and its actual index are both the current xVals size, taken
                // before this reading's label is added, so both point at the slot the label is
                // about to fill.
                DosageEntry entry = (DosageEntry) DosageEntry.createFor(f, xVals.size());
                entry.setReadingId(reading.ID);
                entry.setActualIndex(xVals.size());
                entry.setLatitude(reading.Latitude);
                entry.setLongitude(reading.Longitude);
                cumulativeDoseVals.add(entry);
            }

            // ReadDate is used as the label when present; ReadTime only decides whether the
            // reading is kept and is the fallback label.
            xValue = reading.ReadDate == null ? xValue : reading.ReadDate;
            xVals.add(xValue);
        }
    }

    /**
     * Wraps cumulativeDoseVals in one styled data set and pairs it with xVals, so entry x
     * positions line up with the labels. Value text and fill color are set to 0 and filling is
     * off, so only the line and solid dots are drawn, and highlighting shows only a vertical
     * marker.
     */
    private void generateLineData() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null)
            return;

        Context context = parentActivity.getApplicationContext();
        if (context == null)
            return;

        List<LineDataSet> dataSets = new ArrayList<>();
        DrarirelLineDataSet dc;

        int hlColor = ContextCompat.getColor(context, R.color.grid_highlight);
        int dprColor = ContextCompat.getColor(context, R.color.dose_plot_reports_cdr);

        dc = new DrarirelLineDataSet(context, cumulativeDoseVals, "");
        dc.setColor(dprColor);
        dc.setCircleColor(dprColor);
        dc.setLineWidth(1f);
        dc.setCircleSize(4f);
        dc.setDrawCircleHole(false);
        dc.setValueTextSize(9f);
        dc.setFillAlpha(90);
        dc.setFillColor(0);
        dc.setValueTextColor(0);
        dc.setDrawFilled(false);
        dc.setHighLightColor(hlColor);
        dc.setDrawHorizontalHighlightIndicator(false);
        dataSets.add(dc);

        lineData = new LineData(xVals, dataSets);
    }

    /**
     * Runs the database load and data building off the UI thread, then applies the result to the
     * chart.
     */
    private void renderReadings(boolean initialLoad) {
        RenderReadingsTask task = new RenderReadingsTask(initialLoad);
        task.execute();
    }

    /**
     * Selection is stored by the entry's actual index, and the chart is highlighted at that x
     * index for the same data set before the details are redrawn.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
        int newIndex = ((DosageEntry)entry).getActualIndex();
        chart.highlightValue(newIndex, dataSetIndex);
        readingIndex = newIndex;
        renderReadingDetails();
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * First redraws from the database for the new contact without auto-selecting, then fetches
     * from the server with initialLoad true, so the latest reading is selected once fresh data
     * arrives.
     */
    @Override
    public void changeUser(int contactIndex) {
        appData.setContactIndex(contactIndex);
        renderReadings(false);
        getReportsData(true);
    }

    @Override
    public void shouldFetch(boolean fetch) {
        this.fetch = fetch;
    }

    /**
     * Reads the date stored for a period under the key made of the period key, an underscore and
     * the logged-in user's ID. Example: period key P and user ID 7 read "P_7". defaultDate is
     * returned when there is no context, no login or no stored value.
     */
    private long getDateBeforePeriodChanged(String periodDefaultValue, long defaultDate) {
        long dateBeforePeriodChange = defaultDate;
        Context appContext = getContext();

        if (appContext != null) {
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(appContext);

            if (loginResponse != null) {
                SharedPreferences sharedPref = appContext.getSharedPreferences(
                        AppUtils.getStringFromResource(getContext(),
                                R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"),
                        Context.MODE_PRIVATE);

                if (sharedPref != null) {
                    dateBeforePeriodChange = sharedPref.getLong(periodDefaultValue + "_" + loginResponse.ID, defaultDate);
                }
            }

            writeLog(TAG, "getDateBeforePeriodChanges=" + periodDefaultValue + ", defaultDate=" + defaultDate +
                    ", dateBeforePeriodChange=" + dateBeforePeriodChange);
        }

        return dateBeforePeriodChange;
    }

    /* async task classes */
    private class GetReadingsTask extends AsyncTask<Void, Void, Void> {
        private boolean initialLoad;

        public GetReadingsTask(boolean initialLoad) {
            this.initialLoad = initialLoad;
        }

        @Override
        protected void onPreExecute() {
            // When paused, detached or without an activity, no progress dialog is shown, though
            // doInBackground still runs and makes its own checks.
            if (isPaused)
                return;

            if (!isAdded())
                return;

            if (getActivity() == null)
                return;

            super.onPreExecute();

            showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.label_getting_readings, "Getting readings..."));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isAdded())
                return null;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return null;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return null;

            DrarirelDb db = DrarirelDb.getInstance(context);
            LoginResponse loginResponse = UserDataUtils.getLoginResponse(context);
            if (loginResponse == null)
                return null;

            // The same contact lookup as loadLineValsFromDb; the request date is the range start
            // formatted in UTC as a two-digit year, month and day.
            List<API2User> users = db.getContacts(loginResponse.Account);
            int contactIndex = appData.getContactIndex();
            API2User user = users.get(contactIndex);
            String userId = user.ID;
            long startRange = appData.getReportsDateRange().getStart();
            String startDateStr = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "yyMMdd");

            // request
            BaseDrarirelActivity activity = (BaseDrarirelActivity)getActivity();
            // The cast assumes the host extends BaseDrarirelActivity, which supplies the API
            // client. Week and month have their own cases, and day and any other period use the
            // default daily call.
            DrarirelAPI2 api = activity.getApi2();

            switch (appData.getReportsPeriod()) {
                case 1:// week

                    weeklyReadingsCb.setInitialLoad(initialLoad);
                    Call<ReadingsResponse> c1 = api.readingsWeeklyForUser(userId, startDateStr);
                    c1.enqueue(weeklyReadingsCb);
                    break;
                case 2:// month
                    monthlyReadingsCb.setInitialLoad(initialLoad);
                    Call<ReadingsResponse> c2 = api.readingsMonthlyForUser(userId, startDateStr);
                    c2.enqueue(monthlyReadingsCb);
                    break;
                default:// day
                    dailyReadingsCb.setInitialLoad(initialLoad);
                    Call<ReadingsResponse> c3 = api.readingsDailyForUser(userId, startDateStr);
                    c3.enqueue(dailyReadingsCb);
                    break;
            }

            return null;
        }
    }

    /**
     * Loads lists and builds lineData in the background, then on the UI thread applies the data to
     * the chart and picks the selection.
     */
    private class RenderReadingsTask extends AsyncTask<Void, Void, Void> {
        private boolean initialLoad;

        public RenderReadingsTask(boolean initialLoad) {
            this.initialLoad = initialLoad;
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadLineValsFromDb();
            generateLineData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;

            super.onPostExecute(result);

            // render chart
            chart.setData(lineData);
            // Highlights from the earlier data are cleared, and readingIndex goes back to 0 before
            // the new selection is chosen.
            chart.highlightValues(null);
            chart.invalidate();

            // store index of data for default selection
            readingIndex = 0;
            int readingCount = cumulativeDoseVals.size();

            // Example: five x labels with doses at positions 0, 2 and 4 give three entries; the
            // last has actual index 4, so x 4 is highlighted. Without initialLoad the selection
            // stays at 0 with no highlight.
            if (initialLoad && readingCount > 0) {
                readingIndex = cumulativeDoseVals.get(readingCount - 1).getActualIndex();
                chart.highlightValue(readingIndex, 0);
            }

            renderReadingDetails();
        }
    }

    /**
     * Looks up a place name for one reading's coordinates, caches it in the database and then
     * shows it through LocationNameRenderer.
     */
    private class GetReadingLocationTask extends AsyncTask<Void, Void, Void> {
        private String readingid, latitude, longitude;

        public GetReadingLocationTask(String readingid, String latitude, String longitude) {
            this.readingid = readingid;
            this.latitude = latitude;
            this.longitude = longitude;

            String msg = "GetReadingLocationTask (" + latitude + ", " + longitude + ")";
            writeLog(TAG, msg);
        }

        @Override
        protected void onPreExecute() {
            if (!isAdded())
                return;

            if (getActivity() == null)
                return;

            super.onPreExecute();

            // Shows a loading text while the lookup runs; it is replaced when LocationNameRenderer
            // runs.
            tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.loading_location, "Getting location..."));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isAdded())
                return null;

            FragmentActivity activity = getActivity();
            if (activity == null)
                return null;

            Context context = activity.getApplicationContext();
            if (context == null)
                return null;

            String appKey = context.getString(R.string.google_maps_key_2);

            // rotate keys
            if ((reverseGeoCounter % 2) > 0) {
                appKey = context.getString(R.string.google_maps_key);
            }

            reverseGeoCounter++;

            // do reverse geo call
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.google_maps_url))
                    .addConverterFactory(GsonConverterFactory.create());

            Retrofit retrofit = builder.build();
            GoogleAPI apiReverseGeo = retrofit.create(GoogleAPI.class);

            // The coordinates go into a single "latitude, longitude" string for the
            // reverse-geocode call.
            String latlng = latitude + ", " + longitude;
            Call<GeocodeResponse> callReverseGeo = apiReverseGeo.reverseGeocode(latlng, appKey);
            callReverseGeo.enqueue(new Callback<GeocodeResponse>() {
                @Override
                public void onResponse(Call<GeocodeResponse> call, retrofit2.Response<GeocodeResponse> response) {
                    if (isPaused)
                        return;

                    if (!isAdded())
                        return;

                    FragmentActivity parentActivity = getActivity();
                    if (parentActivity == null)
                        return;

                    Context context = parentActivity.getApplicationContext();
                    if (context == null)
                        return;

                    GeocodeResponse res = response.body();
                    // With a body, the resolved name, or the not-available text when none can be
                    // taken from it, is saved for these coordinates so the next lookup nearby is
                    // served from the database.
                    if (res != null) {
                        writeLog(TAG, ResponseUtils.getRequestUrlFrom(response));
                        String locationName = GoogleAPIUtils.getLocationName(res,
                                context.getString(R.string.label_location_not_available));
                        DrarirelDb db = DrarirelDb.getInstance(context);
                        db.saveGeoLookup(latitude, longitude, locationName);
                    }

                    // update location
                    renderUpdatedReadingLocation(latitude, longitude);
                }

                @Override
                public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                    if (isPaused)
                        return;

                    if (!isAdded())
                        return;

                    FragmentActivity parentActivity = getActivity();
                    if (parentActivity == null)
                        return;

                    Context context = parentActivity.getApplicationContext();
                    if (context == null)
                        return;

                    // Even on failure the renderer runs; with nothing saved, its database lookup
                    // gives back the not-available fallback it passes in.
                    renderUpdatedReadingLocation(latitude, longitude);
                }
            });

            return null;
        }
    }
    /* end - async task classes */


    /* callback classes */
    private class WeeklyReadingsCallback extends ReportsReadingsCallback {
        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            // The text after the last slash of the request URL is used as the key for the totals;
            // for a URL ending in "/a/b" the key is "b".
            String url = response.raw().request().url().toString();

            writeLog(TAG, "WeeklyReadingsCallback success=" + response.raw().request().url());
            ReadingsResponse res = response.body();

            if (res != null) {
                if (res.Data != null) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    List<DrarirelReading> readingsList = res.Data;
                    // Sorted by DrarirelReading's natural order before saving.
                    Collections.sort(readingsList);
                    db.saveWeeklyReadings(readingsList);

                    String period = url.substring(url.lastIndexOf("/")+1);
                    db.saveWeeklyTotals(period, res.totals);
                }
            }

            // Redrawing reads back the rows just saved, and the dialog from GetReadingsTask is
            // closed after the redraw is queued.
            renderReadings(initialLoad);
            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            if (t != null) {
                writeLog(TAG, "WeeklyReadingsCallback failure  code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "WeeklyReadingsCallback failure");
            }

            // The server-unreachable toast is followed by a redraw from cached rows, so the chart
            // still shows what is stored.
            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));

            renderReadings(initialLoad);
            hideProgDialog();
        }
    }

    /**
     * Same flow as the weekly callback, writing to the monthly tables; here the request URL is
     * logged only when the body has data.
     */
    private class MonthlyReadingsCallback extends ReportsReadingsCallback {
        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            ReadingsResponse res = response.body();

            if (res != null) {
                if (res.Data != null) {
                    writeLog(TAG, "MonthlyReadingsCallback success=" + ResponseUtils.getRequestUrlFrom(response));

                    DrarirelDb db = DrarirelDb.getInstance(context);
                    List<DrarirelReading> readingsList = res.Data;
                    // Sorted by DrarirelReading's natural order before saving.
                    Collections.sort(readingsList);
                    db.saveMonthlyReadings(readingsList);

                    String url = response.raw().request().url().toString();
                    String period = url.substring(url.lastIndexOf("/")+1);
                    db.saveMonthlyTotals(period, res.totals);
                }
            }

            renderReadings(initialLoad);
            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            if (t != null) {
                writeLog(TAG, "MonthlyReadingsCallback failure  code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "MonthlyReadingsCallback failure");
            }

            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));

            renderReadings(initialLoad);
            hideProgDialog();
        }
    }

    /**
     * Same flow as the weekly callback, writing to the daily readings and totals.
     */
    private class DailyReadingsCallback extends ReportsReadingsCallback {
        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            String url = response.raw().request().url().toString();

            writeLog(TAG, "DailyReadingsCallback success=" + response.raw().request().url());
            ReadingsResponse res = response.body();

            if (res != null) {
                if (res.Data != null) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    List<DrarirelReading> readingsList = res.Data;
                    // Sorted by DrarirelReading's natural order before saving.
                    Collections.sort(readingsList);
                    db.saveDailyReadings(readingsList);

                    String period = url.substring(url.lastIndexOf("/")+1);
                    db.saveDailyTotals(period, res.totals);
                }
            }

            renderReadings(initialLoad);
            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t) {
            if (isPaused)
                return;

            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            if (t != null) {
                writeLog(TAG, "DailyReadingsCallback failure code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "DailyReadingsCallback failure");
            }

            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));

            renderReadings(initialLoad);
            hideProgDialog();
        }
    }
    /* end - callback classes */


    /* util runnable classes */
    private class LocationNameRenderer implements Runnable {
        private String latitude, longitude;

        public void setLocation(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void run() {
            if (!isAdded())
                return;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity == null)
                return;

            Context context = parentActivity.getApplicationContext();
            if (context == null)
                return;

            DrarirelDb db = DrarirelDb.getInstance(context);
            String nearestLocation = db.getNearestLocation(latitude, longitude, 10,
                    AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));

            writeLog(TAG, "nearestLocation=" + nearestLocation);
            tvLocation.setText(nearestLocation);
        }
    }
    /* end - util runnable classes */
}
