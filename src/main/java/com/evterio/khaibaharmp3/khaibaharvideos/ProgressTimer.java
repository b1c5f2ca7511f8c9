package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a screen's elapsed-time view: while started, it calls the callback every half second
 * with on and off in turn. stop() ends the blinking with a last onBlink(false), which leaves the
 * view visible.
 */
public class ProgressTimer
{
    /** What the timer drives: on hides the time view, off shows it again. */
    public interface ICallback
    {
        void onBlink(boolean on);
    }

    private static final long INTERVAL_MILLIS = 500;

    private final ICallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private boolean on;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                on = !on;
                callback.onBlink(on);
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public ProgressTimer(ICallback callback)
    {
        this.callback = callback;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            on = false;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
        on = false;
        callback.onBlink(false);
    }
}
