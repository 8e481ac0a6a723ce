package com.mivorio.dev626263.app690063;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (banners and interstitials), which is not rebuilt here: a banner
 * call adds nothing, and an interstitial shows nothing, so its follow-up action runs at once.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** The banner slot stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** No interstitial is shown: the action that follows it runs now. */
    public static void showInterstitial(Activity activity, AdLaunchAction action) {
        action.run();
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
