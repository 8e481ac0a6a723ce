/*
 * Small lookups in Android theme attributes, plus a luminance test for picking a readable text
 * colour.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the theme overlays the screens use (the toolbar theme).
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource a theme attribute points at, 0 when none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. A missing attribute makes this
        // return false, hence 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context loadTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the themed context. */
    public static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Gives black when the theme sets no such colour. The recycle in finally returns the
            // array even if getColor throws.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Gives a weighted luminance from 0 to 1. Mid grey 128,128,128 gives about 0.502, so
        // black; pure blue gives 0.114, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
