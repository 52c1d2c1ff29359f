/*
 * Runnable that passes a stored AmountEntryResult and message to the shared listener's
 * onAmountEntryResult when run; the controller argument is not stored.
 */
package com.bbpos.bluetooth;

final class KeyStringTask
  implements Runnable
{
    private final AmountEntryResult kind;
    private final String text;

    KeyStringTask( WisePadController controller, AmountEntryResult amountKind, String message )
    {
        kind = amountKind;
        text = message;
    }

    public final void run()
    {
        WisePadController.listener.onAmountEntryResult(kind, text);
    }
}
