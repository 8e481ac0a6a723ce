/*
 * Finds a screen's position in the list of section class names that the activity supplies, and
 * turns a position back into that section's title. Both lookups read getParentClassNamesArray, so
 * an index from getActivityId fits getActivityName when the same activity supplies the list.
 */
package com.mivorio.dev626263.app690063;

import android.app.Activity;

import java.util.Arrays;

/**
 * Where a screen stands among the home screen's sections (R.array.activity_000_classes).
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The index of this screen's section, -1 when it is not one. */
    public static int getActivityId(MivorioActivity activity) {
        return getActivityId(activity, activity.getClass().getName());
    }

    /** The index of the named section, -1 when it is not one. */
    public static int getActivityId(MivorioActivity activity, String className) {
        // Full class names are compared exactly, so a subclass of a section gives -1.
        return Arrays.asList(activity.getParentClassNamesArray()).indexOf(className);
    }

    /** The title of the section at that index, or the app's name when there is none. */
    public static String getActivityName(MivorioActivity activity, int index) {
        String[] classes = activity.getParentClassNamesArray();
        if (index < 0 || index >= classes.length) {
            return activity.getString(R.string.app_name);
        }
        // For example x.y.HomeActivity gives the string resource HomeActivity_activity_title; a
        // name without a dot is used whole.
        String simpleName = classes[index].substring(classes[index].lastIndexOf('.') + 1);
        return activity.getString(activity.getResources().getIdentifier(simpleName + "_activity_title", "string", activity.getPackageName()));
    }
}
