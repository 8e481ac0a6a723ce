/*
 * Builds and starts intents. Internal links resolve to an activity of this package by class name;
 * other URLs go to whatever app handles ACTION_VIEW for them. openInternalLink checks the package
 * manager before it starts anything, so an unknown class name gives false instead of an exception.
 */
package com.mivorio.dev626263.app690063;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents the screens hand to other apps and to their own sections.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Whether setting a wallpaper is barred on this device; it never is. */
    public static boolean isRestricted() {
        return false;
    }

    /**
     * Opens the app screen an internal link names, mivorio://ClassName/page, with the page (its
     * path, e.g. "/page2.html") as the screen's NAVIGATION_PAGE. False when no such screen is.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        // The link's host is used as the simple class name, so it must match the activity's name
        // in this package exactly, case included.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        intent.putExtra("com.mivorio.dev626263.app690063.NAVIGATION_PAGE", uri.getPath());
        activity.startActivity(intent);
        return true;
    }

    /** Hands the URL to the app that views it (the browser for web pages). */
    public static void openInBrowser(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a context that is not an activity, such as a service or
        // the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A message to the number of an sms: or smsto: link. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The uri is passed unchanged as the SENDTO data, so its own scheme decides which app
        // answers.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
