/*
 * Holds the palette as static ints that screens and adapters read when they colour views. setTheme
 * picks one of four sets of colour strings by index and parses them into the fields through
 * setColors. The static block runs setTheme(0) when the class loads, so the fields hold the dark
 * set before any other call.
 */
package com.evterex.musicplayer;

import android.graphics.Color;

/**
 * The colours of the current theme, held in static fields. themeIndex: 0 dark, 1 light, 2 gloss
 * (the main_bg_1 image behind translucent cards), 3 yellow.
 */
public class ThemeSettings {
    public static int themeIndex;
    public static int backgroundColor;
    public static int textColor;
    public static int secondaryTextColor;
    public static int hintColor;
    public static int accentColor;
    public static int cardColor;
    public static int altCardColor;
    public static int themeColor;

    static {
        setTheme(0);
    }

    public static void setTheme(int index) {
        themeIndex = index;
        switch (index) {
            case 1:
                setColors("#FAFAFA", "#FFFFFF", "#EEEEEE", "#212121", "#616161", "#9E9E9E", "#3F51B5", "#3F51B5");
                break;
            case 2:
                setColors("#99000000", "#66000000", "#40000000", "#FFFFFF", "#E0E0E0", "#BDBDBD", "#00BCD4", "#99000000");
                break;
            case 3:
                setColors("#FFF8E1", "#FFECB3", "#FFE082", "#3E2723", "#5D4037", "#8D6E63", "#E65100", "#FBC02D");
                break;
            default:
                // Any other index, such as 7, is stored as 0 and gets the dark set.
                themeIndex = 0;
                setColors("#212121", "#303030", "#3A3A3A", "#FFFFFF", "#BDBDBD", "#9E9E9E", "#FF4081", "#212121");
                break;
        }
    }

    /**
     * Arguments are positional and in a different order from the field declarations, so swapping
     * two here swaps those colours silently. Color.parseColor throws IllegalArgumentException on a
     * malformed string.
     */
    private static void setColors(String background, String card, String altCard, String text,
                                  String secondaryText, String hint, String accent, String theme) {
        backgroundColor = Color.parseColor(background);
        cardColor = Color.parseColor(card);
        altCardColor = Color.parseColor(altCard);
        textColor = Color.parseColor(text);
        secondaryTextColor = Color.parseColor(secondaryText);
        hintColor = Color.parseColor(hint);
        accentColor = Color.parseColor(accent);
        themeColor = Color.parseColor(theme);
    }
}
