package com.drarirel.drarirel.shared.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.shared.fragments.controllers.ITabbedReportsChild;
import com.drarirel.drarirel.shared.fragments.controllers.IUserFilteredView;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.utils.AppUtils;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.drarirel.drarirel.shared.utils.FontUtils;
import com.drarirel.drarirel.shared.utils.SharedPrefKey;
import com.drarirel.drarirel.shared.utils.UserDataUtils;

import java.util.TimeZone;

/**
 * Hosts two report tabs. The active one is stored in AppData as 0 or 1, and any value other than 0
 * renders the second tab.
 */
public class TabbedReportsFragment extends TaskedFragment implements IUserFilteredView
{
    public static final String TAG = "TabbedReportsFragment";

    private AppData appData;
    private ITabbedReportsChild activeFragment;

    private View rlReportsDoseTab1;
    private View rlReportsDoseTab2;
    private TextView tvDoseTab1;
    private TextView tvDoseTab2;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        appData = AppData.getInstance();
        // The instance is retained across configuration changes, so activeFragment survives while
        // the views and listeners are rebuilt in onCreateView.
        setRetainInstance( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_tabbed_reports, null );

        rlReportsDoseTab1 = v.findViewById( R.id.rlReportsDoseTab1 );
        rlReportsDoseTab2 = v.findViewById( R.id.rlReportsDoseTab2 );

        tvDoseTab1 = (TextView) v.findViewById( R.id.tvDoseTab1 );
        tvDoseTab1.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Tapping the tab that is already active does nothing. A real switch replaces the
                // child without a fetch.
                if ( appData.getReportsDosageTab() != 0 ) {
                    appData.setReportsDosageTab( 0 );
                    renderActiveTab( false );
                }
            }
        } );

        tvDoseTab2 = (TextView) v.findViewById( R.id.tvDoseTab2 );
        tvDoseTab2.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                if ( appData.getReportsDosageTab() != 1 ) {
                    appData.setReportsDosageTab( 1 );
                    renderActiveTab( false );
                }
            }
        } );

        //  Apply new fonts
        FontUtils.setTypeface( getContext(), new TextView[]{tvDoseTab1, tvDoseTab2}, null, null );

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume builds a fresh child fragment and asks it to fetch, so coming back to this
        // screen always reloads data.
        renderActiveTab( true );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // On stop, the reports range is reset to the start stored for the current period, so the
        // next visit resumes where the user left that period.
        saveStartRange();
    }

    @Override
    public void changeUser( int userID )
    {
        // A user change that arrives before any tab has been rendered is dropped.
        if ( activeFragment != null ) {
            activeFragment.changeUser( userID );
        }
    }

    /**
     * Renders the proper sub-fragment for the tab that is currently active
     * and shows the highlight of the active tab
     *
     * @param fetch if true, re-fetch data for the new fragment
     */
    private void renderActiveTab( boolean fetch )
    {
        //  This is sort of like a router. The container can render any of the fragments but
        //  we will have to make it all do some things similarly by declaring an interface
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        String tag;
        if ( appData.getReportsDosageTab() == 0 ) {
            rlReportsDoseTab1.setVisibility( View.VISIBLE );
            rlReportsDoseTab2.setVisibility( View.INVISIBLE );
            tag = FragmentTag.TabbedReportsFragmentTab1.getValue();
            // A new child is created on each render rather than reusing the tagged one. The
            // replace call removes whatever is in the container.
            activeFragment = new ReportsFragment2();
        } else {
            rlReportsDoseTab1.setVisibility( View.INVISIBLE );
            rlReportsDoseTab2.setVisibility( View.VISIBLE );
            tag = FragmentTag.TabbedReportsFragmentTab2.getValue();
            activeFragment = new CumulativeDoseFragment();
        }
        // Set before the commit so the child knows whether to fetch by the time it is attached.
        activeFragment.shouldFetch( fetch );
        transaction.replace( R.id.rlReportsTabContent, (Fragment)activeFragment, tag );
        transaction.commit();
    }

    /**
     * Looks up the date stored for the given period for the logged in user,
     * so that when the user returns to the view, the View picks
     * up from where the user left the reading
     *
     * @param period      shared preferences key prefix of the period
     * @param defaultDate default millisecond time for when a previous time hasn't been set
     * @return the previous time
     */
    private long getDateBeforePeriodChanged( String period, long defaultDate )
    {
        // Falls back to defaultDate when there is no context, no logged-in user or no stored
        // value.
        long dateBeforePeriodChange = defaultDate;
        Context context = getContext();
        if ( context != null ) {
            LoginResponse loginResponse = UserDataUtils.getLoginResponse( getContext() );
            if ( loginResponse != null ) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        AppUtils.getStringFromResource( getContext(), R.string.shared_pref_key, "1e6eff0e477b5d039acab89aa1de8893" ), Context.MODE_PRIVATE );
                if ( sharedPreferences != null ) {
                    // The key is the period prefix, then "_", then the user ID, so each user keeps
                    // a separate date per period. For example, prefix P with user 42 gives "P_42".
                    dateBeforePeriodChange = sharedPreferences.getLong( period + "_" + loginResponse.ID, defaultDate );
                }
            }
        }

        writeLog( TAG, "getDateBeforePeriodChanges=" + period + ", defaultDate=" + defaultDate + ", dateBeforePeriodChange=" + dateBeforePeriodChange );

        return dateBeforePeriodChange;
    }

    /**
     * Sets the reports date range to start at the date stored for the current period
     */
    private void saveStartRange()
    {
        long start = appData.getReportsDateRange().getStart();
        int reportsPeriod = appData.getReportsPeriod();
        String period;
        // 2 is month and 1 is week. Any other value, including 0, is treated as day.
        switch ( reportsPeriod ) {
            case 2 :
                period = SharedPrefKey.REPORTS_MONTH.getValue();
                break;
            case 1 :
                period = SharedPrefKey.REPORTS_WEEK.getValue();
                break;
            default :
                period = SharedPrefKey.REPORTS_DAY.getValue();
                break;
        }
        // The current start is passed as the default, so with nothing stored the range is rebuilt
        // in UTC from its own start.
        ApiDateRange dateRange = new ApiDateRange( TimeZone.getTimeZone("UTC"), getDateBeforePeriodChanged( period, start ), 0 );
        String startStr = DateUtils.millisToStringInTimezone( TimeZone.getTimeZone("UTC"), dateRange.getStart(), "yyyy/MM/dd HH:mm:ss" );
        String endStr = DateUtils.millisToStringInTimezone( TimeZone.getTimeZone("UTC"), dateRange.getEnd(), "yyyy/MM/dd HH:mm:ss" );
        writeLog( TAG, "saveStartRange " + startStr + ", " + endStr );
        appData.setReportsDateRange( dateRange );
    }
}
