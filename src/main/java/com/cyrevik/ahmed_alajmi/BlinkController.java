/*
 * Repeats an action on a Handler for the creating thread's looper. The task reposts itself after
 * interval only while running is true, so clearing running ends the loop after the current run.
 */
package com.cyrevik.ahmed_alajmi;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds while running is set. The owner starts it by posting
 * task and setting running, and stops it by removing task and clearing running.
 */
public class BlinkController {

    final Handler handler = new Handler();
    final Runnable task;
    long interval = 500L;
    boolean running;

    public BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    // interval is read at each repost, so a change takes effect from the next
                    // cycle.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
