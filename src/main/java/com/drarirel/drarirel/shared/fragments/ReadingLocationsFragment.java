package com.drarirel.drarirel.shared.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.BadgeLocation;
import com.drarirel.drarirel.api.DrarirelClusterItem;
import com.drarirel.drarirel.api.DrarirelReading;
import com.drarirel.drarirel.shared.fragments.adapters.controllers.DosageGraphFilterMode;
import com.drarirel.drarirel.shared.utils.DateUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog that plots a list of readings on a map, clustered by zoom, with each marker showing a
 * dosage value instead of a count. The readings must be set before the view is created, because
 * both the title and the map read the list without a null check.
 */
public class ReadingLocationsFragment extends DrarirelBaseDialogFragment
{
    private static final String FRAGMENT_TAG_MAP = "ReadingLocationsMap";

    private SupportMapFragment supportMap;
    private ClusterManager<DrarirelClusterItem> clusterManager;
    private CameraPosition prevCameraPosition;
    private AppData appData;

    //  INPUT
    private List<DrarirelReading> readings;

    /**
     * Default constructor
     */
    public ReadingLocationsFragment()
    {
    }

    /**
     * List order matters: the title takes the first and last entries as the ends of its range, and
     * the camera centres on the last reading.
     */
    public void setReadings( List<DrarirelReading> readings ) { this.readings = readings; }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        //  Use alternate style to apply dimmed background
        setStyle( DialogFragment.STYLE_NO_FRAME, R.style.AppTheme );

        appData = AppData.getInstance();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_reading_locations, null );

        //  Fill in the title based on which tab we are on
        TextView titleView = (TextView) v.findViewById( R.id.title );
        String title;
        // DAYS shows the first reading's full date. Other modes show the month name when AppData's
        // own graph filter mode is MONTHS, or a first-to-last range otherwise. An empty list gives
        // an empty title.
        switch ( appData.getWearersFragmentData().getGraphFilterMode() ) {

            case DAYS :
                title = readings.size() > 0 ? DateUtils.millisToString( readings.get(0).DateMillis, "EEEE MMM d, yyyy" ) : "";
                break;
            default :
                if ( readings.size() > 0 ) {
                    if ( appData.getGraphFilterMode() == DosageGraphFilterMode.MONTHS ) {
                        title = DateUtils.millisToString( readings.get(0).DateMillis, "MMMM" );
                    } else {
                        long firstMillis = readings.get( 0 ).DateMillis;
                        if ( readings.size() > 1 ) {
                            long lastMillis = readings.get(readings.size() - 1).DateMillis;
                            // The end date shows its own month, so a range that crosses into
                            // another month names both months.
                            title = DateUtils.millisToString(firstMillis, "MMMM d" ) + " to " + DateUtils.millisToString(lastMillis, "MMMM d, yyyy");
                        } else {
                            title = DateUtils.millisToString(firstMillis, "MMMM d, yyyy");
                        }
                    }
                } else {
                    title = "";
                }
                break;
        }
        titleView.setText( title );

        //  Pull the map fragment into a wrapper and render
        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled( false );
        options.zoomControlsEnabled( false );
        // The map lives in this dialog's child fragment manager. Replacing it under a fixed tag
        // keeps one map in the wrapper when the view is rebuilt.
        supportMap = SupportMapFragment.newInstance( options );
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace( R.id.mapWrapper, supportMap, FRAGMENT_TAG_MAP );
        transaction.commit();

        //  Forces the dialog to use a transparent background so we can see the dim overlay
        //  and really only see the square parts of the dialog
        getDialog().getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

        //  Configure the close button on the image
        v.findViewById( R.id.close ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                //  Dismiss the dialog
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //  Load the readings into the map once it is ready
        if ( supportMap != null ) {
            // This runs on every resume, so each resume builds a new ClusterManager and renderer,
            // installs a new camera listener and re-adds every reading.
            supportMap.getMapAsync( new OnMapReadyCallback() {
                @Override
                public void onMapReady( GoogleMap map )
                {
                    //  Remove markers left by a previous resume before re-adding the readings
                    map.clear();

                    clusterManager = new ClusterManager<DrarirelClusterItem>( getContext(), map );

                    DrarirelReadingRenderer renderer = new DrarirelReadingRenderer( getContext(), map, clusterManager );
                    clusterManager.setRenderer( renderer );

                    map.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange( CameraPosition cameraPosition )
                        {
                            //  We only want to re-cluster when the zoom changes
                            if ( prevCameraPosition == null || prevCameraPosition.zoom != cameraPosition.zoom ) {

                                // The position is stored only when the zoom changes, so panning
                                // alone never re-clusters. Markers made transparent for being off
                                // screen stay hidden until the next zoom change.
                                prevCameraPosition = cameraPosition;

                                clusterManager.cluster();
                            }
                        }
                    });

                    // Only the last reading's coordinates are kept. They come back as strings and
                    // are parsed with Double.parseDouble, so a non-numeric value throws inside
                    // this callback.
                    BadgeLocation lastLocation = null;
                    DrarirelClusterItem clusterItem;
                    for ( DrarirelReading reading : readings ) {
                        lastLocation = new BadgeLocation();
                        lastLocation.setLatitude( reading.Latitude );
                        lastLocation.setLongitude( reading.Longitude );

                        clusterItem = new DrarirelClusterItem( reading, appData.getWearersFragmentData().getTab() );
                        clusterManager.addItem( clusterItem );
                    }

                    // With no readings the camera is never moved. Otherwise it animates over 500
                    // ms to zoom 11.
                    if ( lastLocation != null ) {
                        map.animateCamera( CameraUpdateFactory.newCameraPosition( new CameraPosition.Builder()
                                .target( new LatLng( Double.parseDouble(lastLocation.getLatitude()), Double.parseDouble(lastLocation.getLongitude()) ) )
                                .zoom( 11f)
                                .build() ), 500, null );
                    }

                    // The first camera change after this always re-clusters, because
                    // prevCameraPosition starts out null.
                    clusterManager.cluster();
                }
            });
        }
    }

    /**
     * Overrides the default behavior of the cluster manager to render the values of the
     * cluster items instead of rendering the over-all count
     */
    private class DrarirelReadingRenderer extends DefaultClusterRenderer<DrarirelClusterItem>
    {
        /**
         * Kept so that each render can test a marker against the region visible at that moment.
         */
        private GoogleMap map;

        //  We only want to generate the informative icons once and then buffer them for later
        private HashMap<String,BitmapDescriptor> iconBuffer;

        public DrarirelReadingRenderer( Context context, GoogleMap map, ClusterManager<DrarirelClusterItem> clusterManager )
        {
            super( context, map, clusterManager );

            this.map = map;

            // An icon depends only on its integer value, so one bitmap is built per distinct
            // value. The buffer lasts as long as this renderer, which is recreated on each resume.
            iconBuffer = new HashMap<String,BitmapDescriptor>();
        }

        @Override
        protected void onBeforeClusterItemRendered( final DrarirelClusterItem item, MarkerOptions markerOptions )
        {
            //  Skip any markers that are off screen
            if ( !map.getProjection().getVisibleRegion().latLngBounds.contains(item.getPosition()) ) {

                // Off-screen markers are still added, just fully transparent, and they keep that
                // alpha until they are rendered again.
                markerOptions.alpha( 0.0f );

            } else {

                //  Ensure the makers are visible
                markerOptions.alpha( 1.0f );

                //  Fill the marker with the value of the dosage
                int iDosage = (int) Long.parseLong(item.getDrarirelReading().getDosage( appData.getWearersFragmentData().getTab() ));
                // The buffer key is the decimal text of the parsed value, so a dosage of "007" and
                // one of "7" share one icon. A dosage string that is not an integer throws
                // NumberFormatException.
                String dosage = Integer.toString( iDosage );
                writeLog( "DrarirelReadingRenderer", "onBeforeClusterItemRendered (" + item.getPosition().latitude + ", " + item.getPosition().longitude + ") value=" + dosage );

                //  Look for a buffered icon for this dosage value
                BitmapDescriptor mapIcon = iconBuffer.get( dosage );

                //  Generate the icon with the dosage value as the text if we haven't already done so
                if ( mapIcon == null ) {
                    mapIcon = generateIconForValue( iDosage );
                    iconBuffer.put( dosage, mapIcon );
                }

                markerOptions.icon( mapIcon );
            }
        }

        @Override
        protected void onBeforeClusterRendered( final Cluster<DrarirelClusterItem> cluster, final MarkerOptions markerOptions )
        {
            //  Skip any markers that are off screen
            if ( !map.getProjection().getVisibleRegion().latLngBounds.contains(cluster.getPosition()) ) {

                markerOptions.alpha( 0.0f );

            } else {

                //  Ensure the makers are visible
                markerOptions.alpha( 1.0f );

                //  Find most powerful marker in the cluster
                DrarirelClusterItem topClusterItem = Collections.max( cluster.getItems() );

                //  Fill the marker with the value of the dosage
                int iDosage = (int) Long.parseLong(topClusterItem.getDrarirelReading().getDosage( appData.getWearersFragmentData().getTab() ));
                // A cluster shows the value of its highest item under DrarirelClusterItem's natural
                // ordering, not a count or a sum. It shares buffered icons with single items that
                // have the same value.
                String dosage = Integer.toString( iDosage );
                writeLog( "DrarirelReadingRenderer", "onBeforeClusterRendered (" + cluster.getPosition().latitude + ", " + cluster.getPosition().longitude + ") value=" + dosage );

                //  Look for a buffered icon for this dosage value
                BitmapDescriptor mapIcon = iconBuffer.get( dosage );
                if ( mapIcon == null ) {
                    mapIcon = generateIconForValue( iDosage );
                    iconBuffer.put( dosage, mapIcon );
                }

                markerOptions.icon( mapIcon );
            }
        }

        /**
         * A lone item is drawn as a plain marker. Every cluster passed on therefore has at least
         * two items, which Collections.max requires to be non-empty.
         */
        @Override
        protected boolean shouldRenderAsCluster( Cluster<DrarirelClusterItem> cluster )
        {
            //  More than one item in cluster, render as cluster as usual
            return cluster.getSize() > 1;
        }

        /**
         * Builds a marker with the value as its label, coloured by band: up to 50 is green, 51 to
         * 80 is orange, anything above is red. For example, 50 is green and 81 is red. A null
         * background drops IconGenerator's default bubble.
         */
        private BitmapDescriptor generateIconForValue( int value )
        {
            IconGenerator iconFactory = new IconGenerator( getContext() );
            View view = View.inflate(getContext(), R.layout.map_marker_reading, null);
            iconFactory.setContentView( view );
            iconFactory.setBackground( null );

            String dosage = Integer.toString(value);
            TextView label = (TextView) view.findViewById( R.id.label );
            label.setText( dosage );

            ImageView icon = (ImageView) view.findViewById( R.id.icon );
            if ( value <= 50 ) {
                icon.setImageResource( R.drawable.map_marker_green );
            } else if ( value > 50 && value <= 80 ) {
                icon.setImageResource( R.drawable.map_marker_orange );
            } else {
                icon.setImageResource( R.drawable.map_marker_red );
            }

            Bitmap bitmap = iconFactory.makeIcon();
            BitmapDescriptor mapIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createBitmap(bitmap) );
            return mapIcon;
        }
    }
}
