/*
 * Shows one badge reading as a whole number inside a square profile ring. The caller sets the
 * reading and the ring height before the view is built, because onCreateView reads both only once.
 * With no reading it returns the bare layout, and if the height was never set the ring's width and
 * height are 0.
 */
package com.drarirel.drarirel.shared.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.api.BadgeReading;

public class ReadingPageFragment extends Fragment
{
    private BadgeReading badgeReading;
    /**
     * Ring side length in pixels, used for both width and height so the ring stays square; 0 until
     * setProfileRingHeight is called.
     */
    private int profileRingHeight;

    public BadgeReading getBadgeReading() { return badgeReading; }
    public void setBadgeReading( BadgeReading badgeReading ) { this.badgeReading = badgeReading; }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_reading_page, null );
        // With a null reading the ring and text keep their layout defaults.
        if ( badgeReading != null ) {

            //  Resize the profile ring to the right height
            LinearLayout profileRing = (LinearLayout) v.findViewById( R.id.profileRing );
            // The params object is changed in place rather than reassigned; the new size applies
            // when the returned view is laid out.
            ViewGroup.LayoutParams lp = profileRing.getLayoutParams();
            lp.width = profileRingHeight;
            lp.height = profileRingHeight;

            TextView reading = (TextView) v.findViewById( R.id.reading );

            float deep = badgeReading.getDeep();
            float shallow = badgeReading.getShallow();
            float eye = badgeReading.getEye();

            //  TODO: This needs to be the worst of the 3 readings
            int iReading = (int) deep;

            //  TODO: color must change based on dosage
            if ( iReading < 25 ) {
                profileRing.setBackgroundColor( Color.parseColor("#00000000") );
            } else if ( iReading >= 25 && iReading < 50 ) {
                profileRing.setBackgroundColor( Color.parseColor("#00000000") );
            } else if ( iReading >= 50 && iReading < 75 ) {
                profileRing.setBackgroundColor( Color.parseColor("#00000000") );
            } else {
                profileRing.setBackgroundColor( Color.parseColor("#00000000") );
            }

            // The text shows the deep value cut toward zero by the int cast, so 49.9 shows "49".
            reading.setText( Integer.toString(iReading) );
        }

        return v;
    }

    /**
     * Only views created after this call pick up the new size.
     */
    public void setProfileRingHeight( int height )
    {
        profileRingHeight = height;
    }
}
