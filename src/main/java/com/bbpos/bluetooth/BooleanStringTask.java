/*
 * Runnable that holds a flag and a message and, when run, passes both to the shared listener's
 * onStatusChanged; the controller argument is not stored.
 */
package com.bbpos.bluetooth;

final class BooleanStringTask
  implements Runnable
{
    private final boolean flag;
    private final String text;

    BooleanStringTask( WisePadController controller, boolean value, String message )
    {
        flag = value;
        text = message;
    }

    public final void run()
    {
        WisePadController.listener.onStatusChanged(flag, text);
    }
}
