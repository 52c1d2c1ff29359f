/*
 * Runnable that passes its stored text to the shared listener's onPrompt when run.
 */
package com.bbpos.bluetooth;

final class SendStringTask
  implements Runnable
{
    private final String text;

    SendStringTask( WisePadController controller, String message )
    {
        text = message;
    }

    public final void run()
    {
        WisePadController.listener.onPrompt(text);
    }
}
