/*
 * Repeats a task on the main thread every half second while running is set. start() posts the
 * first tick one interval later rather than at once; each tick runs the task and then reposts
 * itself. stop() clears the flag and also removes any pending tick, so the task does not run again
 * after it.
 */
package com.mivorio.dev626263.app690063;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(), e.g. to blink the elapsed
 * time while playback is paused. Starting a running timer or stopping a stopped one does nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
