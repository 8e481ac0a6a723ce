/*
 * Stores the running Application in a static field from onCreate, so code with no Context of its
 * own, such as NetworkChecks, can reach one.
 */
package com.mivorio.dev626263.app690063;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its own instance as the Context that static helpers use.
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getInstance() {
        return instance;
    }
}
