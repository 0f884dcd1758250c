/*
 * Repeats a task on the main thread. start() posts tick at once, and each tick runs the task and
 * then posts itself again 500 ms later. This continues until stop() removes the pending tick.
 */
package com.mivorio.dev614087.app1011310;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduling happens after the task returns, so each 500 ms gap counts from the end
            // of the previous run.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any queued tick first means a second start() restarts the one chain instead of
        // running two chains side by side.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
