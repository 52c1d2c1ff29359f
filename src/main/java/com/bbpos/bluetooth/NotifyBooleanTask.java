/*
 * Runnable that passes its stored flag to the shared listener's onReaderStatus when run; the
 * controller argument is not stored.
 */
package com.bbpos.bluetooth;

final class NotifyBooleanTask
  implements Runnable
{
    private final boolean enabled;

    NotifyBooleanTask( WisePadController controller, boolean enabled )
    {
        this.enabled = enabled;
    }

    public final void run()
    {
        WisePadController.listener.onReaderStatus(enabled);
    }
}
