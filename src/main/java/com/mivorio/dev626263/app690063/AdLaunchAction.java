/*
 * Holds an activity and a prepared intent so that the launch can be passed around as a plain
 * Runnable and started later.
 */
package com.mivorio.dev626263.app690063;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the interstitial that may come before it is over.
 */
public class AdLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
