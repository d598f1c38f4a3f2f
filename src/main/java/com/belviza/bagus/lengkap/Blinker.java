/*
 * Repeats one action on a Handler's thread: each run does the action and, while running is still
 * true, posts itself again interval milliseconds later.
 */
package com.belviza.bagus.lengkap;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the creating thread while running is set. The
 * owner posts runnable to start and removes it to stop.
 */
class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Clearing running ends the loop after the current run, even if the callback is
                // never removed.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
