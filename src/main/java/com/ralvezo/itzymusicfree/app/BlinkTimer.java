package com.ralvezo.itzymusicfree.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every intervalMs, while running is true. The
 * owner starts it by posting runnable on handler and setting running, and stops it by removing
 * runnable from handler and clearing running.
 */
class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the given task, then posts itself again while the timer is running. */
    final Runnable runnable;
    /**
     * The interval is read on each repost, so a change takes effect from the next tick.
     */
    long intervalMs = 500;
    boolean running;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Running is checked after the task, so a task that clears it ends the loop
                // without another post.
                if (running) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }
}
