/*
 * Runnable that passes its stored Hashtable to the shared listener's onDataReceived when run; the
 * controller argument is not stored.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class HashtableTask
  implements Runnable
{
    private final Hashtable table;

    HashtableTask( WisePadController controller, Hashtable hashtable )
    {
        table = hashtable;
    }

    public final void run()
    {
        WisePadController.listener.onDataReceived(table);
    }
}
