/*
 * A self-rescheduling Runnable on a main-looper Handler: each run performs the step and posts
 * itself again while running is true. stop clears the flag and removes any queued post, so at most
 * one chain is ever active.
 */
package com.mivorio.dev872461.app995822;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start() and stop().
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkStep;
    private boolean running;

    public BlinkController(final Runnable step) {
        blinkStep = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    step.run();
                    // Rescheduling after the step means each interval is counted from the end of
                    // the previous step.
                    handler.postDelayed(this, BLINK_INTERVAL_MS);
                }
            }
        };
    }

    /**
     * Starts blinking; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first step runs as soon as the main thread gets to it, not after a half-second
            // delay.
            handler.post(blinkStep);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blinkStep);
    }
}
