/*
 * schedule cancels any pending run before posting a new one. Each Runnable then checks, under the
 * timer's lock, that it is still the pending one. This way a run that was replaced or cancelled
 * after the looper had already taken it does nothing. The callback runs outside the lock.
 */
package com.ralnenor.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one callback on the main thread after a delay; scheduling again replaces the pending one.
 */
public final class CardFlightTimer
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public synchronized void schedule(final int seconds, final CardFlightCallback callback)
    {
        cancel();
        pending = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (CardFlightTimer.this)
                {
                    if (pending != this)
                    {
                        return;
                    }
                    pending = null;
                }
                callback.run();
            }
        };
        // The delay is multiplied as a long, so a large seconds value cannot overflow int.
        handler.postDelayed(pending, seconds * 1000L);
    }

    public synchronized void cancel()
    {
        if (pending != null)
        {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
