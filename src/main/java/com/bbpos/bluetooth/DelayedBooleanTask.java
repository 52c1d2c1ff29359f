/*
 * Runnable that sleeps 100 ms, ignoring any exception, then passes its stored flag to the shared
 * listener's onReadyChanged on the thread that runs it.
 */
package com.bbpos.bluetooth;

final class DelayedBooleanTask
  implements Runnable
{
    private final boolean flag;

    DelayedBooleanTask( WisePadController controller, boolean value )
    {
        flag = value;
    }

    public final void run()
    {
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
        WisePadController.listener.onReadyChanged(flag);
    }
}
