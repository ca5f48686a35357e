package com.mivorio.dev396765.app379971;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task twice a second on the main thread, to make a view blink, until stopped.
 */
public class BlinkTimer {

    /**
     * The first tick runs after 500 ms, not at once.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task keeps the timer going; if the task throws, nothing is
                // reposted and the blinking stops.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means repeated starts never queue a second tick chain.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
