/*
 * Runnable that stores an array of strings; its run only copies the shared listener and the array
 * into local variables.
 */
package com.bbpos.bluetooth;

final class StringArrayTask
  implements Runnable
{
    private final String[] values;

    StringArrayTask( WisePadController controller, String[] strings )
    {
        values = strings;
    }

    public final void run()
    {
        ReaderListener listener = WisePadController.listener;
        String[] strings = values;
    }
}
