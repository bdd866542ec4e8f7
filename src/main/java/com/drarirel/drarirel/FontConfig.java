/*
 * Holds asset-relative paths of the TrueType font files the app loads: three text weights plus two
 * icon fonts, as shared constants.
 */
package com.drarirel.drarirel;

public class FontConfig {
    public static final String DRARIREL_BOLD = "fonts/AvenirNextHeavy.ttf";
    public static final String DRARIREL_REGULAR = "fonts/AvenirNextRegular.ttf";
    public static final String DRARIREL_LIGHT = "fonts/AvenirNextUltraLight.ttf";

    public static final String DRARIREL_FA_ICONS = "fonts/fontawesomewebfont.ttf";
    public static final String DRARIREL_ICONS = "fonts/drarirel2.ttf";

}
