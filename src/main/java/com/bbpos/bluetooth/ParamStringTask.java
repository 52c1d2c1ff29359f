/*
 * Runnable that stores a SimpleResult and a message; its run only copies the shared listener and
 * both stored values into local variables.
 */
package com.bbpos.bluetooth;

final class ParamStringTask
  implements Runnable
{
    private final SimpleResult param;
    private final String text;

    ParamStringTask( WisePadController controller, SimpleResult result, String message )
    {
        param = result;
        text = message;
    }

    public final void run()
    {
        ReaderListener listener = WisePadController.listener;
        SimpleResult result = param;
        String message = text;
    }
}
