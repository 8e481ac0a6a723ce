/*
 * Asks the package manager whether any activity handles a set-as or set-wallpaper intent, and
 * opens a chooser over the wallpaper pickers.
 */
package com.mivorio.dev626263.app690063;

import android.app.Activity;
import android.content.Intent;

/**
 * Which ways of setting a wallpaper this device offers, and the wallpaper pickers' chooser for when
 * no app takes a picture to set as.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /** Whether some app takes a picture to set as (the set-as chooser). */
    public static boolean supportsChooser() {
        return handles(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** Whether some wallpaper picker is there to fall back on. */
    public static boolean hasFallback() {
        return handles(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void showChooserFallback(Activity activity) {
        // hasFallback tells whether this chooser will list any picker.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }

    private static boolean handles(Intent intent) {
        // resolveActivity returns null when no installed activity matches.
        return intent.resolveActivity(MivorioApplication.getInstance().getPackageManager()) != null;
    }
}
