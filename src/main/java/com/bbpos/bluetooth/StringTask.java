/*
 * Runnable that passes its stored text to the shared listener's onTextReceived when run.
 */
package com.bbpos.bluetooth;

final class StringTask
  implements Runnable
{
    private final String text;

    StringTask( WisePadController controller, String message )
    {
        text = message;
    }

    public final void run()
    {
        WisePadController.listener.onTextReceived(text);
    }
}
