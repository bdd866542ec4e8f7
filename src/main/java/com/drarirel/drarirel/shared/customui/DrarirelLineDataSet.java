/*
 * A charting-library LineDataSet that carries a four-entry dose colour table. It starts from fixed
 * colours and, when a context with resources is given, replaces them with the dose_plot_low,
 * normal, medium and high resource colours, in that order.
 */
package com.drarirel.drarirel.shared.customui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.drarirel.drarirel.R;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class DrarirelLineDataSet extends LineDataSet
{
    private static final String TAG = DrarirelLineDataSet.class.getSimpleName();

    /**
     * Kept when the context or its resources is null; protected so subclasses can read the table.
     */
    protected int[] colors = new int[]{Color.parseColor("#25d34d"), Color.parseColor("#808080"),
            Color.parseColor("#ffff00"), Color.parseColor("#ff0000")};

    public DrarirelLineDataSet(Context context, List<? extends Entry> yVals, String label)
    {
        // The raw List cast lets a list of any Entry subtype reach the superclass constructor.
        super((List) yVals, label);

        if (context != null)
        {
            Resources resources = context.getResources();
            if (resources != null)
            {
                colors = new int[]{resources.getColor(R.color.dose_plot_low),
                        resources.getColor(R.color.dose_plot_normal),
                        resources.getColor(R.color.dose_plot_medium),
                        resources.getColor(R.color.dose_plot_high)};
            }
        }
    }
}
