package com.dallarix.dangdutpantura;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running; the owner posts runnable once
 * and sets running.
 */
final class Blinker
{
    boolean running;
    final long delayMillis = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;

    Blinker(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Checked on each run, so a callback already queued when stop() runs does nothing.
                if (!running)
                    return;
                task.run();
                // Reposts itself, so the owner's single post keeps the cycle going.
                handler.postDelayed(this, delayMillis);
            }
        };
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
