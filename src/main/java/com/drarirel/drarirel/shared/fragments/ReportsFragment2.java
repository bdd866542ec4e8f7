/*
 * Shows one contact's dose-rate readings for a day, week or month as a two-line chart, with totals
 * for the period and details of one selected reading. The period tabs, the arrows and
 * pull-to-refresh change the period and date range held in AppData, then call getReportsData. That
 * call runs GetReadingsTask, which enqueues a request; the callback for the period stores readings
 * and totals in DrarirelDb and calls renderReadings, which reloads from the database, rebuilds
 * lineData off the UI thread and redraws. Tapping a point sets readingIndex, and
 * renderReadingDetails uses it to fill in dose, time and a location name, taken from a geo cache
 * or found by reverse geocoding. xVals, cdrVals, cddVals, readingIndex, reverseGeoCounter and
 * fetch are kept across recreation in the saved-instance Bundle.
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
import com.drarirel.drarirel.api.API2TotalsData;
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

/**
 * The chart calls back into onValueSelected through OnChartValueSelectedListener.
 * ITabbedReportsChild lets the host switch the shown contact through changeUser and ask for a
 * reload on the next resume through shouldFetch.
 */
public class ReportsFragment2 extends TaskedFragment implements ITabbedReportsChild, OnChartValueSelectedListener
{
    private static final String TAG = "ReportsFragment2";

    /**
     * There is one callback instance per period, reused for every request of that period.
     * setInitialLoad is called on it just before each enqueue, so onResponse and onFailure read
     * the flag of the most recent request for that period.
     */
    private WeeklyReadingsCallback weeklyReadingsCb = new WeeklyReadingsCallback();
    private MonthlyReadingsCallback monthlyReadingsCb = new MonthlyReadingsCallback();
    private DailyReadingsCallback dailyReadingsCb = new DailyReadingsCallback();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key is the
     * class's simple name followed by a suffix, for example "ReportsFragment2.PARCEL_KEY_XVALS".
     */
    private static final String PARCEL_KEY_XVALS = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_XVALS";
    private static final String PARCEL_KEY_CDRVALS = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_CDRVALS";
    private static final String PARCEL_KEY_CDDVALS = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_CDDVALS";
    private static final String PARCEL_KEY_READING_INDEX = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_READING_INDEX";
    private static final String PARCEL_KEY_REVERSE_GEO_COUNTER = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_REVERSE_GEO_COUNTER";
    private static final String PARCEL_KEY_FETCH = ReportsFragment2.class.getSimpleName() + ".PARCEL_KEY_FETCH";

    private RelativeLayout rlReportsPeriodTab1;
    private RelativeLayout rlReportsPeriodTab2;
    private RelativeLayout rlReportsPeriodTab3;
    private TextView tvMaxDoseRate;
    private TextView tvAverageDoseRate;
    private TextView tvDoseRate;
    private TextView tvPeriodMaxDoseRate;
    /**
     * Indexed by tab position 0, 1 and 2, which is also the period code (daily, weekly, monthly).
     * The three drawables are the left, middle and right tab shapes, and renderTabs picks from
     * this array or bg_tab_default by the same index.
     */
    private int[] bg_tab_active = new int[] { R.drawable.tab_left_858585_active, R.drawable.tab_mid_858585_active, R.drawable.tab_right_858585_active };
    private int[] bg_tab_default = new int[] { R.drawable.tab_left_858585_default, R.drawable.tab_mid_858585_default, R.drawable.tab_right_858585_default };
    private TextView tvReportsPeriodTab1;
    private TextView tvReportsPeriodTab2;
    private TextView tvReportsPeriodTab3;
    private TextView tvDate;
    private AppData appData;
    private LinearLayout angleLeft, angleRight;
    /**
     * Position in xVals of the reading whose details are shown. It is matched against
     * DosageEntry.getActualIndex in renderReadingDetails and showReadingLocation. Each render sets
     * it back to 0; on an initial load it is set to the latest entry, and a chart tap sets it too.
     */
    private int readingIndex;
    /**
     * Counts reverse-geocode lookups. Its parity picks which map key GetReadingLocationTask sends.
     */
    private int reverseGeoCounter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built by generateLineData. Dataset 0 is always the current dose rate (CDR) and dataset 1 the
     * period maximum (CDD), and every reader of lineData depends on that order.
     */
    private LineData lineData;
    /**
     * One label per plotted reading, holding the reading's ReadDate, or its ReadTime when ReadDate
     * is null. renderReadingDetails and showReadingLocation parse a label as a long, so each label
     * must be a numeric string.
     */
    private ArrayList<String> xVals;
    /**
     * CDR entries built from DoseRate. Each entry's x index and actual index equal its reading's
     * position in xVals, so readings with no DoseRate leave gaps in this list.
     */
    private ArrayList<DosageEntry> cdrVals;
    /**
     * CDD entries built from MaxDoseRate, indexed against xVals the same way as cdrVals.
     */
    private ArrayList<DosageEntry> cddVals;
    private LineChart chart;
    private TextView tvLocation;
    private TextView tvTimeRead;
    private TextView tvPeriodHint;
    private TextView tvTimeReadLabel;
    /**
     * A single Runnable reused for every location refresh. setLocation must be called before each
     * post, and it overwrites the coordinates of any earlier post that has not run yet.
     */
    private LocationNameRenderer locNameRenderer = new LocationNameRenderer();

    /**
     * Set through shouldFetch. While it is true, every onResume starts a fresh fetch; nothing in
     * this class clears it.
     */
    private boolean fetch;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        
        // On recreation this restores the selection, the geocode counter, the fetch flag and the
        // three lists that were saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            writeLog(TAG, "onCreate has savedInstanceState");
            readingIndex = savedInstanceState.getInt(PARCEL_KEY_READING_INDEX);
            reverseGeoCounter = savedInstanceState.getInt(PARCEL_KEY_REVERSE_GEO_COUNTER);
            fetch = savedInstanceState.getBoolean(PARCEL_KEY_FETCH);
            xVals = savedInstanceState.getStringArrayList(PARCEL_KEY_XVALS);
            cdrVals = savedInstanceState.getParcelableArrayList(PARCEL_KEY_CDRVALS);
            cddVals = savedInstanceState.getParcelableArrayList(PARCEL_KEY_CDDVALS);
        } else {
            writeLog(TAG, "onCreate has no savedInstanceState");
        }

        // Empty lists stand in for missing ones so later size checks, loops and Bundle writes
        // never see null.
        if (xVals == null) xVals = new ArrayList<>();
        if (cdrVals == null) cdrVals = new ArrayList<>();
        if (cddVals == null) cddVals = new ArrayList<>();

        // Only restored data rebuilds lineData here, so the chart can be given data before the
        // background reload finishes. On a first creation, lineData stays unset until
        // RenderReadingsTask builds it.
        if ((xVals.size() > 0) || (cdrVals.size() > 0) || (cddVals.size() > 0)) {
            generateLineData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_reports, null);

        tvDate = view.findViewById(R.id.tvDate);
        tvDate.setText("");

        tvLocation = view.findViewById(R.id.tvLocation);
        // Every value field starts with a placeholder from resources. renderReadingDetails and
        // renderReadingTotals put these same placeholders back before filling in real values.
        tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_location, "-----, --"));

        tvPeriodHint = view.findViewById(R.id.tvPeriodHint);
        tvPeriodHint.setVisibility(View.GONE);

        tvTimeRead = view.findViewById(R.id.tvTimeRead);
        tvTimeRead.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_time, "--:-- --"));

        tvTimeReadLabel = view.findViewById(R.id.tvTimeReadLabel);

        tvDoseRate = view.findViewById(R.id.tvDoseRate);
        tvDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        tvPeriodMaxDoseRate = view.findViewById(R.id.tvPeriodMaxDoseRate);
        tvPeriodMaxDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        tvMaxDoseRate = view.findViewById(R.id.tvMaxDoseRate);
        tvMaxDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        tvAverageDoseRate = view.findViewById(R.id.tvAverageDoseRate);
        tvAverageDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        rlReportsPeriodTab1 = view.findViewById(R.id.rlReportsPeriodTab1);
        // Tapping the tab that is already active does nothing. Otherwise the order matters:
        // onPeriodChanged replaces the date range for the new period, and only after that do
        // renderActiveDateRange and renderArrows read the range, and getReportsData fetch it.
        rlReportsPeriodTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (appData.getReportsPeriod() == 0) return;
                appData.setReportsPeriod(0);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });
        tvReportsPeriodTab1 = view.findViewById(R.id.tvReportsPeriodTab1);

        rlReportsPeriodTab2 = view.findViewById(R.id.rlReportsPeriodTab2);
        // Same sequence as the daily tab, for period 1 (weekly).
        rlReportsPeriodTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (appData.getReportsPeriod() == 1) return;
                appData.setReportsPeriod(1);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });
        tvReportsPeriodTab2 = view.findViewById(R.id.tvReportsPeriodTab2);

        rlReportsPeriodTab3 = view.findViewById(R.id.rlReportsPeriodTab3);
        // Same sequence as the daily tab, for period 2 (monthly).
        rlReportsPeriodTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (appData.getReportsPeriod() == 2) return;
                appData.setReportsPeriod(2);
                renderTabs();
                onPeriodChanged();
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }
        });
        tvReportsPeriodTab3 = view.findViewById(R.id.tvReportsPeriodTab3);

        angleLeft = view.findViewById(R.id.angleLeft);
        angleLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                writeLog(TAG, "prev date range");
                // Moves the active range back one period. Period 1 shifts both ends by 7 days;
                // period 2 is handled below; any other value, including 0, shifts by 1 day. For
                // example, a weekly range starting on day 15 now starts on day 8. All arithmetic
                // is in UTC.
                long startRange = appData.getReportsDateRange().getStart();
                long endRange = appData.getReportsDateRange().getEnd();
                switch (appData.getReportsPeriod()) {
                    default:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, -1));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, -1));
                        break;
                    case 1:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, -7));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, -7));
                        break;
                    case 2:
                        // DateUtils.addMonth returns a whole ApiDateRange built from the start
                        // date, so the month case replaces the range instead of shifting both
                        // ends. This is needed because months differ in length.
                        appData.setReportsDateRange(DateUtils.addMonth(TimeZone.getTimeZone("UTC"), startRange, -1));
                        break;
                }
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }

        });

        // Moves the range forward one period, mirroring angleLeft. There is no limit check here;
        // instead, renderArrows hides this arrow once the next range would go past the period that
        // holds the current time.
        angleRight = view.findViewById(R.id.angleRight);
        angleRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                writeLog(TAG, "next date range");
                long startRange = appData.getReportsDateRange().getStart();
                long endRange = appData.getReportsDateRange().getEnd();
                switch (appData.getReportsPeriod()) {
                    default:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 1));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 1));
                        break;
                    case 1:
                        appData.getReportsDateRange().setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 7));
                        appData.getReportsDateRange().setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 7));
                        break;
                    case 2:
                        appData.setReportsDateRange(DateUtils.addMonth(TimeZone.getTimeZone("UTC"), startRange, 1));
                        break;
                }
                renderActiveDateRange();
                renderArrows();
                getReportsData(true);
            }

        });

        tvLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showReadingLocation();
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped at once; GetReadingsTask shows its own progress
                // dialog during the fetch.
                swipeRefreshLayout.setRefreshing(false);
                getReportsData(true);
            }
        });

        // Zoom, legend, axis labels and value text are switched off. Highlighting is left on, with
        // this fragment as listener, so a tap on a point reaches onValueSelected.
        chart = view.findViewById(R.id.chart);
        chart.setDescription("");
        chart.setNoDataTextDescription("");
        chart.setNoDataText("");
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getLegend().setEnabled(false);
        chart.setHighlightEnabled(true);
        chart.setOnChartValueSelectedListener(this);
        // The left-axis labels are hidden, so forcing four evenly spaced label positions only sets
        // where the four horizontal grid lines fall.
        chart.getAxisLeft().setLabelCount(4, true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.grid_y_reports));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.grid_y_reports));

        // The right axis is disabled, so only the left axis scales the data and draws grid lines.
        YAxis yRightAxis = chart.getAxisRight();
        yRightAxis.setDrawLabels(false);
        yRightAxis.setDrawGridLines(false);
        yRightAxis.setEnabled(false);

        // Draws the tabs, date and arrows from the current AppData state. renderReadings(false)
        // then shows whatever is cached in the database, without selecting the latest reading.
        renderTabs();
        renderActiveDateRange();
        renderArrows();
        renderReadings(false);

        TextView tvMaxDoseRateUnit = (TextView) view.findViewById(R.id.tvMaxDoseRateUnit);
        // All four dose fields share the per-hour unit label that DosageUtil gives for the
        // context.
        tvMaxDoseRateUnit.setText(DosageUtil.getDoseUnitPerHourShort(getContext()));

        TextView tvMaxDoseRateHint = (TextView) view.findViewById(R.id.tvMaxDoseRateHint);

        TextView tvAverageDoseUnit = (TextView) view.findViewById(R.id.tvAverageDoseUnit);
        tvAverageDoseUnit.setText(DosageUtil.getDoseUnitPerHourShort(getContext()));

        TextView tvAverageDoseHint = (TextView) view.findViewById(R.id.tvAverageDoseHint);

        TextView tvDoseRateUnit = (TextView) view.findViewById(R.id.tvDoseRateUnit);
        tvDoseRateUnit.setText(DosageUtil.getDoseUnitPerHourShort(getContext()));

        TextView tvDoseRateHint = (TextView) view.findViewById(R.id.tvDoseRateHint);

        TextView tvPeriodMaxDoseRateUnit = (TextView) view.findViewById(R.id.tvPeriodMaxDoseRateUnit);
        tvPeriodMaxDoseRateUnit.setText(DosageUtil.getDoseUnitPerHourShort(getContext()));

        TextView tvPeriodMaxDoseRateHint = (TextView) view.findViewById(R.id.tvPeriodMaxDoseRateHint);

        // The custom typeface is applied to every text view here, including the unit and hint
        // labels that are only held as locals.
        FontUtils.setTypeface(
            getContext(), new TextView[]
            {
                tvReportsPeriodTab1, tvReportsPeriodTab2, tvReportsPeriodTab3,
                tvDate, tvLocation, tvMaxDoseRate, tvMaxDoseRateUnit, tvMaxDoseRateHint,
                tvAverageDoseRate, tvAverageDoseUnit, tvAverageDoseHint, tvPeriodHint,
                tvDoseRate, tvDoseRateUnit, tvDoseRateHint, tvPeriodMaxDoseRateUnit,
                tvPeriodMaxDoseRateHint, tvTimeRead, tvTimeReadLabel
            },
            null, null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        writeLog(TAG, "onSaveInstanceState");
        // Writes the same six keys that onCreate reads back. The two entry lists go in through
        // putParcelableArrayList, so DosageEntry is Parcelable.
        outState.putInt(PARCEL_KEY_READING_INDEX, readingIndex);
        outState.putInt(PARCEL_KEY_REVERSE_GEO_COUNTER, reverseGeoCounter);
        outState.putBoolean(PARCEL_KEY_FETCH, fetch);
        outState.putStringArrayList(PARCEL_KEY_XVALS, xVals);
        outState.putParcelableArrayList(PARCEL_KEY_CDRVALS, cdrVals);
        outState.putParcelableArrayList(PARCEL_KEY_CDDVALS, cddVals);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetch the reports if a fetch was requested through shouldFetch.
        if (fetch) {
            getReportsData(true);
        }
    }

    /**
     * Returns the entry count of the longest dataset; for example, 5 CDR entries and 3 CDD entries
     * give 5. lineData must already be built.
     */
    private int getReadingCount()
    {
        int maxLength = 0;
        for (LineDataSet dataSet : lineData.getDataSets()) {
            maxLength = Math.max(maxLength, dataSet.getEntryCount());
        }
        return maxLength;
    }

    /**
     * Needs the fragment to be attached, because the tab labels come from resources through
     * getContext().
     */
    private void renderTabs()
    {
        if (!isAdded()) return;

        RelativeLayout[] rlTabs = new RelativeLayout[] { rlReportsPeriodTab1, rlReportsPeriodTab2, rlReportsPeriodTab3 };
        TextView[] tvTabs = new TextView[] { tvReportsPeriodTab1, tvReportsPeriodTab2, tvReportsPeriodTab3 };
        String[] tabs = new String[] {
            AppUtils.getStringFromResource(getContext(), R.string.label_reports_period_daily, "DAILY"),
            AppUtils.getStringFromResource(getContext(), R.string.label_reports_period_weekly, "WEEKLY"),
            AppUtils.getStringFromResource(getContext(), R.string.label_reports_period_monthly, "MONTHLY")
        };
        // Tab i is active when i equals the period code. The active tab gets the active drawable
        // and white text, and tvPeriodHint gets its label plus the dose-rate caption, for example
        // "WEEKLY DOSE RATE" with the fallback strings. The other tabs get the default drawable
        // and grey text.
        for (int i = 0; i < tabs.length; i++) {
            if (i == appData.getReportsPeriod()) {
                rlTabs[i].setBackgroundResource(bg_tab_active[i]);
                tvTabs[i].setTextColor(Color.parseColor("#ffffff"));
                tvPeriodHint.setText(
                    tabs[i] + " " +
                    AppUtils.getStringFromResource(getContext(), R.string.label_dose_rate_caps, "DOSE RATE")
                );
            } else {
                rlTabs[i].setBackgroundResource(bg_tab_default[i]);
                tvTabs[i].setTextColor(Color.parseColor("#858585"));
            }
        }
    }

    /**
     * Formats the range in UTC. Period 1 shows start and end, as in "MMM dd - MMM dd yyyy". Period
     * 2 shows "MMMM yyyy". Any other value is treated as daily and shows the full date of the
     * start.
     */
    private void renderActiveDateRange()
    {
        if (!isAdded()) return;

        long startRange = appData.getReportsDateRange().getStart();
        long endRange = appData.getReportsDateRange().getEnd();
        switch (appData.getReportsPeriod()) {
            default:
                tvDate.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "EEE, MMMM dd yyyy"));
                break;
            case 1:
                tvDate.setText(
                    DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "MMM dd") +
                    " - " +
                    DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), endRange, "MMM dd yyyy"));
                break;
            case 2:
                tvDate.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "MMMM yyyy"));
                break;
        }
    }

    /**
     * Hides the right arrow when moving forward would go past the period that holds the current
     * time. maxRange is that current period shifted forward once, and the next start is the active
     * start shifted forward once. For a daily view of today, both equal tomorrow's start, so the
     * arrow is hidden; one day back, the next start is today, which is earlier than tomorrow, so
     * the arrow shows. The left arrow is never hidden.
     */
    private void renderArrows()
    {
        if (!isAdded()) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        long startRange = appData.getReportsDateRange().getStart();
        long endRange = appData.getReportsDateRange().getEnd();
        // Before building the period that counts as current, the current GMT time is passed
        // through DateUtils.adjustTimeMillisInUserTimeZone.
        long currentGmtTime = DateUtils.adjustTimeMillisInUserTimeZone(context, appData.getCurrentGmtTime());
        ApiDateRange maxRange = null;
        long nextStartDate = startRange;
        long nextEndDate = endRange;
        switch (appData.getReportsPeriod()) {
            default:
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), currentGmtTime, 0);
                maxRange.setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), maxRange.getStart(), 1));
                maxRange.setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), maxRange.getEnd(), 1));
                nextStartDate = DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 1);
                nextEndDate = DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 1);
                break;
            case 1:
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), currentGmtTime, 1);
                maxRange.setStart(DateUtils.addDays(TimeZone.getTimeZone("UTC"), maxRange.getStart(), 7));
                maxRange.setEnd(DateUtils.addDays(TimeZone.getTimeZone("UTC"), maxRange.getEnd(), 7));
                nextStartDate = DateUtils.addDays(TimeZone.getTimeZone("UTC"), startRange, 7);
                nextEndDate = DateUtils.addDays(TimeZone.getTimeZone("UTC"), endRange, 7);
                break;
            case 2:
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), currentGmtTime, 2);
                // For months, maxRange becomes the month after the one that holds the current
                // time, built by DateUtils.addMonth from that month's start.
                maxRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), maxRange.getStart(), 1);
                ApiDateRange nextRange = DateUtils.addMonth(TimeZone.getTimeZone("UTC"), startRange, 1);
                nextStartDate = nextRange.getStart();
                nextEndDate = nextRange.getEnd();
                break;
        }
        String nextStartDateS = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), nextStartDate, "MMM dd yyyy HH:mm:ss");
        String maxRangeStartS = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), maxRange.getStart(), "MMM dd yyyy HH:mm:ss");
        writeLog(TAG, "next start date=" + nextStartDateS + ", max start date=" + maxRangeStartS);
        // The comparison is >=, so reaching the limit exactly also hides the arrow.
        if (nextStartDate >= maxRange.getStart()) {
            angleRight.setVisibility(View.INVISIBLE);
        } else {
            angleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on RenderReadingsTask's background thread. It loads the active contact's cached
     * readings for the active period and range, and replaces the three lists. It returns early,
     * leaving the old lists in place, when there is no activity, context or stored login.
     */
    private void loadLineValsFromDb()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        DrarirelDb db = DrarirelDb.getInstance(context);
        LoginResponse userDetails = UserDataUtils.getLoginResponse(context);
        if (userDetails == null) return;
        List<API2User> contacts = db.getContacts(userDetails.Account);
        // appData.getContactIndex() must be a valid index into the contacts list that the database
        // returns for the account.
        API2User activeUser = contacts.get(appData.getContactIndex());
        String userID = activeUser.ID;

        List<DrarirelReading> items = null;
        // Period 1 reads weekly readings and period 2 monthly readings; any other value reads
        // daily readings.
        switch (appData.getReportsPeriod()) {
            default:
                items = db.getDailyReadingsForUser(userID, appData.getReportsDateRange());
                break;
            case 1:
                items = db.getWeeklyReadingsForUser(userID, appData.getReportsDateRange());
                break;
            case 2:
                items = db.getMonthlyReadingsForUser(userID, appData.getReportsDateRange());
                break;
        }
        writeLog(TAG, "renderReadings count=" + items.size());

        String readDate;
        xVals = new ArrayList<>();
        cdrVals = new ArrayList<>();
        cddVals = new ArrayList<>();
        // A reading with a null ReadTime is skipped and gets no x slot. Any other reading takes
        // the next slot, and CDR and CDD entries are only added when the matching string is
        // non-empty. For example, readings A (both values), B (max only) and C (both) give three
        // labels, CDR x indexes 0 and 2, and CDD x indexes 0, 1 and 2.
        for (DrarirelReading item : items) {
            readDate = item.ReadTime;
            if (readDate == null) continue;
            if (item.DoseRate != null && item.DoseRate.length() > 0) {
                // A dose string that is not numeric makes Float.parseFloat throw
                // NumberFormatException. The parsed value is passed through
                // DosageUtil.adjustDosage before it is plotted.
                float doseRate = Float.parseFloat(item.DoseRate);
                float dosage = DosageUtil.adjustDosage(doseRate);
                // xVals.size() is read before this reading's label is added, so it is the slot
                // this reading is about to take. It is used both as the chart x index and as the
                // actual index that lookups match on.
                DosageEntry cdrEntry = (DosageEntry) DosageEntry.createFor(dosage, xVals.size());
                cdrEntry.setReadingId(item.ID);
                cdrEntry.setActualIndex(xVals.size());
                cdrEntry.setLatitude(item.Latitude);
                cdrEntry.setLongitude(item.Longitude);
                cdrVals.add(cdrEntry);
            }
            if (item.MaxDoseRate != null && item.MaxDoseRate.length() > 0) {
                float doseRate = Float.parseFloat(item.MaxDoseRate);
                float dosage = DosageUtil.adjustDosage(doseRate);
                DosageEntry cddEntry = (DosageEntry) DosageEntry.createFor(dosage, xVals.size());
                cddEntry.setReadingId(item.ID);
                cddEntry.setActualIndex(xVals.size());
                cddEntry.setLatitude(item.Latitude);
                cddEntry.setLongitude(item.Longitude);
                cddVals.add(cddEntry);
            }
            // ReadDate, when present, replaces ReadTime as the label, while ReadTime alone decides
            // whether the reading is kept.
            if (item.ReadDate != null) {
                readDate = item.ReadDate;
            }
            xVals.add(readDate);
        }
    }

    /**
     * Builds two datasets from the current lists, styled alike except for colour. Colour 0 is
     * fully transparent, so the fill and value text never show. With horizontal highlight lines
     * turned off, a selection shows only a vertical line.
     */
    private void generateLineData()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        List<LineDataSet> dataSets = new ArrayList<>();

        int colorGridHighlight = ContextCompat.getColor(context, R.color.grid_highlight);

        // Set up CDR (current dose rate)
        int colorCdr = ContextCompat.getColor(context, R.color.dose_plot_reports_cdr);

        DrarirelLineDataSet lineDataSetCdr = new DrarirelLineDataSet(context, cdrVals, "");
        lineDataSetCdr.setColor(colorCdr);
        lineDataSetCdr.setCircleColor(colorCdr);
        lineDataSetCdr.setLineWidth(1);
        lineDataSetCdr.setCircleSize(4);
        lineDataSetCdr.setDrawCircleHole(false);
        lineDataSetCdr.setValueTextSize(9);
        lineDataSetCdr.setFillAlpha(90);
        lineDataSetCdr.setFillColor(0);
        lineDataSetCdr.setValueTextColor(0);
        lineDataSetCdr.setDrawFilled(false);
        lineDataSetCdr.setHighLightColor(colorGridHighlight);
        lineDataSetCdr.setDrawHorizontalHighlightIndicator(false);
        dataSets.add(lineDataSetCdr);

        // Set up CDD (max dose rate for the period)
        int colorCdd = ContextCompat.getColor(context, R.color.dose_plot_reports_cdd);

        DrarirelLineDataSet lineDataSetCdd = new DrarirelLineDataSet(context, cddVals, "");
        lineDataSetCdd.setColor(colorCdd);
        lineDataSetCdd.setCircleColor(colorCdd);
        lineDataSetCdd.setLineWidth(1);
        lineDataSetCdd.setCircleSize(4);
        lineDataSetCdd.setDrawCircleHole(false);
        lineDataSetCdd.setValueTextSize(9);
        lineDataSetCdd.setFillAlpha(90);
        lineDataSetCdd.setFillColor(0);
        lineDataSetCdd.setValueTextColor(0);
        lineDataSetCdd.setDrawFilled(false);
        lineDataSetCdd.setHighLightColor(colorGridHighlight);
        lineDataSetCdd.setDrawHorizontalHighlightIndicator(false);
        dataSets.add(lineDataSetCdd);

        // Both datasets share the xVals labels, so an entry's x index points straight into
        // getXVals().
        lineData = new LineData(xVals, dataSets);
    }

    /**
     * Handles the weekly response. Nothing is saved or rendered when the fragment is paused or
     * detached or has no context.
     */
    private class WeeklyReadingsCallback extends ReportsReadingsCallback
    {

        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            ReadingsResponse dosageResponse = response.body();
            if (dosageResponse != null) {
                writeLog(TAG, "WeeklyReadingsCallback success=" + ResponseUtils.getRequestUrlFrom(response));
                if (dosageResponse.Data != null) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    List<DrarirelReading> readings = dosageResponse.Data;
                    // Readings are sorted by DrarirelReading's natural ordering before they are
                    // saved.
                    Collections.sort(readings);
                    db.saveWeeklyReadings(readings);

                    // The totals are stored under whatever follows the last '/' in the request
                    // URL; for example, a URL ending in "/a/b/c" gives the key "c".
                    String requestUrl = response.raw().request().url().toString();
                    String lookupKey = requestUrl.substring(requestUrl.lastIndexOf("/") + 1);
                    db.saveWeeklyTotals(lookupKey, dosageResponse.totals);
                }
            }
            // Rendering happens whether or not a body arrived, so an empty or failed response
            // still shows what the database already holds. initialLoad decides whether the latest
            // reading gets selected.
            renderReadings(initialLoad);
            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            if (t != null) {
                writeLog(TAG, "WeeklyReadingsCallback failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "WeeklyReadingsCallback failure");
            }
            // On failure the user gets a toast, and the chart is still redrawn from cached data
            // before the progress dialog closes.
            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));
            renderReadings(initialLoad);
            hideProgDialog();
        }
    }

    /**
     * Same flow as WeeklyReadingsCallback, using the monthly tables. Here the body and its Data
     * are checked in a single condition.
     */
    private class MonthlyReadingsCallback extends ReportsReadingsCallback
    {

        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            writeLog(TAG, "MonthlyReadingsCallback success=" + response.raw().request().url());

            ReadingsResponse dosageResponse = response.body();
            if (dosageResponse != null && dosageResponse.Data != null) {
                DrarirelDb db = DrarirelDb.getInstance(context);
                List<DrarirelReading> readings = dosageResponse.Data;
                Collections.sort(readings);
                db.saveMonthlyReadings(readings);

                String requestUrl = response.raw().request().url().toString();
                String lookupKey = requestUrl.substring(requestUrl.lastIndexOf("/") + 1);
                db.saveMonthlyTotals(lookupKey, dosageResponse.totals);
            }
            renderReadings(initialLoad);
            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            if (t != null) {
                writeLog(TAG, "MonthlyReadingsCallback failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "MonthlyReadingsCallback failure");
            }
            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));
            renderReadings(initialLoad);

            hideProgDialog();
        }
    }

    /**
     * Same flow as WeeklyReadingsCallback, using the daily tables.
     */
    private class DailyReadingsCallback extends ReportsReadingsCallback
    {

        @Override
        public void onResponse(Call<ReadingsResponse> call, Response<ReadingsResponse> response)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            writeLog(TAG, "DailyReadingsCallback success=" + response.raw().request().url());

            ReadingsResponse dosageResponse = response.body();
            if (dosageResponse != null && dosageResponse.Data != null) {
                DrarirelDb db = DrarirelDb.getInstance(context);
                List<DrarirelReading> readings = dosageResponse.Data;
                Collections.sort(readings);
                db.saveDailyReadings(readings);

                String requestUrl = response.raw().request().url().toString();
                String lookupKey = requestUrl.substring(requestUrl.lastIndexOf("/") + 1);
                db.saveDailyTotals(lookupKey, dosageResponse.totals);
            }
            renderReadings(initialLoad);

            hideProgDialog();
        }

        @Override
        public void onFailure(Call<ReadingsResponse> call, Throwable t)
        {
            if (isPaused) return;
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            if (t != null) {
                writeLog(TAG, "DailyReadingsCallback failure=" + call.request().url() + " code=" + t.getLocalizedMessage());
            } else {
                writeLog(TAG, "DailyReadingsCallback failure");
            }
            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_server_unreachable, "Unable to connect to the server right now! Please try again later..."));
            renderReadings(initialLoad);

            hideProgDialog();
        }
    }

    /**
     * Returns the long stored under sharedPrefKey + "_" + the logged-in user's ID in the app's
     * private preferences, for example key "K_7" for key K and user 7. defaultDateTime is returned
     * when there is no context, no login or no stored value.
     */
    private long getDateBeforePeriodChanged(String sharedPrefKey, long defaultDateTime)
    {
        long dateBeforePeriodChange = defaultDateTime;
        Context context = getContext();
        if (context != null) {
            LoginResponse userDetails = UserDataUtils.getLoginResponse(getContext());
            if (userDetails != null) {
                SharedPreferences prefs = context.getSharedPreferences(AppUtils.getStringFromResource(getContext(), R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893"), Context.MODE_PRIVATE);
                if (prefs != null) {
                    dateBeforePeriodChange = prefs.getLong(sharedPrefKey + "_" + userDetails.ID, defaultDateTime);
                }
            }
        }
        writeLog(TAG, "getDateBeforePeriodChanges=" + sharedPrefKey + ", defaultDate=" + defaultDateTime + ", dateBeforePeriodChange=" + dateBeforePeriodChange);
        return dateBeforePeriodChange;
    }

    /**
     * Replaces the active range with one for the newly chosen period. The base time is the date
     * stored for that period, falling back to the current range start. It is passed with the
     * period code to ApiDateRange, and any code other than 1 or 2 takes the daily branch.
     */
    private void onPeriodChanged()
    {
        long startRange = appData.getReportsDateRange().getStart();
        ApiDateRange maxRange = null;
        switch (appData.getReportsPeriod()) {
            default:
                startRange = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_DAY.getValue(), startRange);
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), startRange, 0);
                break;
            case 1:
                startRange = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_WEEK.getValue(), startRange);
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), startRange, 1);
                break;
            case 2:
                startRange = getDateBeforePeriodChanged(SharedPrefKey.REPORTS_MONTH.getValue(), startRange);
                maxRange = new ApiDateRange(TimeZone.getTimeZone("UTC"), startRange, 2);
                break;
        }
        String startRangeDate = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), maxRange.getStart(), "yyyy/MM/dd HH:mm:ss");
        String endRangeDate = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), maxRange.getEnd(), "yyyy/MM/dd HH:mm:ss");
        writeLog(TAG, "onPeriodChanged " + startRangeDate + ", " + endRangeDate);
        appData.setReportsDateRange(maxRange);
    }

    /**
     * Only logs the range and starts GetReadingsTask. initialLoad is passed through that task to
     * the callback, and from there to RenderReadingsTask, where it decides whether the latest
     * reading is selected.
     */
    private void getReportsData(boolean initialLoad)
    {
        ApiDateRange activeRange = appData.getReportsDateRange();
        long startRange = activeRange.getStart();
        long endRange = activeRange.getEnd();
        writeLog(TAG, "currentGmtTime=" + appData.getCurrentGmtTime()/1000);
        writeLog(TAG, "getReportsData startRange=" + startRange/1000 + ", endRange=" + endRange/1000);
        String startGmt = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), startRange, "yyyy/MM/dd HH:mm:ss");
        String endGmt = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), endRange, "yyyy/MM/dd HH:mm:ss");
        writeLog(TAG, "getReportsData startGMT=" + startGmt + ", endGMT=" + endGmt);

        GetReadingsTask readingsTask = new GetReadingsTask(initialLoad);
        readingsTask.execute();
    }

    /**
     * Shows the new contact's cached readings right away with no selection, then fetches fresh
     * data that will select the latest reading.
     */
    @Override
    public void changeUser(int contactIndex)
    {
        writeLog(TAG, "changeUser=" + contactIndex);
        appData.setContactIndex(contactIndex);
        renderReadings(false);
        getReportsData(true);
    }

    /**
     * Uses the entry's actual index, which is its position in xVals, as both the highlight x index
     * and the new readingIndex. This keeps the chart highlight and the detail fields pointing at
     * the same reading.
     */
    @Override
    public void onValueSelected(Entry entry, int datasetIndex, Highlight h)
    {
        int actualIndex = ((DosageEntry) entry).getActualIndex();
        chart.highlightValue(actualIndex, datasetIndex);
        readingIndex = actualIndex;
        renderReadingDetails();
        writeLog(TAG, "onValueSelected dataSetIndex=" + datasetIndex + ", actualIndex=" + actualIndex);
    }

    @Override
    public void onNothingSelected()
    {
        writeLog(TAG, "onNothingSelected");
    }

    /**
     * Fills the period average and maximum from the totals stored under the range start, formatted
     * as "yyMMdd" in UTC. With no readings, the placeholders stay.
     */
    private void renderReadingTotals()
    {
        if (!isAdded()) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        int length = getReadingCount();

        DrarirelDb db = DrarirelDb.getInstance(context);
        LoginResponse userDetails = UserDataUtils.getLoginResponse(context);
        if (userDetails == null) return;

        String startRangeS = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), appData.getReportsDateRange().getStart(), "yyMMdd");
        API2TotalsData totals = new API2TotalsData();
        totals.setAverage_dose_rate("0");
        totals.setMax_dose_rate("0");
        // Every branch, including the default one, replaces the pre-filled totals with the
        // database result, so a missing row leaves totals null and both values show as 0.
        switch (appData.getReportsPeriod()) {
            default:
                totals = db.getDailyTotals(startRangeS);
                break;
            case 1:
                totals = db.getWeeklyTotals(startRangeS);
                break;
            case 2:
                totals = db.getMonthlyTotals(startRangeS);
                break;
        }

        tvMaxDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));
        tvAverageDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));

        if (length > 0) {
            List<LineDataSet> dataSets = lineData.getDataSets();
            DrarirelLineDataSet lineDataSetA = (DrarirelLineDataSet) dataSets.get(0);
            DrarirelLineDataSet lineDataSetB = (DrarirelLineDataSet) dataSets.get(1);

            // The displayed figures come from the stored server totals. The CDR average and CDD
            // maximum worked out from the chart are only written to the log.
            float average = 0;
            float max = 0;
            if (totals != null) {
                average = DosageUtil.adjustDosage(Float.parseFloat(totals.getAverage_dose_rate()));
                max = DosageUtil.adjustDosage(Float.parseFloat(totals.getMax_dose_rate()));
            }

            String averageS = DosageUtil.formatDosage(context, average);
            String maxS = DosageUtil.formatDosage(context, max);

            String averageA = DosageUtil.formatDosage(context, lineDataSetA.getAverage());
            String maxA = DosageUtil.formatDosage(context, lineDataSetB.getYMax());
            writeLog(TAG, "renderReadingTotals getFormattedDosage average=" + averageA + ", average_dose_rate=" + averageS);
            tvAverageDoseRate.setText(averageS);
            tvAverageDoseRate.setTextColor(DosageUtil.getColorForValue(context, average));

            writeLog(TAG, "renderReadingTotals getFormattedDosage max=" + maxA + ", max_dose_rate=" + maxS);
            tvMaxDoseRate.setText(maxS);
            tvMaxDoseRate.setTextColor(DosageUtil.getColorForValue(context, max));
        }
    }

    /**
     * Resets the four detail fields, then fills them from the entries whose actual index equals
     * readingIndex. CDR gives the current dose and CDD the period maximum, and when both match,
     * the CDD entry's reading ID and coordinates win.
     */
    private void renderReadingDetails()
    {
        if (!isAdded()) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        LoginResponse userDetails = UserDataUtils.getLoginResponse(context);
        if (userDetails == null) return;

        List<LineDataSet> dataSets = lineData.getDataSets();
        int length = getReadingCount();

        tvDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));
        tvPeriodMaxDoseRate.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_dosage, "---"));
        tvTimeRead.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_time, "--:-- --"));
        tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_default_location, "-----, --"));
        Resources resources = getResources();
        tvTimeReadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_alert_details_labels));
        // The daily view shows a time, while other periods show a longer date, so those get the
        // medium font size.
        if (appData.getReportsPeriod() == 0) {
            tvTimeRead.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_alert_details_labels));
        } else {
            tvTimeRead.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_alert_details_labels_med));
        }
        if (length > 0) {
            DrarirelLineDataSet lineDataSetCdr = (DrarirelLineDataSet) dataSets.get(0);
            DrarirelLineDataSet lineDataSetCdd = (DrarirelLineDataSet) dataSets.get(1);
            DosageEntry cdrEntry, cddEntry;
            String readingID = null;
            String latitude = null;
            String longitude = null;
            // The loop stops at the first match. If no CDR entry sits at readingIndex, for example
            // because that reading had no DoseRate, tvDoseRate keeps its placeholder.
            for (int i = 0; i < lineDataSetCdr.getEntryCount(); i++) {
                cdrEntry = (DosageEntry) lineDataSetCdr.getYVals().get(i);
                if (cdrEntry.getActualIndex() == readingIndex) {
                    float value = cdrEntry.getVal();
                    readingID = cdrEntry.getReadingId();
                    latitude = cdrEntry.getLatitude();
                    longitude = cdrEntry.getLongitude();
                    tvDoseRate.setText(DosageUtil.formatDosage(context, value));
                    tvDoseRate.setTextColor(DosageUtil.getColorForValue(context, value));
                    break;
                }
            }
            for (int i = 0; i < lineDataSetCdd.getEntryCount(); i++) {
                cddEntry = (DosageEntry) lineDataSetCdd.getYVals().get(i);
                if (cddEntry.getActualIndex() == readingIndex) {
                    float value = cddEntry.getVal();
                    readingID = cddEntry.getReadingId();
                    latitude = cddEntry.getLatitude();
                    longitude = cddEntry.getLongitude();
                    tvPeriodMaxDoseRate.setText(DosageUtil.formatDosage(context, value));
                    tvPeriodMaxDoseRate.setTextColor(DosageUtil.getColorForValue(context, value));
                    break;
                }
            }

            // readingIndex must be a valid index into the labels, and each label is read as
            // seconds and multiplied by 1000. For example, "1700000000" becomes 1700000000000 ms.
            long milliseconds = 1000 * Long.parseLong(lineData.getXVals().get(readingIndex));

            // The selected reading's time is passed to ReportsUtils.setReferenceDateForAllPeriods.
            // With no readings, the range start is passed instead.
            ReportsUtils.setReferenceDateForAllPeriods(context, milliseconds);

            if (appData.getReportsPeriod() == 0) {
                tvTimeRead.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), milliseconds, "hh:mm a"));
                tvTimeReadLabel.setText(AppUtils.getStringFromResource(getContext(), R.string.label_time_read, "Time Read"));
            } else {
                tvTimeRead.setText(DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), milliseconds, "MMM d, yyyy"));

                tvTimeReadLabel.setText(AppUtils.getStringFromResource(getContext(), R.string.label_date_read, "Date Read"));
            }

            // A location is only looked up when some entry matched. The label first says "Location
            // not available" and keeps it when coordinates are missing or empty.
            if (readingID != null) {
                tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));
                if (latitude != null && longitude != null && !(latitude.length() <= 0 || longitude.length() <= 0)) {
                    DrarirelDb db = DrarirelDb.getInstance(context);
                    // The cache lookup is given the coordinates, 10.0 and a null default. A null
                    // result starts a reverse-geocode task, which later updates the label through
                    // renderUpdatedReadingLocation.
                    String nearestLocation = db.getNearestLocation(latitude, longitude, 10.0, null);
                    writeLog(TAG, "nearestLocation=" + nearestLocation);
                    if (nearestLocation == null) { // Does not exist in geo-cache. Must look up from server.
                        GetReadingLocationTask locationTask = new GetReadingLocationTask(readingID, latitude, longitude);
                        locationTask.execute();
                    } else {
                        tvLocation.setText(nearestLocation);
                    }
                }
            }
        } else {
            ReportsUtils.setReferenceDateForAllPeriods(context, appData.getReportsDateRange().getStart());
        }
    }

    /**
     * Always rebuilds on a background thread. Each call starts a new task, and the lists and
     * lineData are replaced on that thread.
     */
    private void renderReadings(boolean initialLoad)
    {
        RenderReadingsTask readingsTask = new RenderReadingsTask(initialLoad);
        readingsTask.execute();
    }

    /**
     * Loads and builds lineData in doInBackground, then hands it to the chart and picks the
     * selection in onPostExecute on the UI thread.
     */
    private class RenderReadingsTask extends AsyncTask<Void, Void, Void>
    {

        private boolean initialLoad;

        public RenderReadingsTask(boolean initialLoad)
        {
            super();
            this.initialLoad = initialLoad;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            loadLineValsFromDb();
            generateLineData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // A fragment detached while loading gets no chart update, totals or details.
            if (!isAdded()) return;

            super.onPostExecute(aVoid);

            chart.setData(lineData);
            chart.highlightValues(null);
            chart.invalidate();
            // readingIndex goes back to 0 on every render. Without initialLoad, the details
            // therefore show slot 0 even though nothing is highlighted.
            readingIndex = 0;
            int cdrDataLength = cdrVals.size();
            int cddDataLength = cddVals.size();
            // On an initial load, the last entry of the longer list is selected, with CDR winning
            // ties. For example, 4 CDR entries and 6 CDD entries give chartIndex 1 and
            // readingIndex equal to cddVals[5]'s actual index.
            if (initialLoad && Math.max(cdrDataLength, cddDataLength) > 0) {
                readingIndex = -1;
                int chartIndex = 0;
                if (cddDataLength > cdrDataLength) {
                    chartIndex = 1;
                    if (cddDataLength > 0) {
                        readingIndex = cddVals.get(cddDataLength - 1).getActualIndex();
                    }
                } else if (cdrDataLength > 0) {
                    readingIndex = cdrVals.get(cdrDataLength - 1).getActualIndex();
                }
                if (readingIndex > -1) {
                    chart.highlightValue(readingIndex, chartIndex);
                }
            }
            // Totals and details come last, because both read the lineData and readingIndex set
            // above.
            renderReadingTotals();
            renderReadingDetails();
        }
    }

    @Override
    public void shouldFetch(boolean fetch)
    {
        // Only stores the flag; onResume acts on it.
        this.fetch = fetch;
    }

    /**
     * Opens the map for the selected reading's CDR coordinates. Nothing happens if the map is
     * already showing. The host must be a TabbedDrarirelActivity or the cast throws.
     */
    private void showReadingLocation()
    {
        if (!isAdded()) return;
        FragmentActivity activity = getActivity();
        TabbedDrarirelActivity tabbedActivity = (TabbedDrarirelActivity) activity;
        if (tabbedActivity.isFragmentShown(DosageLocationFragment.TAG)) return;

        // Only the CDR dataset is searched, so a reading with no CDR entry gives the "Location not
        // available" toast.
        if (getReadingCount() > 0) {

            List<LineDataSet> dataSets = lineData.getDataSets();
            DrarirelLineDataSet lineDataSetCdr = (DrarirelLineDataSet) dataSets.get(0);
            DosageEntry cdrEntry;
            for (int i = 0; i < lineDataSetCdr.getEntryCount(); i++) {
                cdrEntry = (DosageEntry) lineDataSetCdr.getYVals().get(i);
                if (cdrEntry.getActualIndex() == readingIndex) {
                    String lat = cdrEntry.getLatitude();
                    String longitude = cdrEntry.getLongitude();

                    if (lat != null && longitude != null && lat.length() > 0 && longitude.length() > 0) {
                        double latitude = Double.parseDouble(lat);
                        double longi = Double.parseDouble(longitude);
                        // A coordinate that parses to exactly 0.0 on either axis counts as
                        // missing, breaks out of the loop and leads to the toast below.
                        if (latitude == 0.0d || longi == 0.0d) {
                            break;
                        }
                        // The label is passed on unchanged as the read time, without the
                        // multiplication by 1000 that renderReadingDetails uses.
                        long readTime = Long.parseLong(lineData.getXVals().get(readingIndex));
                        float value = cdrEntry.getVal();

                        DosageLocationFragment locationFragment = new DosageLocationFragment();
                        locationFragment.setLatitude(lat);
                        locationFragment.setLongitude(longitude);
                        locationFragment.setDosage(value);
                        locationFragment.setFormattedDosage(DosageUtil.getFormattedDosage(getContext(), value));
                        locationFragment.setReadTime(readTime);
                        // Weekly and monthly views ask the map to show only the date, matching
                        // what tvTimeRead shows for those periods.
                        locationFragment.setDateOnly(appData.getReportsPeriod() != 0);

                        if (activity != null) {
                            tabbedActivity.switchToFragment(locationFragment, DosageLocationFragment.TAG, true);
                        }
                    } else {
                        break;
                    }

                    // Returning here skips the toast once a matching entry with usable coordinates
                    // is found.
                    return;
                }
            }
            showToast(AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));
        } else {
            showToast(AppUtils.getStringFromResource(getContext(), R.string.dialog_message_no_readings, "No readings to display"));
        }
    }

    /**
     * Shows the progress dialog on the UI thread, then resolves the active contact and the yyMMdd
     * UTC start date, and enqueues the request for the current period. enqueue returns right away,
     * and the callback does the rest.
     */
    private class GetReadingsTask extends AsyncTask<Void, Void, Void>
    {
        private boolean initialLoad;

        public GetReadingsTask(boolean initialLoad)
        {
            super();
            this.initialLoad = initialLoad;
        }

        @Override
        protected void onPreExecute()
        {
            // When paused, detached or activity-less, no dialog is shown, but doInBackground still
            // runs and checks again on its own.
            if (isPaused) return;
            if (!isAdded()) return;
            if (getActivity() == null) return;
            super.onPreExecute();
            showProgDialog(AppUtils.getStringFromResource(getContext(), R.string.label_getting_readings, "Getting readings..."));
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (!isAdded()) return null;
            FragmentActivity activity = getActivity();
            if (activity == null) return null;
            Context context = activity.getApplicationContext();
            if (context == null) return null;

            DrarirelDb db = DrarirelDb.getInstance(context);
            LoginResponse userDetails = UserDataUtils.getLoginResponse(context);
            if (userDetails == null) return null;
            List<API2User> contacts = db.getContacts(userDetails.Account);
            API2User activeUser = contacts.get(appData.getContactIndex());
            String userID = activeUser.ID;

            String startRangeS = DateUtils.millisToStringInTimezone(TimeZone.getTimeZone("UTC"), appData.getReportsDateRange().getStart(), "yyMMdd");

            // The host activity must be a BaseDrarirelActivity for the API client.
            DrarirelAPI2 api2 = ((BaseDrarirelActivity) activity).getApi2();

            // setInitialLoad must come before enqueue so the callback reads this request's flag.
            // Any period other than 1 or 2 requests daily data.
            switch (appData.getReportsPeriod()) {
                default:
                    dailyReadingsCb.setInitialLoad(initialLoad);
                    api2.readingsDailyForUser(userID, startRangeS).enqueue(dailyReadingsCb);
                    break;
                case 1:
                    weeklyReadingsCb.setInitialLoad(initialLoad);
                    api2.readingsWeeklyForUser(userID, startRangeS).enqueue(weeklyReadingsCb);
                    break;
                case 2:
                    monthlyReadingsCb.setInitialLoad(initialLoad);
                    api2.readingsMonthlyForUser(userID, startRangeS).enqueue(monthlyReadingsCb);
                    break;
            }
            return null;
        }
    }

    /**
     * Sets the location label to a loading text, then asks the reverse-geocode service for a name
     * for the coordinates. The response is saved in the geo cache, and the label is then redrawn
     * from that cache.
     */
    private class GetReadingLocationTask extends AsyncTask<Void, Void, Void>
    {

        private String readingid;
        private String latitude;
        private String longitude;

        public GetReadingLocationTask(String readingid, String latitude, String longitude)
        {
            super();
            this.readingid = readingid;
            this.latitude = latitude;
            this.longitude = longitude;
            writeLog(TAG, "GetReadingLocationTask (" + latitude + ", " + longitude + ")");
        }

        @Override
        protected void onPreExecute()
        {
            if (!isAdded()) return;
            super.onPreExecute();
            tvLocation.setText(AppUtils.getStringFromResource(getContext(), R.string.loading_location, "Getting location..."));
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (!isAdded()) return null;
            FragmentActivity activity = getActivity();
            if (activity == null) return null;
            Context context = activity.getApplicationContext();
            if (context == null) return null;

            // Alternate between the two map keys on successive lookups.
            String key2 = context.getString(R.string.google_maps_key_2);
            // An even counter picks google_maps_key_2 and an odd one picks google_maps_key, so
            // counts 0, 1, 2 use key 2, key 1, key 2.
            String finalKey = reverseGeoCounter % 2 > 0 ? context.getString(R.string.google_maps_key) : key2;
            reverseGeoCounter++;

            // A new Retrofit client with a Gson converter is built for each lookup, pointed at the
            // base URL from resources.
            Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.google_maps_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

            GoogleAPI googleAPI = retrofit.create(GoogleAPI.class);
            // The coordinates are sent as one "lat, lng" string, for example "12.5, 45.25".
            String ltLng = latitude + ", " + longitude;
            Call<GeocodeResponse> call = googleAPI.reverseGeocode(ltLng, finalKey);
            call.enqueue(new Callback<GeocodeResponse>()
            {
                @Override
                public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response)
                {
                    if (isPaused) return;
                    if (!isAdded()) return;
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    Context context = activity.getApplicationContext();
                    if (context == null) return;

                    GeocodeResponse data = response.body();
                    if (data != null) {
                        String log = ResponseUtils.getRequestUrlFrom(response);
                        writeLog(TAG, log);
                        // The name, or the not-available label that is given to GoogleAPIUtils, is
                        // stored under the request's coordinates. That lets the next
                        // getNearestLocation for that spot hit the cache.
                        String foundLocation = GoogleAPIUtils.getLocationName(data, context.getString(R.string.label_location_not_available));
                        DrarirelDb db = DrarirelDb.getInstance(context);
                        db.saveGeoLookup(latitude, longitude, foundLocation);
                    }
                    // The label is refreshed from the cache even when the body was empty or the
                    // call failed, so it does not stay on "Getting location...".
                    renderUpdatedReadingLocation(latitude, longitude);
                }

                @Override
                public void onFailure(Call<GeocodeResponse> call, Throwable t)
                {
                    if (isPaused) return;
                    if (!isAdded()) return;
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    Context context = activity.getApplicationContext();
                    if (context == null) return;

                    renderUpdatedReadingLocation(latitude, longitude);
                }
            });
            return null;
        }
    }

    /**
     * Stops when the fragment is paused or detached. Otherwise it stores the coordinates in the
     * shared renderer and posts it to the UI thread, so the last setLocation before it runs
     * decides which point is shown.
     */
    private void renderUpdatedReadingLocation(String latitude, String longitude)
    {
        if (isPaused) return;
        if (!isAdded()) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        if (context == null) return;

        locNameRenderer.setLocation(latitude, longitude);
        AppUtils.runOnUiThread(this, locNameRenderer);
    }

    /**
     * Reads the cache on the UI thread and puts the result in tvLocation. It passes the
     * not-available label as the default for the nearest-location lookup.
     */
    private class LocationNameRenderer implements Runnable
    {

        private String latitude;
        private String longitude;

        public void setLocation(String latitude, String longitude)
        {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void run()
        {
            if (!isAdded()) return;
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (context == null) return;

            DrarirelDb db = DrarirelDb.getInstance(context);
            String nearestLocation = db.getNearestLocation(latitude, longitude, 10.0, AppUtils.getStringFromResource(getContext(), R.string.label_location_not_available, "Location not available"));
            writeLog(TAG, "nearestLocation=" + nearestLocation);

            tvLocation.setText(nearestLocation);
        }
    }
}
