/*
 * Runnable that hands a stored PinEntryResult and its Hashtable of extras to the shared listener's
 * onPinEntryResult when run; the controller argument is not stored.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class EventHashtableTask
  implements Runnable
{
    private final PinEntryResult event;
    private final Hashtable extras;

    EventHashtableTask( WisePadController controller, PinEntryResult pinEvent, Hashtable hashtable )
    {
        event = pinEvent;
        extras = hashtable;
    }

    public final void run()
    {
        WisePadController.listener.onPinEntryResult(event, extras);
    }
}
