/*
 * Builds the app's theme list from five parallel resource arrays, creating one ThemeSettings per
 * entry of the color-name array and filling it with the picture flag and three resource ids found
 * at the same index.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.customui.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class UIThemeUtils {

    public static List<ThemeSettings> getAllThemes(final Context context) {
        final List<ThemeSettings> themes = new ArrayList<>();
        // A null context yields an empty, mutable list rather than null.
        if ( context == null ) {
            return themes;
        }

        final Resources res = context.getResources();

        final String[] colorNames = res.getStringArray(R.array.theme_color_names);

        final int[] pictureFlags   = res.getIntArray(R.array.theme_ispicture_flags);
        final TypedArray resIds    = res.obtainTypedArray(R.array.theme_resource_ids);
        final TypedArray graphAreas = res.obtainTypedArray(R.array.theme_graph_area_resource_ids);
        final TypedArray plotArea  = res.obtainTypedArray(R.array.theme_graph_plot_resource_ids);

        // The name array sets the count, so the flag and id arrays must have at least as many
        // entries; a typed-array slot that holds no resource gives id 0.
        for (int i=0; i < colorNames.length; i++) {
            final ThemeSettings theme = new ThemeSettings();
            theme.setName(colorNames[i]);
            theme.setIsPicture(pictureFlags[i] > 0);
            final int resourceId = resIds.getResourceId(i, 0);
            theme.setResourceId(resourceId);
            final int graphAreaId = graphAreas.getResourceId(i, 0);
            theme.setGraphAreaColorId(graphAreaId);
            final int graphPlotId = plotArea.getResourceId(i, 0);
            theme.setGraphPlotColorId(graphPlotId);

            themes.add(theme);
        }

        // Each TypedArray goes back to the framework once all ids are copied out, and none may be
        // read after this.
        resIds.recycle();
        graphAreas.recycle();
        plotArea.recycle();

        return themes;
    }
}
