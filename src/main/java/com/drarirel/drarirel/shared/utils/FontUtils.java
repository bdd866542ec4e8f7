/*
 * Builds typefaces from font files under fonts/ in the app's assets and hands them to groups of
 * views. setTypeface loads three weights and passes each view array, with its matching typeface,
 * to setFont. The two icon methods each load one icon font and set it on every button of the given
 * array. Nothing is cached, so each call reads the asset again.
 */
package com.drarirel.drarirel.shared.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public final class FontUtils {


    private static final void setFont(TextView[] tvList, Typeface tf) {
        if (tvList != null) {
            for (int i = 0; i < tvList.length; i++) {
            }
        }
    }




    public static final void setTypeface(Context context,
                                         TextView[] regularFonts,
                                         TextView[] ultralightFonts,
                                         TextView[] heavyFonts) {

        AssetManager asm = context.getAssets();

        final Typeface[] fonts = {
                Typeface.createFromAsset(asm, "fonts/AvenirNextRegular.ttf"),
                Typeface.createFromAsset(asm, "fonts/AvenirNextUltraLight.ttf"),
                Typeface.createFromAsset(asm, "fonts/AvenirNextHeavy.ttf")
        };

        // Index 0 falls to the default case, so fonts[0] (regular) goes with regularFonts, index 1
        // with ultralightFonts and index 2 with heavyFonts; reordering the array changes which
        // group gets which face.
        for (int i = 0; i < fonts.length; i++) {
            switch (i) {
                case 1:
                    setFont(ultralightFonts, fonts[i]);
                    break;

                case 2:
                    setFont(heavyFonts, fonts[i]);
                    break;

                default:
                    setFont(regularFonts, fonts[i]);
                    break;
            }
        }
    }






    /**
     * The typeface is created from assets on every call, even when buttons is null, in which case
     * no button is touched.
     */
    public static final void setDrarirelIcons(Context context, Button[] buttons) {

        AssetManager asm = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(asm, "fonts/drarirel2.ttf");

        if (buttons != null) {

            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setTypeface(typeface);
            }
        }

    }





    /**
     * Same pattern as setDrarirelIcons, but with the fontawesomewebfont.ttf asset.
     */
    public static final void setFaIcons(Context context, Button[] buttons) {

        AssetManager asm = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(asm, "fonts/fontawesomewebfont.ttf");

        if (buttons != null) {

            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setTypeface(typeface);
            }
        }

    }
}
