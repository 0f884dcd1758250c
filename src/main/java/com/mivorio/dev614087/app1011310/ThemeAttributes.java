/*
 * Static helpers that resolve theme attributes and derive text colours for a toolbar. A caller can
 * resolve the toolbar style, take its colour, and then pick a contrast colour and a dimmer one
 * from that colour.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads the theme's toolbar style (the toolbar_theme attribute) and the colours that go with it. */
public class ThemeAttributes {

    /** The style or other resource a theme attribute names, or 0 when the theme sets none. */
    public static int resolveStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The toolbar colour (android:colorPrimary) of a toolbar style, opaque black when unset. */
    public static int getToolbarColor(Context context, int style) {
        TypedArray attributes = context.obtainStyledAttributes(style, new int[] {android.R.attr.colorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        // Returns the TypedArray to its pool, so it must not be used after this line.
        attributes.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Works on relative luminance: white (1.0) gets black, and mid grey 0x808080 (about 0.22)
        // gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** A dimmer text colour: contrastColor mixed 30% toward the background colour. */
    public static int getSecondaryContrastColor(int backgroundColor, int contrastColor) {
        // A ratio of 0.3 keeps 70% of contrastColor, so white text on black gives 0xFFB2B2B2.
        return ColorUtils.blendARGB(contrastColor, backgroundColor, 0.3f);
    }

    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
